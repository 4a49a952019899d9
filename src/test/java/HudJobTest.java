import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The HUD shows health, the chosen slots and their frames; * shows and hides the minimap. */
public class HudJobTest extends LevelPlayHarness {
    static final int RED = 0xffff0000, GREEN = 0xff00ff00;

    static int px(int x, int y) {
        int[] a = new int[1];
        game.offscreenImg.getRGB(a, 0, 1, x, y, 1, 1);
        return a[0];
    }

    static void shows(final String what, final int x, final int y, final boolean is, final int rgb) {
        waitFor(what, 3000, new Check() {
            public boolean ok() {
                return (px(x, y) == rgb) == is;
            }
        });
    }

    @Test
    public void hudAndMinimap() {
        newGameLevel1();
        shows("a full health bar", 112, 183, true, RED);
        final int scroll = px(125, 186), item = px(150, 186), frame = px(119, 181);
        // * shows the minimap: the ninja's cell is green in its middle.
        tap(42);
        assertTrue(lv.debugMode);
        shows("the minimap", 143, 29, true, GREEN);
        tap(42);
        assertFalse(lv.debugMode);
        shows("no minimap", 143, 29, false, GREEN);
        // 7 frames the scroll slot, 9 the item slot.
        tap(55);
        shows("the frame on the scroll slot", 119, 181, false, frame);
        tap(55);
        shows("no frame", 119, 181, true, frame);
        tap(57);
        shows("the frame on the item slot", 145, 181, false, frame);
        // Using the coins empties the item slot.
        tap(FIRE);
        shows("the coins gone from the slot", 150, 186, false, item);
        shows("the scroll slot still showing its scroll", 125, 186, true, scroll);
        // The bar is health * 80 / maximum px long.
        lv.inventory[0] = 100;
        shows("a half bar", 80, 183, false, RED);
        shows("the bar's first half", 72, 183, true, RED);
    }
}
