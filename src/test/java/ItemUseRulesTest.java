import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** updatePlayer's slot menus (modes 10 and 11) and updateEffects' damage (thunder on screen, shuriken in line). */
public class ItemUseRulesTest extends LevelPlayHarness {
    static final int LEFT_MASK = 256, RIGHT_MASK = 4096, FIRE_MASK = 65536;

    static void key(int mode, int mask) {
        lv.mode = mode;
        lv.keyMask = mask;
        lv.updatePlayer();
        assertEquals("one press, one action", 0, lv.keyMask);
    }

    static void use(int mode, int slot, int item) {
        if (mode == 10) {
            lv.itemSlot = slot;
        } else {
            lv.useSlot = slot;
        }
        lv.inventory[slot] = item;
        key(mode, FIRE_MASK);
        assertEquals("the slot is used up", 0, lv.inventory[slot]);
    }

    static void effect(int calls) {
        for (int i = 0; i < calls; i++) {
            lv.updateEffects();
        }
    }

    @Test
    public void slotsAndEffects() {
        newGameLevel1();
        stopLoop();
        putNinja(40, 152); // (2,9)
        lv.facing = 3;
        // Choosing wraps round the ten slots.
        lv.itemSlot = 10;
        key(10, LEFT_MASK);
        assertEquals(19, lv.itemSlot);
        key(10, RIGHT_MASK);
        assertEquals(10, lv.itemSlot);
        lv.useSlot = 29;
        key(11, RIGHT_MASK);
        assertEquals(20, lv.useSlot);
        // Ration: +100, not above the maximum.
        lv.inventory[0] = 50;
        use(11, 23, 1);
        assertEquals(150, lv.inventory[0]);
        use(11, 24, 1);
        assertEquals(200, lv.inventory[0]);
        assertEquals(4, lv.mode);
        // Coins and bone go down one tile above the ninja, at the event point their slot names.
        lv.inventory[30] = 1;
        use(11, 20, 2);
        assertEquals("coins at (2,8)", "2 2 8", lv.eventPoints[1][0] + " " + lv.eventPoints[1][1] + " " + lv.eventPoints[1][2]);
        lv.inventory[31] = 0;
        use(11, 21, 3);
        assertEquals("3 2 8", lv.eventPoints[0][0] + " " + lv.eventPoints[0][1] + " " + lv.eventPoints[0][2]);
        use(11, 25, 0);
        assertEquals("an empty slot just closes the menu", 4, lv.mode);

        // Shuriken, thrown east: 200 to the first enemies 1..9 tiles ahead in the row, on the 6th frame.
        putEntity(0, 2, 88, 152, 4); // (5,9), ahead
        putEntity(1, 1, 24, 152, 3); // (1,9), behind
        use(11, 22, 6);
        assertEquals(6, lv.effectType);
        assertEquals(1, lv.gameState);
        effect(5);
        assertEquals(80, lv.entities[0][3]);
        effect(1);
        assertEquals(0, lv.entities[0][3]);
        assertEquals(120, lv.entities[1][3]);
        assertEquals(1, game.kills);
        assertEquals(0, lv.effectType);
        assertEquals(0, lv.gameState);

        // Thunder: 400 to every enemy strictly inside the 176x208 view, on the 4th frame.
        putEntity(0, 5, 88, 152, 2);
        lv.entities[0][3] = 1000;
        putEntity(1, 1, 200, 152, 3); // x 200 is off screen with baseX 8
        use(10, 11, 5);
        assertEquals(7, lv.mode);
        assertEquals(5, lv.effectType);
        effect(3);
        assertEquals(1000, lv.entities[0][3]);
        effect(1);
        assertEquals(600, lv.entities[0][3]);
        assertEquals(600, lv.bossHealth);
        assertEquals(120, lv.entities[1][3]);
        assertEquals(0, lv.effectType);

        // Invisibility starts its effect; the drawing then hides the ninja (gameState 2).
        lv.mode = 4;
        use(10, 10, 4);
        assertEquals(7, lv.mode);
        assertEquals(4, lv.effectType);
        assertEquals(1, lv.gameState);
    }
}
