/*
 * Drives level 1 to an assassination: it waits until the guard turns west with the ninja east of
 * it, steps in behind, presses left into it, and then checks that the scene removes the guard and
 * counts an assassination but not a kill.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

/** Stepping right behind an unaware guard starts the kill scene; the guard is gone after it. */
public class AssassinationJobTest extends LevelPlayHarness {
    @Test
    public void killSceneFromBehind() {
        newGameLevel1();
        final int[] g = lv.entities[0];
        walkToCol(12);
        walkToRow(4);
        waitFor("the guard to turn west at its east end", 20000, new Check() {
            public boolean ok() {
                // g[1] is the guard's x in pixels (g[1] / 16 is its tile column), so 124 or more
                // puts it in column 7 or further east.
                return g[13] == 4 && g[14] == 0 && g[1] >= 124;
            }
        });
        walkToRow(3);
        holdUntil(LEFT, "the kill scene", 5000, new Check() {
            public boolean ok() {
                return lv.animating;
            }
        });
        assertEquals("the guard's tile is the one west of the ninja", col() - 1, g[1] / 16);
        assertEquals(0, game.assassinations);
        waitFor("the scene to end with the guard gone", 20000, new Check() {
            public boolean ok() {
                return !lv.animating && g[3] == 0 && g[1] == 0;
            }
        });
        assertEquals("one assassination", 1, game.assassinations);
        assertEquals("not counted as a kill", 0, game.kills);
        assertFalse(lv.menuOpen);
        assertEquals(current(), lv);
    }
}
