import static org.junit.Assert.assertEquals;

/**
 * The paths to the menus that the job tests share.
 */
public abstract class MenuHarness extends GameHarness {
    /** In the title menu (GameCanvas state 2): moves the pen to the item and confirms it. */
    protected static void choose(int item) {
        GameCanvas title = game.gmcanvas;
        waitFor("the title menu", () -> title.state == 2 && title.imagesLoaded && !title.confirmPending);
        for (int i = 0; i < 12 && title.selection != item; i++) {
            tap(title.selection < item ? LEFT : RIGHT);
        }
        assertEquals("pen on item", item, title.selection);
        tap(FIRE);
    }

    /** Title, new game, 'no' to the intro: level 1 is running and takes keys. */
    protected static void newGameWithoutIntro() {
        choose(0);
        waitFor("the intro prompt", () -> game.gmcanvas.state == 3);
        if (game.watchIntro) {
            tap(LEFT);
        }
        tap(FIRE);
        waitForLevel();
    }

    protected static void waitForLevel() {
        waitFor("level play", 20000, () -> current() == game.gmcanvas2 && game.waitScreen == 0
                && game.key_alive && game.gmcanvas2.scriptNumber == 0 && !game.gmcanvas2.menuOpen && game.gmcanvas2.mode == 4);
        sleep(300);
    }

    /** Opens the level's pause menu with the right soft key. */
    protected static void openLevelPause() {
        press(RIGHT_SOFT);
        waitFor("the pause menu", 2000, () -> game.gmcanvas2.menuOpen);
        assertEquals(0, game.menu_tab);
        assertEquals(0, game.menu_status);
    }
}
