/*
 * Plays the pause menu in a live level: while it is open, the guard and the ninja stay put;
 * continue resumes walking; three LEFTs and fire leave for the title with exit code 2 while the
 * MIDlet keeps running.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The right soft key opens the pause menu; continue resumes play; return to title leaves the level. */
public class PauseMenuJobTest extends LevelPlayHarness {
    @Test
    public void pauseContinueAndReturnToTitle() {
        newGameLevel1();
        pauseLevel();
        assertEquals(0, game.menu_tab);
        // Records the ninja's world x and the guard's x (entity 0, field 1) to compare after
        // waiting and pressing keys.
        int x = wx(), gx = lv.entities[0][1];
        sleep(600);
        assertEquals("the guard stands still while paused", gx, lv.entities[0][1]);
        tap(DOWN);
        assertEquals("arrows do not walk while paused", x, wx());
        tap(FIRE);
        assertFalse("continue resumes", lv.menuOpen);
        press(RIGHT, 300);
        assertTrue(wx() > x);
        pauseLevel();
        for (int i = 1; i <= 3; i++) {
            tap(LEFT);
            assertEquals(i, game.menu_tab);
        }
        tap(FIRE);
        waitFor("the title screen", 5000, new Check() {
            public boolean ok() {
                return current() == game.gmcanvas && game.gmcanvas.state == 2;
            }
        });
        assertEquals(2, lv.exitCode);
        assertTrue("the MIDlet runs on", !midletEnded());
    }
}
