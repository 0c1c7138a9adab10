import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SamuraiTest {

    @Test
    public void everySixteenthRowChargesTheStarStrike() {
        Host.start();
        Host.newGame(1);

        // At stage 0 the star key does nothing.
        Host.key(42);
        assertEquals(1, SAMidlet.game.screenState);

        // The 16th removed row raises the stage.
        SAMidlet.game.progressCounter = 15;
        for (int c = 0; c < 10; c++) {
            if (c != 4 && c != 5) {
                Host.settle(15, c);
            }
        }
        SAMidlet.canvas.keyPressed(-2);
        Host.waitFor("the row removed and a new piece", () -> SAMidlet.game.linesCleared == 1
                && SAMidlet.game.screenState == 1);
        SAMidlet.canvas.keyReleased(-2);
        assertEquals(1, SAMidlet.game.stage);
        assertEquals(8, SAMidlet.game.progressWidth);

        // The strike plays the cutscene, wipes the bottom four rows, 15 to 12 (the square's two
        // cells left in row 15 and a cell in row 12), moves the rows above down four (a cell in
        // row 11 to row 15) and scores stage * (progressWidth + 1) + 5 per wiped cell.
        Host.settle(12, 0);
        Host.settle(11, 9);
        int score = SAMidlet.game.score;
        Host.key(42);
        assertEquals(5, SAMidlet.game.screenState);
        Host.waitFor("the wipe to end and reset the stage", () -> SAMidlet.game.screenState == 1
                && SAMidlet.game.stage == 0 && SAMidlet.game.progressCounter == 0);
        assertEquals(0, SAMidlet.game.boardLayer.getCell(4, 15));
        assertEquals(1, SAMidlet.game.boardLayer.getCell(9, 15));
        assertTrue(Host.rowEmpty(16));
        assertEquals(score + 1 * (8 + 1) + 3 * 5, SAMidlet.game.score);
    }
}
