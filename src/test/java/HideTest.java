import static org.junit.Assert.assertEquals;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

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
    }
}
