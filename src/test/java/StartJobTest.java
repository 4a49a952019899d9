/*
 * Starts the game, waits for the splash at phase 1, and presses fire to skip it, which must clear
 * firstTime at once. It then waits for the title menu in state 2 with images loaded, checks screen
 * 1 and six UI images, and waits for track 2 to play.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

/** The host starts ninjamidp; a key skips the splash logos; the title comes up with music. */
public class StartJobTest extends GameHarness {
    @Test
    public void splashThenTitleWithMusic() {
        start();
        waitFor("the splash", new Check() {
            public boolean ok() {
                return current() == game.gmcanvas && game.gmcanvas.splashPhase == 1;
            }
        });
        press(FIRE);
        assertFalse(game.firstTime);
        waitFor("the title menu", new Check() {
            public boolean ok() {
                return game.gmcanvas.state == 2 && game.gmcanvas.imagesLoaded;
            }
        });
        assertEquals(1, game.activeScreen);
        assertEquals(6, game.ui_imgs.length);
        assertNotNull(game.ui_imgs[0]);
        waitFor("the title music", new Check() {
            public boolean ok() {
                return game.now_playing == 2;
            }
        });
    }
}
