/*
 * Starts a game at level 4 from the Level row, sets board cells and score and stage counters by
 * hand, checks that -7 pauses and unpauses, then leaves pause for the menu and checks that Resume
 * brings back all 170 cells and each set field.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SavePauseTest {

    /**
     * Flattens the board row by row, so index i is column i % 10 of row i / 10; for example, i =
     * 153 is column 3 of row 15.
     */
    private static int[] board() {
        int[] cells = new int[170];
        for (int i = 0; i < 170; i++) {
            cells[i] = SAMidlet.game.boardLayer.getCell(i % 10, i / 10);
        }
        return cells;
    }

    @Test
    public void rightSoftSavesAndPausesAndResumeBringsTheGameBack() {
        Host.start();
        Host.useShape(4);
        Host.openMenu();
        Host.menuKey(-2);
        Host.key(-4);
        Host.key(-4);
        Host.key(-4);
        Host.select();
        Host.waitForPlay();
        Host.settle(15, 0, 9);
        Host.settle(14, 0);
        SAMidlet.game.score = 123;
        SAMidlet.game.stage = 2;
        SAMidlet.game.progressCounter = 40;
        SAMidlet.game.progressWidth = 20;

        Host.key(-7);
        // The first -7 passes through screen state 10 before the pause screen (7) shows, and a
        // second -7 returns straight to play (1).
        assertEquals(10, SAMidlet.game.screenState);
        Host.waitFor("the pause screen", () -> SAMidlet.game.screenState == 7);
        Host.key(-7);
        assertEquals(1, SAMidlet.game.screenState);

        Host.key(-7);
        Host.waitFor("the pause screen", () -> SAMidlet.game.screenState == 7);
        int[] board = board();
        Host.key(-6);
        Host.waitFor("the menu", () -> SAMidlet.state == SAMidlet.MENU_SCREEN);
        Host.waitFor("the idle menu", () -> Host.menuState() == 3);
        assertEquals("Resume", Host.middleRow());

        Host.select();
        Host.waitForPlay();
        assertArrayEquals(board, board());
        assertEquals(123, SAMidlet.game.score);
        assertEquals(4, SAMidlet.game.level);
        assertEquals(30, SAMidlet.game.linesCleared);
        assertEquals(40, SAMidlet.game.nextLevelScore);
        assertEquals(2, SAMidlet.game.stage);
        assertEquals(40, SAMidlet.game.progressCounter);
        assertEquals(20, SAMidlet.game.progressWidth);
        assertEquals(4, SAMidlet.game.currentShape);
        assertEquals(4, SAMidlet.game.nextShape);
        assertEquals(19, SAMidlet.game.currentTile);
    }
}
