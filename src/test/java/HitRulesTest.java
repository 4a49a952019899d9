/*
 * Calls hitMonsterAt directly with the loop stopped, and places a guard, a dog and then a boss at
 * known tiles. Each hit should take 40 health from every entity in the 3x3 block round the hit
 * tile. The test then breaks doors and checks the item left at each door's event point, repeating
 * one door 60 times to see that the item varies.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

/** hitMonsterAt: 40 damage in the 3x3 tiles round the hit tile, death and the kill count, the boss, doors and their items. */
public class HitRulesTest extends LevelPlayHarness {
    static void hit(int c, int r) {
        lv.hitMonsterAt(new int[] { c, 1, r, 2 });
    }

    @Test
    public void hitsAndDoors() {
        newGameLevel1();
        stopLoop();
        putEntity(0, 2, 88, 152, 3); // (5,9)
        putEntity(1, 1, 136, 152, 3); // (8,9)
        // The block covers columns 5..7 and rows 8..10, so it takes the guard at column 5 from 80
        // to 40 and misses the dog at column 8.
        hit(6, 9);
        assertEquals(40, lv.entities[0][3]);
        assertEquals("outside the 3x3", 120, lv.entities[1][3]);
        hit(7, 10);
        assertEquals("corner of the 3x3", 80, lv.entities[1][3]);
        assertEquals(40, lv.entities[0][3]);
        // The block now covers columns 3..5 and rows 7..9, which reaches the guard again: 40 down
        // to 0 kills it.
        hit(4, 8);
        assertEquals(0, lv.entities[0][3]);
        assertEquals(1, game.kills);
        assertEquals("the dead guard keeps only its type", 2, lv.entities[0][0]);
        assertEquals(0, lv.entities[0][1] + lv.entities[0][2] + lv.entities[0][13]);
        hit(6, 9);
        assertEquals("the dead are not counted twice", 1, game.kills);
        // The boss (type 5) takes the dog's entry at column 6; its health also drives
        // lv.bossHealth.
        putEntity(1, 5, 104, 152, 2);
        lv.entities[1][3] = 1000;
        hit(6, 9);
        assertEquals(960, lv.entities[1][3]);
        assertEquals("the boss bar follows", 960, lv.bossHealth);
        lv.entities[1][3] = 40;
        hit(6, 9);
        assertEquals(0, lv.bossHealth);

        // Doors (collisionMap2 6 in level 1) break and leave an item 1..6 at their event point.
        hit(0, 9);
        assertEquals("a wall does not break", 1, lv.collisionMap2[9][0]);
        hit(14, 11);
        assertEquals(0, lv.collisionMap2[11][14]);
        assertTrue(lv.eventPoints[1][0] >= 1 && lv.eventPoints[1][0] <= 6);
        assertEquals(0, lv.eventPoints[0][0]);
        Set<Integer> items = new HashSet<Integer>();
        // Each pass restores the door at (4,11) and clears event point 0, so every hit draws a
        // fresh item.
        for (int i = 0; i < 60; i++) {
            lv.collisionMap2[11][4] = 6;
            lv.eventPoints[0][0] = 0;
            hit(4, 11);
            assertEquals(0, lv.collisionMap2[11][4]);
            int item = lv.eventPoints[0][0];
            assertTrue("item " + item, item >= 1 && item <= 6);
            items.add(item);
        }
        assertTrue("random items: " + items, items.size() >= 4);
    }
}
