/**
 * Integer angles for the level and climbing screens. A full circle is 4096 units, counted
 * anticlockwise from east: 0 east, 1024 up, 2048 west, 3072 down. sin and cos are scaled by
 * 4096; sin gives the rightward part and cos the upward part of the direction at angle a, so
 * a = 1024 aims straight up.
 */
public class AngleMath {
    /**
     * Angle of the vector (dx, dy), dy counted upwards, in 0..4095. CLDC has no atan2, so the
     * arctangent of the smaller over the larger side comes from r * 512 + 178 * r * (1 - r),
     * which stays within 3 units of the true value.
     */
    public static int angle(int dy, int dx) {
        if (dx == 0 && dy == 0) {
            return 0;
        }
        int ax = Math.abs(dx);
        int ay = Math.abs(dy);
        int a;
        if (ax >= ay) {
            a = atanUnit(ay, ax);
        } else {
            a = 1024 - atanUnit(ax, ay);
        }
        if (dx < 0) {
            a = 2048 - a;
        }
        if (dy < 0) {
            a = 4096 - a;
        }
        return a & 4095;
    }

    // The arctangent of num / den (0 <= num <= den, den > 0) in 4096ths of a circle, 0..512.
    private static int atanUnit(int num, int den) {
        long r = ((long) num << 12) / den;
        return (int) ((512 * r + 178 * r * (4096 - r) / 4096) / 4096);
    }

    public static int sin(int a) {
        return (int) Math.floor(4096 * Math.cos(a * Math.PI / 2048) + 0.5);
    }

    public static int cos(int a) {
        return (int) Math.floor(4096 * Math.sin(a * Math.PI / 2048) + 0.5);
    }
}
