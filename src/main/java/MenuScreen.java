/**
 * Runs the game's main menu and its full-screen text pages as a per-frame state machine.
 * updateAndPaint is called once per frame: it paints the sprite backdrop, then advances this.state
 * through a splash, a blinking prompt, a two-bar panel that opens, scrolls and closes, and finally
 * the action for SAMidlet.midlet.selectedItem. handleKeyPress moves between those states and edits
 * selectedItem, game.level and vibrationOn, calling buildMenu so menuItems matches the selection.
 * The action step hands off by setting SAMidlet.state; on the pages screen paintScreen and
 * handleScrollKey take over until key -6 returns here. loadSprites must run before the first
 * paint, since both paint methods use the sprites it creates.
 */
public final class MenuScreen {

   /**
    * Vertical offset added to the page text in paintScreen: 0 shows the top, and negative values
    * move the text up. handleScrollKey keeps it within -160..0 for About and -1080..0 for Help,
    * and resetState puts it back to 0.
    */
   private short helpScroll = 0;
   /**
    * Text drawn by paintScreen for Help and About. State 7 of updateAndPaint fills it just before
    * switching to the pages screen, so it holds the text of the last Help or About page opened.
    */
   private String helpText = "";

   private short timer = 0;
   /**
    * Frame sequence for the samurai sprite. Once loadSprites installs it, nextFrame steps 0, 1, 2,
    * 1 and starts over, swinging back and forth through three frames.
    */
   private int[] frameOrder = {0,1,2,1};
   /**
    * Counts updateAndPaint calls from 0 to 3; the samurai advances one frame on every fourth call.
    */
   private short frameTimer = 0;
   // -1 splash, 0 "press any key", 1-6 menu open/scroll/close animation, 7 run the selected item
   private short  state = -1;
   /**
    * Frame counter for the blinking prompt in state 0.
    */
   private short timerStep = 0;
   /**
    * Style argument passed to drawText for the prompt. It alternates between 1 and 2 to make the
    * prompt blink, and resetState sets it back to 1.
    */
   private short promptStyle = 1;
   /**
    * Y of the top menu bar. State 1 raises it from SAMidlet.screenHeight to 200, state 2 fixes it
    * at 183 for the open panel, and state 6 lowers it to 343 before setting it back to
    * screenHeight for the next opening.
    */
   private int barY = 0;
   /**
    * Gap in pixels between the top bar and the bottom bar. It also sets the panel's clip height
    * (barY2 + 10), grows 0 → 90 in state 2 and shrinks back to 0 in state 5.
    */
   private short barY2 = 0;
   /**
    * The five rows around the selection, written by buildMenu through setMenuItems. Index 2 is the
    * selected item; the idle panel shows indexes 1 to 3, and the scroll animation also uses 0 or
    * 4.
    */
   private String[] menuItems = {"","","","",""};
   /**
    * Scroll direction for state 4. It is 0 after key -2 (next item), which draws rows 1 to 4
    * moving up, and 1 after key -1 (previous item), which draws rows 0 to 3 moving down.
    */
   private byte dir = 0;
   /**
    * Pixel offset of the scrolling rows in state 4, stepping 0, 5, 10, 15. It is cleared by each
    * key that starts a scroll and again when the scroll ends.
    */
   private short timerStepScroll = 0;
   /**
    * Loop index for the high-score rows in paintScreen; because it is static, every MenuScreen
    * instance shares it.
    */
   private static int row = 0;

    /**
     * Creates the five menu sprites on SAMidlet.midlet and places them, then sets the samurai's
     * frame sequence. A failure while loading is drawn as text on screen rather than thrown, and
     * the frame and position calls below still run afterwards.
     */
    public final void loadSprites() {
        try {
            // All five references are cleared before any loading, so after a failure the sprites
            // not yet created are null rather than left over from an earlier call.
            SAMidlet.midlet.samuraiSprite = null;
            SAMidlet.midlet.panelSprite = null;
            SAMidlet.midlet.barSprite = null;
            SAMidlet.midlet.effectSprite = null;
            SAMidlet.midlet.pieceSprite = null;

                SAMidlet.midlet.samuraiSprite = GraphicsHelper.createSprite("/images/h.png", 1, 3);
                SAMidlet.midlet.panelSprite = GraphicsHelper.createSprite("/images/b1.png", 1, 1);

                    // tc.png is loaded into two separate sprites so that the menu bars and the
                    // piece sprite can keep their own frame and position.
                    SAMidlet.midlet.barSprite = GraphicsHelper.createSprite("/images/tc.png", 1, 2);

                    SAMidlet.midlet.effectSprite = GraphicsHelper.createSprite("/images/sh.png", 1, 1);
                    SAMidlet.midlet.pieceSprite = GraphicsHelper.createSprite("/images/tc.png", 1, 2);
        } catch (Exception e) {
                GraphicsHelper.drawText("Sprite", 10, 10, SAMidlet.screenWidth, 1, 2, 0, 0, 1);
                GraphicsHelper.drawText(e.toString(), 5, 20, SAMidlet.screenWidth, 1, 2, 0, 0, 0);
        }

        // Both sprites share tc.png: the bars use frame 1 and the piece uses frame 0.
        SAMidlet.midlet.barSprite.setFrame(1);
        SAMidlet.midlet.pieceSprite.setFrame(0);

        SAMidlet.midlet.panelSprite.setPosition(0,0);
        // x 1 and y = screenHeight minus the sprite's height put the sprite's bottom edge on the
        // bottom of the screen.
        SAMidlet.midlet.effectSprite.setPosition(1, SAMidlet.screenHeight - SAMidlet.midlet.effectSprite.getHeight());
        SAMidlet.midlet.samuraiSprite.setPosition(114,104);
        // This bar position is only a starting value; updateAndPaint moves barSprite to barY and
        // barY + barY2 on every menu frame.
        SAMidlet.midlet.barSprite.setPosition(51,40);
        SAMidlet.midlet.pieceSprite.setPosition(35, 45);
        
        SAMidlet.midlet.samuraiSprite.setFrameSequence(frameOrder);
    }


    /**
     * Prepares the menu for a fresh opening: the top bar starts at the bottom of the screen, the
     * bars are closed, the prompt counter and style restart, and page scrolling returns to the
     * top. It is called before entering state 1 from the prompt and when leaving a page.
     */
    public final void resetState() {
        this.barY = SAMidlet.screenHeight;
        this.timerStep = 0;
        this.barY2 = 0;
        this.promptStyle = 1;
        this.helpScroll = 0;
    }


    /**
     * Draws one frame of the menu and advances whichever animation this.state selects. Each call
     * moves an animation by one step, so animation speed follows the caller's frame rate. The clip
     * is reset to the whole screen on return.
     */
    public final void updateAndPaint() {
        // frameTimer counts 0, 1, 2, 3; at 3 the samurai shows its next frame and the count
        // restarts.
        switch(this.frameTimer){
            case 3:
                SAMidlet.midlet.samuraiSprite.nextFrame();
                this.frameTimer = 0;
                break;
            default:
                this.frameTimer++;
        }

        // Layers are painted back to front: background, panel, samurai, shadow, piece. The menu
        // states draw on top of all of them.
        SAMidlet.midlet.backgroundSprite.paint(SAMidlet.canvas.graphics);
        SAMidlet.midlet.panelSprite.paint(SAMidlet.canvas.graphics);
        SAMidlet.midlet.samuraiSprite.paint(SAMidlet.canvas.graphics);
        SAMidlet.midlet.effectSprite.paint(SAMidlet.canvas.graphics);

        SAMidlet.midlet.pieceSprite.paint(SAMidlet.canvas.graphics);
        


        switch(this.state){
            case -1:
                SAMidlet.canvas.graphics.setColor(0x0);
                // The splash covers the sprites just painted with black and centres logoImage on
                // it; anchor 0 places the image by its top-left corner, so half the image size is
                // subtracted to centre it.
                SAMidlet.canvas.graphics.fillRect(0, 0, SAMidlet.screenWidth, SAMidlet.screenHeight);
                SAMidlet.canvas.graphics.drawImage(SAMidlet.midlet.logoImage, SAMidlet.screenWidth/2 - SAMidlet.midlet.logoImage.getWidth()/2, SAMidlet.screenHeight/2 - SAMidlet.midlet.logoImage.getHeight()/2, 0x0);
                // The splash stays for 3000 ms. lastGcTime is refreshed on leaving so later
                // timing starts from this moment.
                if(System.currentTimeMillis() - SAMidlet.canvas.lastGcTime > 3000L){
                    SAMidlet.canvas.lastGcTime = System.currentTimeMillis();
                    this.state = 0;
                }
                break;
            case 0:
                // timerStep runs 0 to 3; at 3 promptStyle flips between 1 and 2 and timerStep
                // restarts, so the prompt changes style every fourth frame.
                switch(this.timerStep){
                    case 3:
                    case 4:
                        switch(this.promptStyle){
                            case 1:
                                this.promptStyle = 2;
                                break;
                            case 2:
                                this.promptStyle = 1;
                                break;
                        }
                        this.timerStep = 0;
                        break;
                    default:
                        this.timerStep++;
                }
                // The prompt is drawn 13 pixels above the bottom edge across the full width; any
                // key in this state opens the menu through handleKeyPress.
                GraphicsHelper.drawText("Press any key...", 0, SAMidlet.screenHeight - 13, SAMidlet.screenWidth, 1, this.promptStyle, 0, 0, 1);
                break;
            case 1:
                // Each bar paint is confined to an 11-pixel strip 150 pixels wide starting at x
                // 50, so only that band of barSprite shows. The second strip starts at barY + 11
                // while its sprite sits at barY + 10, which hides that sprite's first row.
                SAMidlet.canvas.graphics.setClip(50, this.barY, 150, 11);
                SAMidlet.midlet.barSprite.setPosition(51, this.barY);
                SAMidlet.midlet.barSprite.paint(SAMidlet.canvas.graphics);
                SAMidlet.canvas.graphics.setClip(50, this.barY + 11, 150, 11);
                SAMidlet.midlet.barSprite.setPosition(51, this.barY + 10);
                SAMidlet.midlet.barSprite.paint(SAMidlet.canvas.graphics);
                
                // barY falls by 40 per frame and the switch matches only exactly 200, so the
                // starting value must be 200 plus a multiple of 40. For example, a start of 320
                // draws at 320, 280, 240 and 200, then moves to state 2.
                switch(this.barY){
                    case 200:
                        // 183 is the resting y of the open panel, and states 3 to 6 use it
                        // unchanged. State 6's end value 343 is 183 + 2 × 80, so changing one
                        // means changing the other.
                        this.barY = 183;
                        this.state = 2;
                        break;
                    default:
                        this.barY = this.barY - 40;
                }
                break;
            case 2:
                // The clip height barY2 + 10 grows with the gap, so the panel fill and the rows
                // are revealed downwards as the bottom bar slides.
                SAMidlet.canvas.graphics.setClip(50, this.barY, 150, this.barY2 + 10);
                SAMidlet.canvas.graphics.setColor(0x310000);
                // With barY at 183, the fill spans y 192 to 274 and the rows sit at 223, 238 and
                // 253. The middle row passes style 2 where the others pass 1.
                SAMidlet.canvas.graphics.fillRect(70, this.barY + 9, 100, 83);
                GraphicsHelper.drawText(this.menuItems[1], 0, this.barY + 40, SAMidlet.screenWidth, 1, 1, 0, 0, 1);
                GraphicsHelper.drawText(this.menuItems[2], 0, this.barY + 55, SAMidlet.screenWidth, 1, 2, 0, 0, 1);
                GraphicsHelper.drawText(this.menuItems[3], 0, this.barY + 70, SAMidlet.screenWidth, 1, 1, 0, 0, 1);
                SAMidlet.midlet.barSprite.setPosition(51, this.barY);
                SAMidlet.midlet.barSprite.paint(SAMidlet.canvas.graphics);
                SAMidlet.midlet.barSprite.setPosition(51, this.barY + this.barY2);
                SAMidlet.midlet.barSprite.paint(SAMidlet.canvas.graphics);
                
                // barY2 steps 0, 20, 40, 60, 80, one step per frame. At 80 it becomes 90, the open
                // gap used by states 3 to 5, and the state moves to 3. State 5 ends only when
                // barY2 reaches exactly 10, which 90 does after two steps of 40.
                switch(this.barY2){
                    case 80:
                        this.barY2 = 90;
                        this.state = 3;
                        break;
                    default:
                        this.barY2 = (short)(this.barY2 + 20);
                }
                break;
            case 3:
                SAMidlet.canvas.graphics.setClip(50, this.barY, 150, this.barY2 + 10);
                SAMidlet.canvas.graphics.setColor(0x310000);
                SAMidlet.canvas.graphics.fillRect(70, this.barY + 9, 100, 83);
                // This clip spans barY + 35 to barY + 90 and cuts the rows to the panel's text
                // window; state 4 relies on it to hide rows as they scroll in and out.
                SAMidlet.canvas.graphics.setClip(70, this.barY + 35, 100, 55);
                GraphicsHelper.drawText(this.menuItems[1], 0, this.barY + 40, SAMidlet.screenWidth, 1, 1, 0, 0, 1);
                GraphicsHelper.drawText(this.menuItems[2], 0, this.barY + 55, SAMidlet.screenWidth, 1, 2, 0, 0, 1);
                GraphicsHelper.drawText(this.menuItems[3], 0, this.barY + 70, SAMidlet.screenWidth, 1, 1, 0, 0, 1);

                // The two white triangles sit left and right of the middle row only when the Level
                // row (item 2) is selected, the only row that keys -3 and -4 change.
                switch(SAMidlet.midlet.selectedItem){
                    case 2:
                        SAMidlet.canvas.graphics.setColor(0xffffff);
                        SAMidlet.canvas.graphics.fillTriangle(77, SAMidlet.screenHeight -77, 82, SAMidlet.screenHeight - 72, 82, SAMidlet.screenHeight - 82);
                        SAMidlet.canvas.graphics.fillTriangle(158, SAMidlet.screenHeight -77, 153, SAMidlet.screenHeight - 72, 153, SAMidlet.screenHeight -82);
                        break;
                }

                // The clip is widened back to the panel before the bars are painted, because the
                // text clip starts below the top bar and would cut it off.
                SAMidlet.canvas.graphics.setClip(50, this.barY, 150, this.barY2 + 10);
                SAMidlet.midlet.barSprite.setPosition(51, this.barY);
                SAMidlet.midlet.barSprite.paint(SAMidlet.canvas.graphics);
                SAMidlet.canvas.graphics.setClip(50, this.barY + this.barY2, 150, 11);
                SAMidlet.midlet.barSprite.setPosition(51, this.barY + this.barY2);
                SAMidlet.midlet.barSprite.paint(SAMidlet.canvas.graphics);
                break;
            case 4:
                SAMidlet.canvas.graphics.setClip(50, this.barY, 150, this.barY2 + 10);
                SAMidlet.canvas.graphics.setColor(0x310000);
                SAMidlet.canvas.graphics.fillRect(70, this.barY + 9, 100, 83);

                SAMidlet.canvas.graphics.setClip(70, this.barY + 35, 100, 55);
                // menuItems still holds the layout of the previous selection here, because
                // buildMenu runs only when the scroll ends. The rows are drawn at their old
                // positions shifted by timerStepScroll, and style 2 stays on the old middle row
                // until the rebuild.
                switch(this.dir){
                    // Key -2 chose the next item, so rows 1 to 4 move up; row 4 enters from barY +
                    // 85 at the bottom of the text window.
                    case 0:
                        GraphicsHelper.drawText(this.menuItems[1], 0, this.barY + 40 - this.timerStepScroll, SAMidlet.screenWidth, 1, 1, 0, 0, 1);
                        GraphicsHelper.drawText(this.menuItems[2], 0, this.barY + 55 - this.timerStepScroll, SAMidlet.screenWidth, 1, 2, 0, 0, 1);
                        GraphicsHelper.drawText(this.menuItems[3], 0, this.barY + 70 - this.timerStepScroll, SAMidlet.screenWidth, 1, 1, 0, 0, 1);
                        GraphicsHelper.drawText(this.menuItems[4], 0, this.barY + 85 - this.timerStepScroll, SAMidlet.screenWidth, 1, 1, 0, 0, 1);
                        break;
                    // Key -1 chose the previous item, so rows 0 to 3 move down; row 0 enters from
                    // barY + 25, above the text window's top at barY + 35.
                    case 1:
                        GraphicsHelper.drawText(this.menuItems[0], 0, this.barY + 25 + this.timerStepScroll, SAMidlet.screenWidth, 1, 1, 0, 0, 1);
                        GraphicsHelper.drawText(this.menuItems[1], 0, this.barY + 40 + this.timerStepScroll, SAMidlet.screenWidth, 1, 1, 0, 0, 1);
                        GraphicsHelper.drawText(this.menuItems[2], 0, this.barY + 55 + this.timerStepScroll, SAMidlet.screenWidth, 1, 2, 0, 0, 1);
                        GraphicsHelper.drawText(this.menuItems[3], 0, this.barY + 70 + this.timerStepScroll, SAMidlet.screenWidth, 1, 1, 0, 0, 1);
                        break;
                }

                SAMidlet.canvas.graphics.setClip(50, this.barY, 150, this.barY2 + 10);
                SAMidlet.midlet.barSprite.setPosition(51, this.barY);
                SAMidlet.midlet.barSprite.paint(SAMidlet.canvas.graphics);
                SAMidlet.canvas.graphics.setClip(50, this.barY + this.barY2, 150, 11);
                SAMidlet.midlet.barSprite.setPosition(51, this.barY + this.barY2);
                SAMidlet.midlet.barSprite.paint(SAMidlet.canvas.graphics);

                // The scroll moves the text 5 pixels per frame, from 0 to 15, which is one row
                // spacing. At 15 the menu is rebuilt for the new midlet.selectedItem, so the idle layout lines
                // up with where the scrolled text ended, and the offset is cleared.
                switch(this.timerStepScroll){
                    case 15:
                        this.state = 3;
                        buildMenu();
                        this.timerStepScroll = 0;
                        break;
                    default:
                        this.timerStepScroll = (short)(this.timerStepScroll + 5);
                        break;
                }
                break;
            case 5:
                // Closing starts from the open gap of 90. The panel and rows are drawn as in the
                // idle state but without the text clip or the Level triangles.
                SAMidlet.canvas.graphics.setClip(50, this.barY, 150, this.barY2 + 10);
                SAMidlet.canvas.graphics.setColor(0x310000);
                SAMidlet.canvas.graphics.fillRect(70, this.barY + 9, 100, 83);
                GraphicsHelper.drawText(this.menuItems[1], 0, this.barY + 40, SAMidlet.screenWidth, 1, 1, 0, 0, 1);
                GraphicsHelper.drawText(this.menuItems[2], 0, this.barY + 55, SAMidlet.screenWidth, 1, 2, 0, 0, 1);
                GraphicsHelper.drawText(this.menuItems[3], 0, this.barY + 70, SAMidlet.screenWidth, 1, 1, 0, 0, 1);

                SAMidlet.midlet.barSprite.setPosition(51, this.barY);
                SAMidlet.midlet.barSprite.paint(SAMidlet.canvas.graphics);
                SAMidlet.midlet.barSprite.setPosition(51, this.barY + this.barY2);
                SAMidlet.midlet.barSprite.paint(SAMidlet.canvas.graphics);
                // barY2 goes 90, 50, 10, one step per frame; at 10 it is set to 0 and state 6
                // begins.
                switch(this.barY2){
                    case 10:
                        this.barY2 = 0;
                        this.state = 6;
                        break;
                    default:
                        this.barY2 = (short)(this.barY2 - 40);
                }
                break;
            case 6:
                // These are the same two clipped bar strips as in state 1, now moving down the
                // screen.
                SAMidlet.canvas.graphics.setClip(50, this.barY, 150, 11);
                SAMidlet.midlet.barSprite.setPosition(51, this.barY);
                SAMidlet.midlet.barSprite.paint(SAMidlet.canvas.graphics);
                SAMidlet.canvas.graphics.setClip(50, this.barY + 11, 150, 11);
                SAMidlet.midlet.barSprite.setPosition(51, this.barY + 10);
                SAMidlet.midlet.barSprite.paint(SAMidlet.canvas.graphics);
                
                // Starting from 183, barY draws at 183, 263 and 343. At 343 it returns to
                // SAMidlet.screenHeight, ready for the next state 1, and the selected action runs
                // on the next frame.
                switch(this.barY){
                    case 343:
                        this.barY = SAMidlet.screenHeight;
                        this.state = 7;
                        break;
                    default:
                        this.barY = this.barY + 80;
                }
                break;
            case 7:
                // Runs the item chosen before the close animation. midlet.selectedItem is the item shown in the
                // middle row, menuItems[2]. This state acts once, then hands off to another screen
                // or resets to state 1 or 0.
                switch(SAMidlet.midlet.selectedItem){
                    // Item 0 exists only in midlet.resumable 1, where the middle row reads "Resume". The
                    // game object is reset and started again without changing the level.
                    case 0:
                        SAMidlet.game.initGame();
                        SAMidlet.game.startLevel();
                        SAMidlet.state = SAMidlet.INGAME_SCREEN;
                        // Setting state 1 here without resetState still replays the opening,
                        // because state 6 already put barY back to screenHeight and state 5 left
                        // barY2 at 0.
                        this.state = 1;
                        break;
                    case 1:
                        // New Game always starts from level 1, whatever the Level row shows. It
                        // also sets midlet.resumable to 1, so buildMenu lays out the eight-entry
                        // list with Resume as item 0.
                        SAMidlet.game.level = 1;
                        SAMidlet.game.initGame();
                        SAMidlet.game.screenState = 0;
                        SAMidlet.midlet.resumable = 1;
                        SAMidlet.state = SAMidlet.INGAME_SCREEN;
                        this.state = 1;
                        break;
                    case 2:
                        // Selecting the Level row starts a game at the level currently chosen with
                        // keys -3 and -4, since game.level is left as it is.
                        SAMidlet.game.initGame();
                        SAMidlet.game.screenState = 0;
                        SAMidlet.midlet.resumable = 1;
                        SAMidlet.state = SAMidlet.INGAME_SCREEN;
                        this.state = 1;
                        break;
                    case 3:
                    case 5:
                    case 6:
                        // High Scores, Help and About share the switch to the pages screen. Only
                        // Help and About need helpText, and paintScreen later picks the page by
                        // the same selectedItem.
                        switch(SAMidlet.midlet.selectedItem){
                            case 3:
                                GraphicsHelper.showHighScores();
                                break;
                            case 5:
                                // The Help scroll limit in handleScrollKey, -1080, is tied to the
                                // length of this text; editing the text may call for a new limit.
                                this.helpText = "How To Play:\n\nPlace all the pieces in a way that " +
                                        "will leave no spaces in between the pieces as you build " +
                                        "your wall.You get points for breaking a complete line of bricks " +
                                        "that you complete. For a break to take place, there must not be " +
                                        "any spaces between the pieces in that line of bricks." +
                                        "The more lines you break in one move, the more points you " +
                                        "get for that break.The game ends when you do not have space " +
                                        "for the next available piece to be used on your wall.\n" +
                                        "\nNOTE:\nWhen the Samurai is ready (his sword drawn), " +
                                        "press (*) to release his power. The power is represented by the bar " +
                                        "below his feet and the colours represent the different power levels.\n" +
                                        "\nBlue = level 0\n(Ready) \n" +
                                        "\nGreen = level 1 \n(4 lines)\n" +
                                        "\nYellow = level 2 \n(8 Lines)\n" +
                                        "\nOrange = Level 3 \n(12 Lines)\n" +
                                        "\nRed = Level 4 \nClear Screen. \n" +
                                        "\nControls: \n" +
                                        "\nUse the LEFT and RIGHT navigation keys to move LEFT or RIGHT " +
                                        "respectively." +
                                        "Hold the DOWN key to move the piece to the bottom of the screen " +
                                        "faster." +
                                        "Use the UP or SELECT key to change the rotation of the piece " +
                                        "if it can be rotated." +
                                        "You can also use the NUM PAD to control the pieces." +
                                        "Use the 4 and 6 keys to move LEFT or RIGHT respectively." +
                                        "Hold the 8 key to move the piece to the bottom of the screen " +
                                        "faster." +
                                        "Use the 2 or 5 key to change the rotation of the piece if it can " +
                                        "be rotated.";
                                break;
                            case 6:
                                // The About text; its scroll limit in handleScrollKey is -160.
                                this.helpText = "Stack Attack ver1.0 \n" +
                                        "Developed by: \n" +
                                        "Example Games Co. \n" +
                                        "Project Leaders: Alex Example\n" +
                                        "Sam Sample \n" +
                                        "\nLead Programmer: Chris Placeholder \n"+
                                        "Graphic Designer: Dana Demo";
                                break;
                        }
                        SAMidlet.state = SAMidlet.PAGES_SCREEN;
                        // The 0 stored here is replaced when key -6 leaves a page, since
                        // handleScrollKey calls resetState and sets state 1.
                        this.state = 0;
                        break;
                    case 7:
                        // Exit is item 7: the game is saved before destroyApp(true) is called.
                        GraphicsHelper.saveGame();
                        SAMidlet.midlet.destroyApp(true);
                        break;
                }
                break;
        }

        // Restores the full-screen clip, so a clip left by a menu state does not cut off the next
        // frame's background.
        SAMidlet.canvas.graphics.setClip(0, 0, SAMidlet.screenWidth, SAMidlet.screenHeight);

    }


    /**
     * Fills the five visible rows for the current midlet.selectedItem as a window over a circular list: middle
     * row 2 is the selected item, with two neighbours on each side. midlet.resumable 0 has seven entries
     * with no Resume; midlet.resumable 1 has eight. An unlisted midlet.selectedItem leaves the previous texts in place.
     */
    public final void buildMenu(){
        try {
            // Each case lists the circular order starting two entries before selectedItem. The
            // item numbers are 0 Resume, 1 New Game, 2 Level, 3 High Scores, 4 Vibrate, 5 Help, 6
            // About and 7 Exit. For example, resumable 0 with selectedItem 3 gives New Game,
            // Level, High Scores, Vibrate, Help, with High Scores in the middle.
            switch(SAMidlet.midlet.resumable){
                case 0:
                    switch(SAMidlet.midlet.selectedItem){
                        case 1:
                            // The Level label embeds game.level, which is why keys -3 and -4 call
                            // buildMenu after changing it.
                            setMenuItems("About", "Exit", "New Game", "Level: " + SAMidlet.game.level, "High Scores");
                            break;
                        case 2:
                            // Vibrate reads Off only when vibrationOn is 0; any other value shows
                            // On.
                            setMenuItems("Exit", "New Game", "Level: " + SAMidlet.game.level, "High Scores", "Vibrate: " + ((SAMidlet.midlet.vibrationOn == 0)?"Off":"On"));
                            break;
                        case 3:
                            setMenuItems("New Game", "Level: " + SAMidlet.game.level, "High Scores", "Vibrate: " + ((SAMidlet.midlet.vibrationOn == 0)?"Off":"On"), "Help");
                            break;
                        case 4:
                            setMenuItems("Level: " + SAMidlet.game.level, "High Scores", "Vibrate: " + ((SAMidlet.midlet.vibrationOn == 0)?"Off":"On"), "Help", "About");
                            break;
                        case 5:
                            setMenuItems("High Scores", "Vibrate: " + ((SAMidlet.midlet.vibrationOn == 0)?"Off":"On"), "Help", "About", "Exit");
                            break;
                        case 6:
                            setMenuItems("Vibrate: " + ((SAMidlet.midlet.vibrationOn == 0)?"Off":"On"), "Help", "About", "Exit", "New Game");
                            break;
                        case 7:
                            setMenuItems("Help", "About", "Exit", "New Game", "Level: " + SAMidlet.game.level);
                            break;
                    }
                    break;
                case 1:
                    switch(SAMidlet.midlet.selectedItem){
                        // With resumable 1 the list has eight entries, so cases 0, 1, 2, 6 and 7
                        // pass through Resume, while cases 3 to 5 match the resumable 0 layout.
                        case 0:
                            setMenuItems("About", "Exit", "Resume", "New Game", "Level: " + SAMidlet.game.level);
                            break;
                        case 1:
                            setMenuItems("Exit", "Resume", "New Game", "Level: " + SAMidlet.game.level, "High Scores");
                            break;
                        case 2:
                            setMenuItems("Resume", "New Game", "Level: " + SAMidlet.game.level, "High Scores", "Vibrate: " + ((SAMidlet.midlet.vibrationOn == 0)?"Off":"On"));
                            break;
                        case 3:
                            setMenuItems("New Game", "Level: " + SAMidlet.game.level, "High Scores", "Vibrate: " + ((SAMidlet.midlet.vibrationOn == 0)?"Off":"On"), "Help");
                            break;
                        case 4:
                            setMenuItems("Level: " + SAMidlet.game.level, "High Scores", "Vibrate: " + ((SAMidlet.midlet.vibrationOn == 0)?"Off":"On"), "Help", "About");
                            break;
                        case 5:
                            setMenuItems("High Scores", "Vibrate: " + ((SAMidlet.midlet.vibrationOn == 0)?"Off":"On"), "Help", "About", "Exit");
                            break;
                        case 6:
                            setMenuItems("Vibrate: " + ((SAMidlet.midlet.vibrationOn == 0)?"Off":"On"), "Help", "About", "Exit", "Resume");
                            break;
                        case 7:
                            setMenuItems("Help", "About", "Exit", "Resume", "New Game");
                            break;
                        default:
                            break;
                    }
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            // An exception while building the rows is drawn as text at the top left instead of
            // thrown; menuItems then keeps its previous texts, since setMenuItems is never
            // reached.
            GraphicsHelper.drawText("menu items", 10, 10, SAMidlet.screenWidth, 1, 2, 0, 0, 1);
            GraphicsHelper.drawText(e.toString(), 5, 20, SAMidlet.screenWidth, 1, 2, 0, 0, 0);
        }
    }


    /**
     * Copies the five texts into menuItems in order; the third argument becomes the middle,
     * selected row.
     */
    private void setMenuItems(String item1, String item2, String item3, String item4, String item5){
        this.menuItems[0] = item1;
        this.menuItems[1] = item2;
        this.menuItems[2] = item3;
        this.menuItems[3] = item4;
        this.menuItems[4] = item5;
    }


    /**
     * Key handling for the menu. Only state 0 and state 3 react, so keys pressed during the splash
     * and during every animation are dropped, and selectedItem cannot change while a scroll or
     * close is being drawn.
     */
    protected final void handleKeyPress(int key) {
        switch (this.state) {
            case 0:
                // Any key in state 0 resets the animation values and builds the rows before the
                // panel opens, so state 2 has texts to draw.
                resetState();
                buildMenu();
                this.state = 1;
                break;
            case 3:
                switch (SAMidlet.midlet.resumable) {
                    case 0:
                        switch (key) {
                            // Moves to the previous item and wraps. In midlet.resumable 0 the items run
                            // from 1 to 7 because there is no Resume row, so 1 wraps to 7. In
                            // midlet.resumable 1 they run from 0 to 7.
                            case -1:
                                switch (SAMidlet.midlet.selectedItem) {
                                    case 1: SAMidlet.midlet.selectedItem = 7; break;
                                    default:
                                        SAMidlet.midlet.selectedItem -= 1; break;
                                }
                                // The offset is cleared before state 4 starts, so each scroll
                                // begins from the rows' resting positions.
                                this.timerStepScroll = 0;
                                this.dir = 1;
                                this.state = 4;
                                break;
                            case -2:
                                switch (SAMidlet.midlet.selectedItem) {
                                    case 7: SAMidlet.midlet.selectedItem = 1; break;
                                    default:
                                        SAMidlet.midlet.selectedItem += 1; break;
                                }
                                this.timerStepScroll = 0;
                                // From 7 the selection wraps to 1, so Exit is followed by New
                                // Game, matching the order buildMenu lays out.
                                this.dir = 0;
                                this.state = 4;
                                break;
                            // Only the Level row (midlet.selectedItem 2) reacts to left and right keys. The
                            // level wraps within 1 to 35 in both directions, and the menu is
                            // rebuilt in place so the label updates without an animation.
                            case -3:
                                switch (SAMidlet.midlet.selectedItem) {
                                    case 2:
                                        switch(SAMidlet.game.level){
                                            case 1: SAMidlet.game.level = 35; break;
                                            default:
                                                SAMidlet.game.level -= 1; break;
                                        }
                                        buildMenu();
                                        break;
                                }
                                break;
                            case -4:
                                switch (SAMidlet.midlet.selectedItem) {
                                    case 2:
                                        switch(SAMidlet.game.level){
                                            case 35: SAMidlet.game.level = 1; break;
                                            default:
                                                SAMidlet.game.level += 1; break;
                                        }
                                        buildMenu();
                                        break;
                                }
                                break;
                            // Select toggles vibrate in place on the Vibrate row (midlet.selectedItem 4). Any
                            // other row starts the close animation, and its action runs when state
                            // 7 is reached.
                            case -5:
                                switch (SAMidlet.midlet.selectedItem) {
                                    case 4:
                                        // vibrationOn flips between 0 and 1; any other value is
                                        // left unchanged here.
                                        switch(SAMidlet.midlet.vibrationOn){
                                            case 0: SAMidlet.midlet.vibrationOn = 1; break;
                                            case 1: SAMidlet.midlet.vibrationOn = 0; break;
                                        }
                                        buildMenu();
                                        break;
                                    default:
                                        // Starting state 5 fixes selectedItem for the action,
                                        // since keys are ignored until state 7 runs it.
                                        this.state = 5; break;
                                }
                                break;
                        }
                        break;
                    case 1:
                        switch (key) {
                            // The handling matches the branch above, except that Resume (item 0)
                            // is in the cycle, so it lies between Exit and New Game just as in
                            // buildMenu's resumable 1 layout.
                            case -1:
                                switch (SAMidlet.midlet.selectedItem) {
                                    case 0: SAMidlet.midlet.selectedItem = 7; break;
                                    default:
                                        SAMidlet.midlet.selectedItem -= 1; break;
                                }
                                this.timerStepScroll = 0;
                                this.dir = 1;
                                this.state = 4;
                                break;
                            case -2:
                                switch (SAMidlet.midlet.selectedItem) {
                                    case 7: SAMidlet.midlet.selectedItem = 0; break;
                                    default:
                                        SAMidlet.midlet.selectedItem += 1; break;
                                }
                                this.timerStepScroll = 0;
                                this.dir = 0;
                                this.state = 4;
                                break;
                            case -3:
                                switch (SAMidlet.midlet.selectedItem) {
                                    case 2:
                                        switch(SAMidlet.game.level){
                                            case 1: SAMidlet.game.level = 35; break;
                                            default:
                                                SAMidlet.game.level -= 1; break;
                                        }
                                        buildMenu();
                                        break;
                                }
                                break;
                            case -4:
                                switch (SAMidlet.midlet.selectedItem) {
                                    case 2:
                                        switch(SAMidlet.game.level){
                                            case 35: SAMidlet.game.level = 1; break;
                                            default:
                                                SAMidlet.game.level += 1; break;
                                        }
                                        buildMenu();
                                        break;
                                }
                                break;
                            case -5:
                                switch (SAMidlet.midlet.selectedItem) {
                                    case 4:
                                        switch(SAMidlet.midlet.vibrationOn){
                                            case 0: SAMidlet.midlet.vibrationOn = 1; break;
                                            case 1: SAMidlet.midlet.vibrationOn = 0; break;
                                        }
                                        buildMenu();
                                        break;
                                    default:
                                        this.state = 5; break;
                                }
                                break;
                        }
                        break;
                }
                break;
        }
    }

 
    /**
     * Draws the full-screen pages (high scores, help, about) chosen by midlet.selectedItem while on screen 3.
     * It expects helpText to have been filled by state 7.
     */
    public final void paintScreen(){
        //Fill entire screen with the background colour
        SAMidlet.canvas.graphics.setColor(0x0);
        // The page is drawn over black and the panel sprite, without the background or samurai
        // used by the menu.
        SAMidlet.canvas.graphics.fillRect(0, 0, SAMidlet.screenWidth, SAMidlet.screenHeight);

        SAMidlet.midlet.panelSprite.paint(SAMidlet.canvas.graphics);

        // Item numbers match the menu: 3 High Scores, 5 Help, 6 About. Any other selectedItem
        // shows just the panel and the Back label.
        switch(SAMidlet.midlet.selectedItem){
            case 3:
                GraphicsHelper.drawText("HIGH SCORES", 2, 34, SAMidlet.screenWidth, 1, 2, 0, 0, 1);
                SAMidlet.canvas.graphics.setClip(20, 60, SAMidlet.screenWidth - 30, SAMidlet.screenHeight - 82);
                // Ten rows 20 pixels apart run from y 70 to 250, each with rank, name and score at
                // x 50, 70 and 115. highScoreNames and highScores need at least ten entries.
                for(row = 0; row < 10; row++){
                    GraphicsHelper.drawText((row + 1) + ".", 50, 70 + (row * 20), SAMidlet.screenWidth - 30, 1, 2, 0, 0, 0);
                    GraphicsHelper.drawText(SAMidlet.midlet.highScoreNames[row], 70, 70 + (row * 20), SAMidlet.screenWidth - 30, 1, 1, 0, 0, 0);
                    GraphicsHelper.drawText(":  " + SAMidlet.midlet.highScores[row], 115, 70 + (row * 20), SAMidlet.screenWidth - 30, 1, 1, 0, 0, 0);
                }
                break;
            case 5:
                GraphicsHelper.drawText("HELP", 2, 34, SAMidlet.screenWidth, 2, 2, 0, 0, 1);
                SAMidlet.canvas.graphics.setClip(20, 55, SAMidlet.screenWidth - 30, SAMidlet.screenHeight - 77);
                // helpScroll, kept at 0 or below, lifts the text inside the clip window that
                // starts at y 55, which is how the page scrolls.
                GraphicsHelper.drawText(this.helpText, 48, 60 + this.helpScroll, SAMidlet.screenWidth - 90, 1, 2, 0, 0, 0);
                SAMidlet.canvas.graphics.setColor(0xffffff);
                // White markers at the right edge: an upward one from y 95 to 100, and a downward
                // one 60 to 65 pixels above the bottom edge.
                SAMidlet.canvas.graphics.fillTriangle(SAMidlet.screenWidth - 15, 95, SAMidlet.screenWidth - 20, 100, SAMidlet.screenWidth - 10, 100);
                SAMidlet.canvas.graphics.fillTriangle(SAMidlet.screenWidth - 15, SAMidlet.screenHeight - 60, SAMidlet.screenWidth - 20, SAMidlet.screenHeight - 65, SAMidlet.screenWidth - 10, SAMidlet.screenHeight - 65);
                break;
            case 6:
                GraphicsHelper.drawText("ABOUT", 2, 34, SAMidlet.screenWidth, 2, 2, 0, 0, 1);
                SAMidlet.canvas.graphics.setClip(20, 55, SAMidlet.screenWidth - 30, SAMidlet.screenHeight - 77);
                GraphicsHelper.drawText(this.helpText, 48, 60 + this.helpScroll, SAMidlet.screenWidth - 85, 1, 2, 0, 0, 0);
                SAMidlet.canvas.graphics.setColor(0xffffff);
                SAMidlet.canvas.graphics.fillTriangle(SAMidlet.screenWidth - 15, 95, SAMidlet.screenWidth - 20, 100, SAMidlet.screenWidth - 10, 100);
                SAMidlet.canvas.graphics.fillTriangle(SAMidlet.screenWidth - 15, SAMidlet.screenHeight - 60, SAMidlet.screenWidth - 20, SAMidlet.screenHeight - 65, SAMidlet.screenWidth - 10, SAMidlet.screenHeight - 65);
                break;
        }

        // The clip is narrowed to the bottom 20 pixels for the Back label and is left that way on
        // return, so later painting must set its own clip.
        SAMidlet.canvas.graphics.setClip(0, SAMidlet.screenHeight - 20, SAMidlet.screenWidth, 20);
        GraphicsHelper.drawText("Back", 5, SAMidlet.screenHeight - 15, SAMidlet.screenWidth, 1, 2, 0, 0, 0);
    }


    /**
     * Keys on the pages screen. For About and Help, -2 moves further into the text and -1 moves
     * back, both within limits; on all three pages, -6 returns to the menu.
     */
    public final void handleScrollKey(int key){
        switch(SAMidlet.midlet.selectedItem){
            case 6:
                switch (key){
                    case -2:
                        // About moves 20 pixels per -2 press until -160, which is reached after
                        // eight presses; because the limit is a multiple of 20, it is hit exactly.
                        this.helpScroll -= (this.helpScroll > -160)?20:0;
                        break;
                    case -1:
                        // Key -1 moves back 10 pixels while below 0. Values stay multiples of 10,
                        // so this stops at exactly 0; from -160 it takes sixteen presses.
                        this.helpScroll += (this.helpScroll < 0)?10:0;
                        break;
                    case -6:
                        // Leaving a page clears helpScroll and the animation values, then reopens
                        // the menu from state 1 with the bars rising from the bottom.
                        resetState();
                        this.state = 1;
                        SAMidlet.state = SAMidlet.MENU_SCREEN;
                        break;
                }
                break;
            case 5:
                switch (key){
                    case -2:
                        // Help scrolls back up at 40 pixels per press, twice the downward step, so
                        // the long text returns to the top faster; a press within 40 of the top
                        // stops there.
                        this.helpScroll -= (this.helpScroll > -1080)?20:0;
                        break;
                    case -1:
                        // For example, -60 becomes -20 on one press, and the next press adds 20 to
                        // reach 0.
                        this.helpScroll += (this.helpScroll < -40)?40:-this.helpScroll;
                        break;
                    case -6:
                        resetState();
                        this.state = 1;
                        SAMidlet.state = SAMidlet.MENU_SCREEN;
                        break;
                }
                break;
            case 3:
                switch (key){
                    // High Scores has no scrolling; only -6 reacts, returning to the menu.
                    case -6:
                        resetState();
                        this.state = 1;
                        SAMidlet.state = SAMidlet.MENU_SCREEN;
                        break;
                }
                break;
        }
    }
}
