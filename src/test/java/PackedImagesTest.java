/*
 * Loads each packed image set through loadImages and checks image counts and sizes, reads the item
 * set's palette header itself to check one decoded pixel's colour and alpha, and checks that an
 * unknown path yields null. The game is started once for the whole class.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** ninjamidp.loadImages: the packed image sets every screen draws from. */
public class PackedImagesTest extends GameHarness {
    @BeforeClass
    public static void startGame() {
        start();
    }

    private static void assertSizes(String set, int[][] sizes) {
        Image[] images = game.loadImages(set);
        assertNotNull(set, images);
        // Each sizes row is {count, width, height}; n runs on across rows, so the rows describe
        // consecutive images, and the final check allows no extra images, e.g. 5+1+1+7 = 14 for
        // char_img.
        int n = 0;
        for (int[] s : sizes) {
            for (int i = 0; i < s[0]; i++, n++) {
                assertNotNull(set + " " + n, images[n]);
                assertEquals(set + " " + n + " width", s[1], images[n].getWidth());
                assertEquals(set + " " + n + " height", s[2], images[n].getHeight());
            }
        }
        assertEquals(set + " count", n, images.length);
    }

    @Test
    public void everySetHasItsImagesAndSizes() {
        assertSizes("/char_img.dat", new int[][] { { 5, 180, 32 }, { 1, 320, 40 }, { 1, 180, 30 }, { 7, 40, 40 } });
        for (int e = 1; e <= 4; e++) {
            assertSizes("/enemy/" + e + "/enemy_img.dat", new int[][] { { 4, 90, 60 }, { 2, 120, 80 } });
        }
        assertSizes("/ui/ui_img.dat", new int[][] { { 2, 26, 26 }, { 1, 10, 92 }, { 1, 20, 6 }, { 1, 10, 20 }, { 1, 8, 8 } });
        assertSizes("/item/item_img.dat", new int[][] { { 7, 16, 16 } });
    }

    @Test
    public void paletteIsWidenedFromRgb565AndOnlyTheTransparentIndexIsClear() throws Exception {
        DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/item/item_img.dat"));
        // Skips the nine bytes before the palette's entry count, so the following readShort gives
        // that count.
        in.skipBytes(2 + 2 + 2 + 2 + 1);
        int[] palette = new int[in.readShort()];
        for (int i = 0; i < palette.length; i++) {
            int c = in.readShort() & 0xffff;
            // Widens RGB565 to 24-bit by shifting each channel to the top of its byte: 0xFFFF
            // gives 0xF8FCF8.
            palette[i] = (c >> 11) << 19 | (c >> 5 & 63) << 10 | (c & 31) << 3;
        }
        byte[] name = new byte[4];
        in.readFully(name);
        int clear = new String(name, "US-ASCII").equals("tRNS") ? in.readByte() : -1;
        in.close();
        int[] pixel = new int[1];
        game.loadImages("/item/item_img.dat")[0].getRGB(pixel, 0, 1, 8, 8, 1, 1);
        int index = -1;
        // Scanning down without a break leaves index at the lowest palette entry that matches, if
        // several share the colour.
        for (int i = palette.length - 1; i >= 0; i--) {
            if (palette[i] == (pixel[0] & 0xffffff)) {
                index = i;
            }
        }
        assertTrue("pixel " + Integer.toHexString(pixel[0]) + " is a palette colour", index >= 0);
        assertEquals("alpha", index == clear ? 0 : 255, pixel[0] >>> 24);
    }

    @Test
    public void aMissingSetGivesNull() {
        assertNull(game.loadImages("/no_such_img.dat"));
    }
}
