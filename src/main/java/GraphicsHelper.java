/*
 * Draws text from a bitmap font sprite, with optional centring and word wrapping, and stores data
 * in two record stores. drawText scans the text for spaces and measures each word with
 * getCharWidth. It moves to a new line when a word would overrun maxWidth and paints each glyph as
 * a frame of fontSprite into the canvas Graphics. saveGame and loadGame move the high-score table,
 * settings and score between SAMidlet and the store "sagame", and saveInGame and loadInGame do the
 * same for the board, the moving piece and the game counters in "saingame". drawText and the
 * storage methods keep their working state in shared static fields, so their calls must not
 * overlap.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class GraphicsHelper {

    /**
     * Characters of the text being drawn; drawText replaces it on each call and sets it to null
     * when it ends normally.
     */
    private static char[] textChars = {'0'};

    /**
     * Shared counter for the ten high-score rows in saveGame, loadGame and showHighScores.
     */
    private static int loopIndex = 0;

    /**
     * Store opened by the most recent storage call; each method opens it, uses it and closes it
     * within the one call.
     */
    private static RecordStore recordStore = null;

    static Random random = new Random();

    /**
     * drawText's working state: lineStart is the index drawing resumes from, lineWidth the pixels
     * used on the current line, pixelWidth the width of the word being measured, wordEnd the index
     * of the space ending it, and lineCount a count raised for each word drawn and each newline.
     */
    private static short lineStart;
    private static short lineWidth;
    private static short pixelWidth;
    private static short wordEnd;
    private static short lineCount;
    private static char currentChar;
    private static int currentCharCode;

    /**
     * charPos scans the text for spaces; drawPos walks the word being painted.
     */
    private static int charPos = 0;
    private static int drawPos = 0;

    /**
     * Added to every glyph frame; drawText sets 0 for colorIndex 1 and 78 for colorIndex 2, and
     * keeps the last value for any other index.
     */
    private static short frameOffset = 0;

    /**
     * Font sheet cut into 26 columns and 6 rows, 156 frames, loaded when the class first
     * initialises; it is null if the image cannot be read.
     */
    private static Sprite fontSprite = createSprite("/images/a.png", 26, 6);



    /**
     * Vertical nudge added to a glyph's y: descender letters, comma and full stop sit 1 lower, the
     * apostrophe 5 higher, parentheses 1 higher, all others 0. Lowercase letters also get a fixed
     * -1 in drawText, so 'g' lands at y + 1 - 1 = y while 'a' lands at y - 1.
     */
    private static short getCharYOffset(int charCode) {
        switch (charCode) {
            case 33: // !
            case 35: // #
            case 37: // %
            case 38: // &
            case 42: // *
            case 43: // +
            case 45: // -
            case 58: // :
            case 59: // ;
            case 61: // =
            case 63: // ?
            case 64: // @
                return 0;
            case 39: // '
                return -5;
            case 44: // ,
            case 46: // .
            case 106: // j
            case 112: // p
            case 121: // y
            case 103: // g
            case 113: // q
                return 1;
            case 40: // (
            case 41: // )
                return -1;
            default:
                return 0;
        }
    }

    /**
     * Advance width in pixels before letter spacing. Any code not listed, such as '\n' or an
     * accented letter, gives 0, so when measured it adds only letterSpacing.
     */
    private static short getCharWidth(int charCode) {
        switch (charCode) {
            case 32: // space
            case 33: // !
            case 39: // '
            case 44: // ,
            case 46: // .
            case 58: // :
            case 59: // ;
            case 105: // i
            case 108: // l
                return 3;
            case 35: // #
            case 37: // %
            case 38: // &
            case 43: // +
            case 61: // =
            case 64: // @
            case 67: // C
            case 68: // D
            case 71: // G
            case 77: // M
            case 79: // O
            case 81: // Q
            case 84: // T
            case 87: // W
            case 89: // Y
            case 109: // m
            case 119: // w
                return 9;
            case 40: // (
            case 41: // )
            case 73: // I
            case 106: // j
                return 5;
            case 42: // *
            case 48: // 0
            case 49: // 1
            case 50: // 2
            case 51: // 3
            case 53: // 5
            case 54: // 6
            case 55: // 7
            case 56: // 8
            case 57: // 9
            case 69: // E
            case 70: // F
            case 76: // L
            case 80: // P
            case 97: // a
            case 98: // b
            case 99: // c
            case 100: // d
            case 101: // e
            case 103: // g
            case 104: // h
            case 107: // k
            case 110: // n
            case 111: // o
            case 112: // p
            case 113: // q
            case 117: // u
            case 118: // v
            case 120: // x
            case 121: // y
                return 7;
            case 45: // -
            case 63: // ?
            case 74: // J
            case 102: // f
            case 114: // r
            case 115: // s
            case 116: // t
            case 122: // z
                return 6;
            case 52: // 4
            case 65: // A
            case 66: // B
            case 72: // H
            case 75: // K
            case 78: // N
            case 82: // R
            case 83: // S
            case 85: // U
            case 86: // V
            case 88: // X
            case 90: // Z
                return 8;
            default:
                return 0;
        }
    }

    /**
     * Draws text from (x, y), breaking lines at spaces so each line stays within maxWidth where it
     * can, 15 pixels apart. colorIndex selects the glyph set through frameOffset, and align 1
     * centres a text that fits on one line. Any failure ends the call without drawing the rest.
     */
    public static final void drawText(String text, int x, int y,
            int maxWidth, int letterSpacing, int colorIndex,
            int fontStyle, int spaceWidth, int align) {
        try { // returns if fails
            // The added space ends the last word too, so it reaches the space branch and gets
            // drawn; without it the final word would be measured but never painted.
            String ptr = text + " ";

            textChars = ptr.toCharArray();

            lineStart = 0;
            lineWidth = 0;
            pixelWidth = 0;
            wordEnd = 0;
            lineCount = 0;

            switch (align) {
            case 1: // centred: measure the whole text first
                for (charPos = 0; charPos < ptr.length(); charPos++) {
                    try { currentChar = textChars[charPos]; } catch (Exception e) {currentChar = 0x20;}
                    currentCharCode = currentChar;
                    pixelWidth += getCharWidth(currentCharCode) + letterSpacing;
                }
                // Centring applies only when the whole text fits. Example: "OK" with letterSpacing
                // 1 measures 10 + 9 + 4 for the added space = 23; with maxWidth 100, x moves right
                // by 50 - 11 = 39. A wider text keeps x and wraps from the left.
                if (pixelWidth <= maxWidth) x += (short)(maxWidth/2 - pixelWidth/2);
                // Reset so the drawing pass measures from zero.
                pixelWidth = 0;
                break;
            default:
                break;
            }

            for (charPos = 0; charPos < ptr.length(); charPos++) {
                try { currentChar = textChars[charPos]; } catch (Exception e) {currentChar = 0x20;}
                currentCharCode = currentChar;

                // Width builds up one character at a time, and only a space triggers the fit test.
                // So at that point pixelWidth is the word plus its trailing space: "Hi" with
                // spacing 1 gives H 8+1, i 3+1, space 3+1 = 17.
                pixelWidth += getCharWidth(currentCharCode)
                        + letterSpacing;

                switch (currentCharCode) {
                case ' ':
                    // wordEnd marks where painting of this word stops; the space itself is not
                    // painted.
                    wordEnd = (short)charPos;
                    // The word is drawn if it still fits after what this line already holds, or
                    // on an empty line, where a word wider than maxWidth takes the line alone.
                    if (lineWidth + pixelWidth <= maxWidth || lineWidth == 0) {
                        pixelWidth = 0;

                        // the word fits on the current line: draw it
                        for (drawPos = lineStart; drawPos < wordEnd; drawPos++) {
                            try { currentChar = textChars[drawPos]; } catch (Exception e) {currentChar = 0x20;}
                            currentCharCode = currentChar;
                            switch (currentCharCode) {
                            // A newline inside a word returns the pen to x and moves down one
                            // line; getCharWidth gives it 0, so measuring it adds only
                            // letterSpacing.
                            case '\n':
                                pixelWidth = 0;
                                lineWidth = 0;
                                lineCount++;
                                y += 15;
                                break;
                            default:
                                break;
                            }
                            // colorIndex only sets frameOffset; it is checked again for every
                            // character.
                            switch (colorIndex) {
                            case 1:
                                frameOffset = 0;
                                break;
                            case 2:
                                frameOffset = 78;
                                break;
                            default:
                                break;
                            }

                            // Glyphs are placed at x plus the pixels already used on the line. 'A'
                            // is frame 0 and 'Z' frame 25; with colorIndex 2, 'A' becomes frame
                            // 78.
                            if (currentCharCode >= 'A' &&
                                    currentCharCode <= 'Z') {

                                fontSprite.setFrame((currentCharCode-65)+frameOffset);
                                fontSprite.setPosition(
                                        x + lineWidth,
                                        y + getCharYOffset(currentCharCode));
                                fontSprite.paint(SAMidlet.canvas.graphics);
                                // pixelWidth and lineWidth grow together while painting, but only
                                // lineWidth carries over to the next word, since pixelWidth is
                                // reset after the word.
                                pixelWidth += getCharWidth(currentCharCode)
                                        + letterSpacing;
                                lineWidth += getCharWidth(currentCharCode)
                                        + letterSpacing;
                            }
                            // 'a' is 97 - 71 = frame 26 and 'z' frame 51, so lowercase follows
                            // uppercase in the sheet.
                            if (currentCharCode >= 'a' &&
                                    currentCharCode <= 'z') {

                                fontSprite.setFrame((currentCharCode-71)+frameOffset);
                                fontSprite.setPosition(x + lineWidth,
                                        (y + getCharYOffset(currentCharCode)-1));
                                fontSprite.paint(SAMidlet.canvas.graphics);
                                pixelWidth += getCharWidth(currentCharCode)
                                        + letterSpacing;
                                lineWidth += getCharWidth(currentCharCode)
                                        + letterSpacing;
                            }
                            // Digits '0' to '9' map to 48 + 4 = 52 through 61.
                            if (currentCharCode > '/' &&
                                    currentCharCode < ':') {

                                fontSprite.setFrame(currentCharCode+4+frameOffset);
                                fontSprite.setPosition(x + lineWidth,
                                        (y + getCharYOffset(currentCharCode)));
                                fontSprite.paint(SAMidlet.canvas.graphics);

                                pixelWidth += getCharWidth(currentCharCode)
                                        + letterSpacing;
                                lineWidth += getCharWidth(currentCharCode)
                                        + letterSpacing;

                            }

                            // Each punctuation frame is its code plus a constant, filling frames
                            // 62 to 77 after the digits: '*' 42 + 20 = 62, '!' 33 + 33 = 66, '?'
                            // 63 + 4 = 67, '@' 64 + 13 = 77. With 52 letters and 10 digits that
                            // makes 78 frames per set, so an offset of 78 maps each character to
                            // the same place in frames 78 to 155.
                            switch (currentCharCode) {
                            case '!':
                                fontSprite.setFrame(currentCharCode+33+frameOffset);
                                fontSprite.setPosition(x + lineWidth,
                                        (y + getCharYOffset(currentCharCode)));
                                fontSprite.paint(SAMidlet.canvas.graphics);
                                pixelWidth += getCharWidth(currentCharCode)
                                        + letterSpacing;
                                lineWidth += getCharWidth(currentCharCode)
                                        + letterSpacing;
                                break;

                            case '?':
                                fontSprite.setFrame(currentCharCode+4+frameOffset);
                                fontSprite.setPosition(x + lineWidth,
                                        (y + getCharYOffset(currentCharCode)));
                                fontSprite.paint(SAMidlet.canvas.graphics);
                                pixelWidth += getCharWidth(currentCharCode)
                                + letterSpacing;
                                lineWidth += getCharWidth(currentCharCode)
                                + letterSpacing;
                                break;

                            case '#':

                                fontSprite.setFrame(currentCharCode+28+frameOffset);
                                fontSprite.setPosition(x + lineWidth,
                                        (y + getCharYOffset(currentCharCode)));
                                fontSprite.paint(SAMidlet.canvas.graphics);
                                pixelWidth += getCharWidth(currentCharCode)
                                        + letterSpacing;
                                lineWidth += getCharWidth(currentCharCode)
                                        + letterSpacing;
                                break;

                            case '=':
                                fontSprite.setFrame(currentCharCode+15+frameOffset);
                                fontSprite.setPosition(x + lineWidth,
                                        (y + getCharYOffset(currentCharCode)));
                                fontSprite.paint(SAMidlet.canvas.graphics);
                                pixelWidth += getCharWidth(currentCharCode)
                                        + letterSpacing;
                                lineWidth += getCharWidth(currentCharCode)
                                        + letterSpacing;
                                break;
                            case ':':
                                fontSprite.setFrame(currentCharCode+16+frameOffset);
                                fontSprite.setPosition(x + lineWidth,
                                        (y + getCharYOffset(currentCharCode)));
                                fontSprite.paint(SAMidlet.canvas.graphics);
                                pixelWidth += getCharWidth(currentCharCode)
                                        + letterSpacing;
                                lineWidth += getCharWidth(currentCharCode)
                                        + letterSpacing;
                                break;

                            case ';':
                                fontSprite.setFrame(currentCharCode+16+frameOffset);
                                fontSprite.setPosition(x + lineWidth,
                                        (y + getCharYOffset(currentCharCode)));
                                fontSprite.paint(SAMidlet.canvas.graphics);
                                pixelWidth += getCharWidth(currentCharCode)
                                        + letterSpacing;
                                lineWidth += getCharWidth(currentCharCode)
                                        + letterSpacing;
                                break;

                            case '+':
                                fontSprite.setFrame(currentCharCode+29+frameOffset);
                                fontSprite.setPosition(x + lineWidth,
                                        (y + getCharYOffset(currentCharCode)));
                                fontSprite.paint(SAMidlet.canvas.graphics);
                                pixelWidth += getCharWidth(currentCharCode)
                                        + letterSpacing;
                                lineWidth += getCharWidth(currentCharCode)
                                        + letterSpacing;
                                break;

                            case ',':
                                fontSprite.setFrame(currentCharCode+21+frameOffset);
                                fontSprite.setPosition(x + lineWidth,
                                        (y + getCharYOffset(currentCharCode)));
                                fontSprite.paint(SAMidlet.canvas.graphics);
                                pixelWidth += getCharWidth(currentCharCode)
                                        + letterSpacing;
                                lineWidth += getCharWidth(currentCharCode)
                                        + letterSpacing;
                                break;

                            case '-':
                                fontSprite.setFrame(currentCharCode + 28 + frameOffset);
                                fontSprite.setPosition(x + lineWidth,
                                        (y + getCharYOffset(currentCharCode)));
                                fontSprite.paint(SAMidlet.canvas.graphics);
                                pixelWidth += getCharWidth(currentCharCode)
                                        + letterSpacing;
                                lineWidth += getCharWidth(currentCharCode)
                                        + letterSpacing;
                                break;

                            case '.':
                                fontSprite.setFrame(currentCharCode + 18 + frameOffset);
                                fontSprite.setPosition(x + lineWidth,
                                        (y + getCharYOffset(currentCharCode)));
                                fontSprite.paint(SAMidlet.canvas.graphics);
                                pixelWidth += getCharWidth(currentCharCode)
                                        + letterSpacing;
                                lineWidth += getCharWidth(currentCharCode)
                                        + letterSpacing;
                                break;

                            case '(':
                            case ')':


                                // '(' is frame 70 and ')' frame 71; the closing parenthesis
                                // advances a fixed 4 plus spacing instead of its table width of 5.
                                fontSprite.setFrame(currentCharCode + 30 + frameOffset);
                                fontSprite.setPosition(x + lineWidth,
                                        (y + getCharYOffset(currentCharCode)));
                                fontSprite.paint(SAMidlet.canvas.graphics);
                                if (currentCharCode == '(') {
                                    pixelWidth += getCharWidth(currentCharCode)
                                            + letterSpacing;
                                    lineWidth += getCharWidth(currentCharCode)
                                            + letterSpacing;
                                } else { //if ')'
                                    pixelWidth += letterSpacing + 4;
                                    lineWidth += letterSpacing + 4;
                                }
                                break;
                            case '&':

                                fontSprite.setFrame(currentCharCode + 31 + frameOffset);
                                fontSprite.setPosition(x + lineWidth,
                                        (y + getCharYOffset(currentCharCode)));
                                fontSprite.paint(SAMidlet.canvas.graphics);
                                pixelWidth += getCharWidth(currentCharCode)
                                        + letterSpacing;
                                lineWidth += getCharWidth(currentCharCode)
                                + letterSpacing;
                                break;

                            case '%':
                                fontSprite.setFrame(currentCharCode + 31 + frameOffset);
                                fontSprite.setPosition(x + lineWidth,
                                        (y + getCharYOffset(currentCharCode)));
                                fontSprite.paint(SAMidlet.canvas.graphics);
                                pixelWidth += getCharWidth(currentCharCode)
                                        + letterSpacing;
                                lineWidth += getCharWidth(currentCharCode)
                                        + letterSpacing;
                                break;

                            case '\'':
                                // 39 + 26 = 65, the same frame as ','; with the -5 y offset the
                                // comma glyph is drawn raised. It advances a fixed 3 plus spacing.
                                fontSprite.setFrame(currentCharCode + 26 + frameOffset);
                                fontSprite.setPosition(x + lineWidth,
                                        (y + getCharYOffset(currentCharCode)));
                                fontSprite.paint(SAMidlet.canvas.graphics);
                                pixelWidth += letterSpacing + 3;
                                lineWidth += letterSpacing + 3;
                                break;

                            case '*':
                                fontSprite.setFrame(currentCharCode + 20 + frameOffset);
                                fontSprite.setPosition(x + lineWidth,
                                        (y + getCharYOffset(currentCharCode)));
                                fontSprite.paint(SAMidlet.canvas.graphics);
                                pixelWidth += getCharWidth(currentCharCode)
                                        + letterSpacing;
                                lineWidth += getCharWidth(currentCharCode)
                                        + letterSpacing;
                                break;

                                case '@':
                                    fontSprite.setFrame(currentCharCode+13+frameOffset);
                                    fontSprite.setPosition(x + lineWidth,
                                            (y + getCharYOffset(currentCharCode)));
                                    fontSprite.paint(SAMidlet.canvas.graphics);
                                    pixelWidth += getCharWidth(currentCharCode)
                                    + letterSpacing;
                                    lineWidth += getCharWidth(currentCharCode)
                                    + letterSpacing;
                                    break;

                                default:
                                    break;
                            }
                        }
                        // The gap for the following space is added as a fixed 3 plus
                        // letterSpacing, the same as the space's table width.
                        lineWidth += letterSpacing + 3;
                        // The next word is painted from this space, which is skipped as shown
                        // above.
                        lineStart = wordEnd;
                        pixelWidth = 0;
                        lineCount++;

                        if (lineCount == 0) {
                            colorIndex = 0;
                        }
                    } else {
                        // the word does not fit: start a new line and redo it
                        pixelWidth = 0;
                        lineWidth = 0;
                        // 15 pixels is the line step, the same as for '\n'.
                        y += 15;
                        // The loop's increment then resumes at lineStart + 1, so the word is
                        // measured again from zero. With lineWidth now 0 the retry always draws
                        // it, so a word moves down at most once even if it is wider than maxWidth.
                        charPos = lineStart;
                    }
                    break;
                default:
                    break;
                }
            }
        } catch (Exception ex) {
            // Any exception, such as a null fontSprite or canvas, ends drawing here and leaves the
            // working fields as they are; the next call resets them before use.
            return;
        }

        // free memory
        textChars = null;
        lineStart = 0;
        lineWidth = 0;
        pixelWidth = 0;
        wordEnd = 0;
        lineCount = 0;
    }


    /**
     * Cuts an image resource into xC columns and yC rows of equal frames, each frame being the
     * integer quotient of the image size by the count: a 260 × 60 sheet with 26 and 6 gives 10 ×
     * 10 frames. The image size should divide evenly by the counts, or the Sprite constructor
     * throws. Returns null if the resource cannot be read.
     */
    public static final Sprite createSprite(String file, int xC, int yC) {
        try {
            Image newImg = Image.createImage(file);
            return new Sprite(newImg, newImg.getWidth()/xC, newImg.getHeight()/yC);
        } catch (IOException e) {
            return null;
        }
    }

    /// ----------------------------------- SAVING GAME -------------------------------------------
    public static boolean saveGame() {
        // Deleting first leaves the reopened store with a single record, ID 1, which loadGame and
        // showHighScores read. When no store exists the delete fails and is ignored.
        try {
            RecordStore.deleteRecordStore("sagame");
            } catch (RecordStoreException ignore) {}

            try {
                // If opening fails, recordStore keeps its earlier value, and the write below then
                // throws inside the try, so the method returns false.
                recordStore = RecordStore.openRecordStore("sagame", true); } catch (RecordStoreException ignore) {}

                ByteArrayOutputStream byteOutput = new ByteArrayOutputStream();
                DataOutputStream dataOutput = new DataOutputStream(byteOutput);

                try {

                    // Layout: 10 pairs of UTF name and int score, then byte resumable, short
                    // vibrationOn and int score. With 3-letter names each pair is 2 + 3 + 4 = 9
                    // bytes, so the record is 97 bytes in all.
                    for (loopIndex = 0; loopIndex < 10; loopIndex++){ // High scores
                        dataOutput.writeUTF(SAMidlet.midlet.highScoreNames[loopIndex]);
                        dataOutput.writeInt(SAMidlet.midlet.highScores[loopIndex]);
                    }
                    // showHighScores reads only the ten pairs, so fields go after the table, and
                    // loadGame must read them in this same order and type.
                    dataOutput.writeByte(SAMidlet.midlet.resumable);
                    dataOutput.writeShort(SAMidlet.midlet.vibrationOn);
                    dataOutput.writeInt(SAMidlet.game.score);

                    byte[] outputBuffer = byteOutput.toByteArray();

                    recordStore.addRecord(outputBuffer, 0, outputBuffer.length);
                } catch (Exception e) {
                    // The store is closed on failure as well, so every open is matched by a close.
                    try { recordStore.closeRecordStore(); } catch (Exception ignore) {}
                    return false;
                }

                try {
                    recordStore.closeRecordStore();
                    return true;
                } catch (RecordStoreException e) {return false;}
    }

    /**
     * Fills the high-score table, resumable, vibrationOn and the game score from record 1 of
     * "sagame", in the order saveGame wrote them. Returns false if the store is absent or the
     * record is short; fields read before a failure keep their new values.
     */
    public static boolean loadGame() {
        try {
            recordStore = RecordStore.openRecordStore("sagame", false);
        } catch (RecordStoreException ae) {
            return false;
        }

        try {
            // ID 1 is the only record saveGame leaves in the store.
            byte[] record = recordStore.getRecord(1);
            DataInputStream dataInput = new DataInputStream(new ByteArrayInputStream(record));

            for (loopIndex = 0; loopIndex < 10; loopIndex++) { // read the high scores
                SAMidlet.midlet.highScoreNames[loopIndex] = dataInput.readUTF();
                SAMidlet.midlet.highScores[loopIndex] = dataInput.readInt();
            }

            SAMidlet.midlet.resumable = dataInput.readByte();
            SAMidlet.midlet.vibrationOn = dataInput.readShort();
            SAMidlet.game.score = dataInput.readInt();
            } catch (Exception e) {
                try { recordStore.closeRecordStore(); } catch (Exception ignore) {}
                return false;
            }
            try {
                recordStore.closeRecordStore();
                return true;
            } catch (RecordStoreException e) {
                return false;
            }
        }

    /**
     * Reads only the ten name/score pairs of the saved record into the table, leaving resumable,
     * vibrate and score as they are. Returns false if no save exists.
     */
    public static boolean showHighScores() {
        try {
            recordStore = RecordStore.openRecordStore("sagame", false);
        } catch (RecordStoreException ae) {
            return false;
        }

        try {
            byte[] record = recordStore.getRecord(1);
            DataInputStream dataInput = new DataInputStream(new ByteArrayInputStream(record));

            for (loopIndex = 0; loopIndex < 10; loopIndex++) { // read the high scores
                SAMidlet.midlet.highScoreNames[loopIndex] = dataInput.readUTF();
                SAMidlet.midlet.highScores[loopIndex] = dataInput.readInt();
            }
        } catch (Exception e) {
            try { recordStore.closeRecordStore(); } catch (Exception ignore) {}
            return false;
        }
        try {
            recordStore.closeRecordStore();
            return true;
        } catch (RecordStoreException e) {
            return false;
        }
    }


        // -------------------------------------- SAVING INGAME ----------------------------------------------------------------------------------

        public static boolean saveInGame(){
            // The high scores and settings are saved first, but that result is not checked; the
            // value returned reflects only the in-game store.
            saveGame();

            try {
                // Recreating the store gives the three records below IDs 1, 2 and 3 in the order
                // they are added, which loadInGame depends on.
                RecordStore.deleteRecordStore("saingame");
                } catch (RecordStoreException ignore) {}

                try {
                    recordStore = RecordStore.openRecordStore("saingame", true);
                } catch (RecordStoreException ignore) {}

                ByteArrayOutputStream byteOutput = new ByteArrayOutputStream();
                DataOutputStream dataOutput = new DataOutputStream(byteOutput);

                try {
                    short y = 0;
                    short x = 0;

                    // Row by row, 17 rows of 10 columns: 170 ints, 680 bytes per layer; getCell
                    // takes the column first.
                    for (y = 0; y < 17; y++) {// rows
                        for (x = 0; x < 10; x++) {// columns
                            dataOutput.writeInt(SAMidlet.game.boardLayer.getCell(x, y));
                        }
                    }

                    byte[] outputBuffer = byteOutput.toByteArray();
                    recordStore.addRecord(outputBuffer, 0, outputBuffer.length);
                } catch (Exception e) {
                    // If a record fails, the store is closed holding only the records added so
                    // far, and loadInGame will then fail on the missing one.
                    try { recordStore.closeRecordStore(); } catch (Exception ignore) {}
                    return false;
                }

                // A fresh buffer, so record 2 holds only the moving piece's cells.
                byteOutput = new ByteArrayOutputStream();
                dataOutput = new DataOutputStream(byteOutput);

                try {
                    short y = 0;
                    short x = 0;

                    for (y = 0; y < 17; y++) {// rows
                        for (x = 0; x < 10; x++) {// columns

                            dataOutput.writeInt(SAMidlet.game.pieceLayer.getCell(x, y));

                        }
                    }

                    byte[] outputBuffer = byteOutput.toByteArray();
                    recordStore.addRecord(outputBuffer, 0, outputBuffer.length);
                } catch (Exception e) {
                    try { recordStore.closeRecordStore(); } catch (Exception ignore) {}
                    return false;
                }

                // Record 3 holds the counters in a fixed order: three shorts, three ints, three
                // shorts and the int score, 6 + 12 + 6 + 4 = 28 bytes.
                byteOutput = new ByteArrayOutputStream();
                dataOutput = new DataOutputStream(byteOutput);

                try {
                    dataOutput.writeShort(SAMidlet.game.currentShape);
                    dataOutput.writeShort(SAMidlet.game.nextShape);
                    dataOutput.writeShort(SAMidlet.game.currentTile);
                    dataOutput.writeInt(SAMidlet.game.level);
                    dataOutput.writeInt(SAMidlet.game.linesCleared);
                    dataOutput.writeInt(SAMidlet.game.nextLevelScore);
                    dataOutput.writeShort(SAMidlet.game.stage);
                    dataOutput.writeShort(SAMidlet.game.progressCounter);
                    dataOutput.writeShort(SAMidlet.game.progressWidth);
                    // The score is written here too; loadInGame restores it from this record.
                    dataOutput.writeInt(SAMidlet.game.score);

                    byte[] outputBuffer = byteOutput.toByteArray();

                    recordStore.addRecord(outputBuffer, 0, outputBuffer.length);
                } catch (Exception e) {
                    try { recordStore.closeRecordStore(); } catch (Exception ignore) {}
                    return false;
                }

                try {
                    recordStore.closeRecordStore();
                    return true;
                } catch (RecordStoreException e) {return false;}
    }

    /**
     * Restores the board, the moving piece and the counters from records 1, 2 and 3 of "saingame",
     * reading each fully before the next. A failure returns false and keeps whatever was already
     * set, so the board may be restored while the piece and counters are not.
     */
    public static boolean loadInGame(){
        try {
            recordStore = RecordStore.openRecordStore("saingame", false);
        } catch (RecordStoreException ae) {
            return false;
        }

        try {

            byte[] record = recordStore.getRecord(1);
            DataInputStream dataInput = new DataInputStream(new ByteArrayInputStream(record));
            short y = 0;
            short x = 0;
            for ( y= 0; y < 17; y++) {
                for (x = 0; x < 10; x++) {
                    SAMidlet.game.boardLayer.setCell(x, y, dataInput.readInt());

                }
            }
        } catch (Exception e) {
            try { recordStore.closeRecordStore(); } catch (Exception ignore) {}
            return false;
        }

        try {
            // Record 2 holds the piece layer in the same row-by-row order as the board.
            byte[] record = recordStore.getRecord(2);
            DataInputStream dataInput = new DataInputStream(new ByteArrayInputStream(record));

            for (short y = 0; y < 17; y++) {
                for (short x = 0; x < 10; x++) {
                    SAMidlet.game.pieceLayer.setCell(x, y, dataInput.readInt());
                }
            }
        } catch (Exception e) {
            try { recordStore.closeRecordStore(); } catch (Exception ignore) {}
            return false;
        }

        try {

            byte[] record = recordStore.getRecord(3);
            DataInputStream dataInput = new DataInputStream(new ByteArrayInputStream(record));

            // Each read must use the type saveInGame wrote, short for short and int for int, or
            // every later field comes from the wrong bytes.
            SAMidlet.game.currentShape = dataInput.readShort();
            SAMidlet.game.nextShape = dataInput.readShort();
            SAMidlet.game.currentTile = dataInput.readShort();
            SAMidlet.game.level = dataInput.readInt();

            SAMidlet.game.linesCleared = dataInput.readInt();
            SAMidlet.game.nextLevelScore = dataInput.readInt();
            SAMidlet.game.stage = dataInput.readShort();
            SAMidlet.game.progressCounter = dataInput.readShort();
            SAMidlet.game.progressWidth = dataInput.readShort();
            SAMidlet.game.score = dataInput.readInt();

        } catch (Exception e) {
            try { recordStore.closeRecordStore(); } catch (Exception ignore) {}
            return false;
        }

        try {
            recordStore.closeRecordStore();
            return true;
        } catch (RecordStoreException e) {return false;}
    }
}
