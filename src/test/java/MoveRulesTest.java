import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** canMoveTo, canMoveToPixel, locateTile and chooseMove's sight line in level 5, which has no collisionMap (walls in mapLayer2). */
public class MoveRulesTest extends LevelPlayHarness {
    @Test
    public void movesInLevel5() {
        continueSaved("5 0 0 4", 5);
        stopLoop();
        assertNull(lv.collisionMap);
        assertEquals(14, lv.collisionMap2.length);
        // Pixels: bounds come from collisionMap2; an edge pixel belongs to the tile left of / above it.
        assertTrue("floor (2,2)", lv.canMoveToPixel(40, 40, 1));
        assertTrue(lv.canMoveToPixel(40, 40, 2));
        assertTrue("x 64 is still column 3", lv.canMoveToPixel(64, 88, 1));
        assertFalse("x 65 is column 4, wall in row 5", lv.canMoveToPixel(65, 88, 1));
        assertFalse("y 96 is still row 5", lv.canMoveToPixel(72, 96, 2));
        assertTrue("y 97 is row 6", lv.canMoveToPixel(72, 97, 2));
        assertFalse("column 14 is off the map", lv.canMoveToPixel(232, 40, 1));
        assertFalse("row 14 is off the map", lv.canMoveToPixel(40, 232, 2));
        assertFalse(lv.canMoveToPixel(-20, 40, 1));
        assertFalse("the door (4,13)", lv.canMoveToPixel(72, 216, 1));
        // Tiles.
        assertTrue(lv.canMoveTo(new int[] { 2, 0, 2, 0 }, 1));
        assertFalse("mapLayer2 wall", lv.canMoveTo(new int[] { 4, 0, 5, 0 }, 2));
        assertFalse("door", lv.canMoveTo(new int[] { 9, 0, 13, 0 }, 1));
        assertFalse(lv.canMoveTo(new int[] { 14, 0, 2, 0 }, 1));
        assertFalse(lv.canMoveTo(new int[] { 2, 0, -1, 0 }, 2));
        // With the upper layers present, each of them blocks too.
        lv.collisionMap = new int[14][14];
        lv.blockMap = new int[14][14];
        lv.bottomMap = new int[14][14];
        lv.blockMap[3][2] = 1;
        lv.bottomMap[3][6] = 1;
        assertFalse(lv.canMoveTo(new int[] { 2, 0, 3, 0 }, 1));
        assertFalse(lv.canMoveToPixel(104, 56, 2));
        assertTrue(lv.canMoveTo(new int[] { 3, 0, 3, 0 }, 1));
        lv.collisionMap = lv.blockMap = lv.bottomMap = null;
        // locateTile: {column, band, row, 2}; x on a tile edge counts to the left, y does not.
        assertArrayEquals(new int[] { 1, 2, 2, 2 }, lv.locateTile(32, 40));
        assertArrayEquals(new int[] { 2, 1, 2, 2 }, lv.locateTile(37, 40));
        assertArrayEquals(new int[] { 2, 2, 2, 2 }, lv.locateTile(44, 40));
        assertArrayEquals(new int[] { 0, 2, 0, 2 }, lv.locateTile(0, 0));
        assertEquals(2, lv.locateTile(40, 32)[2]);
        assertEquals("no gate outside levels 1 and 3", 0, lv.displayMode);
        // chooseMove: the way up to the ninja is blocked by the mapLayer2 wall in row 5 (columns
        // 4 to 8), and clear beside it.
        putEntity(0, 2, 104, 120, 3);
        putNinja(120, 56);
        assertEquals("wall (6,5) on the line", 6, lv.chooseMove(0));
        putEntity(0, 2, 152, 120, 3);
        putNinja(168, 56);
        assertEquals(1, lv.chooseMove(0));
    }
}
