import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Fire hits the tile ahead: a door breaks and drops an item; an enemy loses health and dies. */
public class AttackJobTest extends LevelPlayHarness {
    @Test
    public void fireBreaksDoorAndKillsDog() {
        newGameLevel1();
        // The door at (4,11) is event point 0.
        assertEquals(6, lv.collisionMap2[11][4]);
        assertEquals(4, lv.eventPoints[0][1]);
        assertEquals(11, lv.eventPoints[0][2]);
        walkToCol(4);
        walkToRow(10);
        press(DOWN, 300);
        assertEquals("the door blocks", 10, row());
        holdUntil(FIRE, "the door to break", 3000, new Check() {
            public boolean ok() {
                return lv.collisionMap2[11][4] == 0;
            }
        });
        int item = lv.eventPoints[0][0];
        assertTrue("the broken door leaves an item 1..6 at its event point: " + item, item >= 1 && item <= 6);
        assertEquals(6, lv.collisionMap2[11][14]);

        // The dog (entity 1) patrols column 15, rows 6..10: face it from (14,8) and hold fire.
        walkToRow(8);
        walkToCol(14);
        assertEquals(3, lv.facing);
        final int[] lowest = { lv.entities[1][3] };
        assertEquals(120, lowest[0]);
        holdUntil(FIRE, "the dog to die", 20000, new Check() {
            public boolean ok() {
                int h = lv.entities[1][3];
                if (h > 0 && h < lowest[0]) {
                    lowest[0] = h;
                }
                return h <= 0;
            }
        });
        assertTrue("its health dropped before it died: " + lowest[0], lowest[0] < 120);
        assertEquals("one kill", 1, game.kills);
        assertEquals("a dead enemy keeps only its type", 0, lv.entities[1][1]);
        assertEquals(1, lv.entities[1][0]);
        assertTrue("the guard lives", lv.entities[0][3] > 0);
    }
}
