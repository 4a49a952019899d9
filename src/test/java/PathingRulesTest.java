import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** chooseMove (chasing the ninja) and chooseAction (going for a lure): clear and blocked lines, reach, arrival. */
public class PathingRulesTest extends LevelPlayHarness {
    static int move(int x, int y) {
        putEntity(0, 2, 88, 152, 3); // tile (5,9)
        putNinja(x, y);
        return lv.chooseMove(0);
    }

    static int lure(int type, int kind, int c, int r) {
        putEntity(0, type, 88, 152, 3);
        lv.eventPoints[0] = new int[] { kind, c, r };
        return lv.chooseAction(0);
    }

    @Test
    public void chaseAndLure() {
        newGameLevel1();
        stopLoop();
        putNinja(40, 40);
        // Chase: the ninja up-right at (7,6); the way right is open.
        assertEquals(1, move(120, 104));
        assertEquals(3, lv.entities[0][13]);
        lv.collisionMap2[8][5] = 1;
        assertEquals("a wall on the line", 6, move(120, 104));
        lv.collisionMap2[8][5] = 0;
        assertEquals("out of reach", 6, move(184, 152));
        assertEquals("same row, farther than a tile: step east", 1, move(128, 152));
        assertEquals(3, lv.entities[0][13]);
        assertEquals("strike east", 4, move(100, 152));
        assertEquals("strike west", 5, move(76, 152));
        assertEquals("strike south", 3, move(88, 164));
        assertEquals("strike north", 2, move(88, 140));
        lv.gameState = 2;
        assertEquals("invisible", 0, move(100, 152));
        assertEquals(0, lure(2, 2, 7, 7));
        lv.gameState = 0;

        // Lures: coins draw guards, bones draw dogs.
        putNinja(40, 40);
        assertEquals(9, lure(2, 2, 7, 7));
        assertEquals(3, lv.entities[0][13]);
        lv.collisionMap2[8][6] = 1;
        assertEquals("a wall on the line", 6, lure(2, 2, 7, 7));
        lv.collisionMap2[8][6] = 0;
        assertEquals("out of reach", 6, lure(2, 2, 15, 9));
        assertEquals("a guard ignores a bone", 0, lure(2, 3, 7, 7));
        assertEquals("a dog ignores coins", 0, lure(1, 2, 7, 7));
        assertEquals(9, lure(1, 3, 7, 7));
        assertEquals("straight down the row", 9, lure(2, 2, 8, 9));
        assertEquals(3, lv.entities[0][13]);
        assertEquals("arrived next to it", 10, lure(2, 2, 6, 9));
        assertEquals("the lure is used up", 0, lv.eventPoints[0][0]);
        // In the lure's tile column and row but off its centre: the sight line's row and column
        // differences are both 0, and the guard still heads for the coins.
        putEntity(0, 2, 164, 80, 3);
        lv.eventPoints[0] = new int[] { 2, 10, 5 };
        assertEquals("off centre in the lure's tile", 9, lv.chooseAction(0));
    }
}
