/*
 * Drives the help and about pages of the title menu, then the help and item pages of a level's
 * pause menu. It checks that each key moves the page index by one, and that back or fire returns
 * to the menu the pages came from. Every key goes through the harness, so each check reads state
 * after the frames that saw the key.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

/** Help and about pages in the title menu; the 9 help pages and, with key 0, the 7 item pages in the pause menu. */
public class HelpJobTest extends MenuHarness {
    @Test
    public void helpAndAboutPagesInTitleAndPauseMenus() {
        startAtTitle();
        final GameCanvas title = game.gmcanvas;
        // Menu entry 3 opens help (state 4) and entry 4 opens about (state 5); state 2 is the menu
        // itself.
        choose(3);
        waitFor("help", () -> title.state == 4);
        assertEquals(0, title.helpPage);
        String first = title.textLines[0];
        tap(DOWN);
        tap(DOWN);
        assertEquals(2, title.helpPage);
        tap(UP);
        assertEquals(1, title.helpPage);
        // The first line was read on page 0 and the page is now 1, so the shown text must have
        // changed with the index.
        assertNotEquals("the page's text is shown", first, title.textLines[0]);
        tap(LEFT_SOFT);
        waitFor("back to the menu", () -> title.state == 2);
        choose(4);
        waitFor("about", () -> title.state == 5);
        assertEquals(0, title.aboutPage);
        tap(DOWN);
        assertEquals(1, title.aboutPage);
        tap(FIRE);
        waitFor("back to the menu", () -> title.state == 2);

        tap(RIGHT);
        tap(RIGHT);
        tap(RIGHT);
        newGameWithoutIntro();
        openLevelPause();
        press(LEFT, 300);
        press(LEFT, 300);
        press(FIRE, 300);
        assertEquals("help pages", 1, game.menu_status);
        assertEquals(0, game.help_step);
        String[] page0 = game.storyLines;
        // Nine presses from page 0 end on page 8, not 0, so the help index stops at the last page
        // rather than wrapping.
        for (int i = 0; i < 9; i++) {
            press(DOWN, 300);
        }
        assertEquals("9 help pages, the last is 8", 8, game.help_step);
        assertNotEquals(page0[0], game.storyLines[0]);
        press(UP, 300);
        assertEquals(7, game.help_step);
        press(LEFT_SOFT, 300);
        assertEquals("back to the pause menu", 0, game.menu_status);

        // The raw character code '0' is sent, not a game action: the pause menu reads this key
        // directly.
        press('0', 300);
        assertEquals("item pages", 2, game.menu_status);
        assertEquals(0, game.itemTab);
        for (int i = 0; i < 7; i++) {
            press(DOWN, 300);
        }
        assertEquals("7 item pages, the last is 6", 6, game.itemTab);
        press(UP, 300);
        assertEquals(5, game.itemTab);
        press(LEFT_SOFT, 300);
        assertEquals(0, game.menu_status);
        assertEquals("still paused", true, game.gmcanvas2.menuOpen);
    }
}
