/*
 * Round-trips the four saved fields through saver and getSave via the record store, and checks
 * that getSave leaves the fields alone when no record exists.
 */
import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

/** saver/getSave: the "save" record that continue reads. */
public class SaveRecordTest extends GameHarness {
    @BeforeClass
    public static void startGame() {
        start();
    }

    private static void set(int stage, int assassinations, int kills, int lives) {
        game.type_screen = stage;
        game.assassinations = assassinations;
        game.kills = kills;
        game.lives = lives;
    }

    private static void assertFields(int stage, int assassinations, int kills, int lives) {
        assertEquals("stage", stage, game.type_screen);
        assertEquals("assassinations", assassinations, game.assassinations);
        assertEquals("kills", kills, game.kills);
        assertEquals("lives", lives, game.lives);
    }

    @Test
    public void multiDigitValuesSurviveTheRoundTrip() {
        set(5, 10, 12, 3);
        game.saver();
        // saver writes stage, assassinations, kills and lives as decimal numbers joined by single
        // spaces, so two-digit values stay whole.
        assertEquals("5 10 12 3", new String(ninjamidp.readRecord("save")));
        set(1, 0, 0, 4);
        // The fields were just overwritten, so matching the saved values proves getSave read them
        // from the record.
        game.getSave();
        assertFields(5, 10, 12, 3);
        ninjamidp.deleteRecordStore("save");
    }

    @Test
    public void noRecordKeepsTheFields() {
        ninjamidp.deleteRecordStore("save");
        set(3, 7, 21, 1);
        game.getSave();
        assertFields(3, 7, 21, 1);
    }
}
