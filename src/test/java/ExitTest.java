/*
 * Checks that choosing Exit stores the vibration setting and the high-score table, so a fresh
 * start of the MIDlet class reads both back. Row indexes follow MenuTest, where rows run 1 to 7
 * with no game to resume.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {

    @Test
    public void exitSavesTableAndSettingsAndTheNextStartLoadsThem() throws Exception {
        Host.start();
        SAMidlet first = SAMidlet.midlet;
        Host.openMenu();
        // From row 1, three downs reach row 4, where select turns vibration on.
        for (int i = 0; i < 3; i++) {
            Host.menuKey(-2);
        }
        Host.key(-5);
        assertEquals(1, first.vibrationOn);
        first.highScores[9] = 800;
        first.highScoreNames[9] = "NEW";

        // Three more downs take row 4 to row 7, which is Exit.
        Host.menuKey(-2);
        Host.menuKey(-2);
        Host.menuKey(-2);
        assertEquals("Exit", Host.middleRow());
        Host.select();
        // Waits until the host no longer reports the first instance as current.
        Host.waitFor("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != first);

        Host.restart();
        Host.waitFor("the next start's splash step", () -> SAMidlet.midlet != first
                && SAMidlet.state == SAMidlet.MENU_SCREEN);
        assertNotSame(first, SAMidlet.midlet);
        assertEquals(1, SAMidlet.midlet.vibrationOn);
        assertEquals(800, SAMidlet.midlet.highScores[9]);
        assertEquals("NEW", SAMidlet.midlet.highScoreNames[9]);
    }
}
