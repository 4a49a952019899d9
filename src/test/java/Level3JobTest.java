/*
 * Continues a level 3 save and walks to the wall at column 19, then jumps onto its top and walks
 * along it. It jumps down at column 21 and walks right to the goal, checking that the stage 4 save
 * keeps the counts read from the loaded save.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** In level 3, # jumps onto the wall top (mode 15) and down beyond it; the goal tile opens stage 4. */
public class Level3JobTest extends LevelPlayHarness {
    @Test
    public void wallJumpAndGoal() {
        continueSaved("3 12 7 3", 3);
        assertEquals("the save's numbers are read whole", "12 7 3", game.assassinations + " " + game.kills + " " + game.lives);
        assertEquals(6, row());
        walkToCol(19);
        press(RIGHT, 300);
        assertEquals("the wall top blocks walking", 19, col());
        // Key code 35 is '#', the jump key: here it lifts the ninja from column 19 onto the wall
        // top at column 20.
        tap(35);
        assertEquals("on the wall top", 15, lv.mode);
        assertEquals(20, col());
        // Up and down walk along the wall top.
        holdUntil(UP, "a step along the wall top", 2000, new Check() {
            public boolean ok() {
                return row() == 5;
            }
        });
        assertEquals(15, lv.mode);
        walkToRow(6);
        press(RIGHT, 300);
        assertEquals("right does not walk off the wall top", 20, col());
        // From the wall top, # drops the ninja on the far side at column 21, back in walking mode
        // 4.
        tap(35);
        assertEquals("down again", 4, lv.mode);
        assertEquals(21, col());
        holdUntil(RIGHT, "the goal", 15000, new Check() {
            public boolean ok() {
                return current() == game.gmcanvas3;
            }
        });
        assertEquals(4, game.type_screen);
        assertEquals("stage 4 saved with the same counts", "4 12 7 3", new String(ninjamidp.readRecord("save")));
    }
}
