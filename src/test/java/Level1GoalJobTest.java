/*
 * Walks the ninja from the start of a new level 1 to the gate. It checks that the gate message
 * first shows on the level canvas, and that climbing stage 2 follows with its save written.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Reaching the gate tile (16,2) shows the message and opens climbing stage 2, saved as "2 ...". */
public class Level1GoalJobTest extends LevelPlayHarness {
    @Test
    public void gateOpensStage2AndSaves() {
        newGameLevel1();
        assertTrue(!ninjamidp.hasRecord("save"));
        walkToCol(12);
        walkToRow(2);
        holdUntil(RIGHT, "the gate message", 5000, new Check() {
            public boolean ok() {
                return lv.displayMode == 1;
            }
        });
        assertEquals(lv.dialogTexts[0], lv.message);
        assertEquals(lv, current());
        waitFor("climbing stage 2", 30000, new Check() {
            public boolean ok() {
                return current() == game.gmcanvas3 && ninjamidp.hasRecord("save");
            }
        });
        assertEquals(2, game.type_screen);
        assertEquals(2, lv.exitCode);
        String save = new String(ninjamidp.readRecord("save"));
        // Stage 2 first, then 0 assassinations, 0 kills and 4 lives, the counts of a new game.
        assertEquals("2 0 0 4", save);
    }
}
