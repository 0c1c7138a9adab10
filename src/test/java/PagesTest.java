import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PagesTest {

    private static short scroll() {
        return (Short) Host.get(SAMidlet.menu, "helpScroll");
    }

    private static void open(String row) {
        Host.menuKey(-2);
        assertEquals(row, Host.middleRow());
        Host.select();
        Host.waitFor(row, () -> SAMidlet.state == SAMidlet.PAGES_SCREEN);
    }

    private static void back() {
        Host.key(-6);
        assertEquals(SAMidlet.MENU_SCREEN, SAMidlet.state);
        Host.waitFor("the idle menu", () -> Host.menuState() == 3);
    }

    private static void press(int key, int times) {
        for (int i = 0; i < times; i++) {
            Host.key(key);
        }
    }

    @Test
    public void pagesOpenScrollWithinTheirLimitsAndGoBack() {
        Host.start();
        // While the logo shows, nothing else draws text: a word wider than maxWidth is drawn on
        // a line of its own and the call returns before the logo ends.
        Thread draw = new Thread(
                () -> GraphicsHelper.drawText("Congratulations", 0, 0, 50, 1, 2, 0, 0, 0));
        draw.setDaemon(true);
        draw.start();
        Host.waitFor("the word drawn or the logo gone",
                () -> !draw.isAlive() || Host.menuState() != -1);
        assertEquals(-1, Host.menuState());

        // A saved table, as a game over or Exit leaves it, and an unsaved change to each.
        GraphicsHelper.saveGame();
        SAMidlet.midlet.highScores[0] = 1;
        Host.openMenu();
        for (int i = 0; i < 3; i++) {
            Host.menuKey(-2);
        }
        Host.key(-5);
        Host.menuKey(-1);
        Host.select();
        Host.waitFor("High Scores", () -> SAMidlet.state == SAMidlet.PAGES_SCREEN);
        // The page shows the saved table and leaves the Vibrate setting alone.
        assertEquals(30500, SAMidlet.midlet.highScores[0]);
        assertEquals(1, SAMidlet.midlet.vibrationOn);
        back();
        assertEquals(3, SAMidlet.midlet.selectedItem);

        Host.menuKey(-2);
        open("Help");
        press(-2, 60);
        assertEquals(-1080, scroll());
        Host.key(-2);
        assertEquals(-1080, scroll());
        Host.key(-1);
        assertEquals(-1040, scroll());
        press(-1, 30);
        assertEquals(0, scroll());
        back();

        open("About");
        press(-2, 9);
        assertEquals(-160, scroll());
        Host.key(-1);
        assertEquals(-150, scroll());
        press(-1, 20);
        assertEquals(0, scroll());
        back();
        assertEquals(6, SAMidlet.midlet.selectedItem);
    }
}
