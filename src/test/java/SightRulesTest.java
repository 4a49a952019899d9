import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** checkSight: a guard's view cone, range and walls, the invisible ninja, and lures in sight. */
public class SightRulesTest extends LevelPlayHarness {
    static int sees(int facing, int x, int y) {
        putEntity(0, 2, 88, 136, facing); // tile (5,8)
        putNinja(x, y);
        return lv.checkSight(0);
    }

    @Test
    public void viewCones() {
        newGameLevel1();
        stopLoop();
        // East: a target below-right has an angle just under 4096; the cone wraps round 0.
        assertTrue(AngleMath.angle(136 - 152, 120 - 88) > 3584);
        assertEquals("east sees below-right", 1, sees(3, 120, 152));
        assertEquals("east sees above-right", 1, sees(3, 120, 120));
        assertEquals("east sees straight ahead", 1, sees(3, 136, 136));
        assertEquals("east does not see behind", 0, sees(3, 56, 136));
        assertEquals("east does not see beyond 4 tiles", 0, sees(3, 160, 136));
        lv.collisionMap2[8][6] = 1;
        assertEquals("a wall on the line hides him", 0, sees(3, 120, 152));
        lv.collisionMap2[8][6] = 0;
        assertEquals("north sees above", 1, sees(1, 96, 104));
        assertEquals("south does not see above", 0, sees(2, 96, 104));
        assertEquals("south sees below", 1, sees(2, 80, 168));
        assertEquals("west sees to the left", 1, sees(4, 40, 128));
        assertEquals("west does not see to the right", 0, sees(4, 136, 136));
        lv.gameState = 2;
        assertEquals("invisible", 0, sees(3, 120, 152));
        lv.gameState = 0;
        // A lure of coins in the cone (ninja out of sight): 7, and the guard heads for it (state 9).
        lv.eventPoints[0] = new int[] { 2, 7, 9 };
        assertEquals(7, sees(3, 40, 40));
        assertEquals(9, lv.entities[0][14]);
        lv.eventPoints[0] = new int[] { 3, 7, 9 };
        assertEquals("a bone is for dogs", 0, sees(3, 40, 40));
        assertEquals(0, lv.entities[0][14]);
        lv.entities[0][0] = 1;
        assertEquals("a dog sees the bone", 7, lv.checkSight(0));
        // Coins on the guard's own tile, just ahead of it to the north: a walk of no rows.
        lv.eventPoints[0] = new int[] { 2, 5, 8 };
        putEntity(0, 2, 88, 140, 1);
        assertEquals("coins on its own tile", 7, lv.checkSight(0));
    }
}
