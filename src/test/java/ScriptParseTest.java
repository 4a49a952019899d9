import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** renderScript's /B (delay, scroll), /C (actors) and /S (face, text) tokens; script 1 ends where level 1 starts. */
public class ScriptParseTest extends LevelPlayHarness {
    static void line(String s) {
        lv.renderScript(lv.graphics, s);
    }

    static String row(int i) {
        int[] r = lv.sceneEntries[i];
        return r[0] + " " + r[1] + " " + r[2] + " " + r[3] + " " + r[4];
    }

    @Test
    public void scriptTokens() {
        newGameLevel1();
        final int startX = lv.offsetX, startY = lv.offsetY;
        stopLoop();
        String[] script1 = lv.loadCarton(1);
        assertNotNull(script1);
        assertEquals("actors of script 1: the ninja and the mystery man", "3 1", lv.sceneEntries[0][0] + " " + lv.sceneEntries[1][0]);
        line("/B 250 48 160");
        assertEquals(250, lv.scriptDelay);
        assertEquals(48, lv.offsetX);
        assertEquals(160, lv.offsetY);
        line("/B 300 16 32 /C 2 0 40 50 1 0 1 60 70 0 0");
        assertEquals(300, lv.scriptDelay);
        assertEquals(16, lv.offsetX);
        assertEquals(32, lv.offsetY);
        assertEquals("3 40 50 1 0", row(0));
        assertEquals("1 60 70 0 0", row(1));
        line("/C 1 1 61 71 2 3");
        assertEquals("the last group ends the line", "1 61 71 2 3", row(1));
        assertEquals("3 40 50 1 0", row(0));
        // /S: face 1 is the ninja's (loaded on its first line), a /B after the text still counts.
        lv.faceImage = null;
        line("/S 3 word /B 100 64 80");
        assertNull(lv.faceImage);
        assertEquals(64, lv.offsetX);
        assertEquals(80, lv.offsetY);
        line("/S 1 word");
        assertNotNull(lv.faceImage);
        // Script 1 played through ends at the level's start position.
        lv.loadCarton(1);
        for (String s : script1) {
            line(s);
        }
        assertEquals(startX, lv.offsetX);
        assertEquals(startY, lv.offsetY);
        assertNotNull(lv.loadCarton(2));
        assertNotNull(lv.loadCarton(3));
    }
}
