import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RowsTest {

    /** Fills row 15 but for columns 4 and 5, where the square piece lands, and drops it. */
    private static void completeRow15() {
        for (int c = 0; c < 10; c++) {
            SAMidlet.game.boardLayer.setCell(c, 15, c == 4 || c == 5 ? 0 : 1);
        }
        int lines = SAMidlet.game.linesCleared;
        SAMidlet.canvas.keyPressed(-2);
        Host.waitFor("the row removed and a new piece", () -> SAMidlet.game.linesCleared == lines + 1
                && SAMidlet.game.screenState == 1);
        SAMidlet.canvas.keyReleased(-2);
    }

    @Test
    public void aFullRowIsRemovedAndTheCountersFollow() {
        Host.start();
        Host.newGame(1);
        Host.settle(14, 0);
        completeRow15();

        // The rows above moved down one: the square's top half and the cell from row 14.
        assertEquals(1, SAMidlet.game.boardLayer.getCell(0, 15));
        assertNotEquals(0, SAMidlet.game.boardLayer.getCell(4, 15));
        assertNotEquals(0, SAMidlet.game.boardLayer.getCell(5, 15));
        assertEquals(0, SAMidlet.game.boardLayer.getCell(1, 15));
        assertTrue(Host.rowEmpty(14));
        assertEquals(1, SAMidlet.game.level);
        assertEquals(10, SAMidlet.game.nextLevelScore);
        // The square lands for 4 * (level + 1) and the row adds 5.
        assertEquals(13, SAMidlet.game.score);

        // The tenth row raises the level.
        SAMidlet.game.linesCleared = 9;
        completeRow15();
        assertEquals(2, SAMidlet.game.level);
        assertEquals(20, SAMidlet.game.nextLevelScore);
        assertEquals(13 + 4 * 3 + 5, SAMidlet.game.score);
    }
}
