/*
 * Runs the game's frame loop and routes key input by the global screen state in SAMidlet. The
 * constructor switches to full screen, takes the canvas Graphics and starts a thread on run().
 * That loop paints the splash, menu, game or pages view into that Graphics, flushes it, then
 * sleeps 50 ms. Key callbacks come on the platform's event thread alongside that loop and pass to
 * the menu or game according to the same state.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {

    private boolean running = true;
    Graphics graphics;
    long lastGcTime = 0;
    private Thread gameThread;

    public GameScreen() {
        // Passing false keeps key events coming to keyPressed, keyReleased and keyRepeated.
        super(false);
        // Full-screen mode gives the canvas a new buffer, so the Graphics is taken after it.
        setFullScreenMode(true);
        graphics = getGraphics();

        // The loop starts at once, so SAMidlet.game and SAMidlet.menu must already exist when this
        // constructor runs.
        gameThread = new Thread(this);
        gameThread.start();
    }

    protected final void hideNotify() {
        switch (SAMidlet.state) {
        case SAMidlet.INGAME_SCREEN:
                switch (SAMidlet.game.screenState) {
                case 1:
                    // switch the running game to phase 10 when the screen is hidden
                    SAMidlet.game.screenState = 10;
                    SAMidlet.game.savePhase = 0;
                    break;
                }
            break;
        }
    }

    protected final void keyRepeated(int keyCode) {
        switch (SAMidlet.state) {
        case SAMidlet.MENU_SCREEN:
            // In the menu, held keys repeat only on item 2, the Level row.
            switch (SAMidlet.midlet.selectedItem) {
            case 2:
                SAMidlet.menu.handleKeyPress(keyCode);
                break;
            }
            break;
        case SAMidlet.PAGES_SCREEN:
            SAMidlet.menu.handleScrollKey(keyCode);
            break;
        case SAMidlet.INGAME_SCREEN:
            SAMidlet.game.onKeyRepeated(keyCode);
            break;
        }
    }

    protected final void keyReleased(int keyCode) {
        switch (SAMidlet.state) {
        case SAMidlet.INGAME_SCREEN:
            SAMidlet.game.onKeyReleased(keyCode);
            break;
        }
    }

    /**
     * In the splash state no case matches, so keys pressed while loading are dropped.
     */
    protected final void keyPressed(int keyCode) {
        switch (SAMidlet.state) {
        case SAMidlet.MENU_SCREEN:
            SAMidlet.menu.handleKeyPress(keyCode);
            break;
        case SAMidlet.INGAME_SCREEN:
            SAMidlet.game.handleGameKey(keyCode);
            break;
        case SAMidlet.PAGES_SCREEN:
            SAMidlet.menu.handleScrollKey(keyCode);
                break;
        }
    }

    public final void run() {
        lastGcTime = System.currentTimeMillis();
        while (running) {
            // The clip is reset every frame so a clip left by the previous frame's drawing cannot
            // hide part of this one.
            graphics.setClip(0, 0, SAMidlet.screenWidth, SAMidlet.screenHeight);

            switch (SAMidlet.state) {
            case SAMidlet.SPLASH_SCREEN:
                // This branch runs once: it loads the background and saved data, then moves to the
                // menu, which the next pass paints.
                SAMidlet.midlet.backgroundSprite = GraphicsHelper.createSprite("/images/bg.png", 1, 1);
                SAMidlet.midlet.backgroundSprite.setPosition(0, 0);

                lastGcTime = System.currentTimeMillis();

                GraphicsHelper.loadGame();
                SAMidlet.state = SAMidlet.MENU_SCREEN;
                break;
            case SAMidlet.MENU_SCREEN:
                SAMidlet.menu.updateAndPaint();
                break;
            case SAMidlet.INGAME_SCREEN:
                SAMidlet.game.updateFrame();
                break;
            case SAMidlet.PAGES_SCREEN:
                SAMidlet.menu.paintScreen();
                break;
            }

            // Once 20 000 ms or more have passed since the last collection, for example 20 050, a
            // collection is forced and the timer restarts.
            if (System.currentTimeMillis() - lastGcTime > 20000) {
                System.gc();
                lastGcTime = System.currentTimeMillis();
            }
            flushGraphics();
            try {
                // Sleeping 50 ms after each flush holds the loop to about 20 frames per second at
                // most.
                Thread.sleep(50);
            } catch (Exception e) {
            }
        }
    }
}
