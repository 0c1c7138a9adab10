/*
 * Moves three rows down to the Vibrate row and checks that each -5 flips vibrationOn and its
 * label, starting from Off.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class VibrateTest {

    @Test
    public void selectOnTheVibrateRowFlipsIt() {
        Host.start();
        Host.openMenu();
        for (int i = 0; i < 3; i++) {
            Host.menuKey(-2);
        }
        assertEquals("Vibrate: Off", Host.middleRow());
        Host.key(-5);
        assertEquals(1, SAMidlet.midlet.vibrationOn);
        assertEquals("Vibrate: On", Host.middleRow());
        Host.key(-5);
        assertEquals(0, SAMidlet.midlet.vibrationOn);
        // Toggling leaves the menu in its idle state 3.
        assertEquals(3, Host.menuState());
    }
}
