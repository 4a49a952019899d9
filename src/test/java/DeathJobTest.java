import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Dying with a life left shows continue, a key revives with one life less; with none, game over then the title. */
public class DeathJobTest extends LevelPlayHarness {
    @Test
    public void continueThenGameOver() {
        continueSaved("1 0 0 1", 1);
        assertEquals(1, game.lives);
        // Let the guard come and strike; health is put at 10 so that one strike kills.
        walkToCol(9);
        walkToRow(3);
        waitFor("the first strike", 15000, new Check() {
            public boolean ok() {
                return lv.inventory[0] < 200;
            }
        });
        lv.inventory[0] = 10;
        waitFor("the continue screen", 5000, new Check() {
            public boolean ok() {
                return lv.inventory[0] < 1 && game.continueImage != null;
            }
        });
        assertEquals(1, game.lives);
        holdUntil(FIRE, "the revival", 3000, new Check() {
            public boolean ok() {
                return game.lives == 0;
            }
        });
        assertTrue("revived with full health (a strike may follow at once): " + lv.inventory[0], lv.inventory[0] >= 190);
        assertEquals(lv, current());
        lv.inventory[0] = 10;
        waitFor("the game-over page", 8000, new Check() {
            public boolean ok() {
                return lv.inventory[0] < 1;
            }
        });
        waitFor("the title screen", 10000, new Check() {
            public boolean ok() {
                return current() == game.gmcanvas;
            }
        });
        assertEquals(1, game.loseState);
        assertEquals(7, game.type_screen);
        assertNotNull(game.gmcanvas);
    }
}
