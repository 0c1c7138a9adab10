import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class GameOverTest {

    /** Lands the square at a score that reaches {@code score}, with the next spawn blocked. */
    private static void endAt(int score) {
        Host.waitFor("two rows of fall", () -> Host.pieceRow() >= 2);
        Host.settle(0, 4, 5);
        SAMidlet.game.score = score - 4 * (1 + 1);
        Host.key(48);
        Host.waitFor("the game-over screens", () -> gameOverStep() >= 3);
    }

    private static short gameOverStep() {
        return (Short) Host.get(SAMidlet.game, "gameOverStep");
    }

    @Test
    public void nameEntryPutsTheScoreReachedInTheTableAndSavesIt() throws Exception {
        Host.start();
        Host.newGame(1);

        // An earlier pause saves a lower score.
        SAMidlet.game.score = 100;
        Host.key(-7);
        Host.waitFor("the pause screen", () -> SAMidlet.game.screenState == 7);
        Host.key(-7);

        endAt(20000);
        assertEquals(3, gameOverStep());
        assertEquals(20000, SAMidlet.game.score);
        assertEquals(3, (short) (Short) Host.get(SAMidlet.game, "rank"));

        // Up from A wraps to Z; right to the second slot, down to B; left twice wraps to the third
        // slot; down twice makes C.
        Host.key(-1);
        Host.key(-4);
        Host.key(-2);
        Host.key(-3);
        Host.key(-3);
        Host.key(-2);
        Host.key(-2);
        Host.key(-7);
        assertEquals(4, gameOverStep());
        assertArrayEquals(new int[] {30500, 22300, 20000, 15000, 12340, 8760, 7500, 5500, 2500, 1250},
                SAMidlet.midlet.highScores);
        assertEquals("ZBC", SAMidlet.midlet.highScoreNames[2]);
        assertEquals("GUY", SAMidlet.midlet.highScoreNames[3]);
        RecordStore store = RecordStore.openRecordStore("sagame", false);
        DataInputStream saved = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
        store.closeRecordStore();
        for (int i = 0; i < 2; i++) {
            saved.readUTF();
            saved.readInt();
        }
        assertEquals("ZBC", saved.readUTF());
        assertEquals(20000, saved.readInt());

        // Continue: the menu has no Resume and New Game in the middle.
        Host.key(-5);
        Host.waitFor("the menu", () -> SAMidlet.state == SAMidlet.MENU_SCREEN);
        Host.waitFor("the idle menu", () -> Host.menuState() == 3);
        assertEquals(0, SAMidlet.midlet.resumable);
        assertEquals("New Game", Host.middleRow());
        assertFalse(Arrays.asList((String[]) Host.get(SAMidlet.menu, "menuItems")).contains("Resume"));

        // A score equal to the tenth entry does not rank: straight to the table, unchanged.
        Host.select();
        Host.waitForPlay();
        endAt(1250);
        assertEquals(4, gameOverStep());
        assertEquals(1250, SAMidlet.game.score);
        assertEquals(0, (short) (Short) Host.get(SAMidlet.game, "rank"));
        assertEquals("RYU", SAMidlet.midlet.highScoreNames[9]);
    }
}
