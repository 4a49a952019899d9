import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Exit in the title menu ends the MIDlet. */
public class ExitJobTest extends MenuHarness {
    @Test
    public void exitItemEndsTheMidlet() {
        startAtTitle();
        choose(5);
        waitFor("the MIDlet's end", () -> midletEnded());
        assertTrue(game.gmcanvas.stopped != 0);
    }
}
