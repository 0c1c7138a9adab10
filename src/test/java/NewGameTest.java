/*
 * Starts two games through the menu and checks the level counters each time: first from the New
 * Game row after one -4 press on the Level row, then, after pausing with -7 and leaving with -6,
 * from the Level row itself after two -4 presses.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class NewGameTest {

    @Test
    public void newGameStartsAtLevelOneAndTheLevelRowAtTheChosenLevel() {
        Host.start();
        Host.useShape(1);
        Host.openMenu();
        Host.menuKey(-2);
        Host.key(-4);
        Host.menuKey(-1);
        Host.select();
        Host.waitFor("a piece falling", () -> SAMidlet.state == SAMidlet.INGAME_SCREEN
                && SAMidlet.game.screenState == 1 && Host.pieceRow() > 0);
        assertEquals(1, SAMidlet.game.level);
        assertEquals(0, SAMidlet.game.linesCleared);
        assertEquals(10, SAMidlet.game.nextLevelScore);
        // resumable is 1 once a game has begun.
        assertEquals(1, SAMidlet.midlet.resumable);

        // Back to the menu through pause, then start from the Level row at level 3.
        Host.key(-7);
        Host.waitFor("the pause screen", () -> SAMidlet.game.screenState == 7);
        Host.key(-6);
        Host.waitFor("the menu", () -> SAMidlet.state == SAMidlet.MENU_SCREEN);
        Host.menuKey(-2);
        Host.menuKey(-2);
        Host.key(-4);
        Host.key(-4);
        Host.select();
        Host.waitFor("a piece falling", () -> SAMidlet.state == SAMidlet.INGAME_SCREEN
                && SAMidlet.game.screenState == 1 && Host.pieceRow() > 0);
        // Level 3 expects 20 lines and a threshold of 30, in step with level 1 expecting 0 and 10.
        assertEquals(3, SAMidlet.game.level);
        assertEquals(20, SAMidlet.game.linesCleared);
        assertEquals(30, SAMidlet.game.nextLevelScore);
    }
}
