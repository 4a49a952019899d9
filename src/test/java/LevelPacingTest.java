/*
 * Times the level loop in real play: a one-second RIGHT press must move whole 8 px steps, and,
 * counting from that press, the idle counter is checked at 5 s, the pause menu stays shut at 12 s
 * and opens before 30 s.
 */
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The level loop passes every 100 ms: a held arrow moves 8 px a pass, and 150 idle passes (15 s) open the pause menu. */
public class LevelPacingTest extends LevelPlayHarness {
    @Test
    public void walkAndIdlePace() {
        newGameLevel1();
        int x = wx();
        long pressed = System.currentTimeMillis();
        press(RIGHT, 1000);
        int moved = wx() - x;
        // At 8 px per 100 ms pass, 1 s gives about 80 px; the range 48 to 112 allows 6 to 14
        // passes of timing slack.
        assertTrue("1 s of RIGHT moves 6..14 steps of 8 px, not " + moved + " px", moved >= 48 && moved <= 112);
        assertTrue(moved % 8 == 0);
        sleep(5000 - (System.currentTimeMillis() - pressed));
        assertTrue("about 50 idle passes in 5 s: " + lv.idleTimer, lv.idleTimer >= 25 && lv.idleTimer <= 65);
        sleep(12000 - (System.currentTimeMillis() - pressed));
        assertFalse("no pause menu after 12 s idle", lv.menuOpen);
        waitFor("the idle pause menu", 20000, new Check() {
            public boolean ok() {
                return lv.menuOpen;
            }
        });
        long idle = System.currentTimeMillis() - pressed;
        assertTrue("opened after " + idle + " ms", idle < 30000);
    }
}
