/*
 * Checks AngleMath against the screen convention: the four axis directions, the rounding and wrap
 * just below east, closeness to the library arctangent over a grid of vectors, and which of sin
 * and cos gives the rightward part and which the upward part.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** AngleMath: the angles and directions that the enemies' view cones and the climbing hook rest on. */
public class AngleMathTest {
    @Test
    public void angleCountsAnticlockwiseFromEastWithDyUp() {
        assertEquals(0, AngleMath.angle(0, 7));
        assertEquals(1024, AngleMath.angle(7, 0));
        assertEquals(2048, AngleMath.angle(0, -7));
        assertEquals(3072, AngleMath.angle(-7, 0));
        // With dy -1 and dx 100, atanUnit(1, 100) has r = 40 and returns 6, so dy < 0 turns the
        // angle into 4096 - 6 = 4090.
        int justBelowEast = AngleMath.angle(-1, 100);
        assertTrue("just below east is near 4095: " + justBelowEast, justBelowEast > 4080 && justBelowEast <= 4095);
        // Here r = 4096 / 10000 truncates to 0, so the angle is 4096 - 0, which the final mask
        // turns into 0.
        int farBelowEast = AngleMath.angle(-1, 10000);
        assertTrue("a hair below east stays below 4096: " + farBelowEast, farBelowEast >= 0 && farBelowEast < 4096);
    }

    @Test
    public void angleStaysInRangeAndCloseToTheTrueAngle() {
        for (int dy = -40; dy <= 40; dy += 3) {
            for (int dx = -40; dx <= 40; dx += 3) {
                int a = AngleMath.angle(dy, dx);
                assertTrue(dy + "," + dx + " -> " + a, a >= 0 && a < 4096);
                double exact = Math.atan2(dy, dx) * 2048 / Math.PI;
                // atan2 gives -2048..2048 in these units, so negative values move up a full
                // circle, and the minimum with 4096 - diff measures the gap across the 0/4096
                // seam.
                double diff = Math.abs(a - (exact < 0 ? exact + 4096 : exact));
                assertTrue(dy + "," + dx + " -> " + a + " vs " + exact, Math.min(diff, 4096 - diff) <= 4);
            }
        }
    }

    @Test
    public void sinIsTheRightwardAndCosTheUpwardPart() {
        assertEquals(0, AngleMath.sin(1024));
        assertEquals(4096, AngleMath.cos(1024));
        assertTrue("64 aims right", AngleMath.sin(64) > 0);
        assertTrue("1984 aims left", AngleMath.sin(1984) < 0);
        assertTrue("both aim up", AngleMath.cos(64) > 0 && AngleMath.cos(1984) > 0);
        assertEquals(4096, AngleMath.sin(0));
        assertEquals(-4096, AngleMath.cos(3072));
    }
}
