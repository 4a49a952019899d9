import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The title menu's help stops at its last page (index 4) and about at 3, and both at page 0. */
public class TitleHelpBoundsTest extends MenuHarness {
    @Test
    public void helpAndAboutStopAtTheirEnds() {
        startAtTitle();
        final GameCanvas title = game.gmcanvas;
        choose(3);
        waitFor("help", () -> title.state == 4);
        press(DOWN, 1800);
        assertEquals("the last help page", 4, title.helpPage);
        String[] last = title.textLines;
        assertEquals("钩爪方向飞身上去。", last[last.length - 1]);
        press(UP, 1400);
        assertEquals(0, title.helpPage);
        tap(LEFT_SOFT);
        waitFor("the menu", () -> title.state == 2);
        choose(4);
        waitFor("about", () -> title.state == 5);
        press(DOWN, 1400);
        assertEquals("the last about page", 3, title.aboutPage);
    }
}
