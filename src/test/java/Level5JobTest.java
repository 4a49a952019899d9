import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * In level 5 the boss comes with its health bar once every enemy is dead; beating it plays
 * script 2, the score, script 3, then the "save" record is deleted and the MIDlet ends.
 */
public class Level5JobTest extends LevelPlayHarness {
    static int px(int x, int y) {
        int[] a = new int[1];
        game.offscreenImg.getRGB(a, 0, 1, x, y, 1, 1);
        return a[0];
    }

    @Test
    public void bossEndingAndExit() {
        continueSaved("5 0 0 4", 5);
        assertTrue(ninjamidp.hasRecord("save"));
        // The guard walks column 10 up to row 2: wait for it at (8,2) with fire held.
        walkToCol(8);
        holdUntil(FIRE, "the guard dead", 20000, new Check() {
            public boolean ok() {
                return lv.entities[1][3] <= 0;
            }
        });
        assertFalse("one enemy left: no boss yet", lv.bossSpawned);
        // The samurai walks row 10: wait for it at (9,9) facing down.
        walkToCol(9);
        walkToRow(9);
        holdUntil(FIRE, "the samurai dead", 20000, new Check() {
            public boolean ok() {
                return lv.bossSpawned;
            }
        });
        waitFor("the boss", 3000, new Check() {
            public boolean ok() {
                return lv.entities[0][0] == 5 && lv.bossImages != null;
            }
        });
        assertEquals(2, game.kills);
        assertEquals(1000, lv.entities[0][3]);
        waitFor("the boss bar", 3000, new Check() {
            public boolean ok() {
                return px(150, 23) == 0xffff0000;
            }
        });
        walkToCol(11);
        holdUntil(FIRE, "the boss beaten", 20000, new Check() {
            public boolean ok() {
                return lv.bossHealth < 1;
            }
        });
        waitFor("script 2", 5000, new Check() {
            public boolean ok() {
                return lv.scriptNumber == 2;
            }
        });
        waitFor("the score page", 15000, new Check() {
            public boolean ok() {
                return lv.finished;
            }
        });
        waitFor("script 3", 30000, new Check() {
            public boolean ok() {
                return lv.scriptNumber == 3 || midletEnded();
            }
        });
        waitFor("the MIDlet's end", 15000, new Check() {
            public boolean ok() {
                return midletEnded();
            }
        });
        assertEquals(1, lv.exitCode);
        assertFalse("the save is deleted", ninjamidp.hasRecord("save"));
    }
}
