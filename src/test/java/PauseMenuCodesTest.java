/*
 * Calls drawMenuScreen directly on an offscreen 176×208 graphics with chosen key codes and checks
 * the returned code and the cursor it leaves in menu_tab.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** ninjamidp.drawMenuScreen's result codes, which the level and climbing screens act on. */
public class PauseMenuCodesTest extends GameHarness {
    private static Graphics g;

    @BeforeClass
    public static void startGame() {
        start();
        g = Image.createImage(176, 208).getGraphics();
    }

    private static int at(int tab, int code) {
        // Resets status and cursor first so each call starts on a closed sub-screen at the given
        // entry; the key codes are named by the assertions that use them.
        game.menu_status = 0;
        game.menu_tab = tab;
        return game.drawMenuScreen(g, code, 3);
    }

    @Test
    public void resultCodes() {
        assertEquals("continue by fire", 1, at(0, 65536));
        assertEquals("continue by the right soft key", 1, at(0, 16777216));
        assertEquals("the left soft key resumes from any entry", 1, at(2, 1048576));
        assertEquals("return to title", 2, at(3, 65536));
        assertEquals("exit", 3, at(4, 16777216));
        assertEquals("draw only", 0, at(3, 0));
        assertEquals("help opens, no result", 0, at(2, 65536));
        assertEquals(1, game.menu_status);
    }

    @Test
    public void leftAndRightStayWithinTheFiveEntries() {
        assertEquals(0, at(3, 256));
        assertEquals(4, game.menu_tab);
        // Called without at, so the cursor from the previous step is kept, and a second step past
        // exit stays at 4.
        assertEquals(0, game.drawMenuScreen(g, 256, 3));
        assertEquals("exit is the last entry", 4, game.menu_tab);
        game.drawMenuScreen(g, 4096, 3);
        assertEquals(3, game.menu_tab);
        at(0, 4096);
        assertEquals("continue is the first entry", 0, game.menu_tab);
    }
}
