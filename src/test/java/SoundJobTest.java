/*
 * Checks that turning sound off stops the music and turning it on restarts it, first from title
 * item 2 and then from tab 1 of the level pause menu. The playing and assertStopped helpers read
 * the shared now_playing, trackStopped and players fields to tell a running track from a stopped
 * one.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Sound on/off in the title menu and in the pause menu stops and starts the music. */
public class SoundJobTest extends MenuHarness {
    @Test
    public void soundItemStopsAndRestartsTheMusic() {
        startAtTitle();
        waitFor("the title music", () -> playing(2));
        choose(2);
        waitFor("sound off", () -> !game.sound);
        assertFalse(game.gmcanvas.optionOn);
        assertStopped();
        // Checking again after 600 ms shows the music stays stopped rather than coming back on its
        // own.
        sleep(600);
        assertStopped();
        choose(2);
        waitFor("sound on", () -> game.sound);
        waitFor("the title music again", () -> playing(2));

        // From item 2, two right taps reach new game at 0 whether continue is skipped (2, 0, 0) or
        // not (2, 1, 0).
        tap(RIGHT);
        tap(RIGHT);
        newGameWithoutIntro();
        waitFor("the level music", () -> playing(0));
        openLevelPause();
        press(LEFT, 300);
        assertEquals(1, game.menu_tab);
        press(FIRE, 300);
        waitFor("sound off in the pause menu", () -> !game.sound);
        assertFalse(game.gmcanvas2.running);
        assertStopped();
        press(FIRE, 300);
        waitFor("sound on in the pause menu", () -> game.sound);
        assertTrue(game.gmcanvas2.running);
        waitFor("the level music again", () -> playing(0));
        assertTrue("still in the pause menu", game.gmcanvas2.menuOpen);
    }

    private static boolean playing(int track) {
        return game.now_playing == track && !game.trackStopped && game.players[track] != null;
    }

    private static void assertStopped() {
        assertTrue("stopped", game.trackStopped);
        for (int i = 0; i < 3; i++) {
            assertEquals("no player " + i, null, game.players[i]);
        }
    }
}
