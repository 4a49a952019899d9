/*
 * Plays climbing stage 4 on one MIDlet, in name order. The autopilot climbs until a falling enemy
 * strikes, and the test checks the state at that moment and a few frames later. Then the climb is
 * brought to the stage's height, and fire must open level 5.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.app.ui.DisplayRepaintListener;
import org.microemu.device.MutableImage;

/**
 * Climbing stage 4: falling enemies knock the ninja off; climbing the stage's height
 * shows success and fire opens level 5. The methods run in name order on one MIDlet.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ClimbStage4JobTest extends ClimbHarness {
    @BeforeClass
    public static void enterStage4() {
        // Nine lives let the autopilot fall and continue again and again while it waits for a
        // strike.
        openStage(4, 9);
    }

    @Test
    public void a_fallingEnemiesKnockTheNinjaOff() {
        // hit: the state right after an enemy struck (row 14 marks it); then the ninja's y a few
        // frames later.
        final int[] hit = new int[6];
        final int[] maxRow = new int[1];
        final Autopilot pilot = new Autopilot();
        DisplayRepaintListener rec = new DisplayRepaintListener() {
            // after counts frames since the strike and is -1 while no strike is followed; leaving
            // play or pausing drops the count.
            int after = -1;

            public void repaintInvoked(MutableImage image) {
                if (c.state != 0 || c.paused) {
                    after = -1;
                    return;
                }
                for (int[] e : c.enemies) {
                    if (e[1] < 14) {
                        maxRow[0] = Math.max(maxRow[0], e[1]);
                    }
                }
                // Only the first strike is recorded. Clearing playing lets the ninja fall with no
                // key held and no new hook thrown.
                if (after < 0 && hit[0] == 0 && (c.enemies[0][1] == 14 || c.enemies[1][1] == 14)) {
                    hit[0] = 1;
                    hit[1] = c.playerVelX;
                    hit[2] = c.playerVelY;
                    hit[3] = c.shotState;
                    hit[4] = c.playerY;
                    after = 0;
                    pilot.playing = false;
                } else if (after >= 0 && ++after == 4) {
                    hit[5] = c.playerY;
                    hit[0] = 2;
                }
            }
        };
        listen(rec);
        pilot.start();
        try {
            waitFor("an enemy hitting the ninja", 40000, new Check() {
                public boolean ok() {
                    return hit[0] == 2;
                }
            });
        } finally {
            pilot.stop();
            unlisten(rec);
        }
        // Rows below 14 are enemies still falling, and reaching row 10 shows that they travel down
        // the screen.
        assertTrue("enemies fall down the screen", maxRow[0] >= 10);
        assertEquals("the hit stops the ninja", 0, hit[1]);
        assertEquals("the hit stops the ninja", 0, hit[2]);
        assertEquals("the hit takes the hook off", 0, hit[3]);
        assertTrue("then he falls: " + hit[4] + " -> " + hit[5], hit[5] > hit[4]);
    }

    @Test
    public void b_climbingTheHeightShowsSuccessAndFireOpensLevel5() {
        // 4 * 4 * 260 = 4160 is the stage height that climbToTheTop returns.
        assertEquals("stage 4 height", 4 * 4 * 260, climbToTheTop());
        assertEquals("the success screen", 1, c.state);
        press(FIRE);
        waitFor("level 5", new Check() {
            public boolean ok() {
                return game.type_screen == 5 && current() == game.gmcanvas2 && game.activeScreen == 3;
            }
        });
    }
}
