/*
 * Picks exit in a level's pause menu and expects the MIDlet to end with exit code 1.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Exit in a level's pause menu ends the MIDlet. */
public class PauseExitJobTest extends MenuHarness {
    @Test
    public void pauseMenuExitEndsTheMidlet() {
        startAtTitle();
        newGameWithoutIntro();
        openLevelPause();
        // Five LEFTs overshoot on purpose: the cursor stays on exit, the last entry.
        for (int i = 0; i < 5; i++) {
            press(LEFT, 300);
        }
        assertEquals("exit is the last entry", 4, game.menu_tab);
        press(FIRE, 300);
        waitFor("the MIDlet's end", () -> midletEnded());
        assertEquals(1, game.gmcanvas2.exitCode);
    }
}
