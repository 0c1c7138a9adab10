/*
 * Checks that hiding the canvas during play first sets screen state 10, then the frame loop shows
 * pause screen 7 and writes three records to the in-game store.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

public class HideTest {

    @Test
    public void hidingTheScreenDuringPlaySavesAndPauses() throws Exception {
        Host.start();
        Host.newGame(2);
        SAMidlet.canvas.hideNotify();
        assertEquals(10, SAMidlet.game.screenState);
        Host.waitFor("the pause screen", () -> SAMidlet.game.screenState == 7);
        RecordStore saved = RecordStore.openRecordStore("saingame", false);
        assertEquals(3, saved.getNumRecords());
        saved.closeRecordStore();

        // An incoming call pauses the MIDlet and the phone then starts it again: the game stays
        // paused where it was.
        Game game = SAMidlet.game;
        // A host pause followed by a start must keep the same Game object, the in-game screen and
        // the pause state.
        MIDletAccess phone = MIDletBridge.getMIDletAccess();
        phone.pauseApp();
        phone.startApp();
        assertSame(game, SAMidlet.game);
        assertEquals(SAMidlet.INGAME_SCREEN, SAMidlet.state);
        assertEquals(7, SAMidlet.game.screenState);
    }
}
