/*
 * Plays the new-game prompt both ways with real key taps: 'no' must land in level 1 with four
 * lives and no script running, then the pause menu leads back to the title, and 'yes' must start
 * the intro, shown by the scroll-text writer on the game thread and by dark ink on the parchment.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;

import org.junit.Test;

/** New game asks 'watch the intro?'; no goes straight into level 1 with 4 lives, yes plays the intro. */
public class NewGameJobTest extends MenuHarness {
    @Test
    public void noStartsLevelOneYesPlaysTheIntro() {
        startAtTitle();
        choose(0);
        waitFor("the 'watch the intro?' prompt", () -> game.gmcanvas.state == 3);
        assertTrue("the pen starts on yes", game.watchIntro);
        // The taps show RIGHT choosing no and each LEFT flipping the choice, so the second LEFT
        // returns to no.
        tap(RIGHT);
        assertFalse(game.watchIntro);
        tap(LEFT);
        assertTrue(game.watchIntro);
        tap(LEFT);
        assertFalse("no", game.watchIntro);
        tap(FIRE);
        waitForLevel();
        assertSame(game.gmcanvas2, current());
        assertEquals(1, game.type_screen);
        assertEquals(4, game.lives);
        assertEquals("lives shown in the level", 4, game.gmcanvas2.inventory[9]);
        assertEquals("no script runs", 0, game.gmcanvas2.scriptNumber);

        // Back to the title through the pause menu's 'return to title', then answer yes.
        openLevelPause();
        // Each LEFT moves the pause cursor one entry on, so three from continue reach return to
        // title.
        for (int i = 0; i < 3; i++) {
            press(LEFT, 300);
        }
        press(FIRE, 300);
        waitFor("the title", () -> current() == game.gmcanvas && game.gmcanvas.state == 2);
        choose(0);
        waitFor("the prompt again", () -> game.gmcanvas.state == 3);
        tap(LEFT);
        assertTrue("yes", game.watchIntro);
        tap(FIRE);
        waitFor("the intro writer", () -> current() == game.gmcanvas2 && writingIntro());
        waitFor("the intro's parchment on screen", () -> game.waitScreen == 0 && parchment(frame().getRGB(40, 100)));
        sleep(1500);
        BufferedImage shot = frame();
        boolean ink = false;
        for (int x = 125; x < 150 && !ink; x++) {
            for (int y = 36; y < 60 && !ink; y++) {
                int c = shot.getRGB(x, y);
                // A pixel counts as ink when its three channels sum below 200, that is, when it is
                // dark against the parchment.
                ink = (c >> 16 & 255) + (c >> 8 & 255) + (c & 255) < 200;
            }
        }
        assertTrue("the intro's first characters are written", ink);
        assertTrue(writingIntro());
    }

    private static boolean writingIntro() {
        // Samples the game thread's stack once, so the result is true only while playScrollText is
        // running at that instant.
        for (StackTraceElement e : game.currentThread.getStackTrace()) {
            if (e.getMethodName().equals("playScrollText")) {
                return true;
            }
        }
        return false;
    }

    private static boolean parchment(int rgb) {
        return (rgb & 0xffffff) == 0xe1d1af;
    }
}
