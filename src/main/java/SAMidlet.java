/*
 * Starts the MIDlet. On first start it builds the game, menu and screen, shows the screen and sets
 * the splash state. Static fields hold the shared objects and screen state that other classes
 * reach through SAMidlet. Instance fields hold the high-score table, settings and shared sprites
 * that the storage code saves and loads.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.midlet.MIDlet;

public class SAMidlet extends MIDlet {

    public SAMidlet() {
        // Set as the instance is built, so other code can reach it through the static field from
        // startApp on.
        midlet = this;
    }

    /**
     * The game and menu must exist before GameScreen is built, because its constructor starts the
     * thread whose splash step loads saved data into them. The phone calls startApp again on
     * resuming after pauseApp; the running game, menu and frame loop are kept then.
     */
    public void startApp() {
        if (canvas != null) {
            return;
        }
        game = new Game();
        menu = new MenuScreen();
        menu.loadSprites();
        try {
            logoImage = Image.createImage("/images/gl.png");
        } catch (Exception e) {
            e.printStackTrace();
        }

        canvas = new GameScreen();
        canvas.setFullScreenMode(true);
        getDisplay().setCurrent(canvas);

        // state already starts as SPLASH_SCREEN, so the thread begun in GameScreen's constructor
        // takes the splash step even before this line runs.
        state = SPLASH_SCREEN;
    }

    public void pauseApp() {}

    public void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }


    static SAMidlet midlet = null;
    static GameScreen canvas = null;
    static Game game = null;
    static MenuScreen menu = null;

    static short state = SAMidlet.SPLASH_SCREEN;

    short selectedItem = 1;

    static int screenWidth = 240;
    static int screenHeight = 320;

    byte resumable = 0;
    short vibrationOn = 0;
    short mode = 0;

    private Sprite[] splashSprites = new Sprite[1];

    Sprite samuraiSprite = null;
    Sprite backgroundSprite = null;
    Sprite panelSprite = null;
    Sprite barSprite = null;
    Sprite effectSprite = null;
    Sprite pieceSprite = null;

    private Image splashImage = null;

    Image logoImage = null;

    static final short SPLASH_SCREEN = 0;
    static final short MENU_SCREEN = 1;
    static final short INGAME_SCREEN = 2;
    static final short PAGES_SCREEN = 3;

    /**
     * Defaults shown when no save exists; loadGame and showHighScores overwrite both tables from
     * the saved record.
     */
    int[] highScores = {
        30500, 22300, 15000, 12340, 8760, 7500, 5500, 2500, 1250, 750
    };

    String[] highScoreNames = {
        "ACE", "BZT", "GUY", "JOE", "MAN", "PAC", "TRY", "KEN", "RYU", "ZAG"
    };

    /**
     * splashSprites has one slot, so index must be 0.
     */
    public final void getSplashSprite(byte[] data, int length, int index) {
        this.splashImage = Image.createImage(data, 0, length);
        this.splashSprites[index] = new Sprite(this.splashImage);
    }

    public Display getDisplay() {
        return Display.getDisplay(this);
    }

    public void vibrate(int duration) {
        // Vibrates only when the saved setting is exactly 1.
        if (this.vibrationOn == 1) {
            Display.getDisplay(this).vibrate(duration);
        }
    }

}
