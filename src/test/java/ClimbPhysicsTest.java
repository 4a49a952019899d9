import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The climbing physics of GameCanvas3 that the climbing stages rest on. The stage's loop is
 * held in its pause menu; each test sets the scene and calls the canvas's own steps between two frames,
 * in the order the loop calls them (updatePhysics, then updateAim, which runs checkCollision).
 */
public class ClimbPhysicsTest extends ClimbHarness {
    private static final int FIRE_ACTION = 65536;

    @BeforeClass
    public static void holdStage2() {
        openStage(2, 9);
        onFrame(new Runnable() {
            public void run() {
                c.paused = true;
            }
        });
    }

    /** Wall rows start at these tiles (20 px), scroll 0: rows at y 128, 48 and -32. */
    private static void scene(int wall0, int wall1, int wall2, int x, int y, int angle) {
        c.wallX = new int[] {wall0, wall1, wall2};
        c.wallState = 2;
        c.scrollY = 0;
        c.playerX = x;
        c.playerY = y;
        c.playerVelX = 0;
        c.playerVelY = 0;
        c.angle = angle;
        c.shotState = 0;
        c.flying = false;
    }

    /** Fire as the loop handles it, then up to 'frames' more frames of flight. */
    private static void throwHook(int frames) {
        c.keyAction = FIRE_ACTION;
        c.updateAim();
        for (int i = 0; i < frames && c.flying; i++) {
            c.updateAim();
        }
    }

    @Test
    public void hookLatchesOnTheWallTileAlongTheAim() {
        onFrame(new Runnable() {
            public void run() {
                // Straight up (1024) from x 100: the hook starts at x 117 and keeps it; row 0
                // (tiles 40..140 px, y 128..146) is in its way.
                scene(2, 2, 2, 100, 174, 1024);
                throwHook(0);
                assertEquals("latched", 2, c.shotState);
                assertFalse(c.flying);
                assertEquals("straight up keeps the hook's x", 117, c.arrowX);
                assertTrue("on row 0: y " + c.arrowY, c.arrowY > 125 && c.arrowY < 149);
                // Up and to the left (1264): the hook starts at x 93 and goes left onto row 0
                // (tiles 0..100 px).
                scene(0, 0, 0, 100, 174, 1264);
                throwHook(0);
                assertEquals("latched", 2, c.shotState);
                assertTrue("went left: x " + c.arrowX, c.arrowX < 93);
                assertTrue("on row 0: y " + c.arrowY, c.arrowY > 125 && c.arrowY < 149);
                // Straight up past row 0 (tiles 0..100 px) onto row 1 (tiles 40..140 px, y 48..66):
                // the hook flies 32 px a frame and stops where it first meets the tile's box.
                scene(0, 2, 2, 100, 174, 1024);
                throwHook(5);
                assertEquals("latched", 2, c.shotState);
                assertEquals("on the box's lower edge", 68, c.arrowY);
            }
        });
    }

    @Test
    public void hookThatMissesSidewaysStopsAtTheScreenEdge() {
        onFrame(new Runnable() {
            public void run() {
                scene(0, 0, 0, 100, 174, 64);
                throwHook(5);
                assertEquals("stopped at the right edge", 1, c.shotState);
                assertFalse(c.flying);
                assertEquals(176, c.arrowX);
                scene(3, 3, 3, 100, 174, 1984);
                throwHook(5);
                assertEquals("stopped at the left edge", 1, c.shotState);
                assertFalse(c.flying);
                assertEquals(0, c.arrowX);
            }
        });
    }

    @Test
    public void gravityPullsTheUnhookedNinjaDown() {
        onFrame(new Runnable() {
            public void run() {
                scene(0, 0, 0, 100, 100, 1024);
                c.distance = 0;
                int y = c.playerY, distance = c.distance;
                for (int i = 1; i <= 6; i++) {
                    c.updatePhysics();
                    assertEquals("velocity after " + i + " ticks", -GameCanvas3.GRAVITY * i, c.playerVelY);
                    assertEquals("moves down by the velocity", y - (c.playerVelY >> 8), c.playerY);
                    assertEquals("the climb shrinks as much", distance + (c.playerVelY >> 8), c.distance);
                    y = c.playerY;
                    distance = c.distance;
                }
                assertEquals(100, c.playerX);
            }
        });
    }

    @Test
    public void latchedHookPullsAlongTheAim() {
        onFrame(new Runnable() {
            public void run() {
                // Straight up: the pull is all upward, x stays.
                scene(0, 0, 0, 100, 150, 1024);
                c.shotState = 2;
                c.arrowY = 20;
                for (int i = 1; i <= 3; i++) {
                    c.updatePhysics();
                }
                assertEquals(3 * GameCanvas3.launchPower, c.playerVelY);
                assertEquals(0, c.playerVelX);
                assertEquals(100, c.playerX);
                assertTrue("pulled up: y " + c.playerY, c.playerY < 150);
                // Up and to the left: pulled up and left.
                scene(0, 0, 0, 100, 150, 1264);
                c.shotState = 2;
                c.arrowY = 20;
                for (int i = 1; i <= 3; i++) {
                    c.updatePhysics();
                }
                assertTrue(c.playerVelX < 0 && c.playerVelY > 0);
                assertTrue("pulled left: x " + c.playerX, c.playerX < 100);
                assertTrue("pulled up: y " + c.playerY, c.playerY < 150);
            }
        });
    }

    @Test
    public void ninjaCannotLeaveTheScreenSideways() {
        onFrame(new Runnable() {
            public void run() {
                scene(0, 0, 0, 10, 100, 1024);
                c.playerVelX = -20 << 8;
                c.playerVelY = 30 << 8;
                for (int i = 0; i < 40; i++) {
                    c.updatePhysics();
                    assertTrue("x " + c.playerX + " at tick " + i, c.playerX >= 0 && c.playerX <= 176 - 24);
                    assertTrue("y " + c.playerY + " at tick " + i, c.playerY >= 0);
                }
            }
        });
    }
}
