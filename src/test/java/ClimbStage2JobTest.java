/*
 * Plays climbing stage 2 through its own loop and keys in four steps that share one MIDlet. Two
 * falls with one life give a continue and then game over. The aim keys step the aim, and the
 * autopilot gets a latched hook to pull the ninja up. The climb brought to the top opens level 3.
 * Each step starts from where the one before left the game, so their name order matters.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.app.ui.DisplayRepaintListener;
import org.microemu.device.MutableImage;

/**
 * Climbing stage 2: aim, hook, pull, gravity, falling off (continue, game over) and
 * success, which opens level 3. The methods run in name order on one MIDlet.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ClimbStage2JobTest extends ClimbHarness {
    @BeforeClass
    public static void enterStage2WithOneLife() {
        // With one life, the first fall shows the continue screen, and the second, after that life
        // is spent, is game over.
        openStage(2, 1);
    }

    @Test
    public void a_fallingOffShowsContinueThenGameOver() {
        assertEquals(0, c.state);
        int y = c.playerY;
        // No hook: gravity turns the start jump into a fall below the bottom edge.
        waitFor("the continue screen", new Check() {
            public boolean ok() {
                return c.state == 2;
            }
        });
        // Screen y grows downwards, so a larger playerY means the ninja fell.
        assertTrue(c.playerY > y);
        assertEquals(1, game.lives);
        waitFor("the continue screen's images", new Check() {
            public boolean ok() {
                return game.continueImage != null;
            }
        });
        // Fire on the continue screen spends the last life and restarts the climb at the bottom.
        continueIfFallen();
        assertEquals(0, game.lives);
        assertEquals(0, c.state);
        assertTrue("back on screen, climb restarted", c.playerY <= 174 && c.distance <= 40);
        waitFor("the fall with no lives left", new Check() {
            public boolean ok() {
                return c.state == 2;
            }
        });
        frames(2);
        // With no life left the continue image stays null, which tells the game-over page from the
        // continue screen.
        assertNull("game over, not the continue screen", game.continueImage);
        press(FIRE);
        waitFor("the title screen", new Check() {
            public boolean ok() {
                return current() == game.gmcanvas && game.activeScreen == 1;
            }
        });
    }

    @Test
    public void b_leftRightAimStepsWithinRange() {
        // Test a left the title screen up, so this writes a save with 9 lives and continues into
        // stage 2 again; falls while aiming then only cost a life.
        continueInto(2, 9);
        final List<Integer> angles = new Vector<Integer>();
        DisplayRepaintListener rec = new DisplayRepaintListener() {
            public void repaintInvoked(MutableImage image) {
                angles.add(c.angle);
            }
        };
        listen(rec);
        holdAim(LEFT, 1984);
        holdAim(RIGHT, 64);
        unlisten(rec);
        assertEquals("right stops at the rightmost aim", 64, c.angle);
        for (int i = 1; i < angles.size(); i++) {
            int a = angles.get(i), step = a - angles.get(i - 1);
            // Aims are 1024 plus or minus a multiple of 80, from 64 to 1984, so left raises the
            // angle toward west and a frame moves it by at most one step.
            assertTrue("aim " + a, a >= 64 && a <= 1984 && (a - 1024) % 80 == 0);
            assertTrue("step " + step, step == 0 || step == 80 || step == -80);
        }
    }

    /** Holds the aim key until the aim reaches the end, then once more: it stays there. */
    private static void holdAim(int key, int end) {
        long timeout = System.currentTimeMillis() + 15000;
        // The ninja keeps falling while the key is held, so each pass first answers a continue
        // screen; 15 s bounds the loop.
        while (c.angle != end && System.currentTimeMillis() < timeout) {
            continueIfFallen();
            press(key, 500);
        }
        continueIfFallen();
        // One more press after the end shows that the aim is clamped there rather than stepping
        // past it.
        press(key, 500);
        assertEquals("the aim stops at its end", end, c.angle);
    }

    @Test
    public void c_latchedHookPullsTheNinjaUp() {
        // The most the ninja rose (and the climb grew) during one latched hook.
        final int[] best = new int[1];
        final boolean[] enemiesMoved = new boolean[1];
        DisplayRepaintListener rec = new DisplayRepaintListener() {
            int startY, startDistance;
            boolean latched;

            public void repaintInvoked(MutableImage image) {
                // The first latched frame only records the start; later latched frames are
                // measured against it.
                if (c.shotState == 2 && !latched) {
                    startY = c.playerY;
                    startDistance = c.distance;
                } else if (c.shotState == 2) {
                    // Taking the smaller of the rise in y and the growth of distance means both
                    // must have moved by at least best.
                    best[0] = Math.max(best[0], Math.min(startY - c.playerY, c.distance - startDistance));
                }
                latched = c.shotState == 2;
                enemiesMoved[0] |= c.enemies[0][1] != 0 || c.enemies[1][1] != 0;
            }
        };
        listen(rec);
        Autopilot pilot = new Autopilot().start();
        try {
            waitFor("a hook that latches and pulls the ninja up 20 px", 20000, new Check() {
                public boolean ok() {
                    return best[0] >= 20;
                }
            });
        } finally {
            // Stopping the autopilot releases its held key, so the next test starts with no key
            // down.
            pilot.stop();
            unlisten(rec);
        }
        assertFalse("stage 2 has no falling enemies", enemiesMoved[0]);
    }

    @Test
    public void d_climbingTheHeightShowsSuccessAndFireOpensLevel3() {
        // climbToTheTop puts the climb 2 px short of the target while the ninja rises; stage 2's
        // target is 2 * 2 * 260 = 1040.
        assertEquals("stage 2 height", 2 * 2 * 260, climbToTheTop());
        assertEquals("the success screen", 1, c.state);
        frames(3);
        assertEquals("success waits for fire", 1, c.state);
        press(FIRE);
        waitFor("level 3", new Check() {
            public boolean ok() {
                return game.type_screen == 3 && current() == game.gmcanvas2 && game.activeScreen == 3;
            }
        });
    }
}
