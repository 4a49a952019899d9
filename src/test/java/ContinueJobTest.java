import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;

/** Continue loads the "save" record and opens the saved stage. */
public class ContinueJobTest extends MenuHarness {
    @Test
    public void continueOpensTheSavedLevelWithTheSavedLives() {
        start();
        // The game writes "stage assassinations kills lives" when it enters a stage.
        ninjamidp.saveString("save", "3 1 2 2");
        waitFor("the title menu", () -> current() == game.gmcanvas && game.gmcanvas.state == 2);
        assertEquals("the pen starts on continue", 1, game.gmcanvas.selection);
        choose(1);
        waitForLevel();
        assertSame(game.gmcanvas2, current());
        assertEquals(3, game.type_screen);
        assertEquals(2, game.lives);
        assertEquals(1, game.assassinations);
        assertEquals(2, game.kills);
        assertEquals("lives shown in the level", 2, game.gmcanvas2.inventory[9]);
        assertNotNull("level 3's wall-jump tiles are loaded", game.gmcanvas2.blockTiles);
    }
}
