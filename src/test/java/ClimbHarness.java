import org.microemu.app.ui.DisplayRepaintListener;
import org.microemu.device.MutableImage;

/**
 * Climbing stages (GameCanvas3) entered the real way: a "save" record written as ninjamidp.saver
 * writes it, then 'continue' on the title menu. Frame listeners run inside a paint, while the
 * game thread waits in serviceRepaints, so test code there sits exactly between two frames.
 */
public abstract class ClimbHarness extends GameHarness {
    protected static GameCanvas3 c;

    /** Starts the MIDlet with a save for the stage and continues into it from the title menu. */
    protected static GameCanvas3 openStage(int stage, int lives) {
        start();
        return continueInto(stage, lives);
    }

    /** From the title menu (or the splash): writes the save and continues into the stage. */
    protected static GameCanvas3 continueInto(final int stage, int lives) {
        // The record store exists once the host has started the MIDlet.
        ninjamidp.saveString("save", stage + " 0 0 " + lives);
        waitForTitleMenu();
        press(FIRE);
        c = game.gmcanvas3;
        waitFor("climbing stage " + stage, new Check() {
            public boolean ok() {
                return current() == c && game.type_screen == stage && c.imagesLoaded && game.waitScreen == 0;
            }
        });
        return c;
    }

    /** The title menu, its images loaded. */
    protected static void waitForTitleMenu() {
        waitFor("the title menu", new Check() {
            public boolean ok() {
                return current() == game.gmcanvas && game.gmcanvas.imagesLoaded && game.gmcanvas.state == 2;
            }
        });
        frames(1);
    }

    /** Fire on the continue screen: a life less, the ninja back at the bottom. */
    protected static void continueIfFallen() {
        if (c.state == 2) {
            press(FIRE);
            waitFor("the continue", new Check() {
                public boolean ok() {
                    return c.state != 2 || current() != c;
                }
            });
        }
    }

    /**
     * Brings the climb a few pixels short of the stage's height while the ninja rises; the game's
     * own next step takes him over it. Returns the stage's height.
     */
    protected static int climbToTheTop() {
        final int[] target = new int[1];
        long end = System.currentTimeMillis() + 10000;
        while (c.state != 1 && System.currentTimeMillis() < end) {
            continueIfFallen();
            onFrame(new Runnable() {
                public void run() {
                    target[0] = c.targetDistance;
                    if (c.state == 0 && c.playerVelY >> 8 >= 4) {
                        c.distance = c.targetDistance - 2;
                    }
                }
            });
            frames(1);
        }
        return target[0];
    }

    /** Calls l inside every paint, between two frames of the game loop, until unlisten(l). */
    protected static void listen(DisplayRepaintListener l) {
        frameListeners.add(l);
    }

    protected static void unlisten(DisplayRepaintListener l) {
        frameListeners.remove(l);
    }

    /** Runs r once between two frames and waits for it; rethrows what r threw. */
    protected static void onFrame(final Runnable r) {
        final Throwable[] failure = new Throwable[1];
        final boolean[] done = new boolean[1];
        DisplayRepaintListener l = new DisplayRepaintListener() {
            public void repaintInvoked(MutableImage image) {
                synchronized (done) {
                    if (!done[0]) {
                        try {
                            r.run();
                        } catch (Throwable t) {
                            failure[0] = t;
                        }
                        done[0] = true;
                    }
                }
            }
        };
        listen(l);
        try {
            waitFor("a frame", 5000, new Check() {
                public boolean ok() {
                    synchronized (done) {
                        return done[0];
                    }
                }
            });
        } finally {
            unlisten(l);
        }
        if (failure[0] instanceof RuntimeException) {
            throw (RuntimeException) failure[0];
        }
        if (failure[0] != null) {
            throw (Error) failure[0];
        }
    }

    /**
     * Plays between frames with the canvas's own key handlers: while the ninja falls in the lower
     * part of the screen it steers the aim to the highest wall row the hook can reach and throws;
     * on the continue screen it presses fire.
     */
    protected static class Autopilot implements DisplayRepaintListener {
        private int held;
        public volatile int throwsMade;
        /** Cleared to let the game run with no keys. */
        public volatile boolean playing = true;

        public Autopilot start() {
            listen(this);
            return this;
        }

        public void stop() {
            unlisten(this);
            frames(2);
            if (held != 0) {
                c.keyReleased(held);
                held = 0;
            }
        }

        private void hold(int key) {
            if (held != key) {
                if (held != 0) {
                    c.keyReleased(held);
                }
                if (key != 0) {
                    c.keyPressed(key);
                }
                held = key;
            }
        }

        public void repaintInvoked(MutableImage image) {
            if (current() != c || c.paused) {
                return;
            }
            if (!playing) {
                hold(0);
                return;
            }
            if (c.state == 2) {
                hold(held == FIRE ? 0 : FIRE);
                return;
            }
            if (c.state != 0 || c.shotState == 2 || c.flying && c.arrowY >= 0 || held == FIRE || c.playerVelY > 0 || c.playerY < 120) {
                hold(0);
                return;
            }
            int best = -1, bestY = 9999;
            for (int k = 0; k <= 6; k++) {
                for (int sign = -1; sign <= 1; sign += 2) {
                    int y = latchRow(1024 + sign * 80 * k);
                    if (y < bestY - 10) {
                        bestY = y;
                        best = 1024 + sign * 80 * k;
                    }
                }
            }
            if (best < 0) {
                hold(0);
            } else if (c.angle != best) {
                hold(c.angle < best ? LEFT : RIGHT);
            } else {
                hold(FIRE);
                throwsMade++;
            }
        }

        /** Screen y of the first wall row the hook thrown at angle a meets, or 9999. */
        private static int latchRow(int a) {
            int s = AngleMath.sin(a), up = AngleMath.cos(a);
            int ox = 32 * s / 4096 < 0 ? c.playerX : c.playerX + 24;
            int oy = c.playerY - 7;
            for (int row = 0; row < 3; row++) {
                int ry = 208 - 80 - row * 80 + c.scrollY;
                if (ry - 3 >= oy) {
                    continue;
                }
                int x = ox + (oy - Math.min(oy, ry + 10)) * s / up;
                if (x < 0 || x > 176) {
                    return 9999;
                }
                if (x > c.wallX[row] * 20 - 3 && x < c.wallX[row] * 20 + 103) {
                    return ry;
                }
            }
            return 9999;
        }
    }
}
