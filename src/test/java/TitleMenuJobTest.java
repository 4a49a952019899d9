/*
 * Walks the title selection with taps, where left raises the index up to exit at 5 and right
 * lowers it to 0, and continue at 1 is skipped until a save record exists. It then opens help with
 * fire and about with the right soft key.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Left/right move over the title items, continue only with a "save" record, fire or right soft confirms. */
public class TitleMenuJobTest extends MenuHarness {
    @Test
    public void leftRightMoveOverTheItemsAndBothKeysConfirm() {
        startAtTitle();
        final GameCanvas title = game.gmcanvas;
        waitFor("the menu", () -> title.state == 2);
        assertEquals("new game", 0, title.selection);
        tap(LEFT);
        assertEquals("continue is skipped without a save", 2, title.selection);
        tap(LEFT);
        tap(LEFT);
        tap(LEFT);
        assertEquals("exit", 5, title.selection);
        tap(LEFT);
        assertEquals("exit is the last item", 5, title.selection);
        tap(RIGHT);
        tap(RIGHT);
        tap(RIGHT);
        assertEquals(2, title.selection);
        tap(RIGHT);
        assertEquals("continue is skipped going back too", 0, title.selection);
        tap(RIGHT);
        assertEquals("new game is the first item", 0, title.selection);

        // Writing the save record while the title is open makes continue reachable at once, so the
        // next left tap from 0 lands on 1.
        ninjamidp.saveString("save", "3 0 0 2");
        tap(LEFT);
        assertEquals("continue is reachable with a save", 1, title.selection);

        tap(LEFT);
        tap(LEFT);
        tap(FIRE);
        waitFor("fire opens help", () -> title.state == 4);
        tap(LEFT_SOFT);
        waitFor("back in the menu", () -> title.state == 2);
        tap(LEFT);
        assertEquals("about", 4, title.selection);
        tap(RIGHT_SOFT);
        waitFor("the right soft key opens about", () -> title.state == 5);
    }
}
