import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** ninjamidp.minisoyoKeyConvert + minisoyoGameAction: the key codes every canvas reads. */
public class KeyMappingTest {
    private static int action(int key) {
        return ninjamidp.minisoyoGameAction(ninjamidp.minisoyoKeyConvert(key));
    }

    @Test
    public void arrowsAndTheirDigitsGiveTheSameDirection() {
        // 1 up, 6 down, 2 left, 5 right: the canvases turn them into their menu and move masks.
        int[][] pairs = { { -1, '2', 1 }, { -2, '8', 6 }, { -3, '4', 2 }, { -4, '6', 5 } };
        for (int[] p : pairs) {
            assertEquals("arrow " + p[0], p[2], action(p[0]));
            assertEquals("digit " + (char) p[1], p[2], action(p[1]));
        }
    }

    @Test
    public void fireAndFiveAttack() {
        assertEquals(8, action(-5));
        assertEquals(8, action('5'));
    }

    @Test
    public void softKeysHaveNoActionButTheirOwnCodes() {
        // The canvases test these codes after the action: -22 pause/confirm, -21 back.
        assertEquals(-21, ninjamidp.minisoyoKeyConvert(-6));
        assertEquals(-22, ninjamidp.minisoyoKeyConvert(-7));
        assertEquals(0, action(-6));
        assertEquals(0, action(-7));
    }

    @Test
    public void itemMinimapAndJumpKeys() {
        assertEquals("7 scrolls", 9, action('7'));
        assertEquals("9 items", 10, action('9'));
        assertEquals("* minimap", 11, action('*'));
        assertEquals("# jump", 12, action('#'));
        assertEquals("0 has no action (the pause menu reads it raw)", 0, action('0'));
        assertEquals('0', ninjamidp.minisoyoKeyConvert('0'));
    }
}
