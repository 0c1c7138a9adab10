import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class LevelTest {

    @Test
    public void leftAndRightChangeTheLevelWithinOneToThirtyFiveAndRepeatOnlyThere() {
        Host.start();
        Host.openMenu();
        Host.menuKey(-2);
        Host.key(-3);
        assertEquals(35, SAMidlet.game.level);
        assertEquals("Level: 35", Host.middleRow());
        Host.key(-4);
        assertEquals(1, SAMidlet.game.level);
        Host.key(-4);
        SAMidlet.canvas.keyRepeated(-4);
        assertEquals(3, SAMidlet.game.level);

        // Left and right do nothing on other rows, and held keys repeat only on the Level row.
        Host.menuKey(-1);
        Host.key(-4);
        assertEquals(3, SAMidlet.game.level);
        SAMidlet.canvas.keyRepeated(-2);
        assertEquals(3, Host.menuState());
        assertEquals(1, SAMidlet.midlet.selectedItem);
    }
}
