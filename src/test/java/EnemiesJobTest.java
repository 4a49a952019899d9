/*
 * Follows the level-1 guard from patrol to alert to a strike. It moves along row 3, sees the ninja
 * standing east of its patrol, fills the alert timer shown on the HUD and then strikes from next
 * to him.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The guard patrols, sees the ninja in its cone (alert), chases and strikes. */
public class EnemiesJobTest extends LevelPlayHarness {
    @Test
    public void guardPatrolsSeesChasesAndStrikes() {
        newGameLevel1();
        final int[] g = lv.entities[0];
        assertEquals("a guard", 2, g[0]);
        assertEquals("patrolling", 0, g[14]);
        final int x0 = g[1];
        waitFor("the patrol to move", 2000, new Check() {
            public boolean ok() {
                return g[1] != x0;
            }
        });
        // g[2] is the guard's y in pixels, and 56 / 16 gives row 3.
        assertEquals("still patrolling row 3", 56, g[2]);
        assertEquals(0, lv.alertLevel);
        // Stand at (9,3), east of its patrol, and wait.
        walkToCol(9);
        walkToRow(3);
        waitFor("the guard to see him", 10000, new Check() {
            public boolean ok() {
                return g[14] >= 1 && g[14] <= 5;
            }
        });
        assertEquals("the alert timer is full", 90, lv.alertLevel);
        waitFor("the alert timer on the HUD", 2000, new Check() {
            public boolean ok() {
                int[] a = new int[1];
                // The timer is checked by reading one pixel of the offscreen buffer at (40, 199),
                // which must turn opaque blue.
                game.offscreenImg.getRGB(a, 0, 1, 40, 199, 1, 1);
                return a[0] == 0xff0000ff;
            }
        });
        waitFor("a strike", 10000, new Check() {
            public boolean ok() {
                return lv.inventory[0] < 200;
            }
        });
        // Health starts at 200, so 190 is exactly one strike.
        assertEquals("one strike of 10", 190, lv.inventory[0]);
        assertTrue("it came next to him: " + g[1], Math.abs(g[1] - wx()) <= 16 && Math.abs(g[2] - wy()) <= 16);
    }
}
