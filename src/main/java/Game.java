/*
 * Runs one falling-block game on a board of 10 columns by 17 rows of tiles. initGame builds the
 * two TiledLayers and resets the counters, startLevel puts the first piece in play, and
 * updateFrame is called once per frame to step a state machine held in screenState, while key
 * events arrive through onKeyRepeated, onKeyReleased and handleGameKey. The moving piece is redrawn
 * into pieceLayer every frame and written into boardLayer only when it lands, so boardLayer
 * holds the settled cells that every collision and row test reads. Line clearing, hard-drop
 * tinting, the samurai cutscene and its row wipe, save/pause and the game-over name entry are
 * further screenState values that return through the spawn state 0 or leave for the menu through
 * state 9. Sprites, canvas graphics and the high-score tables are shared through SAMidlet, and
 * many fields double as loop cursors that persist between frames.
 */
import java.io.IOException;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.LayerManager;
import javax.microedition.lcdui.game.TiledLayer;

/**
 * Holds the whole game session as instance fields that persist across frames; the piece arrays are
 * static so the static copy helpers can move coordinates between them without an instance.
 */
public final class Game
{

    /**
     * Read by updateFrame; each frame's work usually ends by choosing the state for the next frame.
     */
    short screenState = 1;// 0=spawn,1=gameplay,2=line check,3=hard drop hits,4=idle,
                          // 5=samurai,6=row wipe,7=paused,8=game over,9=back to menu,
                          // 10=saving,11=loading menu

    int score = 0;

    /**
     * Starts at 1 and is set back to 1 at game over; during line removal it is recomputed as
     * linesCleared / 10 + 1, and initGame and startLevel derive the line count, the panel target and
     * the drop interval from it.
     */
    int level = 1;

    /**
     * Drawn as the third side-panel number by drawField and on the pause screen; it is rewritten
     * wherever level changes so the two stay in step.
     */
    int nextLevelScore = 0;// = level*10

    /**
     * Each row counted here is worth 5 bonus points at the score step, after which it is zeroed;
     * e.g. clearing two rows with one landing adds 10.
     */
    private int comboCount = 0;// lines cleared since the last landing

    /**
     * Seeded to (level-1)*10 when a game or level starts; every removed full row adds one, and
     * level is derived from it as linesCleared / 10 + 1.
     */
    int linesCleared = 0;

    /**
     * Set at spawn when any cell of the new piece overlaps a settled cell; that sends the game to
     * the game-over state 8.
     */
    private boolean spawnBlocked;
    /**
     * Set during a gravity step when any piece cell would lie below row 15, which is treated as
     * reaching the floor.
     */
    private boolean overflowed;
    /**
     * True once the piece can't move further down; at the end of a gameplay frame it moves the
     * game to the line check in state 2.
     */
    private boolean landed;
    /**
     * True when, after the gravity step, a piece cell lies above row 0 or on a settled cell, which
     * makes the step be undone and the piece land.
     */
    private boolean collided;
    /**
     * Set when a piece locks; the score step adds the piece's landing points only while it is true
     * and then clears it, so each piece is scored once.
     */
    private boolean scorePending;

    /**
     * Held soft-drop flag; while set, the gravity step stops restarting lastDropTime, so after one
     * interval has passed the piece keeps stepping down on alternate frames instead of once per
     * interval.
     */
    private boolean softDropping;
    /**
     * Set by the left keys and cleared on release or when a piece cell reaches column 0; pressing
     * right clears it, so only one direction is active at a time.
     */
    private boolean leftHeld;
    /**
     * Mirror of leftHeld for the right keys; a piece cell in column 9 clears it.
     */
    private boolean rightHeld;

    /**
     * 0 until the current piece has been written into boardLayer; the first landing frame sets it
     * to 1 so the lock happens only once, and each spawn puts it back to 0.
     */
    private short landingPhase = 0;
    private boolean pendingRedraw = false;
    /**
     * When true during a gameplay frame, a hard drop runs from the piece's current position and
     * the flag is cleared again.
     */
    private boolean hardDropRequested = false;
    /**
     * 0 tells the spawn state to bring in the next piece, 1 means a piece is already in play; both
     * a normal landing and a hard drop set it back to 0.
     */
    private short spawnPending = 0;

    /**
     * Row offset added to every row stored in currentBlock; horizontal moves and rotations change
     * the stored cells, but falling only changes this offset, so a cell's board row is its stored
     * row plus pieceRow.
     */
    private short pieceRow = 0;
    /**
     * boardLayer is appended before pieceLayer, and LayerManager paints lower indices on top,
     * so settled cells are drawn over the moving piece's layer.
     */
    private LayerManager layers;

    /**
     * The tile sheet is cut into 6 columns and 7 rows, giving tile indices 1 to 42; each shape
     * owns six consecutive tiles starting at 1 + (shape-1)*6.
     */
    private Image tileImage;

    /**
     * Layer for the moving piece only; it is emptied and redrawn every gameplay frame, and no
     * collision test reads it.
     */
    TiledLayer pieceLayer;
    /**
     * Settled cells; a non-zero tile marks an occupied cell, and the row, collision, rotation and
     * hard-drop tests all read this layer.
     */
    TiledLayer boardLayer;

    /**
     * Screen x at which both layers are painted; the effects add it to column times cell width so
     * their sprites line up with board columns.
     */
    private short offsetX = 60;

    // column/row pairs of the four cells of each shape
    private static short blockShapes[][] =
    {
        {4,0,4,1,5,0,5,1},
        {3,0,4,0,5,0,6,0},
        {3,0,4,0,4,1,5,0},
        {3,1,3,0,4,0,5,0},
        {3,0,4,0,5,0,5,1},
        {3,1,4,1,4,0,5,0},
        {3,0,4,0,4,1,5,1}
    };
    /**
     * The live piece as four column,row pairs at even and odd indices, with rows relative to
     * pieceRow; it is static, so every instance shares the same piece arrays.
     */
    private static short currentBlock[] =
    {
        0, 0, 0, 0, 0, 0, 0, 0
    };
    /**
     * Filled from currentBlock with pieceRow added, so locking and hard drop can call setCell with
     * absolute rows.
     */
    private static short projectedBlock[] =
    {
        0, 0, 0, 0, 0, 0, 0, 0
    };// block cells with the row offset applied

    /**
     * Rotations edit this copy and copy it back into currentBlock only when canPlaceSavedBlock
     * approves, so a refused turn leaves the live piece untouched.
     */
    private static short savedBlock[] =
    {
        0, 0, 0, 0, 0, 0, 0, 0
    };// saved block for rotation

    /**
     * Orientation counters, 1 to 4 for shapes 3 to 5 and 1 to 2 for shapes 2, 6 and 7;
     * loadShapeBlocks sets the current shape's counter to 1 because blockShapes stores orientation
     * 1.
     */
    private short rotationShape2;
    private short rotationShape3;
    private short rotationShape4;
    private short rotationShape5;
    private short rotationShape6;
    private short rotationShape7;

    /**
     * Selects the blockShapes row at index currentShape-1, the rotation rules in handleGameKey and
     * the landing points at the score step.
     */
    short currentShape;// 1-7
    /**
     * Computed as 1 + (currentShape-1)*6, e.g. shape 4 uses tile 19; fading, tinting and clearing
     * later replace a cell's tile with another tile computed from the same index.
     */
    short currentTile;// first tile index of the shape's colour
    /**
     * Drawn as the preview by drawField and promoted to currentShape at the next spawn, when a new
     * one is picked.
     */
    short nextShape; // 1-7

    /**
     * Copied from currentTile just before each lock; it is the tile written into boardLayer for
     * the piece's four cells.
     */
    private short lockTile;

    /**
     * 1 while drawClearEffect should animate over the hard-drop cells; state 3 sets it and
     * resetClearEffect clears it.
     */
    private byte effectActive = 0;

    /**
     * Chooses how drawSparkEffect places its sprites: 0 draws nothing, 1 treats sparkColumns as
     * board columns after a hard drop reaches the floor, 2 treats them as screen x values set by
     * the cutscene.
     */
    private byte effectMode    = 0;
    /**
     * 1 when a hard drop stopped on a settled cell rather than the floor; it queues the piece's
     * own cells for tinting and routes the game through state 3.
     */
    private byte matchFound    = 0;

    /**
     * Points for the landed piece alone, rebuilt from zero at every score step before the combo
     * bonus is added to score.
     */
    private int roundScore = 0;
    /**
     * Top-left corner of the next-piece preview; preview squares are 6 pixels wide on a 7-pixel
     * pitch.
     */
    private short previewX    = 17;
    private short previewY    = 76;
    /**
     * Time in milliseconds of the last gravity step; a collision also restarts it, so the next
     * step waits a full interval.
     */
    private long  lastDropTime = 0;
    /**
     * Starts at 900-(level-1)*20, so level 1 waits 900 ms and level 5 waits 820 ms; every tenth
     * removed row recomputes it from 800 and never lets it drop below 100.
     */
    private double  dropInterval = 0; // ms between drops at gravity speed

    /**
     * Shared by left, right and soft drop: a sideways move happens only when it is 0, then it
     * counts up to 4 and wraps to 0, so a held direction alone moves once every five frames.
     */
    private short autoRepeatTicks = 0;  // throttle ticks for L/R auto-repeat
    private short probeIndex        = 0;   // scratch loop counter for collision probes
    /**
     * Counts the shake frames of clearing stage 1; even values shift the view window one way and
     * odd values the other until it reaches 5.
     */
    private short shakeFrame        = 0;
    /**
     * Runs 0 find and mark, 1 shake, 2 mark again, 3 final mark, 4 remove and 5 score; stage 0
     * jumps straight to 5 when no row is full.
     */
    private short clearStage        = 0; // multi-phase row clear
    private short fullRowFound      = 0; // set when a full row is found
    private short rowFillCount         = 0; // filled cells in the scanned row
    private short cellCounter         = 0; // column cursor for row scanning

    private short rowIndex      = 0; // row cursor for row scanning
    private int    scanColumn         = 0; // column cursor for marking and shifting rows
    private int    shiftRow       = 0; // row cursor for shifting rows down
    private int    cellValue        = 0; // new tile value of a marked cell
    /**
     * Raised by one for every 16 removed rows, so it reaches 4 at 64; values 1 to 4 enable the
     * star key, and animateRowClear sizes its wipe from stage*4.
     */
    short stage         = 0; // samurai power level, 0-4
    private short barX           = 10; // progress bar geometry
    private short barY           = 310;
    /**
     * Half of progressCounter, so the bar reaches its full 32 pixels at 64 rows; it also
     * multiplies into the wipe score.
     */
    int progressWidth       = 0;
    /**
     * Counts removed rows up to 64 and then stops; each multiple of 16 raises stage.
     */
    short progressCounter      = 0;
    /**
     * Non-zero while the samurai prompt is shown; set to 1 when stage rises, then each score step
     * adds one until the step that finds it at 5 sets it back to 0.
     */
    private short messageTicks     = 0;
    /**
     * Drives updateSprite: 0 sets up the idle loop, 1 plays it, 2 sets up the hit sequence, 3
     * plays it once, 4 keeps painting its last frame.
     */
    private short spriteState = 0;
    private int    spriteX, spriteY;
    /**
     * Frame divider shared by both sprite animations; the sprite frame advances only when it
     * reaches 3, i.e. on every fourth call.
     */
    private short spriteTick = 0;
    /**
     * Frame sequence looped forever in spriteState 1.
     */
    private int[]  spriteIdleFrames = new int[]{0,1,2,3,4};
    /**
     * Seven-frame sequence played once in spriteState 3, which is chosen when stage is above 0.
     */
    private int[]  spriteHitFrames = new int[]{5,6,7,8,9,10,11};
    /**
     * Position within spriteHitFrames; updateSprite stops advancing at 6, the last of its seven
     * entries.
     */
    private short spriteFrameIndex = 0;

    // Cutscene state
    private short cutscenePhase  = 0;
    /**
     * Both the index into cutscenePositions and the progress counter of the cutscene; it runs from
     * 0 to 31.
     */
    private short cutsceneStep  = 0;
    /**
     * Holds a cutscene frame for a few ticks at its pauses, counting to 3 or 5 before moving on
     * and returning to 0.
     */
    private short cutsceneTimer = 0;
    /**
     * Toggles the descent frame between 9 and 8 on each tick of cutscene phase 5.
     */
    private short blinkFlag  = 0;

    /**
     * Sprite x,y for each cutsceneStep: steps 0-4, 5-9 and 10-14 are the three strike passes,
     * 15-21 rise to negative y off the top, and 22-31 come down the left edge to y 228.
     */
    private int[][] cutscenePositions =
    {

        {52,200},{80,185},{110,170},{140,155},{160,140},
        {160,140},{140,125},{110,110},{80,95},{60,80},
        {52,80},{80,65},{110,50},{140,35},{160,20},
        {160,20},{130,-20},{100,-60},{70,-100},{40,-140},{10,-170},
        {0,-140},{0,-40},{0,-10},{0,20},{0,50},{0,80},
        {0,110},{0,140},{0,170},{0,200},{0,228}
    };

    /**
     * Chooses the band of rows fadeRows repaints: 0 for rows 16-12, 1 for rows 11-8 and 2 for rows
     * 7-4.
     */
    private short fadeStage = 0;
    private short scanX, scanY;
    private int newTile;
    /**
     * Step of animateRowClear: 0 first mark, 1 short wait plus second mark, 2 second mark, 3 wait,
     * 4 remove rows, 5 score and return to gameplay.
     */
    private short clearPhase  = 0;
    /**
     * Counts up to 2 in the waiting phases of animateRowClear; the count left by phase 1 carries
     * into phase 3.
     */
    private short phaseTimer  = 0;
    /**
     * Set to stage*4, e.g. 8 at stage 2.
     */
    private short clearLimit = 0; // how many rows to clear
    /**
     * Counts rows already marked or removed in the current pass of animateRowClear, against
     * clearLimit.
     */
    private short rowCursor   = 0;
    private short idleCounter   = 0;
    private short clearRowIndex  = 0;
    private short clearColumn  = 0;
    private int shiftRowIndex  = 0;

    private int newCellValue  = 0;
    /**
     * Counts cells repainted in the second wipe pass; each one is worth 5 points when the wipe is
     * scored, and resetSpriteState zeroes it.
     */
    private int wipedCells = 0;

    private short effectIndex        = 0;
    private short effectCellIndex    = 0;
    /**
     * Index into effectFrames; it stops growing once it reaches 5, the last entry.
     */
    private short effectFrame        = 0;
    /**
     * Number of filled slots in effectCells; hardDrop adds one per settled cell it meets and one
     * per locked piece cell.
     */
    private int effectCount        = 0;
    /**
     * Board cell size in pixels, used as both the x and y pitch of the effect sprites.
     */
    private int effectCellWidth;
    /**
     * Sprite frames shown by drawClearEffect, one per frame, holding on the last.
     */
    private int[]  effectFrames        = {0,1,2,2,1,0};
    /**
     * Board column,row of each cell to animate, eight slots filled by hardDrop.
     */
    private int[][] effectCells =
    {
        {0,0},{0,0},{0,0},{0,0},{0,0},{0,0},{0,0},{0,0}
    };
    /**
     * Extra downward pixel offset of the effect sprites, growing by 10 each frame; the frame drawn
     * at 120 is the last.
     */
    private int effectY              = 0;
    private short sparkIndex;
    private short sparkFrame;
    /**
     * Number of slots used in sparkColumns.
     */
    private short sparkCount;
    private int sparkCellWidth;
    /**
     * Screen row of the spark sprites: 42 pixels above the bottom edge after a reset, 296 for the
     * cutscene burst.
     */
    private int sparkY;
    /**
     * Ten sprite frames, each shown twice; drawSparkEffect resets after showing index 9, so a
     * burst lasts ten frames.
     */
    private int[] sparkFrames = {3,3,4,4,5,5,6,6,7,7};
    /**
     * Four slots holding board columns in effect mode 1 and screen x positions in mode 2.
     */
    private int[] sparkColumns = {0,0,0,0};

    // Hard drop hits
    private short resetCounter;
    private short loopIndex;
    /**
     * How far a hit cell's tile moves within its group in state 3; hardDrop sets it to 1 when it
     * meets a settled cell.
     */
    private int tintAmount;
    private int tintedCell;
    /**
     * Number of filled slots in matchedCells.
     */
    private int matchedCount;
    /**
     * A cell's place inside its six-tile group, computed as (tile-1) % 6.
     */
    private int cellShade;
    /**
     * Board column,row of the cells state 3 tints after a hard drop meets settled cells.
     */
    private int[][] matchedCells =
    {
        {0,0},{0,0},{0,0},{0,0},{0,0},{0,0},{0,0},{0,0}
    };
    private short gameOverStep = 0;    // 0=lock piece, 1=wipe, 2=score check, 3=name entry, 4=high scores
    /**
     * Top and bottom y of the game-over wipe band, recomputed each wipe frame from wipeHalfHeight.
     */
    private int dialogTop = 0;
    private int dialogBottom = 0;
    private short wipeWidth   = 0;   // current wipe width
    private short wipeHalfHeight  = 0;   // current wipe half height
    /**
     * Found by scanning highScores from the tenth slot up to the first, so the last slot the score
     * beats, the best one, wins.
     */
    private short rank = 0;       // player's rank (1-10, 0=no rank)
    private short rankIndex  = 0;       // loop variable for rank lookup and listing
    private short copyIndex  = 0;       // loop variable for locking the piece
    private char[] initials = {'A','A','A'};  // player initials
    /**
     * Character codes kept alongside initials so stepping a letter can wrap between 65 and 90, the
     * codes of A and Z.
     */
    private int[] initialLetters = {65,65,65};      // individual letter values
    private short cursorSlot = 0;       // initial slot 0-2
    private short blinkTimer = 0;       // blink counter
    private short blinkState = 0;       // blink toggle state (0=on, 1=off)
    private short shiftIndex  = 0;       // loop variable for score shift

    /**
     * Set while a hard drop is being processed so gameplay keys are ignored; hardDrop sets it back
     * to false before returning.
     */
    private boolean inputLocked = false;


    /**
     * Steps of the save overlay in state 10: 0 sets up the sprite, 1 animates it and writes the
     * save, 2 waits for success and opens the pause screen.
     */
    short savePhase = 0;
    /**
     * Divider for the save animation: the sprite advances on every third frame.
     */
    private short saveTick = 0;
    /**
     * 29-entry frame sequence for the saving icon; the save is written when the sprite shows the
     * last entry.
     */
    private int[] saveAnimFrames = {0,1,2,3,4,0,1,2,3,4,0,1,2,3,4,5,6,7,8,9,10,11,10,9,8,7,6,5,0};

    /**
     * Prepares a new game: loads the effect and panel sprites and the tile sheet, builds two empty
     * 10x17 layers inside a fresh LayerManager, and resets movement, timing, score and sprite
     * state, deriving the line count, panel target and drop interval from the current level. Must
     * run before startLevel or updateFrame, since both use the layers and sprites created here.
     */
    public final void initGame()
    {

        try
        {
            SAMidlet.midlet.effectSprite = null;
            SAMidlet.midlet.panelSprite = null;
            // effectSprite is the sprite that drawClearEffect and drawSparkEffect reposition and
            // paint for every effect cell.
            SAMidlet.midlet.effectSprite = GraphicsHelper.createSprite("/images/p.png", 6, 2);
            SAMidlet.midlet.panelSprite = GraphicsHelper.createSprite("/images/ib.png", 1, 1);
            SAMidlet.midlet.effectSprite.setPosition(2, 3);
            SAMidlet.midlet.panelSprite.setPosition(0, 0);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        try
        {
            tileImage = Image.createImage("/images/b.png");
        }
        catch (IOException ioe)
        {}

        // Cell size is the sheet size divided by 6 tile columns and 7 tile rows, so the board is
        // 10 columns by 17 rows of such cells.
        pieceLayer = new TiledLayer(10, 17, tileImage, tileImage.getWidth() / 6, tileImage.getHeight() / 7);
        boardLayer = new TiledLayer(10, 17, tileImage, tileImage.getWidth() / 6, tileImage.getHeight() / 7);
        // Both layers start empty, tile 0 meaning no cell.
        for (short row = 0; row < 17; row++)
        {
            for (short col = 0; col < 10; col++)
            {
                pieceLayer.setCell(col, row, 0);
                boardLayer.setCell(col, row, 0);
            }
        }

        layers=null;
        layers = new LayerManager();

        // View window at the origin; clearing stage 1 shifts it sideways by 3 pixels to shake the
        // board and then sets it back to this.
        layers.setViewWindow(0,0,SAMidlet.screenWidth,SAMidlet.screenHeight);
        boardLayer.setPosition(0, 0);
        // Appended first so it is painted over pieceLayer.
        layers.append(boardLayer);
        pieceLayer.setPosition(0, 0);
        layers.append(pieceLayer);
        softDropping    = false;
        leftHeld      = false;
        rightHeld     = false;
        spawnPending   = 0;
        autoRepeatTicks = 0;
        landingPhase   = 0;
        // Picks the first preview shape; spawn later moves it into currentShape.
        nextShape    = pickNextShape();
        lastDropTime = System.currentTimeMillis();
        roundScore        = 0;
        score            = 0;
        comboCount       = 0;
        // Panel numbers and speed follow level, e.g. level 3 starts with 20 lines, a target of 30
        // and 860 ms between drops.
        linesCleared = (level-1)*10;
        nextLevelScore  = level*10;
        dropInterval      = (900-(level-1)*20);
        messageTicks = 0;
        shakeFrame        = 0;
        // Also reloads samuraiSprite and zeroes stage, progress and the cutscene counters, so a new
        // game starts without samurai power.
        resetSpriteState();

    }

    /**
     * Puts the current piece in play and enters gameplay state 1. It relies on currentShape
     * already holding a shape from 1 to 7, because loadShapeBlocks indexes blockShapes with
     * currentShape-1; the panel counters and drop interval are recomputed from level as in
     * initGame.
     */
    public final void startLevel()
    {

        resetMatches();
        // Marks the piece as already spawned so state 0 won't bring in another.
        spawnPending            = 1;
        leftHeld             = false;
        rightHeld            = false;
        softDropping         = false;
        landed            = false;
        collided        = false;
        pieceRow        = 0;
        GraphicsHelper.loadInGame();
        linesCleared = (level-1)*10;
        nextLevelScore  = level*10;
        dropInterval         = (900-(level-1)*20);
        // A non-zero stage plays the hit animation instead of the idle loop, the same choice the
        // save overlay makes when it returns to play.
        switch (stage)
        {
            case 0:
                spriteState = 0;
                break;
            default:
                spriteState = 2;
                break;
        }
        loadShapeBlocks();
        // First tile of the shape's six-tile group, e.g. shape 3 uses tile 13.
        currentTile = (short)(1 + (currentShape - 1) * 6);
        landingPhase        = 0;
        screenState = 1;

    }

    /**
     * Returns a shape number from 1 to 7. It fills a fresh bag with 1 to 7, swaps each slot with a
     * random one, then picks one random slot; since a new bag is built on each call, successive
     * results are independent picks rather than a run through all seven shapes.
     */
    private static short pickNextShape()
    {
        int[] bag = new int[7];
        for (short i = 0; i < 7; i++)
        {
            bag[i] = i + 1;
        }
        // shuffle
        for (short i = 0; i < 7; i++)
        {
            int rnd = GraphicsHelper.random.nextInt();
            // Folds a possibly negative random int into 0-6, e.g. -10 gives 10 % 7 = 3.
            int j = rnd < 0 ? -rnd % 7 : rnd % 7;
            int temp = bag[i]; bag[i] = bag[j]; bag[j] = temp;
        }
        int rnd2 = GraphicsHelper.random.nextInt();
        int idx = rnd2 < 0 ? -rnd2 % 7 : rnd2 % 7;
        return (short)bag[idx];
    }

    /**
     * Copies orientation 1 of currentShape from blockShapes into currentBlock and sets that
     * shape's rotation counter to 1, so rotation rules always start from the stored orientation;
     * shape 1 has no counter because it never rotates. Called at spawn and by startLevel before
     * currentTile is set.
     */
    private void loadShapeBlocks()
    {
        short s = currentShape;
        for (short i=0;i<8;i++)
        {
            currentBlock[i] = blockShapes[s-1][i];
        }
        switch (s)
        {
            case 1:
            {

                break;
            }
            case 2:
            {
                rotationShape2 = 1;
                break;
            }
            case 3:
            {
                rotationShape3 = 1;
                break;
            }
            case 4:
            {
                rotationShape4 = 1;
                break;
            }
            case 5:
            {
                rotationShape5 = 1;
                break;
            }
            case 6:
            {
                rotationShape6 = 1;
                break;
            }
            case 7:
            {
                rotationShape7 = 1;
                break;
            }

        }
    }

    /**
     * Paints the playfield for one frame: backgroundSprite, both layers offset by offsetX,
     * panelSprite, the next-piece preview and the four panel numbers. Every state that shows the
     * board calls it first and draws its overlays afterwards.
     */
    private void drawField()
    {
        SAMidlet.midlet.backgroundSprite.paint(SAMidlet.canvas.graphics);
        layers.paint(SAMidlet.canvas.graphics, offsetX, 0);
        SAMidlet.midlet.panelSprite.paint(SAMidlet.canvas.graphics);
        // Each preview case fills four 6x6 squares on a 7-pixel grid in the shape's colour and
        // outlines them in black one pixel to the left; offsets differ per shape, e.g. the
        // four-wide shape 2 starts at previewX and sits 3 pixels lower to centre a single row.
        switch (nextShape)
        {

            case 1:
            {
                SAMidlet.canvas.graphics.setColor(0xBC36B7);
                SAMidlet.canvas.graphics.fillRect(previewX+7, previewY, 6, 6);
                SAMidlet.canvas.graphics.fillRect(previewX+14, previewY, 6, 6);
                SAMidlet.canvas.graphics.fillRect(previewX+7, previewY+7, 6, 6);
                SAMidlet.canvas.graphics.fillRect(previewX+14, previewY+7, 6, 6);
                SAMidlet.canvas.graphics.setColor(0);
                SAMidlet.canvas.graphics.drawRect(previewX+6, previewY, 6, 6);
                SAMidlet.canvas.graphics.drawRect(previewX+13, previewY, 6, 6);
                SAMidlet.canvas.graphics.drawRect(previewX+6, previewY+7, 6, 6);
                SAMidlet.canvas.graphics.drawRect(previewX+13, previewY+7, 6, 6);
                break;
            }
            case 2:
            {
                SAMidlet.canvas.graphics.setColor(0x539578);
                SAMidlet.canvas.graphics.fillRect(previewX, previewY+3, 6, 6);
                SAMidlet.canvas.graphics.fillRect(previewX+7, previewY+3, 6, 6);
                SAMidlet.canvas.graphics.fillRect(previewX+14, previewY+3, 6, 6);
                SAMidlet.canvas.graphics.fillRect(previewX+21, previewY+3, 6, 6);
                SAMidlet.canvas.graphics.setColor(0);
                SAMidlet.canvas.graphics.drawRect(previewX-1, previewY+3, 6, 6);
                SAMidlet.canvas.graphics.drawRect(previewX+6, previewY+3, 6, 6);
                SAMidlet.canvas.graphics.drawRect(previewX+13, previewY+3, 6, 6);
                SAMidlet.canvas.graphics.drawRect(previewX+20, previewY+3, 6, 6);
                break;
            }
            case 3:
            {

                SAMidlet.canvas.graphics.setColor(0xFF071F);
                SAMidlet.canvas.graphics.fillRect(previewX+4, previewY, 6, 6);
                SAMidlet.canvas.graphics.fillRect(previewX+11, previewY, 6, 6);
                SAMidlet.canvas.graphics.fillRect(previewX+18, previewY, 6, 6);
                SAMidlet.canvas.graphics.fillRect(previewX+11, previewY+7, 6, 6);
                SAMidlet.canvas.graphics.setColor(0);
                SAMidlet.canvas.graphics.drawRect(previewX+3, previewY, 6, 6);
                SAMidlet.canvas.graphics.drawRect(previewX+10, previewY, 6, 6);
                SAMidlet.canvas.graphics.drawRect(previewX+17, previewY, 6, 6);
                SAMidlet.canvas.graphics.drawRect(previewX+10, previewY+7, 6, 6);
                break;
            }
            case 4:
            {
                SAMidlet.canvas.graphics.setColor(0x3775B6);
                SAMidlet.canvas.graphics.fillRect(previewX+4, previewY, 6, 6);
                SAMidlet.canvas.graphics.fillRect(previewX+11, previewY, 6, 6);
                SAMidlet.canvas.graphics.fillRect(previewX+18, previewY, 6, 6);
                SAMidlet.canvas.graphics.fillRect(previewX+4, previewY+7, 6, 6);
                SAMidlet.canvas.graphics.setColor(0);
                SAMidlet.canvas.graphics.drawRect(previewX+3, previewY, 6, 6);
                SAMidlet.canvas.graphics.drawRect(previewX+10, previewY, 6, 6);
                SAMidlet.canvas.graphics.drawRect(previewX+17, previewY, 6, 6);
                SAMidlet.canvas.graphics.drawRect(previewX+3, previewY+7, 6, 6);
                break;
            }
            case 5:
            {
                SAMidlet.canvas.graphics.setColor(0xDCC642);
                SAMidlet.canvas.graphics.fillRect(previewX+4, previewY, 6, 6);
                SAMidlet.canvas.graphics.fillRect(previewX+11, previewY, 6, 6);
                SAMidlet.canvas.graphics.fillRect(previewX+18, previewY, 6, 6);
                SAMidlet.canvas.graphics.fillRect(previewX+18, previewY+7, 6, 6);
                SAMidlet.canvas.graphics.setColor(0);
                SAMidlet.canvas.graphics.drawRect(previewX+3, previewY, 6, 6);
                SAMidlet.canvas.graphics.drawRect(previewX+10, previewY, 6, 6);
                SAMidlet.canvas.graphics.drawRect(previewX+17, previewY, 6, 6);
                SAMidlet.canvas.graphics.drawRect(previewX+17, previewY+7, 6, 6);
                break;

            }
            case 6:
            {

                SAMidlet.canvas.graphics.setColor(0x8B42DC);
                SAMidlet.canvas.graphics.fillRect(previewX+4, previewY+7, 6, 6);
                SAMidlet.canvas.graphics.fillRect(previewX+11, previewY+7, 6, 6);
                SAMidlet.canvas.graphics.fillRect(previewX+11, previewY, 6, 6);
                SAMidlet.canvas.graphics.fillRect(previewX+18, previewY, 6, 6);
                SAMidlet.canvas.graphics.setColor(0);
                SAMidlet.canvas.graphics.drawRect(previewX+3, previewY+7, 6, 6);
                SAMidlet.canvas.graphics.drawRect(previewX+10, previewY+7, 6, 6);
                SAMidlet.canvas.graphics.drawRect(previewX+10, previewY, 6, 6);
                SAMidlet.canvas.graphics.drawRect(previewX+17, previewY, 6, 6);
                break;

            }
            case 7:
            {
                SAMidlet.canvas.graphics.setColor(0x07E5FF);
                SAMidlet.canvas.graphics.fillRect(previewX+4, previewY, 6, 6);
                SAMidlet.canvas.graphics.fillRect(previewX+11, previewY+7, 6, 6);
                SAMidlet.canvas.graphics.fillRect(previewX+11, previewY, 6, 6);
                SAMidlet.canvas.graphics.fillRect(previewX+18, previewY+7, 6, 6);
                SAMidlet.canvas.graphics.setColor(0);
                SAMidlet.canvas.graphics.drawRect(previewX+3, previewY, 6, 6);
                SAMidlet.canvas.graphics.drawRect(previewX+10, previewY+7, 6, 6);
                SAMidlet.canvas.graphics.drawRect(previewX+10, previewY, 6, 6);
                SAMidlet.canvas.graphics.drawRect(previewX+17, previewY+7, 6, 6);
                break;
            }
        }
        // Level, linesCleared and nextLevelScore are stacked on the side panel, and the score is
        // drawn 20 pixels above the bottom edge, where drawMessage may cover it.
        GraphicsHelper.drawText(""+level, 8, 123, 50, 1, 2, 0, 0, 1);
        GraphicsHelper.drawText(""+linesCleared, 8, 163, 50, 1, 2, 0, 0, 1);
        GraphicsHelper.drawText(""+nextLevelScore, 8, 203, 50, 1, 2, 0, 0, 1);
        GraphicsHelper.drawText(""+score, 6, SAMidlet.screenHeight-20, SAMidlet.screenWidth, 1, 2, 0, 0, 1);

    }

    /**
     * Empties every occupied cell of pieceLayer so the moving piece can be redrawn at its new
     * place; the non-zero test skips cells already empty. Called at the start of each gameplay
     * frame and of a hard drop.
     */
    private void clearPieceLayer()
    {
        for (short row = 0; row < 17; row++)
        {
            for (short col = 0; col < 10; col++)
            {
                if (pieceLayer.getCell(col, row)!=0)
                {
                    pieceLayer.setCell(col, row, 0);
                }
            }
        }
    }

    /**
     * Returns true when any piece cell has a settled cell directly to its left at its current
     * board row. Cells already in column 0 are skipped here because the caller stops leftward
     * moves there itself. A row outside the layer makes getCell throw IndexOutOfBoundsException,
     * which is reported as not blocked.
     */
    private boolean isLeftBlocked()
    {
        // Check if any block cell would move into an occupied cell
        try
        {
            for (short i = 0; i < 8; i += 2)
            {
                if (currentBlock[i] - 1 >= 0 && boardLayer.getCell(currentBlock[i] - 1, currentBlock[i+1] + pieceRow) != 0)
                {
                    return true;// obstacle to the left
                }
            }
        }
        catch (IndexOutOfBoundsException ioobe)
        {
            return false;
        }
        return false;
    }

    /**
     * Mirror of isLeftBlocked for the column to the right; cells already in column 9 are skipped,
     * and an out-of-range row also counts as not blocked.
     */
    private boolean isRightBlocked()
    {
        try
        {
            for (short i = 0; i < 8; i += 2)
            {
                if (currentBlock[i] + 1 < 10 && boardLayer.getCell(currentBlock[i] + 1, currentBlock[i+1] + pieceRow) != 0)
                {
                    return true;// obstacle to the right
                }
            }
        }
        catch (IndexOutOfBoundsException ioobe)
        {
            return false;
        }
        return false;
    }
    /**
     * Draws the stage bar at barX,barY: a black 32x5 outline, for stages 0-3 a black fill two
     * pixels longer than the progress, then the progress in a colour chosen by stage (blue, green,
     * yellow, orange, red for 0-4). From stage 1 it also draws the (*) hint and calls drawMessage,
     * so the prompt only appears while the samurai move is available.
     */
    private void drawProgressBar()
    {
        switch (stage)
        {
            case 0:
            {
                SAMidlet.canvas.graphics.setColor(0);
                SAMidlet.canvas.graphics.drawRect(barX-1, barY-1, 32, 5);
                // The black fill is two pixels longer than the coloured bar drawn over it, so a
                // dark tip shows at the end of the progress.
                SAMidlet.canvas.graphics.fillRect(barX, barY, progressWidth+2, 4);
                SAMidlet.canvas.graphics.setColor(0x0000ff);
                SAMidlet.canvas.graphics.fillRect(barX, barY, progressWidth, 4);
                return;
            }
            case 1:
            {
                SAMidlet.canvas.graphics.setColor(0);
                SAMidlet.canvas.graphics.drawRect(barX-1, barY-1, 32, 5);
                SAMidlet.canvas.graphics.fillRect(barX, barY, progressWidth+2, 4);
                SAMidlet.canvas.graphics.setColor(0x00ff00);
                SAMidlet.canvas.graphics.fillRect(barX, barY, progressWidth, 4);
                GraphicsHelper.drawText("(*)", 48, SAMidlet.screenHeight-13, SAMidlet.screenWidth, 1, 1, 0, 0, 0);
                drawMessage();
                return;
            }
            case 2:
            {
                SAMidlet.canvas.graphics.setColor(0);
                SAMidlet.canvas.graphics.drawRect(barX-1, barY-1, 32, 5);
                SAMidlet.canvas.graphics.fillRect(barX, barY, progressWidth+2, 4);
                SAMidlet.canvas.graphics.setColor(0xfff600);
                SAMidlet.canvas.graphics.fillRect(barX, barY, progressWidth, 4);
                GraphicsHelper.drawText("(*)", 48, SAMidlet.screenHeight-13, SAMidlet.screenWidth, 1, 2, 0, 0, 0);
                drawMessage();
                return;
            }
            case 3:
            {
                SAMidlet.canvas.graphics.setColor(0);
                SAMidlet.canvas.graphics.drawRect(barX-1, barY-1, 32, 5);
                SAMidlet.canvas.graphics.fillRect(barX, barY, progressWidth+2, 4);
                SAMidlet.canvas.graphics.setColor(0xfe991c);
                SAMidlet.canvas.graphics.fillRect(barX, barY, progressWidth, 4);
                GraphicsHelper.drawText("(*)", 48, SAMidlet.screenHeight-13, SAMidlet.screenWidth, 1, 1, 0, 0, 0);
                drawMessage();
                return;
            }
            case 4:
            {
                SAMidlet.canvas.graphics.setColor(0);
                SAMidlet.canvas.graphics.drawRect(barX-1, barY-1, 32, 5);
                SAMidlet.canvas.graphics.setColor(0xff0000);
                SAMidlet.canvas.graphics.fillRect(barX, barY, progressWidth, 4);
                GraphicsHelper.drawText("(*)", 48, SAMidlet.screenHeight-13, SAMidlet.screenWidth, 1, 2, 0, 0, 0);
                drawMessage();
                return;
            }
        }

    }

    /**
     * While messageTicks is non-zero, draws a black strip with two yellow rules and the samurai
     * prompt over the bottom 20 pixels, covering the score drawn there by drawField.
     */
    private void drawMessage()
    {
        switch (messageTicks)
        {
            case 0:
            {
                return;
            }
            default:
            {
                SAMidlet.canvas.graphics.setColor(0x0);
                SAMidlet.canvas.graphics.fillRect(0, SAMidlet.screenHeight-20, SAMidlet.screenWidth, 16);
                SAMidlet.canvas.graphics.setColor(0xfffd33);
                SAMidlet.canvas.graphics.drawLine(0, SAMidlet.screenHeight-20, SAMidlet.screenWidth, SAMidlet.screenHeight-20);
                SAMidlet.canvas.graphics.drawLine(0, SAMidlet.screenHeight-4, SAMidlet.screenWidth, SAMidlet.screenHeight-4);
                GraphicsHelper.drawText("Press (*) for Samurai", 0, SAMidlet.screenHeight-16, SAMidlet.screenWidth, 1, 2, 0, 0, 1);
                return;
            }
        }

    }

    /**
     * Steps and paints samuraiSprite once per frame according to spriteState. States 0 and 2 only
     * set position and frame sequence and paint nothing that frame; 1 loops the idle frames, 3
     * plays the seven hit frames once and moves to 4, which keeps painting where it stopped. The
     * sprite sits 12 pixels above its own height from the bottom, so its position follows whatever
     * image samuraiSprite currently holds.
     */
    private void updateSprite()
    {
        switch (spriteState)
        {
            case 0:
            {
                spriteX = 0;
                spriteY = SAMidlet.screenHeight - (SAMidlet.midlet.samuraiSprite.getHeight() + 12);
                SAMidlet.midlet.samuraiSprite.setFrameSequence(spriteIdleFrames);
                SAMidlet.midlet.samuraiSprite.setPosition(spriteX, spriteY);
                spriteState = 1;
                break;
            }
            case 1:
            {
                switch (spriteTick)
                {
                    case 3:
                        // Advances one idle frame every fourth call; nextFrame wraps at the end of
                        // the sequence, so the loop never ends.
                        SAMidlet.midlet.samuraiSprite.nextFrame();
                        spriteTick = 0;
                        break;
                    default:
                        spriteTick++;
                        break;
                }
                SAMidlet.midlet.samuraiSprite.paint(SAMidlet.canvas.graphics);
                break;
            }
            case 2:
            {
                spriteTick = 0;
                spriteX = 0;
                spriteY = SAMidlet.screenHeight - (SAMidlet.midlet.samuraiSprite.getHeight() + 12);
                SAMidlet.midlet.samuraiSprite.setPosition(spriteX, spriteY);
                SAMidlet.midlet.samuraiSprite.setFrameSequence(spriteHitFrames);
                SAMidlet.midlet.samuraiSprite.setFrame(0);
                spriteFrameIndex = 0;
                spriteState = 3;
                break;
            }
            case 3:
            {
                switch (spriteTick)
                {
                    case 3:
                        switch (spriteFrameIndex)
                        {
                            // At index 6 the hit sequence has played through, so the state moves
                            // to 4 while the frame is set again with the same index.
                            case 6:
                                spriteState = 4; break;
                            default:
                                spriteFrameIndex++; break;
                        }
                        try
                        {
                            // If the current sequence is shorter than the index, setFrame throws
                            // and frame 5 is shown instead.
                            SAMidlet.midlet.samuraiSprite.setFrame(spriteFrameIndex);
                        }
                        catch (IndexOutOfBoundsException iobe){
                            SAMidlet.midlet.samuraiSprite.setFrame(5);
                        }
                        spriteTick = 0;
                        break;
                    default:
                        spriteTick++;
                        break;
                }
                SAMidlet.midlet.samuraiSprite.paint(SAMidlet.canvas.graphics);
                break;
            }
            case 4:
            {
                SAMidlet.midlet.samuraiSprite.paint(SAMidlet.canvas.graphics);
                break;
            }
        }
    }

    /**
     * Repaints the settled cells of one band of rows with the tile (tile/6)*6+4, fadeStage
     * choosing rows 16-12, 11-8 or 7-4. The cutscene calls it once per strike, so the bands are
     * repainted from the bottom up, one per strike. A result of 46 would lie past the 42 tiles of
     * the sheet, so it is pulled back to 40.
     */
    private void fadeRows(){
        switch (fadeStage){
            case 0:    scanY = 16;
                while (scanY >= 12) {
                    scanX = 0;
                    while (scanX < 10) {
                        if (boardLayer.getCell(scanX, scanY) != 0){
                            // Integer division drops the cell's place within its group of six and
                            // the +4 picks a fixed tile from that base, e.g. tile 19 becomes 18+4
                            // = 22 and tile 13 becomes 16.
                            newTile  = (boardLayer.getCell(scanX, scanY) / 6) * 6 + 4;

                            switch (newTile){
                                // Tiles 42 to 47 would give 46; it is replaced by 40, the last
                                // computed result still inside the sheet.
                                case 46: newTile = 40; break;
                                default: break;
                            }
                            boardLayer.setCell(scanX, scanY, newTile);
                        }
                        scanX++;
                    }
                    scanY--;
                }
                break;
            case 1:    scanY = 11;
                while (scanY >= 8) {
                    scanX = 0;
                    while (scanX < 10) {
                        if (boardLayer.getCell(scanX, scanY) != 0){
                            newTile  = (boardLayer.getCell(scanX, scanY) / 6) * 6 + 4;

                            switch (newTile){
                                case 46: newTile = 40; break;
                                default: break;
                            }
                            boardLayer.setCell(scanX, scanY, newTile);
                        }
                        scanX++;
                    }
                    scanY--;
                }
                break;
            case 2:    scanY = 7;
                while (scanY >= 4) {
                    scanX = 0;
                    while (scanX < 10) {
                        if (boardLayer.getCell(scanX, scanY) != 0){
                            newTile  = (boardLayer.getCell(scanX, scanY) / 6) * 6 + 4;

                            switch (newTile){
                                case 46: newTile = 40; break;
                                default: break;
                            }
                            boardLayer.setCell(scanX, scanY, newTile);
                        }
                        scanX++;
                    }
                    scanY--;
                }
                break;
        }
    }

    /**
     * Wipes the bottom rows after the samurai cutscene over several frames, driven by clearPhase:
     * two passes repaint the bottom rows with offsets 5 and then 6 of each tile's group, short
     * waits separate them, then rows are shifted out and the wipe is scored. Row counts come from
     * clearLimit = stage*4: the marking passes start at row 16, which stays empty as no cell is
     * locked there, and run while rowCursor <= clearLimit; removal starts at row 15 and runs while
     * rowCursor < clearLimit, so both cover rows 15 up to 16 - clearLimit. Cutscene phase 6 starts
     * it and screenState 6 keeps calling it until phase 5 returns to gameplay.
     */
    private void animateRowClear() {
        switch (clearPhase) {
            case 0: // mark the bottom rows
                // e.g. stage 2 gives 8.
                clearLimit  = (short)(stage << 2);  // stage * 4

                rowCursor     = 0;
                clearRowIndex      = 16;
                // rowCursor counts every row from the bottom, occupied or not, so a stage-1 pass
                // repaints rows 16 down to 12.
                while (clearRowIndex >= 0) {
                    idleCounter = 0;
                    while (idleCounter < 10) {
                        idleCounter++;
                    }

                    if (rowCursor <= clearLimit) {
                        clearColumn      = 0;
                        while (clearColumn < 10) {
                            if (boardLayer.getCell(clearColumn, clearRowIndex) != 0){
                                // Offset 5 of the cell's group base, e.g. tile 7 becomes 6+5 = 11.
                                newCellValue  =  (boardLayer.getCell(clearColumn, clearRowIndex) / 6) * 6 + 5;
                                boardLayer.setCell(clearColumn, clearRowIndex, newCellValue);
                            }
                            clearColumn++;
                        }
                        rowCursor++;
                    }
                    clearRowIndex--;
                }
                clearPhase = 1;
                break;

            // Because the second pass below always ends by setting clearPhase to 3, this branch
            // runs once per wipe: it bumps phaseTimer, falls into the second pass, and the wait in
            // phase 3 continues from the count left here.
            case 1:
                switch (phaseTimer){
                    case 2:
                        phaseTimer     = 0;
                        clearPhase = 2;
                        break;
                    default:
                        phaseTimer++;
                        break;
                }
                // falls through to the second marking pass
            case 2:

                rowCursor     = 0;
                clearRowIndex      = 16;
                while (clearRowIndex >= 0) {
                    idleCounter = 0;
                    while (idleCounter < 10) {
                        idleCounter++;
                    }

                    if (rowCursor <= clearLimit) {
                        clearColumn      = 0;
                        while (clearColumn < 10) {
                            if (boardLayer.getCell(clearColumn, clearRowIndex) !=0){
                                // Counted once per repainted cell, so a full 10-cell row adds 10
                                // and later 50 points to the wipe score.
                                wipedCells++;
                                newCellValue  =  (boardLayer.getCell(clearColumn, clearRowIndex) / 6) * 6 + 6;
                                boardLayer.setCell(clearColumn, clearRowIndex, newCellValue);
                            }
                            clearColumn++;
                        }
                        rowCursor++;
                    }
                    clearRowIndex--;
                }
                clearPhase = 3;
                break;

            case 3:
                switch (phaseTimer){
                    case 2:
                        phaseTimer   = 0;
                        clearPhase = 4;
                        break;
                    default:
                        phaseTimer++;
                        break;
                }
                break;

            case 4: // remove the marked rows
                rowCursor    = 0;
                clearRowIndex     = 15;
                // Each removal copies every row above down by one and empties row 0; the
                // clearRowIndex++ cancels the loop's decrement so the same index is processed
                // again with its new contents. After clearLimit removals the loop only walks up,
                // e.g. at stage 1 row 15 is removed four times.
                while (clearRowIndex >= 0) {
                    if (rowCursor < clearLimit) {
                        shiftRowIndex = clearRowIndex - 1;
                        while (shiftRowIndex >= 0) {
                            clearColumn = 0;
                            while (clearColumn < 10) {
                                boardLayer.setCell(clearColumn,shiftRowIndex + 1, boardLayer.getCell(clearColumn, shiftRowIndex));
                                clearColumn++;
                            }
                            shiftRowIndex--;
                        }
                        // Filling row 0 with tile 0 empties the top row that the shift left
                        // duplicated in row 1.
                        boardLayer.fillCells(0,0,boardLayer.getColumns(),1,0);
                        clearRowIndex++;
                        rowCursor++;
                    }
                    clearRowIndex--;
                }
                clearPhase = 5;
                break;

            case 5:
                clearPhase     = 0;
                screenState = 1;
                // Wipe score, e.g. stage 2 with progressWidth 16 and 45 counted cells adds 2*17 +
                // 45*5 = 259.
                score += stage * (progressWidth+1) + wipedCells * 5;
                // Drops stage and progress back to 0, so the bar and the star key start over, and
                // reloads the standing sprite.
                resetSpriteState();
                break;
        }
    }

    /**
     * Reloads samuraiSprite from its standing image and zeroes the sprite, cutscene, stage, progress
     * and wipe-bonus counters; with spriteState at 0, the next updateSprite call restarts the idle
     * loop. initGame and the end of a wipe rely on it.
     */
    private void resetSpriteState() {
        SAMidlet.midlet.samuraiSprite = null;
        SAMidlet.midlet.samuraiSprite = GraphicsHelper.createSprite("/images/s1.png", 3, 4);
        spriteState = 0;
        spriteX = 0;
        spriteY = 0;
        spriteTick = 0;
        cutscenePhase = 0;
        cutsceneStep = 0;
        cutsceneTimer = 0;
        blinkFlag = 0;
        stage = 0;
        progressWidth = 0;
        progressCounter = 0;
        wipedCells = 0;
    }


    /**
     * Drops the piece straight down and locks it in one call. It probes successive distances until
     * some cell meets a settled cell or reaches row 16, places the piece one row above that, and
     * records touched and placed cells for the tint and effect animations. It then routes to state
     * 3 when it met settled cells or state 2 when it met the floor. The effect fields are reset
     * first because this call refills them.
     */
    private void hardDrop()
    {
        // Removes the piece's drawing from pieceLayer, since the piece will now exist only in
        // boardLayer.
        clearPieceLayer();
        resetSparkEffect();
        resetClearEffect();
        int found = 0;
        softDropping = false;
        short distance = 0;
        for (short i=0;i<8;i++)
        {
            if (i%2 == 0)
            {
                projectedBlock[i] = currentBlock[i];
            }
            else
            {
                projectedBlock[i] = (short)(currentBlock[i] + pieceRow);
            }
        }
        lockTile = currentTile;
        // move down until a cell meets a block or the floor
        while (found == 0)
        {
            // Each pass tests all four cells one row further down; e.g. a piece whose lowest cell
            // is at row 10 over an empty column stops at distance 6 (row 16) and is placed at
            // distance 5, with its bottom cell on row 15.
            distance++;
            for (short i=0; i<8; i+=2)
            {
                short col = projectedBlock[i];
                int row = projectedBlock[i + 1] + distance;
                // Row 16 and below count as the floor, the same limit gravity uses, so no cell is
                // ever locked into row 16.
                if (row < 16)
                {
                    if (boardLayer.getCell(col, row) > 0)
                    {
                        tintAmount = 1;
                        // One slot is used for each piece cell that meets a settled cell in the
                        // final pass, so several slots can be filled in the same pass.
                        matchedCells[matchedCount][0] = col;
                        matchedCells[matchedCount][1] = row;
                        matchedCount++;
                        effectCells[effectCount][0] = col;
                        effectCells[effectCount][1] = row;
                        effectCount++;
                        matchFound = 1;
                        found = 1;
                    }
                }
                else
                {
                    // A floor hit stores the cell's column for a spark burst at sparkY and
                    // switches drawSparkEffect to board-column mode.
                    sparkColumns[sparkCount] = col;
                    sparkCount++;
                    effectMode = 1;
                    found = 1;
                }
            }
        }
        // The last distance probed was the first blocked one, so the piece rests one row higher.
        short dropRows = (short)(distance - 1);
        for (int i=0; i<8; i+=2)
        {
            boardLayer.setCell(projectedBlock[i], projectedBlock[i + 1] + dropRows, lockTile);
            // When the piece stopped on settled cells, its own four cells are also queued for
            // tinting and the clear effect.
            switch (matchFound)
            {
                case 1:
                    matchedCells[matchedCount][0] = projectedBlock[i];
                    matchedCells[matchedCount][1] = projectedBlock[i + 1] + dropRows;
                    matchedCount++;
                    effectCells[effectCount][0] = projectedBlock[i];
                    effectCells[effectCount][1] = projectedBlock[i + 1] + dropRows;
                    effectCount++;
                    break;
                default:
                    break;
            }
        }
        // Landing points are added at the next score step, and spawnPending 0 makes state 0 bring
        // in a new piece after the line check.
        scorePending  = true;
        spawnPending  = 0;
        lastDropTime  = System.currentTimeMillis();
        inputLocked   = false;
        // A piece that met settled cells goes through state 3, which tints and then moves on to
        // state 2; a floor landing goes to the line check directly.
        switch (matchFound)
        {
            case 0:
                screenState = 2;
                return;
            case 1:
                screenState = 3;
                break;
            default:
                break;
        }
    }
    /**
     * While effectActive is 1, paints effectSprite at every recorded effect cell, shifted down by
     * effectY, which grows by 10 each frame; the frame drawn at 120 resets the effect, so it lasts
     * 13 frames. The sprite frame steps through effectFrames and holds at index 5.
     */
    private void drawClearEffect()
    {
        switch (effectActive)
        {
            case 1:
                effectCellIndex = 0;
                while (effectCellIndex < effectCount)
                {
                    SAMidlet.midlet.effectSprite.setPosition(offsetX + effectCells[effectCellIndex][0] * effectCellWidth, effectCells[effectCellIndex][1] * effectCellWidth+effectY);
                    SAMidlet.midlet.effectSprite.setFrame(effectFrames[effectFrame]);
                    SAMidlet.midlet.effectSprite.paint(SAMidlet.canvas.graphics);
                    effectCellIndex++;
                }
                switch (effectY)
                {
                    case 120:
                    case 130:
                        resetClearEffect();
                        break;
                    default:
                        effectY+=10;
                        break;
                }
                switch (effectFrame)
                {
                    case 5:
                        break;
                    default:
                        effectFrame++;
                        break;
                }
                break;
        }
    }

    /**
     * Turns the clear effect off and empties its cell list; the cell width is read from boardLayer
     * so positions follow the current tile size.
     */
    private void resetClearEffect()
    {
        effectActive = 0;
        effectIndex     = 0;
        effectCellIndex  = 0;
        effectFrame     = 0;
        effectCount     = 0;
        effectCellWidth = boardLayer.getCellWidth();
        effectY          = 0;
    }

    /**
     * Paints effectSprite at each spark position on row sparkY, stepping through sparkFrames once
     * per frame and resetting after index 9. Mode 1 turns board columns into screen x using
     * offsetX and the cell width; mode 2 uses the stored x values as they are.
     */
    private void drawSparkEffect()
    {
        switch (effectMode)
        {
            case 1: // board columns
                sparkIndex = 0;
                while (sparkIndex < sparkCount)
                {
                    SAMidlet.midlet.effectSprite.setPosition(offsetX + sparkColumns[sparkIndex] * sparkCellWidth, sparkY);
                    SAMidlet.midlet.effectSprite.setFrame(sparkFrames[sparkFrame]);
                    SAMidlet.midlet.effectSprite.paint(SAMidlet.canvas.graphics);
                    sparkIndex++;
                }
                switch (sparkFrame)
                {
                    case 9:
                        resetSparkEffect();
                        break;
                    default:
                        sparkFrame++;
                }
                break;
            case 2: // screen x positions
                sparkIndex = 0;
                while (sparkIndex < sparkCount)
                {
                    SAMidlet.midlet.effectSprite.setPosition(sparkColumns[sparkIndex], sparkY);
                    SAMidlet.midlet.effectSprite.setFrame(sparkFrames[sparkFrame]);
                    SAMidlet.midlet.effectSprite.paint(SAMidlet.canvas.graphics);
                    sparkIndex++;
                }
                switch (sparkFrame)
                {
                    case 9:
                        resetSparkEffect();
                        break;
                    default:
                        sparkFrame++;
                }
                break;
        }
    }

    /**
     * Ends any spark burst and puts the spark row back to 42 pixels above the bottom edge; the
     * cutscene overrides sparkY with 296 for its own burst.
     */
    private void resetSparkEffect()
    {
        sparkCount = 0;
        sparkFrame = 0;
        effectMode    = 0;
        sparkCellWidth = boardLayer.getCellWidth();
        sparkY         = SAMidlet.screenHeight - 42;
    }



    /**
     * Clears the hit bookkeeping before a new piece: counters and matchFound go to zero and the
     * first four matchedCells slots are zeroed; since matchedCount restarts at 0, the next hard
     * drop fills slots from the start.
     */
    private void resetMatches()
    {
        loopIndex = 0;
        tintAmount = 0;
        tintedCell = 0;
        matchedCount = 0;
        resetCounter = 0;
        cellShade = 0;
        matchFound = 0;
        loopIndex = 0;
        while (loopIndex < 4)
        {
            matchedCells[loopIndex][0] = 0;
            matchedCells[loopIndex][1] = 0;
            loopIndex++;
        }
    }

    /**
     * Copies all eight coordinates of currentBlock into savedBlock so a rotation can be tried on
     * the copy.
     */
    private static void saveCurrentBlock()
    {
        for (short i=0; i<8; i++)
        {
            savedBlock[i] = currentBlock[i];
        }
    }

    /**
     * Returns false if any cell of the trial piece, at the current pieceRow, lies on a settled
     * cell. Cells at row 17 or below are skipped rather than refused; a column outside 0-9 or a
     * negative row makes getCell throw, which the rotation code catches and then returns without
     * copying the trial back.
     */
    private boolean canPlaceSavedBlock()
    {
        for (short i=0; i<8; i+=2)
        {
            if (savedBlock[i+1] + pieceRow < 17 && boardLayer.getCell(savedBlock[i], savedBlock[i+1] + pieceRow) !=0)
            {
                return false;
            }
        }
        return true;
    }

    /**
     * Commits an approved rotation by copying savedBlock over currentBlock.
     */
    private static void restoreSavedBlock()
    {
        for (short i=0; i<8; i++)
        {
            currentBlock[i] = savedBlock[i];
        }

    }

    /**
     * Runs the game-over sequence one frame at a time while screenState is 8, stepping through
     * gameOverStep: 0 locks the last piece and resets the name-entry fields and level, 1 grows a
     * black band over the screen, 2 finds the rank, 3 shows name entry and 4 the high-score table.
     * States 0 to 2 advance by themselves; handleGameOverKey moves on from 1, 3 and 4.
     */
    private void updateGameOver(){
        switch (gameOverStep){
            case 0:  // lock the piece and set up the game over screen

                lockTile = currentTile;

                copyIndex = 0;
                while (copyIndex < 8) {
                    // Writes the stored rows without pieceRow: game over is reached when the piece
                    // was blocked at spawn, where pieceRow is 0.
                    boardLayer.setCell(currentBlock[copyIndex], currentBlock[copyIndex + 1], lockTile);
                    copyIndex+=2;
                }
                drawField();

                SAMidlet.midlet.samuraiSprite = null;
                // samuraiSprite now holds a single-frame image painted at the top-left under the
                // name-entry and score-table text.
                SAMidlet.midlet.samuraiSprite = GraphicsHelper.createSprite("/images/b1.png",1,1);
                SAMidlet.midlet.samuraiSprite.setPosition( 0, 0);
                dialogTop = 0;
                dialogBottom = 0;
                wipeWidth   = 0;
                wipeHalfHeight  = 0;
                rank     = 0;
                rankIndex     = 0;
                initials    = new char[3];
                initialLetters = new int[3];
                initials[0] = 'A';
                initials[1] = 'A';
                initials[2] = 'A';
                initialLetters[0] = 65;
                initialLetters[1] = 65;
                initialLetters[2] = 65;
                cursorSlot = 0;
                blinkTimer     = 0;
                blinkState     = 0;
                // Level goes back to 1 for the next game, and the matching SAMidlet fields are
                // reset with it.
                level = 1;
                SAMidlet.midlet.resumable = 0;
                SAMidlet.midlet.selectedItem = 1;
                gameOverStep = 1;
                break;
            case 1:  // wipe

                // The band is centred vertically and is 10 pixels plus twice the half-height tall,
                // e.g. half-height 40 on a 320-pixel screen gives top 120 and bottom 210.
                dialogTop  = SAMidlet.screenHeight/2 - wipeHalfHeight;
                dialogBottom = dialogTop + (10 + (wipeHalfHeight<<1));

                SAMidlet.canvas.graphics.setColor(0x0);
                SAMidlet.canvas.graphics.fillRect(0,dialogTop,wipeWidth,10 + (wipeHalfHeight<<1));

                SAMidlet.canvas.graphics.setColor(0xefca5e);
                SAMidlet.canvas.graphics.drawLine(0, dialogTop,  wipeWidth,dialogTop);
                SAMidlet.canvas.graphics.drawLine(0, dialogTop + 1,  wipeWidth, dialogTop + 1);
                SAMidlet.canvas.graphics.drawLine(0, dialogBottom, wipeWidth, dialogBottom);
                SAMidlet.canvas.graphics.drawLine(0, dialogBottom - 1, wipeWidth, dialogBottom - 1);

                // widen by 40px per frame, then grow the height by 40px per frame
                switch (wipeWidth)
                {
                    // Width reaches 240 after six widening frames; then four height steps take the
                    // half-height to 160, after which the wipe resets and rank lookup starts.
                    case 240:
                        switch (wipeHalfHeight)
                        {
                            case 160:
                                wipeWidth  = 0;
                                wipeHalfHeight  = 0;
                                gameOverStep = 2;
                                break;
                            default:
                                wipeHalfHeight  += 40;
                        }
                        break;
                    default:
                        wipeWidth   += 40;
                        break;
                }
                break;
            case 2:  // find the player's rank
                // Walks from the tenth slot to the first and keeps overwriting rank, so the best
                // slot the score beats wins, e.g. beating slots 4 to 10 gives rank 4; an equal
                // score does not rank.
                rankIndex = 9;
                while (rankIndex >= 0) {
                    if (score > SAMidlet.midlet.highScores[rankIndex]){
                        rank = (short)(rankIndex+1);
                    }
                    rankIndex--;
                }

                switch (rank){
                    // With no rank the table is saved and shown at once; otherwise name entry
                    // comes first and saves when confirmed.
                    case 0: gameOverStep = 4; GraphicsHelper.saveGame(); break;
                    default: gameOverStep = 3; break;
                }
                break;
            case 3:  // name entry
                SAMidlet.canvas.graphics.setColor(0);
                SAMidlet.canvas.graphics.fillRect(0,0,SAMidlet.screenWidth,SAMidlet.screenHeight);
                SAMidlet.midlet.samuraiSprite.paint(SAMidlet.canvas.graphics);
                GraphicsHelper.drawText("GAME OVER",2,34, SAMidlet.screenWidth, 1, 2, 0, 0, 1);
                GraphicsHelper.drawText("Congratulations",2,70, SAMidlet.screenWidth, 2, 2, 0, 0, 1);
                GraphicsHelper.drawText("Your score: "+score,2,100, SAMidlet.screenWidth, 2, 2, 0, 0, 1);
                GraphicsHelper.drawText("You are now ranked",2,130, SAMidlet.screenWidth, 2, 2, 0, 0, 1);
                // Chooses the ordinal suffix; ranks 4 to 10 all use th.
                switch (rank)
                {
                    case 1: GraphicsHelper.drawText(rank+"st",1,145, SAMidlet.screenWidth, 1, 2, 0, 0, 1); break;
                    case 2: GraphicsHelper.drawText(rank+"nd",1,145, SAMidlet.screenWidth, 1, 2, 0, 0, 1); break;
                    case 3: GraphicsHelper.drawText(rank+"rd",1,145, SAMidlet.screenWidth, 1, 2, 0, 0, 1); break;
                    default: GraphicsHelper.drawText(rank+"th",1,145, SAMidlet.screenWidth, 1, 2, 0, 0, 1); break;
                }
                // Toggles blinkState every sixth frame, so the cursor box is shown and hidden in
                // six-frame spans.
                switch (blinkTimer)
                {
                    case 5: blinkTimer = 0;
                        switch (blinkState)
                        {
                            case 0: blinkState = 1; break;
                            case 1: blinkState = 0; break;
                        }
                        break;
                    default:
                        blinkTimer++;
                        break;
                }
                GraphicsHelper.drawText(""+initials[0], 80, 190, 20, 1, 2, 0, 0, 0);
                GraphicsHelper.drawText(""+initials[1], 116, 190, 20, 1, 2, 0, 0, 0);
                GraphicsHelper.drawText(""+initials[2], 152, 190, 20, 1, 2, 0, 0, 0);
                SAMidlet.canvas.graphics.setColor(0xffffff);
                switch (blinkState)
                {
                    // Boxes sit 36 pixels apart, matching the letter x positions 80, 116 and 152.
                    case 0: SAMidlet.canvas.graphics.drawRect(77+cursorSlot*36, 187, 13, 14); break;
                }
                SAMidlet.canvas.graphics.setClip(0,SAMidlet.screenHeight-20, SAMidlet.screenWidth,20);
                GraphicsHelper.drawText("Continue",SAMidlet.screenWidth-65,SAMidlet.screenHeight-15,SAMidlet.screenWidth, 1, 2, 0, 0, 0);

                break;
            case 4:  // high score table
                SAMidlet.canvas.graphics.setColor(0);
                SAMidlet.canvas.graphics.fillRect(0,0,SAMidlet.screenWidth,SAMidlet.screenHeight);
                SAMidlet.midlet.samuraiSprite.paint(SAMidlet.canvas.graphics);
                GraphicsHelper.drawText("GAME OVER",2,34, SAMidlet.screenWidth, 1, 2, 0, 0, 1);
                // The clip keeps the ten 20-pixel rows inside the table area.
                SAMidlet.canvas.graphics.setClip(20, 60, SAMidlet.screenWidth-30, SAMidlet.screenHeight-82);
                rankIndex = 0;
                while (rankIndex < 10) {
                    // The player's own row passes 2 instead of 1 for the name and score text,
                    // setting it apart from the other rows.
                    if (rankIndex == rank-1){
                        GraphicsHelper.drawText((rankIndex+1)+".",50,70+rankIndex*20,SAMidlet.screenWidth-30, 1, 2, 0, 0, 0);
                        GraphicsHelper.drawText(SAMidlet.midlet.highScoreNames[rankIndex], 70, 70+rankIndex*20,SAMidlet.screenWidth-30, 1, 2, 0, 0, 0);
                        GraphicsHelper.drawText(":  "+SAMidlet.midlet.highScores[rankIndex], 115, 70+rankIndex*20,SAMidlet.screenWidth-30, 1, 2, 0, 0, 0);
                    }
                    else{
                        GraphicsHelper.drawText((rankIndex+1)+".",50,70+rankIndex*20,SAMidlet.screenWidth-30, 1, 2, 0, 0, 0);
                        GraphicsHelper.drawText(SAMidlet.midlet.highScoreNames[rankIndex], 70, 70+rankIndex*20,SAMidlet.screenWidth-30, 1, 1, 0, 0, 0);
                        GraphicsHelper.drawText(":  "+SAMidlet.midlet.highScores[rankIndex], 115, 70+rankIndex*20,SAMidlet.screenWidth-30, 1, 1, 0, 0, 0);
                    }
                    rankIndex++;
                }
                SAMidlet.canvas.graphics.setClip(0,SAMidlet.screenHeight-20, SAMidlet.screenWidth,20);
                GraphicsHelper.drawText("Continue",SAMidlet.screenWidth-65,SAMidlet.screenHeight-15,SAMidlet.screenWidth, 1, 2, 0, 0, 0);
                break;
        }
    }


    /**
     * Keys for the game-over screens. In name entry, -1 and -2 step the current letter back and
     * forward through A-Z with wrap-around, -3 and -4 move between the three slots with
     * wrap-around, and -7 stores the entry and shows the table. In the table, -7 or -5 leaves for
     * the menu loader; during the wipe, -7 skips to rank lookup.
     */
    private void handleGameOverKey(int keyCode){
       switch (gameOverStep){
           case 3:
               switch (keyCode){
                   case -7:
                       switch (rank){
                           case 0: break;
                           default:
                               shiftIndex = 9;
                               // Moves entries from the rank slot down by one, dropping the tenth;
                               // e.g. rank 3 copies zero-based slots 8 to 2 into 9 to 3, freeing
                               // index 2 for the new entry.
                               while (shiftIndex > rank-1) {
                                   SAMidlet.midlet.highScores[shiftIndex] = SAMidlet.midlet.highScores[shiftIndex-1];
                                   SAMidlet.midlet.highScoreNames[shiftIndex] = SAMidlet.midlet.highScoreNames[shiftIndex-1];
                                   shiftIndex--;
                               }
                               SAMidlet.midlet.highScores[rank-1] = score;
                               SAMidlet.midlet.highScoreNames[rank-1] = ""+initials[0]+""+initials[1]+""+initials[2];
                               GraphicsHelper.saveGame();
                       }
                        gameOverStep = 4; break;
                   case -1:
                       switch (initialLetters[cursorSlot])
                       {
                           // Stepping back from A wraps to Z.
                           case 65: initialLetters[cursorSlot] = 90; break;
                           default: initialLetters[cursorSlot] -= 1; break;
                       }
                       initials[cursorSlot] = (char)initialLetters[cursorSlot];
                       break;
                   case -2:
                       switch (initialLetters[cursorSlot])
                       {
                           case 90: initialLetters[cursorSlot] = 65; break;
                           default: initialLetters[cursorSlot] += 1; break;
                       }
                       initials[cursorSlot] = (char)initialLetters[cursorSlot];
                       break;
                   case -3:
                       switch (cursorSlot)
                       {
                           case 0: cursorSlot = 2; break;
                           default: cursorSlot -= 1; break;
                       }
                       break;
                   case -4:
                       switch (cursorSlot)
                       {
                           case 2: cursorSlot = 0; break;
                           default: cursorSlot += 1; break;
                       }
                       break;
                   default: return;
               }
               break;
           case 4:
               switch (keyCode){
                   case -7:
                   case -5:
                       // State 11 shows the loading text for one frame, then state 9 tears down
                       // the game and rebuilds the menu.
                       screenState = 11; break;
                   default: return;
               }
               break;
           // During the wipe, -7 skips the rest of it; other keys return with no effect.
           case 1:
               switch (keyCode)
               {
                   case -7:
                       gameOverStep = 2; break;
                   default: return;
               }
           default:
               return;
       }

    }

    /**
     * Routes key repeats by screenState: game-over keys go to handleGameOverKey, and in gameplay only the
     * down (-2, 56), left (-3, 52) and right (-4, 54) codes reach handleGameKey; this method
     * returns on every other key.
     */
    protected final void onKeyRepeated(int keyCode)
    {
        switch (screenState)
        {
            case 8:
                handleGameOverKey(keyCode);
                break;
            case 1:
                switch (keyCode)
                {
                    case -2:
                    case 56:
                        handleGameKey(keyCode);
                        break;
                    case -3:
                    case 52:
                        handleGameKey(keyCode);
                        break;
                    case -4:
                    case 54:
                        handleGameKey(keyCode);
                        break;
                    default:
                        return;
                }
                break;
            default:
                return;
        }
    }

    /**
     * Clears the held flag for the released key so soft drop or auto-repeat stops; releasing right
     * also zeroes autoRepeatTicks, and any new press zeroes it in handleGameKey anyway.
     */
    protected final void onKeyReleased(int keyCode) {
        switch (screenState){
            case 1:
                switch (keyCode) {
                    case -2:
                    case 56:
                        softDropping = false;
                        break;
                    case -3:
                    case 52:
                        leftHeld = false;
                        break;
                    case -4:
                    case 54:
                        autoRepeatTicks = 0;
                        rightHeld = false;
                        break;
                    default:
                        break;
                }
                break;
            default:
                return;
        }
    }

    /**
     * Acts on a key according to screenState. In gameplay it sets the held-movement flags,
     * rotates, hard-drops, opens the save overlay or starts the samurai cutscene; in pause it
     * leaves for the menu or resumes; on the game-over screens it forwards to handleGameOverKey.
     * States 2 and 3 ignore keys while clearing and tinting run.
     */
    protected final void handleGameKey(int keyCode)
    {
        switch (screenState) {
            case 1:// Gameplay
                if (inputLocked) break;// ignore input during hard drop
                switch (keyCode) {
                    case -2:
                    case 56:
                        // Zeroing autoRepeatTicks lets the first step happen on the next frame
                        // instead of waiting out a repeat.
                        autoRepeatTicks = 0;
                        softDropping = true;// hold to drop faster
                        break;
                    case -3:// left
                    case 52:
                        autoRepeatTicks = 0;
                        leftHeld = true;
                        rightHeld = false;
                        break;
                    case -4:// right
                    case 54:
                        autoRepeatTicks = 0;
                        rightHeld = true;
                        leftHeld = false;
                        break;
                    // Rotation is only tried after the piece has moved down at least one row; each
                    // shape works on savedBlock and an IndexOutOfBoundsException from the
                    // placement test aborts the turn.
                    case -5:// rotate
                    case -1:
                    case 50:
                    case 53:
                        try {
                            switch (currentShape) {
                                case 1:
                                    break;
                                case 2:
                                    // The four-wide piece toggles between flat and upright around
                                    // cell 1: from (3,0),(4,0),(5,0),(6,0) it becomes column 4,
                                    // rows -1 to 2.
                                    if (pieceRow > 0) {
                                        saveCurrentBlock();
                                        switch (rotationShape2) {
                                            case 1:// 1 to 2
                                                // Skips the upright turn when its bottom cell would
                                                // fall outside the layer's 17 rows.
                                                if (savedBlock[7] + 2 + pieceRow >= pieceLayer.getRows()) break;
                                                savedBlock[0]++;
                                                savedBlock[1]--;
                                                savedBlock[4]--;
                                                savedBlock[5]++;
                                                savedBlock[6] -= 2;
                                                savedBlock[7] += 2;
                                                if (canPlaceSavedBlock()) {
                                                    restoreSavedBlock();
                                                    rotationShape2 = 2;
                                                }
                                                break;
                                            case 2:// 2 to 1
                                                // Turning back to flat spreads the piece from column
                                                // c-1 to c+2, so it needs cell 0 above column 0 and
                                                // cell 3 below column 8.
                                                if (savedBlock[0] <= 0 || savedBlock[6] >= 8) break;
                                                savedBlock[0]--;
                                                savedBlock[1]++;
                                                savedBlock[4]++;
                                                savedBlock[5]--;
                                                savedBlock[6] += 2;
                                                savedBlock[7] -= 2;
                                                if (canPlaceSavedBlock()) {
                                                    restoreSavedBlock();
                                                    rotationShape2 = 1;
                                                }
                                                break;
                                        }
                                    }
                                    break;
                                case 3:
                                    // Shapes 3 and 5 turn around the cell at index 2 and shape 4
                                    // around index 4; that cell's column is tested against 0 and 9
                                    // because the turn places cells on both sides of it.
                                    if (pieceRow <= 0 || currentBlock[2] == 0||currentBlock[2] == 9) break;
                                    saveCurrentBlock();
                                    // Cell 1 stays fixed and cells 0, 2 and 3 move around it; e.g.
                                    // from orientation 1, (3,0),(4,0),(4,1),(5,0) becomes
                                    // (4,-1),(4,0),(3,0),(4,1).
                                    switch (rotationShape3) {
                                        case 1:// 1 to 2
                                            savedBlock[0]++;
                                            savedBlock[1]--;
                                            savedBlock[4]--;
                                            savedBlock[5]--;
                                            savedBlock[6]--;
                                            savedBlock[7]++;
                                            rotationShape3 = 2;
                                            break;
                                        case 2:// 2 to 3
                                            savedBlock[0]++;
                                            savedBlock[1]++;
                                            savedBlock[4]++;
                                            savedBlock[5]--;
                                            savedBlock[6]--;
                                            savedBlock[7]--;
                                            rotationShape3 = 3;
                                            break;
                                        case 3:// 3 to 4
                                            savedBlock[0]--;
                                            savedBlock[1]++;
                                            savedBlock[4]++;
                                            savedBlock[5]++;
                                            savedBlock[6]++;
                                            savedBlock[7]--;
                                            rotationShape3 = 4;
                                            break;
                                        case 4:// 4 to 1
                                            savedBlock[0]--;
                                            savedBlock[1]--;
                                            savedBlock[4]--;
                                            savedBlock[5]++;
                                            savedBlock[6]++;
                                            savedBlock[7]++;
                                            rotationShape3 = 1;
                                            break;
                                    }

                                    // The counter was advanced before the test, so a refused turn
                                    // steps it back, wrapping 1 to 4, keeping it in line with the
                                    // unchanged piece.
                                    if (canPlaceSavedBlock()) {
                                        restoreSavedBlock();
                                    } else {
                                        if (rotationShape3 == 1) {
                                            rotationShape3 = 4;
                                        } else {
                                            rotationShape3--;
                                        }
                                    }

                                    break;
                                case 4:
                                    // Shape 4 turns around the cell at index 4; e.g. from
                                    // orientation 1, (3,1),(3,0),(4,0),(5,0) becomes
                                    // (3,-1),(4,-1),(4,0),(4,1).
                                    if (pieceRow <= 0 || currentBlock[4] == 0||currentBlock[4] == 9) break;
                                    saveCurrentBlock();
                                    switch (rotationShape4) {
                                        case 1:// 1 to 2
                                            savedBlock[1] -= 2;
                                            savedBlock[2]++;
                                            savedBlock[3]--;
                                            savedBlock[6]--;
                                            savedBlock[7]++;
                                            rotationShape4 = 2;
                                            break;
                                        case 2:// 2 to 3
                                            savedBlock[0] += 2;
                                            savedBlock[2]++;
                                            savedBlock[3]++;
                                            savedBlock[6]--;
                                            savedBlock[7]--;
                                            rotationShape4 = 3;
                                            break;
                                        case 3:// 3 to 4
                                            savedBlock[1] += 2;
                                            savedBlock[2]--;
                                            savedBlock[3]++;
                                            savedBlock[6]++;
                                            savedBlock[7]--;
                                            rotationShape4 = 4;
                                            break;
                                        case 4:// 4 to 1
                                            savedBlock[0] -= 2;
                                            savedBlock[2]--;
                                            savedBlock[3]--;
                                            savedBlock[6]++;
                                            savedBlock[7]++;
                                            rotationShape4 = 1;
                                            break;
                                    }

                                    if (canPlaceSavedBlock())
                                    {
                                        restoreSavedBlock();
                                    } else {
                                        if (rotationShape4 == 1) {
                                            rotationShape4 = 4;
                                        } else {
                                            rotationShape4--;
                                        }
                                    }

                                    break;
                                case 5:
                                    // Shape 5 turns around cell 1; e.g. from orientation 1,
                                    // (3,0),(4,0),(5,0),(5,1) becomes (4,-1),(4,0),(4,1),(3,1).
                                    if (pieceRow <= 0 || currentBlock[2] == 0||currentBlock[2] == 9) break;
                                    saveCurrentBlock();
                                    switch (rotationShape5) {
                                        case 1:// 1 to 2
                                            savedBlock[0]++;
                                            savedBlock[1]--;
                                            savedBlock[4]--;
                                            savedBlock[5]++;
                                            savedBlock[6] -= 2;
                                            rotationShape5 = 2;
                                            break;
                                        case 2:// 2 to 3
                                            savedBlock[0]++;
                                            savedBlock[1]++;
                                            savedBlock[4]--;
                                            savedBlock[5]--;
                                            savedBlock[7] -= 2;
                                            rotationShape5 = 3;
                                            break;
                                        case 3:// 3 to 4
                                            savedBlock[0]--;
                                            savedBlock[1]++;
                                            savedBlock[4]++;
                                            savedBlock[5]--;
                                            savedBlock[6] += 2;
                                            rotationShape5 = 4;
                                            break;
                                        case 4:// 4 to 1
                                            savedBlock[0]--;
                                            savedBlock[1]--;
                                            savedBlock[4]++;
                                            savedBlock[5]++;
                                            savedBlock[7] += 2;
                                            rotationShape5 = 1;
                                            break;
                                    }

                                    if (canPlaceSavedBlock()) {
                                        restoreSavedBlock();
                                    } else {
                                        if (rotationShape5 == 1) {
                                            rotationShape5 = 4;
                                        } else {
                                            rotationShape5--;
                                        }
                                    }

                                    break;
                                case 6:
                                    // Only the left wall is tested: the upright form occupies the
                                    // pivot column and the one to its right, and turning back flat
                                    // puts a cell one column left of the pivot at index 4.
                                    if (pieceRow <= 0 || currentBlock[4] == 0) break;
                                    saveCurrentBlock();
                                    switch (rotationShape6) {
                                        case 1:// 1 to 2
                                            savedBlock[0] += 2;
                                            savedBlock[2]++;
                                            savedBlock[3]--;
                                            savedBlock[6]--;
                                            savedBlock[7]--;
                                            rotationShape6 = 2;
                                            break;
                                        case 2:// 2 to 1
                                            savedBlock[0] -= 2;
                                            savedBlock[2]--;
                                            savedBlock[3]++;
                                            savedBlock[6]++;
                                            savedBlock[7]++;
                                            rotationShape6 = 1;
                                            break;
                                    }

                                    // Two-state shapes simply flip the counter back when the turn
                                    // is refused.
                                    if (canPlaceSavedBlock()) {
                                        restoreSavedBlock();
                                    } else {
                                        if (rotationShape6 == 1) {
                                            rotationShape6 = 2;
                                        } else {
                                            rotationShape6 = 1;
                                        }
                                    }

                                    break;
                                case 7:
                                    // Same wall rule as shape 6; e.g. from orientation 1,
                                    // (3,0),(4,0),(4,1),(5,1) becomes (5,0),(5,1),(4,1),(4,2).
                                    if (pieceRow <= 0 || currentBlock[4] == 0) break;
                                    saveCurrentBlock();
                                    switch (rotationShape7) {
                                        case 1:// 1 to 2
                                            savedBlock[0] += 2;
                                            savedBlock[2]++;
                                            savedBlock[3]++;
                                            savedBlock[6]--;
                                            savedBlock[7]++;
                                            rotationShape7 = 2;
                                            break;
                                        case 2:// 2 to 1
                                            savedBlock[0] -= 2;
                                            savedBlock[2]--;
                                            savedBlock[3]--;
                                            savedBlock[6]++;
                                            savedBlock[7]--;
                                            rotationShape7 = 1;
                                            break;
                                    }

                                    if (canPlaceSavedBlock()) {
                                        restoreSavedBlock();
                                    } else {
                                        if (rotationShape7 == 1)
                                        {
                                            rotationShape7 = 2;
                                        } else {
                                            rotationShape7 = 1;
                                        }
                                    }

                                    break;
                            }
                        } catch (IndexOutOfBoundsException iobe) {
                            // A trial cell outside the layer ends the key press with currentBlock
                            // unchanged.
                            return;
                        }
                        break;
                    case -7:// menu
                        // Opens the saving overlay; once the save succeeds the game waits in pause
                        // state 7.
                        screenState = 10;
                        savePhase = 0;
                        break;
                    case 48:// hard drop
                        // Only after the piece has moved down two rows; hardDrop runs at once and
                        // chooses the next state itself, replacing the 3 set here when the piece
                        // lands on the floor.
                        if (pieceRow > 1) {
                            screenState = 3;
                            inputLocked = true;
                            hardDrop();
                        }
                        break;
                    case 42:// samurai
                        // The samurai cutscene needs at least one stage; at stage 0 the key does
                        // nothing.
                        switch (stage)
                        {
                            case 1:
                            case 2:
                            case 3:
                            case 4:
                                screenState = 5;
                                break;
                        }
                        break;
                }
                return;
            case 2:
                return;
            case 3:
                return;
            case 7:
                switch (keyCode){
                    // From pause, -6 leaves for the menu through state 9 and -7 resumes play.
                    case -6: SAMidlet.midlet.selectedItem = 0; screenState = 9;  break;
                    case -7: screenState = 1; break;
                    default: return;
                }
                break;
            case 8:
                handleGameOverKey(keyCode);
                break;
            default: return;
        }
    }

    /**
     * Advances the game by one frame and draws it, choosing the work by screenState; most states
     * set screenState for the next frame rather than looping inside one call. After the state's
     * own work, the spark and clear effects are painted on top in every state.
     */
    public final void updateFrame() {
        switch (screenState) {
            case 0: // spawn the next piece
                // A new piece is only brought in when spawnPending is 0; with 1 this state does
                // nothing.
                switch (spawnPending)
                {
                    case 0:
                        resetMatches();
                        spawnPending = 1;
                        leftHeld     = false;
                        rightHeld    = false;
                        softDropping = false;
                        landed       = false;
                        collided     = false;
                        pieceRow     = 0;
                        currentShape = nextShape;
                        nextShape    = pickNextShape();
                        loadShapeBlocks();
                        // Same tile formula as startLevel, e.g. shape 7 gives tile 37.
                        currentTile  = (short)((currentShape - 1) * 6 + 1);
                        spawnBlocked = false;
                        // The new piece is tested at its stored rows with pieceRow 0; any overlap
                        // means the stack reaches the top, and the game goes to state 8.
                        for (short i=0; i<8; i+=2)
                        {
                            if (boardLayer.getCell(currentBlock[i], currentBlock[i + 1]) != 0)
                            {
                                spawnBlocked = true;
                                break;
                            }
                        }
                        if (spawnBlocked)
                        {
                            screenState = 8;
                            break;
                        }
                        landingPhase = 0;
                        screenState  = 1;
                        break;
                    default:
                        break;
                }
                break;
            // Shows the loading text for one frame, then state 9 tears down the game and builds
            // the menu.
            case 11:
                SAMidlet.canvas.graphics.setColor(0);
                SAMidlet.canvas.graphics.fillRect(0,0,SAMidlet.screenWidth,SAMidlet.screenHeight);
                SAMidlet.midlet.backgroundSprite.paint(SAMidlet.canvas.graphics);
                GraphicsHelper.drawText("Loading Menu", 1, SAMidlet.screenHeight/2, SAMidlet.screenWidth, 1, 2, 0, 0, 1);
                SAMidlet.midlet.selectedItem = 1;
                screenState = 9;
                break;
            // Save overlay drawn over the board each frame.
            case 10:
                drawField();
                switch (savePhase) {
                    case 0: // one-time setup - position + frame sequence
                        SAMidlet.midlet.samuraiSprite.setPosition(110, 70);
                        SAMidlet.midlet.samuraiSprite.setFrameSequence(saveAnimFrames);
                        savePhase = 1;
                        break;

                    case 1: // animate the saving icon, save after the last frame
                        SAMidlet.canvas.graphics.setColor(0x0);
                        SAMidlet.canvas.graphics.fillRect(68, 58, 155, 125);
                        SAMidlet.canvas.graphics.setColor(0xfffd33);
                        SAMidlet.canvas.graphics.drawRect(69, 59, 151, 121);
                        SAMidlet.canvas.graphics.drawRect(67, 57, 155, 125);
                        SAMidlet.midlet.samuraiSprite.paint(SAMidlet.canvas.graphics);
                        GraphicsHelper.drawText("Saving", 123, 160, 100, 1, 2, 0, 0, 0);
                        switch (saveTick) {
                            case 2:
                                // Once the sprite shows the last entry of its sequence the game is
                                // written, and phase 2 confirms it from the next frame on.
                                if (SAMidlet.midlet.samuraiSprite.getFrame() == SAMidlet.midlet.samuraiSprite.getFrameSequenceLength() - 1)
                                {
                                    GraphicsHelper.saveInGame();
                                    savePhase = 2;
                                }

                                SAMidlet.midlet.samuraiSprite.nextFrame();
                                saveTick = 0;
                                break;
                            default:
                                saveTick++;
                                break;
                        }
                        break;

                    case 2: // pause once the save succeeds
                        // The pause screen opens only when this call returns true, so it is
                        // retried every frame until then; spriteState is reset because
                        // samuraiSprite's position and frame sequence were taken over by the saving
                        // icon, and states 0 and 2 set them again.
                        if (GraphicsHelper.saveInGame()) {
                            switch (stage) {
                                case 0:
                                    spriteState = 0;
                                    break;
                                default:
                                    spriteState = 2;
                                    break;
                            }
                            screenState = 7;
                        }
                        break;
                }
                break;
            // Samurai cutscene: samuraiSprite is swapped for the cutscene image and walks through
            // cutscenePositions, repainting one band of rows per strike (the second only from
            // stage 2, the third only from stage 3), then rises, descends, lands with a spark
            // burst and hands over to the row wipe in state 6.
            case 5:
                drawField();
                switch (cutscenePhase) {
                    case 0:
                        // Loads the cutscene image and paints it at the first position;
                        // cutsceneStep starts at 0 because resetSpriteState zeroed it.
                        SAMidlet.midlet.samuraiSprite = null;
                        SAMidlet.midlet.samuraiSprite = GraphicsHelper.createSprite("/images/s2.png", 3, 4);
                        SAMidlet.midlet.samuraiSprite.setFrame(0);
                        SAMidlet.midlet.samuraiSprite.setPosition(cutscenePositions[cutsceneStep][0], cutscenePositions[cutsceneStep][1]);
                        SAMidlet.midlet.samuraiSprite.paint(SAMidlet.canvas.graphics);
                        cutscenePhase = 1;
                        cutsceneStep = 0;
                        break;
                    case 1: // first strike
                        SAMidlet.midlet.samuraiSprite.setPosition(cutscenePositions[cutsceneStep][0], cutscenePositions[cutsceneStep][1]);
                        SAMidlet.midlet.samuraiSprite.paint(SAMidlet.canvas.graphics);

                        switch (cutsceneStep) {

                            case 0:
                                SAMidlet.midlet.samuraiSprite.setFrame(1);
                                cutsceneStep     = 1;
                                break;
                            // The first strike repaints rows 16-12 at every stage.
                            case 1:
                                SAMidlet.midlet.samuraiSprite.setFrame(2);
                                fadeStage = 0;
                                fadeRows();
                                cutsceneStep      = 2;

                                break;
                            case 2:
                                SAMidlet.midlet.samuraiSprite.setFrame(0);
                                cutsceneStep     = 3;
                                break;
                            case 3:
                                SAMidlet.midlet.samuraiSprite.setFrame(0);
                                cutsceneStep     = 4;
                                break;
                            // Holds frame 3 for six frames before switching to frame 4 and phase
                            // 2.
                            case 4:
                                SAMidlet.midlet.samuraiSprite.setFrame(3);
                                switch (cutsceneTimer) {
                                    case 5:
                                        SAMidlet.midlet.samuraiSprite.setFrame(4);
                                        cutsceneStep    = 5;
                                        cutsceneTimer   = 0;
                                        cutscenePhase = 2;
                                        break;
                                    default: cutsceneTimer++;
                                }

                                break;
                        }

                        break;
                    case 2: // second strike from stage 2
                        SAMidlet.midlet.samuraiSprite.setPosition(cutscenePositions[cutsceneStep][0], cutscenePositions[cutsceneStep][1]);
                        SAMidlet.midlet.samuraiSprite.paint(SAMidlet.canvas.graphics);

                        // At stages 0 and 1 this pass only walks positions 5 to 9 on frame 4;
                        // stages 2 to 4 play the strike frames and repaint rows 11-8.
                        switch (stage)
                        {
                            case 0:
                            case 1:
                            default:
                                switch (cutsceneStep) {
                                    case 5:
                                    case 6:
                                    case 7:
                                    case 8:
                                        SAMidlet.midlet.samuraiSprite.setFrame(4);
                                        cutsceneStep++;
                                        break;
                                    case 9:

                                        SAMidlet.midlet.samuraiSprite.setFrame(7);
                                        switch (cutsceneTimer) {
                                            case 3:
                                                SAMidlet.midlet.samuraiSprite.setFrame(0);
                                                cutsceneStep    = 10;
                                                cutsceneTimer   = 0;
                                                cutscenePhase = 3;
                                                break;
                                            default: cutsceneTimer++;
                                        }
                                        break;
                                }
                                break;

                            case 2:
                            case 3:
                            case 4:
                                switch (cutsceneStep) {

                                    case 5:
                                        SAMidlet.midlet.samuraiSprite.setFrame(5);
                                        cutsceneStep     = 6;
                                        break;
                                    case 6:
                                        SAMidlet.midlet.samuraiSprite.setFrame(6);
                                        cutsceneStep     = 7;
                                        break;
                                    case 7:
                                        SAMidlet.midlet.samuraiSprite.setFrame(5);
                                        fadeStage = 1;
                                        fadeRows();
                                        cutsceneStep      = 8;
                                        break;
                                    case 8:
                                        SAMidlet.midlet.samuraiSprite.setFrame(4);
                                        cutsceneStep     = 9;
                                        break;

                                    case 9:

                                        SAMidlet.midlet.samuraiSprite.setFrame(7);
                                        switch (cutsceneTimer) {
                                            case 3:
                                                SAMidlet.midlet.samuraiSprite.setFrame(0);
                                                cutsceneStep    = 10;
                                                cutsceneTimer   = 0;
                                                cutscenePhase = 3;
                                                break;
                                            default: cutsceneTimer++;
                                        }
                                        break;
                                }
                                break;
                        }
                        break;
                    case 3: // third strike from stage 3
                        SAMidlet.midlet.samuraiSprite.setPosition(cutscenePositions[cutsceneStep][0], cutscenePositions[cutsceneStep][1]);
                        SAMidlet.midlet.samuraiSprite.paint(SAMidlet.canvas.graphics);
                        // Stages 3 and 4 play the strike frames and repaint rows 7-4; lower stages
                        // only walk positions 10 to 14.
                        switch (stage)
                        {
                            case 0:
                            case 1:
                            case 2:
                            default:
                                switch (cutsceneStep) {
                                    case 10:
                                    case 11:
                                    case 12:
                                    case 13:
                                        SAMidlet.midlet.samuraiSprite.setFrame(0);
                                        cutsceneStep++;
                                        break;
                                    case 14:

                                        SAMidlet.midlet.samuraiSprite.setFrame(3);
                                        switch (cutsceneTimer) {
                                            case 5:
                                                SAMidlet.midlet.samuraiSprite.setFrame(4);
                                                cutsceneStep    = 15;
                                                cutsceneTimer   = 0;
                                                cutscenePhase = 4;
                                                break;
                                            default: cutsceneTimer++;
                                        }

                                        break;
                                }
                                break;
                            case 3:
                            case 4:
                                switch (cutsceneStep) {

                                    case 10:
                                        SAMidlet.midlet.samuraiSprite.setFrame(1);
                                        cutsceneStep     = 11;
                                        break;
                                    case 11:
                                        SAMidlet.midlet.samuraiSprite.setFrame(2);
                                        cutsceneStep     = 12;
                                        break;
                                    case 12:
                                        SAMidlet.midlet.samuraiSprite.setFrame(1);
                                        fadeStage = 2;
                                        fadeRows();
                                        cutsceneStep      = 13;
                                        break;
                                    case 13:
                                        SAMidlet.midlet.samuraiSprite.setFrame(0);
                                        cutsceneStep     = 14;
                                        break;

                                    case 14:

                                        SAMidlet.midlet.samuraiSprite.setFrame(3);
                                        switch (cutsceneTimer) {
                                            case 5:
                                                SAMidlet.midlet.samuraiSprite.setFrame(4);
                                                cutsceneStep    = 15;
                                                cutsceneTimer   = 0;
                                                cutscenePhase = 4;
                                                break;
                                            default: cutsceneTimer++;
                                        }

                                        break;
                                }
                                break;
                        }
                        break;
                    // Steps through positions 15 to 21, rising to negative y off the top of the
                    // screen, then switches to frame 8 and the descent.
                    case 4: // jump
                        SAMidlet.midlet.samuraiSprite.setPosition(cutscenePositions[cutsceneStep][0], cutscenePositions[cutsceneStep][1]);
                        SAMidlet.midlet.samuraiSprite.paint(SAMidlet.canvas.graphics);

                        switch (cutsceneStep)
                        {
                            case 21:
                                SAMidlet.midlet.samuraiSprite.setFrame(8);
                                cutscenePhase = 5;
                                break;
                            default:
                                cutsceneStep++;
                                break;
                        }

                        break;
                    // Alternates frames 9 and 8 while moving down positions 21 to 31; at 31 (y
                    // 228) it sets up four sparks in screen coordinates, starting at x 4 and one
                    // cell width apart, at y 296.
                    case 5: // descent
                        SAMidlet.midlet.samuraiSprite.setPosition(cutscenePositions[cutsceneStep][0], cutscenePositions[cutsceneStep][1]);
                        SAMidlet.midlet.samuraiSprite.paint(SAMidlet.canvas.graphics);
                        switch (blinkFlag)
                        {
                            case 0:
                                SAMidlet.midlet.samuraiSprite.setFrame(9);
                                blinkFlag = 1;
                                break;
                            case 1:
                                SAMidlet.midlet.samuraiSprite.setFrame(8);
                                blinkFlag = 0;
                                break;
                        }
                        switch (cutsceneStep)
                        {
                            case 31:
                                SAMidlet.midlet.samuraiSprite.setFrame(10);
                                cutscenePhase = 6;
                                sparkColumns[0] = 4;
                                sparkColumns[1] = 4 + boardLayer.getCellWidth();
                                sparkColumns[2] = 4 + (boardLayer.getCellWidth() << 1);
                                sparkColumns[3] = 4 + boardLayer.getCellWidth() * 3;
                                sparkY   = 296;
                                sparkCount = 4;
                                effectMode   = 2;
                                break;
                            default:
                                cutsceneStep++;
                                break;
                        }

                        break;
                    case 6: // landing, wipe the bottom rows

                        // The wipe starts during the landing frames, so its first marking passes
                        // are already done when state 6 takes over and keeps calling it.
                        animateRowClear();
                        SAMidlet.midlet.samuraiSprite.setPosition(cutscenePositions[cutsceneStep][0], cutscenePositions[cutsceneStep][1]);
                        SAMidlet.midlet.samuraiSprite.paint(SAMidlet.canvas.graphics);


                        // After four frames shows frame 11; phase 7 then waits six more frames
                        // before switching to state 6.
                        switch (cutsceneTimer) {
                            case 3:
                                SAMidlet.midlet.samuraiSprite.setFrame(11);
                                cutsceneTimer   = 0;
                                cutscenePhase = 7;
                                break;
                            default: cutsceneTimer++;
                        }
                        break;
                    case 7:

                        SAMidlet.midlet.samuraiSprite.setPosition(cutscenePositions[cutsceneStep][0], cutscenePositions[cutsceneStep][1]);
                        SAMidlet.midlet.samuraiSprite.paint(SAMidlet.canvas.graphics);
                        switch (cutsceneTimer) {
                            case 5:
                                screenState             = 6;
                                break;
                            default: cutsceneTimer++;
                        }
                        break;


                }
                break;
            case 3: // tint the cells hit by the hard drop
                // Starts the clear effect over the recorded cells; it runs from this frame on
                // until effectY reaches 120.
                effectActive = 1;
                loopIndex = 0;
                while (loopIndex < matchedCount)
                {
                    // A cell whose place plus tintAmount is 3 or more jumps to the tile
                    // (tile/6)*6+4; otherwise it moves on by tintAmount. E.g. tile 13 (place 0)
                    // becomes 14, and tile 15 (place 2) becomes 16.
                    cellShade = (boardLayer.getCell(matchedCells[loopIndex][0], matchedCells[loopIndex][1]) - 1) % 6;
                    if (cellShade + tintAmount >= 3)
                    {
                        tintedCell = (boardLayer.getCell(matchedCells[loopIndex][0], matchedCells[loopIndex][1]) / 6) * 6 + 4;
                    }
                    else
                    {
                        tintedCell = boardLayer.getCell(matchedCells[loopIndex][0], matchedCells[loopIndex][1]) + tintAmount;
                    }
                    boardLayer.setCell(matchedCells[loopIndex][0], matchedCells[loopIndex][1], tintedCell);
                    loopIndex++;
                }
                // The next frame runs the line check.
                screenState = 2;
                drawField();
                updateSprite();
                drawProgressBar();
                break;
            // Idle state: only the board and sprite are drawn.
            case 4:
                drawField();
                updateSprite();
                break;
            case 2: // clearing
                // Clearing runs one stage per frame and ends each frame by drawing the board,
                // sprite and bar.
                switch (clearStage)
                {
                    case 0: // check lines and mark full ones
                        rowFillCount   = 0;
                        fullRowFound   = 0;
                        rowIndex      = 16;
                        // Scans every row from bottom to top, counting occupied cells; a row with
                        // all 10 is repainted with offset 5 of each cell's group, e.g. tile 7
                        // becomes 11.
                        while (rowIndex >= 0)
                        {
                            rowFillCount     = 0;
                            cellCounter         = 0;
                            while (cellCounter < 10)
                            {
                                if (boardLayer.getCell(cellCounter, rowIndex) != 0)
                                {
                                    rowFillCount++;
                                }
                                cellCounter++;
                            }
                            if (rowFillCount == 10)
                            {
                                fullRowFound     = 1;
                                scanColumn      = 0;
                                while (scanColumn < 10)
                                {
                                    cellValue    =  (boardLayer.getCell(scanColumn, rowIndex) / 6) * 6 + 5;
                                    boardLayer.setCell(scanColumn, rowIndex, cellValue);
                                    scanColumn++;
                                }
                            }
                            rowIndex--;
                        }

                        switch (fullRowFound)
                        {
                            case 0: // no line found
                                clearStage = 5;
                                break;
                            case 1: // line found
                                clearStage = 1;
                                SAMidlet.midlet.vibrate(900);
                                break;
                            default:
                                break;
                        }
                        break;
                    case 1: // shake the board
                        // For five frames the view window x alternates between 3 and -3, then it
                        // is put back at 0.
                        switch (shakeFrame)
                        {
                            case 5:
                                shakeFrame    = 0;
                                clearStage  = 2;
                                layers.setViewWindow(0,0, SAMidlet.screenWidth, SAMidlet.screenHeight);
                                break;
                            default:
                                if (shakeFrame % 2 == 0) {
                                    layers.setViewWindow(3,0, SAMidlet.screenWidth, SAMidlet.screenHeight);
                                } else {
                                    layers.setViewWindow(-3,0, SAMidlet.screenWidth, SAMidlet.screenHeight);
                                }
                                shakeFrame++;
                                break;
                        }

                        break;
                    // Repeats the stage 0 marking; already marked rows are still full and get the
                    // same offset-5 tiles again.
                    case 2:
                        rowFillCount   = 0;
                        fullRowFound   = 0;
                        rowIndex      = 16;
                        while (rowIndex >= 0)
                        {
                            rowFillCount     = 0;
                            cellCounter         = 0;
                            while (cellCounter < 10)
                            {
                                if (boardLayer.getCell(cellCounter, rowIndex) != 0)
                                {
                                    rowFillCount++;
                                }
                                cellCounter++;
                            }
                            if (rowFillCount == 10)
                            {
                                fullRowFound     = 1;
                                scanColumn      = 0;
                                while (scanColumn < 10)
                                {
                                    cellValue    =  (boardLayer.getCell(scanColumn, rowIndex) / 6) * 6 + 5;
                                    boardLayer.setCell(scanColumn, rowIndex, cellValue);
                                    scanColumn++;
                                }
                            }
                            rowIndex--;
                        }
                        clearStage = 3;
                        break;
                    // Repaints full rows with offset 6 of their group, e.g. tile 11 becomes 12,
                    // the last repaint before removal.
                    case 3:
                        rowFillCount   = 0;
                        rowIndex      = 16;
                        while (rowIndex >= 0)
                        {
                            rowFillCount     = 0;
                            cellCounter         = 0;
                            while (cellCounter < 10)
                            {
                                if (boardLayer.getCell(cellCounter, rowIndex) != 0)
                                {
                                    rowFillCount++;
                                }
                                cellCounter++;
                            }
                            if (rowFillCount == 10)
                            {
                                scanColumn      = 0;
                                while (scanColumn < 10)
                                {
                                    cellValue    =  (boardLayer.getCell(scanColumn, rowIndex) / 6) * 6 + 6;
                                    boardLayer.setCell(scanColumn, rowIndex, cellValue);
                                    scanColumn++;
                                }
                            }
                            rowIndex--;
                        }
                        clearStage = 4;
                        break;

                    case 4: // remove the full lines
                        rowFillCount   = 0;
                        fullRowFound   = 0;
                        rowIndex      = 16;
                        while (rowIndex >= 0)
                        {
                            rowFillCount     = 0;
                            cellCounter         = 0;
                            while (cellCounter < 10)
                            {
                                if (boardLayer.getCell(cellCounter, rowIndex) != 0)
                                {
                                    rowFillCount++;
                                }
                                cellCounter++;
                            }
                            if (rowFillCount == 10) // clear line
                            {
                                linesCleared++;
                                comboCount++;
                                // Every tenth row recomputes the interval from 800 minus 20 per
                                // level, with level still at its old value, and floors it at 100
                                // ms; e.g. level 3 gives 760 ms.
                                if (linesCleared % 10 == 0) // every 10 lines
                                {
                                    dropInterval = 800 - (level - 1) * 20;
                                    if (dropInterval < 100.0) dropInterval = 100.0;// fastest speed
                                }
                                // level is linesCleared divided by 10, plus 1, e.g. 9 rows give
                                // level 1, 25 give level 3 and 40 give level 5.
                                level             = linesCleared / 10 + 1;
                                nextLevelScore      = level * 10;
                                // Each removed row adds to progressCounter up to 64; every 16th
                                // raises stage, starts the hit animation and shows the prompt,
                                // e.g. the 32nd row gives width 16 and stage 2.
                                if (progressCounter < 64)
                                {
                                    progressCounter++;
                                    progressWidth = progressCounter / 2;
                                    if (progressCounter % 16 == 0) {
                                        spriteState = 2;
                                        stage++;
                                        messageTicks = 1;
                                    }
                                }
                                // Rows above move down one and row 0 is emptied; rowIndex++ makes
                                // the loop test the same index again, since another full row may
                                // have dropped into it.
                                shiftRow = rowIndex - 1;
                                while (shiftRow >= 0)
                                {
                                    scanColumn = 0;
                                    while (scanColumn < 10)
                                    {
                                        boardLayer.setCell(scanColumn,shiftRow + 1, boardLayer.getCell(scanColumn, shiftRow));

                                        scanColumn++;
                                    }
                                    shiftRow--;
                                }
                                boardLayer.fillCells(0,0,boardLayer.getColumns(),1,0);
                                rowIndex++;// rescan the row that moved down

                            }

                            rowIndex--;
                        }

                        clearStage = 5;
                        break;
                    case 5: // score the landing
                        // Advances the prompt counter once per landing; at 5 it goes back to 0 and
                        // the prompt disappears.
                        switch (messageTicks) {
                            case 0:
                                break;
                            case 5:
                                messageTicks = 0; break;
                            default:
                                messageTicks++;
                        }
                        clearStage     = 0;
                        screenState = 0;
                        roundScore  = 0;
                        if (scorePending) {
                            // Landing points per shape scaled by level+1, e.g. shape 3 at level 2
                            // is worth 15; two rows cleared by the same landing add 10 more below.
                            switch (currentShape) {

                                case 1:
                                case 2: roundScore += 4 * (level+1); break;
                                case 3: roundScore += 5 * (level+1); break;
                                case 4: roundScore += 1 * (level+1); break;
                                case 5:
                                case 6: roundScore += 2 * (level+1); break;
                                case 7:
                                case 8: roundScore += 3 * (level+1); break;
                            }

                            scorePending = false;
                        }

                        score     += roundScore + comboCount * 5;
                        comboCount = 0;
                        break;
                }
                drawField();
                updateSprite();
                drawProgressBar();

                break;
            case 1: // Gameplay
                // The piece is drawn into pieceLayer again later this frame, so the old
                // drawing goes first.
                clearPieceLayer();
                // A held left moves all four cells one column when autoRepeatTicks is 0, unless a
                // cell is in column 0, which also cancels leftHeld, or has a settled cell to its
                // left; the counter then wraps as described at autoRepeatTicks.
                if (leftHeld&&(autoRepeatTicks == 0)) {
                    for (short i=0; i<8; i+=2)
                    {
                        if (currentBlock[i] < 1) leftHeld = false;
                    }
                    if (leftHeld&&(autoRepeatTicks == 0)) {
                        if (!isLeftBlocked())
                        {
                            currentBlock[0] -= 1;
                            currentBlock[2] -= 1;
                            currentBlock[4] -= 1;
                            currentBlock[6] -= 1;
                        }
                    }
                    autoRepeatTicks++;
                }
                else if (leftHeld)
                {
                    if (autoRepeatTicks < 4)
                    {
                        autoRepeatTicks++;
                    }
                    else
                    {
                        autoRepeatTicks = 0;
                    }
                }

                // Mirror of the left move; a cell in column 9 cancels rightHeld.
                if (rightHeld&&(autoRepeatTicks == 0)) {
                    for (short i=0; i<8; i+=2)
                    {
                        if (currentBlock[i] > 8) rightHeld = false;
                    }
                    if (rightHeld&&(autoRepeatTicks == 0)) {
                        if (!isRightBlocked()) {
                            currentBlock[0] += 1;
                            currentBlock[2] += 1;
                            currentBlock[4] += 1;
                            currentBlock[6] += 1;

                        }
                    }
                    autoRepeatTicks++;
                }
                else if (rightHeld)
                {
                    if (autoRepeatTicks < 4)
                    {
                        autoRepeatTicks++;
                    }
                    else
                    {
                        autoRepeatTicks = 0;
                    }
                }

                // Gravity: once dropInterval has passed, a normal step moves one row and restarts
                // the timer; during soft drop the timer is not restarted, so the piece keeps
                // stepping down on alternate frames while no direction is held.
                if (!(System.currentTimeMillis() - lastDropTime < dropInterval))
                {
                    if (softDropping)// drop
                    {
                        if (autoRepeatTicks == 0)
                        {
                            pieceRow++;
                            autoRepeatTicks++;
                        }
                        else if (autoRepeatTicks < 1)
                        {
                            autoRepeatTicks++;
                        }
                        else
                        {
                            autoRepeatTicks = 0;
                        }
                    }
                    else
                    {
                        lastDropTime = System.currentTimeMillis();
                        pieceRow++;
                    }
                }

                // Collision check - scan all blocks
                collided = false;
                // Tests the piece after the step: a cell above row 0 or on a settled cell counts
                // as a collision, and the timer restarts.
                for (probeIndex = 0; probeIndex < 8; probeIndex += 2) {
                    if (currentBlock[probeIndex + 1] + pieceRow < 0) {
                        lastDropTime = System.currentTimeMillis();
                        collided = true;
                        break;
                    }

                    if (boardLayer.getCell(currentBlock[probeIndex], currentBlock[probeIndex + 1] + pieceRow) != 0) {
                        lastDropTime = System.currentTimeMillis();
                        collided = true;
                        break;
                    }
                }

                // With no overlap, any cell below row 15 means the step passed the floor, so it is
                // undone and the piece lands; otherwise the piece is drawn into pieceLayer at
                // its new rows.
                if (!collided) {
                    overflowed = false;
                    for (short i=0; i<8; i+=2) {
                        if (currentBlock[i + 1] + pieceRow > 15) {
                            overflowed = true;
                        }
                    }

                    if (!overflowed) {
                        for (short i=0; i<8; i+=2) {
                            pieceLayer.setCell(currentBlock[i], currentBlock[i + 1] + pieceRow, currentTile);
                        }
                    } else {// floor reached
                        pieceRow--;
                        landed = true;
                    }
                } else {// collision
                    // Undoing the step puts the piece back on the last free row before it locks.
                    pieceRow--;
                    landed = true;
                }
                // Absolute rows are computed after any undo so the lock below writes the resting
                // position.
                for (short i=0;i<8;i++)
                {
                    if (i%2 == 0)
                    {
                        projectedBlock[i] = currentBlock[i];
                    }
                    else
                    {
                        projectedBlock[i] = (short)(currentBlock[i] + pieceRow);
                    }

                }

                lockTile    = currentTile;
                pendingRedraw = false;
                // A pending request runs a hard drop from the current position and is then
                // cleared.
                if (hardDropRequested) {
                    inputLocked = true;
                    hardDrop();
                    hardDropRequested = false;
                }

                // Writes the landed piece into boardLayer on the first landing frame; setting
                // landingPhase to 1 makes the remaining iterations and later frames skip it.
                for (short i=0;i<17;i++)
                {
                    for (short j=0;j<10;j++)
                    {
                        if (landingPhase == 0 && (collided||landed)) {//first landing frame
                            for (short t=0; t < 8; t+=2)
                            {
                                boardLayer.setCell(projectedBlock[t], projectedBlock[t+1], lockTile);
                                landingPhase   = 1;
                                scorePending = true;// credit score after line clear runs
                                System.gc();
                            }
                        }
                    }
                }
                // Landing clears spawnPending so state 0 brings in the next piece after the line
                // check.
                if (landed) {
                    spawnPending = 0;
                }

                drawField();
                updateSprite();
                if (landed) {
                    screenState = 2;
                }
                drawProgressBar();
                break;
            case 6:// row wipe after the samurai cutscene
                // The wipe goes on each frame until animateRowClear's last phase sets screenState
                // back to 1.
                animateRowClear();
                drawField();
                updateSprite();
                break;
            // Pause screen: draws the side panel and sprite without the layers, then the box with
            // Menu and Resume; handleGameKey leaves this state.
            case 7:
                SAMidlet.midlet.backgroundSprite.paint(SAMidlet.canvas.graphics);
                SAMidlet.midlet.panelSprite.paint(SAMidlet.canvas.graphics);
                GraphicsHelper.drawText(""+level, 8, 123, 50, 1, 2, 0, 0, 1);
                GraphicsHelper.drawText(""+linesCleared, 8, 163, 50, 1, 2, 0, 0, 1);
                GraphicsHelper.drawText(""+nextLevelScore, 8, 203, 50, 1, 2, 0, 0, 1);
                GraphicsHelper.drawText(""+score, 6, SAMidlet.screenHeight -20, SAMidlet.screenWidth, 1, 2, 0, 0, 1);
                updateSprite();
                SAMidlet.canvas.graphics.setColor(0);
                SAMidlet.canvas.graphics.fillRect(68, 48, 155, 95);
                SAMidlet.canvas.graphics.setColor(0xfffd33);
                SAMidlet.canvas.graphics.drawRect(69, 49, 151, 91);
                SAMidlet.canvas.graphics.drawRect(67, 47, 155, 95);
                GraphicsHelper.drawText("GAME PAUSED", 102, 60, SAMidlet.screenWidth, 1, 2, 0, 0, 0);
                GraphicsHelper.drawText("Menu",75,125,SAMidlet.screenWidth, 1, 2, 0, 0, 0);
                GraphicsHelper.drawText("Resume",166,125,SAMidlet.screenWidth, 1, 2, 0, 0, 0);
                break;
            case 8:
                updateGameOver();
                break;
            // Leaves the game: gameOverStep goes back to 0 for the next game over, the layer, tile
            // and name-entry references are dropped, the menu reloads and rebuilds, and
            // SAMidlet.state is set to 1.
            case 9:
                gameOverStep = 0;
                tileImage = null;
                layers = null;
                initials    = null;
                initialLetters = null;

                SAMidlet.menu.loadSprites();
                SAMidlet.menu.resetState();
                SAMidlet.menu.buildMenu();
                SAMidlet.state = SAMidlet.MENU_SCREEN;
                break;
            default: break;
        }
        // Drawn last so the effects sit over whatever the state painted; each returns at once when
        // inactive.
        drawSparkEffect();
        drawClearEffect();
    }
}
