import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PieceControlTest {

    @Test
    public void movesRotatesAndDrops() {
        Host.start();
        Host.newGame(3);

        // 0 drops nothing before the piece has fallen two rows.
        assertTrue(Host.pieceRow() <= 1);
        Host.key(48);
        assertEquals(1, SAMidlet.game.screenState);

        // Right stops next to settled cells in column 6.
        for (int row = 0; row < 16; row++) {
            Host.settle(row, 6);
        }
        int row = Host.pieceRow();
        SAMidlet.canvas.keyPressed(-4);
        Host.waitFor("two rows of fall", () -> Host.pieceRow() >= row + 2);
        SAMidlet.canvas.keyReleased(-4);
        assertEquals(5, Host.rightmost());

        // Left stops at the wall, which also lets go of the held key.
        SAMidlet.canvas.keyPressed(-3);
        Host.waitFor("the left wall", () -> Host.leftmost() == 0
                && !(Boolean) Host.get(SAMidlet.game, "leftHeld"));
        SAMidlet.canvas.keyReleased(-3);
        assertEquals(0, Host.leftmost());

        // A turn onto a settled cell is refused and leaves the piece as it was.
        int now = Host.pieceRow();
        Host.waitFor("a fresh gravity step", () -> Host.pieceRow() > now);
        int above = Host.pieceRow() - 1;
        Host.settle(above, 1);
        short[] before = Host.block();
        Host.key(-1);
        assertArrayEquals(before, Host.block());
        assertEquals(1, (short) (Short) Host.get(SAMidlet.game, "rotationShape3"));
        SAMidlet.game.boardLayer.setCell(1, above, 0);

        // The turn around the cell at column 1.
        Host.key(-1);
        assertArrayEquals(new short[] {1, -1, 1, 0, 0, 0, 1, 1}, Host.block());

        // Held down, once the gravity interval is up, drops a row every other frame: three rows
        // well inside the 2.7 s that gravity takes.
        int from = Host.pieceRow();
        SAMidlet.canvas.keyPressed(-2);
        Host.waitFor("the first step", () -> Host.pieceRow() > from);
        long start = System.currentTimeMillis();
        Host.waitFor("the soft drop", () -> Host.pieceRow() >= from + 4);
        SAMidlet.canvas.keyReleased(-2);
        assertTrue(System.currentTimeMillis() - start < 1500);

        // 0 then puts the piece on the floor at once.
        Host.key(48);
        assertNotEquals(1, SAMidlet.game.screenState);
        assertNotEquals(0, SAMidlet.game.boardLayer.getCell(1, 15));
        assertNotEquals(0, SAMidlet.game.boardLayer.getCell(1, 13));
        assertNotEquals(0, SAMidlet.game.boardLayer.getCell(0, 14));
    }
}
