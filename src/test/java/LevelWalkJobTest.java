import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Arrows and 2/4/6/8 walk the ninja in level 1, the map scrolls, walls block. */
public class LevelWalkJobTest extends LevelPlayHarness {
    @Test
    public void arrowsWalkScrollAndWallsBlock() {
        newGameLevel1();
        assertEquals("start tile (2,9)", 2, col());
        assertEquals(9, row());
        // Left: the map scrolls to its edge first, then the ninja walks until column 0's wall stops him.
        press(LEFT, 1200);
        assertEquals("the map scrolled to its left edge", 0, lv.baseX);
        assertEquals("the wall in column 0 stops him in column 1", 24, wx());
        assertEquals(2, lv.facing);
        // Up: row 5 is wall above column 1.
        press(UP, 1500);
        assertEquals("the wall of row 5 stops him in row 6", 104, wy());
        assertEquals(0, lv.facing);
        // Key 6 walks right; past the middle of the screen the map scrolls instead.
        walkToColWith(54, 14);
        assertTrue("the map scrolled right: baseX " + lv.baseX, lv.baseX > 40);
        assertTrue("the ninja stays near the middle of the screen: " + lv.offsetX, lv.offsetX <= 96);
        // Key 8 walks down to row 10; the wall of row 11 stops him.
        press(56, 1500);
        assertEquals(1, lv.facing);
        assertEquals("row 11's wall stops him in row 10", 10, row());
        int y = wy();
        press(DOWN, 400);
        assertEquals(y, wy());
    }

    private static void walkToColWith(int key, final int c) {
        holdUntil(key, "column " + c, 10000, new Check() {
            public boolean ok() {
                return col() == c;
            }
        });
    }
}
