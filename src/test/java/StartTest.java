import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

public class StartTest {

    @Test
    public void logoThenPromptThenMenuWithNewGameInTheMiddle() {
        Host.start();
        assertNotNull(SAMidlet.midlet.logoImage);
        // The splash step hands over to the menu, which shows the logo for three seconds.
        assertEquals(-1, Host.menuState());
        Host.waitFor("Press any key...", () -> Host.menuState() == 0);
        Host.openMenu();
        assertEquals(1, SAMidlet.midlet.selectedItem);
        assertEquals("New Game", Host.middleRow());
    }
}
