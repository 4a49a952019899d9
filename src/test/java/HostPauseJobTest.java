/*
 * Pauses and resumes the MIDlet through the host's MIDletAccess, first in climbing stage 2,
 * entered once before the tests, then in level 1, reached from a save. Each case waits for its
 * music track to play and checks that pauseApp closes the player and marks it stopped. It then
 * checks that startApp brings back the same screen with its pause menu open while the music
 * restarts beneath it. The tests share one MIDlet, so a_ must leave it at the title screen for b_
 * to start from.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/**
 * The host pauses and resumes the MIDlet (pauseApp, startApp): the music stops, and on
 * resume the pause menu is showing, in a climbing stage and in a level. Name order, one MIDlet.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class HostPauseJobTest extends ClimbHarness {
    @BeforeClass
    public static void enterStage2() {
        openStage(2, 9);
    }

    private static MIDletAccess host() {
        return MIDletBridge.getMIDletContext(game).getMIDletAccess();
    }

    private static void waitForMusic(final int track) {
        waitFor("music track " + track, new Check() {
            public boolean ok() {
                // All three must hold: the expected track, an open player for it and the stopped
                // flag cleared, so a paused track or one not yet started does not count.
                return game.now_playing == track && game.players[track] != null && !game.trackStopped;
            }
        });
    }

    private static void assertMusicStopped(int track) {
        assertNull("the player is closed", game.players[track]);
        assertTrue("marked as stopped", game.trackStopped);
    }

    @Test
    public void a_climbingStage() throws Exception {
        waitForMusic(1);
        host().pauseApp();
        assertMusicStopped(1);
        // Eight frames pass while paused, so the game keeps painting, yet the player stays closed.
        frames(8);
        assertNull("no music while the host has paused", game.players[1]);
        host().startApp();
        frames(2);
        assertSame(c, current());
        assertTrue("the pause menu is showing", c.paused);
        assertEquals(0, game.menu_tab);
        // The resume lets the music play again, under the pause menu.
        waitForMusic(1);
        assertTrue(c.paused);
        // Leaves by the pause menu's 'return to title' (left three times, fire).
        for (int i = 1; i <= 3; i++) {
            // Each press must move exactly one entry, so the wait names the entry it expects: 1,
            // then 2, then 3.
            final int tab = i;
            press(LEFT);
            waitFor("pause menu entry " + tab, new Check() {
                public boolean ok() {
                    return game.menu_tab == tab;
                }
            });
        }
        press(FIRE);
        waitFor("the title screen", new Check() {
            public boolean ok() {
                return current() == game.gmcanvas && game.activeScreen == 1;
            }
        });
    }

    @Test
    public void b_level() throws Exception {
        // The save reads as level 1, 0 assassinations, 0 kills and 4 lives, so fire on the title
        // menu continues into level 1.
        ninjamidp.saveString("save", "1 0 0 4");
        waitForTitleMenu();
        press(FIRE);
        final GameCanvas2 level = game.gmcanvas2;
        waitFor("level 1", new Check() {
            public boolean ok() {
                return current() == level && game.type_screen == 1 && game.waitScreen == 0 && game.key_alive;
            }
        });
        waitForMusic(0);
        assertFalse(level.menuOpen);
        host().pauseApp();
        assertMusicStopped(0);
        host().startApp();
        frames(2);
        assertSame(level, current());
        assertTrue("the pause menu is showing", level.menuOpen);
        waitForMusic(0);
        assertTrue("still showing with the music back", level.menuOpen);
        press(FIRE);
        waitFor("'continue' closing the pause menu", new Check() {
            public boolean ok() {
                return !level.menuOpen;
            }
        });
    }
}
