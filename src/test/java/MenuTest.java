/*
 * Checks up and down wrapping on the menu. With nothing to resume, rows run 1 to 7. Once resumable
 * is set, row 0 joins and wrapping spans 0 to 7.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MenuTest {

    @Test
    public void downAndUpScrollAndWrapOverSevenOrEightRows() {
        Host.start();
        Host.openMenu();
        // Up from row 1 wraps to row 7.
        Host.menuKey(-1);
        assertEquals(7, SAMidlet.midlet.selectedItem);
        assertEquals("Exit", Host.middleRow());
        Host.menuKey(-2);
        assertEquals(1, SAMidlet.midlet.selectedItem);
        Host.menuKey(-2);
        assertEquals("Level: 1", Host.middleRow());

        // Once a game was started the menu has Resume as row 0.
        SAMidlet.midlet.resumable = 1;
        // From row 2, two ups reach row 0.
        Host.menuKey(-1);
        Host.menuKey(-1);
        assertEquals(0, SAMidlet.midlet.selectedItem);
        assertEquals("Resume", Host.middleRow());
        Host.menuKey(-1);
        assertEquals(7, SAMidlet.midlet.selectedItem);
        Host.menuKey(-2);
        assertEquals(0, SAMidlet.midlet.selectedItem);
    }
}
