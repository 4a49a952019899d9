import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Key 9 opens the item slots, 7 the scroll slots; left/right choose, fire uses: coins go
 * down as a lure and are picked up again by walking onto them, the thunder scroll hits every enemy
 * on screen, the shuriken hits the enemy in line, the ration heals, the invisibility scroll hides.
 */
public class ItemsJobTest extends LevelPlayHarness {
    @Test
    public void useAndPickUpItems() {
        newGameLevel1();
        // Coins (slot 20) are put down one tile above the ninja, at event point inventory[30] = 0.
        tap(57);
        assertEquals("9 opens the item slots", 11, lv.mode);
        assertEquals(20, lv.useSlot);
        tap(FIRE);
        assertEquals(4, lv.mode);
        assertEquals(0, lv.inventory[20]);
        assertEquals(2, lv.eventPoints[0][0]);
        assertEquals(2, lv.eventPoints[0][1]);
        assertEquals(8, lv.eventPoints[0][2]);
        // Walking onto them picks them up again.
        walkToRow(8);
        waitFor("the coins picked up", 2000, new Check() {
            public boolean ok() {
                return lv.inventory[20] == 2;
            }
        });
        assertEquals("a picked-up lure is no longer drawn", 12, lv.eventPoints[0][0]);

        // Thunder (scroll slot 11): the guard is on screen and dies, the dog is off screen.
        tap(55);
        assertEquals("7 opens the scroll slots", 10, lv.mode);
        tap(RIGHT);
        assertEquals(11, lv.itemSlot);
        tap(FIRE);
        waitFor("the thunder", 3000, new Check() {
            public boolean ok() {
                return game.kills == 1 && lv.effectType == 0 && lv.mode == 4;
            }
        });
        assertEquals(0, lv.entities[0][3]);
        assertEquals("the dog off screen is untouched", 120, lv.entities[1][3]);
        assertEquals(0, lv.inventory[11]);

        // The shuriken (slot 22), thrown down from (15,4), hits the dog in column 15 below the wall.
        walkToCol(12);
        walkToRow(4);
        walkToCol(15);
        press(DOWN, 200);
        assertEquals(1, lv.facing);
        assertEquals(4, row());
        tap(57);
        tap(RIGHT);
        tap(RIGHT);
        assertEquals(22, lv.useSlot);
        tap(FIRE);
        waitFor("the shuriken", 3000, new Check() {
            public boolean ok() {
                return lv.effectType == 0 && lv.gameState == 0 && lv.mode == 4;
            }
        });
        assertEquals("200 damage kills the dog", 0, lv.entities[1][3]);
        assertEquals(2, game.kills);

        // The ration (slot 23) heals 100, up to the maximum.
        lv.inventory[0] = 60; // as if struck
        tap(57);
        tap(RIGHT);
        assertEquals(23, lv.useSlot);
        tap(FIRE);
        assertEquals(160, lv.inventory[0]);
        assertEquals(4, lv.mode);

        // Invisibility (scroll slot 10) hides the ninja (gameState 2), then walking resumes.
        tap(55);
        tap(LEFT);
        assertEquals(10, lv.itemSlot);
        tap(FIRE);
        waitFor("the ninja hidden", 3000, new Check() {
            public boolean ok() {
                return lv.gameState == 2;
            }
        });
        waitFor("walking again", 4000, new Check() {
            public boolean ok() {
                return lv.gameState == 0 && lv.mode == 4 && lv.effectType == 0;
            }
        });
        assertEquals(0, lv.inventory[10]);
        int x = wx();
        press(LEFT, 300);
        assertTrue(wx() < x);
    }
}
