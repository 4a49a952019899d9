import static org.junit.Assert.assertEquals;

/**
 * Gets into the walking levels (GameCanvas2) the way a player does and plays them with held
 * keys: a key is held until the game shows the wanted result, then released, so one held key
 * makes exactly the steps the test asks for (the level loop passes every 100 ms; the test polls
 * every 2 ms).
 */
public abstract class LevelPlayHarness extends GameHarness {
    protected static GameCanvas2 lv;

    /** Level 1 by a new game from the title: new game, 'no' to the intro, fire. */
    protected static void newGameLevel1() {
        startAtTitle();
        assertEquals("no save: the cursor is on new game", 0, game.gmcanvas.selection);
        holdUntil(FIRE, "the intro prompt", 5000, new Check() {
            public boolean ok() {
                return game.gmcanvas.state == 3;
            }
        });
        holdUntil(LEFT, "'no' on the intro prompt", 5000, new Check() {
            public boolean ok() {
                return !game.watchIntro;
            }
        });
        holdUntil(FIRE, "the level screen", 5000, new Check() {
            public boolean ok() {
                return current() == game.gmcanvas2;
            }
        });
        awaitLevel(1);
    }

    /** Levels 1, 3, 5 by a "save" record written as saver writes it, then continue. */
    protected static void continueSaved(String record, int level) {
        start();
        ninjamidp.saveString("save", record);
        waitFor("the title menu", new Check() {
            public boolean ok() {
                return current() == game.gmcanvas && game.gmcanvas.imagesLoaded && game.gmcanvas.state == 2;
            }
        });
        sleep(300);
        assertEquals("with a save the cursor starts on continue", 1, game.gmcanvas.selection);
        holdUntil(FIRE, "the level screen", 5000, new Check() {
            public boolean ok() {
                return current() == game.gmcanvas2;
            }
        });
        awaitLevel(level);
    }

    protected static void awaitLevel(final int level) {
        lv = game.gmcanvas2;
        waitFor("level " + level + " running", 20000, new Check() {
            public boolean ok() {
                return current() == lv && game.type_screen == level && lv.entities != null && game.waitScreen == 0
                        && lv.scriptNumber == 0 && lv.mode == 4 && lv.idleTimer >= 3 && !lv.menuOpen;
            }
        });
    }

    /** Holds the key until check holds (polled every 2 ms), then releases it. */
    protected static void holdUntil(int code, String what, long timeoutMillis, Check check) {
        display.keyPressed(code);
        long end = System.currentTimeMillis() + timeoutMillis;
        try {
            while (!check.ok()) {
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("timed out holding " + code + " for " + what + state());
                }
                sleep(2);
            }
        } finally {
            display.keyReleased(code);
        }
    }

    protected static int wx() {
        return lv.baseX + lv.offsetX;
    }

    protected static int wy() {
        return lv.baseY + lv.offsetY;
    }

    /** The tile column and row the ninja stands in (locateTile's edge rule). */
    protected static int col() {
        int x = wx();
        return x % 16 == 0 && x > 0 ? x / 16 - 1 : x / 16;
    }

    protected static int row() {
        return wy() / 16;
    }

    /** Walks with the arrow until the ninja stands in the given column (or row). */
    protected static void walkToCol(final int c) {
        final int key = c > col() ? RIGHT : LEFT;
        holdUntil(key, "column " + c, 15000, new Check() {
            public boolean ok() {
                return col() == c;
            }
        });
    }

    protected static void walkToRow(final int r) {
        final int key = r > row() ? DOWN : UP;
        holdUntil(key, "row " + r, 15000, new Check() {
            public boolean ok() {
                return row() == r;
            }
        });
    }

    /** Opens the pause menu, so that the level loop stops calling update and updatePlayer. */
    protected static void pauseLevel() {
        holdUntil(RIGHT_SOFT, "the pause menu", 3000, new Check() {
            public boolean ok() {
                return lv.menuOpen;
            }
        });
        sleep(250);
    }

    /**
     * For direct calls: opens the pause menu, then ends the level loop (exitCode 2 leaves it
     * without a screen change) so that nothing else reads or draws while the test calls methods.
     */
    protected static void stopLoop() {
        pauseLevel();
        Thread loop = game.currentThread;
        lv.exitCode = 2;
        try {
            loop.join(3000);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        if (loop.isAlive()) {
            throw new AssertionError("the level loop did not stop");
        }
    }

    /** Puts entity i at pixel (x, y) with its type's stats, facing f, patrolling. */
    protected static void putEntity(int i, int type, int x, int y, int f) {
        int hp = type == 1 ? 120 : 80;
        lv.entities[i] = new int[] { type, x, y, hp, hp, 4, 4, 1024, 10, x, y, x, y, f, 0, 0 };
    }

    /** Puts the ninja at world pixel (x, y) with the map scrolled by (8, 8). */
    protected static void putNinja(int x, int y) {
        lv.baseX = 8;
        lv.baseY = 8;
        lv.offsetX = x - 8;
        lv.offsetY = y - 8;
    }

    protected static String state() {
        if (lv == null) {
            return "";
        }
        return " [screen " + current() + " type " + game.type_screen + " mode " + lv.mode + " world (" + wx() + "," + wy()
                + ") hp " + lv.inventory[0] + " menu " + lv.menuOpen + " kills " + game.kills + " assn " + game.assassinations + "]";
    }
}
