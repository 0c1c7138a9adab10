import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Random;
import java.util.function.BooleanSupplier;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Test helper: starts SAMidlet in MicroEmulator's headless 240x320 device inside this JVM and
 * drives it through the canvas callbacks the host calls. The frame loop runs on its own thread,
 * so every check waits on state with a deadline.
 */
final class Host {

    static void start() {
        System.setProperty("java.awt.headless", "true");
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
                "--device", "org/microemu/device/large/device.xml", "SAMidlet"});
        waitFor("the splash to hand over to the menu", () -> SAMidlet.state == SAMidlet.MENU_SCREEN);
    }

    /**
     * Starts the MIDlet class again through the host, as the phone does on its next launch, in a
     * new VM: the ended MIDlet's frame loop is stopped and the screen state and canvas put back
     * to their initial values first, since this JVM keeps them. A loop left waiting for a repaint
     * that the ended MIDlet never gets can't be stopped, and can't run either.
     */
    @SuppressWarnings("deprecation")
    static void restart() throws Exception {
        Thread loop = (Thread) get(SAMidlet.canvas, "gameThread");
        loop.stop();
        loop.join(2000);
        SAMidlet.state = SAMidlet.SPLASH_SCREEN;
        SAMidlet.canvas = null;
        Field instance = Common.class.getDeclaredField("instance");
        instance.setAccessible(true);
        Method startMidlet = Common.class.getDeclaredMethod("startMidlet", Class.class,
                org.microemu.MIDletAccess.class);
        startMidlet.setAccessible(true);
        startMidlet.invoke(instance.get(null), SAMidlet.class, MIDletBridge.getMIDletAccess());
    }

    /**
     * pickNextShape shuffles with seven draws and picks with an eighth: draws 0 to 6 leave the bag
     * in order, so the eighth, shape - 1, picks that shape.
     */
    static void useShape(final int shape) {
        GraphicsHelper.random = new Random() {
            private int draw = 0;

            public int nextInt() {
                int n = draw++ % 8;
                return n < 7 ? n : shape - 1;
            }
        };
    }

    static void waitFor(String what, BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                fail("timed out waiting for " + what);
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    static void key(int code) {
        SAMidlet.canvas.keyPressed(code);
        SAMidlet.canvas.keyReleased(code);
    }

    static Object get(Object owner, String name) {
        try {
            Class<?> type = owner instanceof Class ? (Class<?>) owner : owner.getClass();
            Field f = type.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(owner instanceof Class ? null : owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static short menuState() {
        return (Short) get(SAMidlet.menu, "state");
    }

    static String middleRow() {
        return ((String[]) get(SAMidlet.menu, "menuItems"))[2];
    }

    /** Presses a key on the idle menu and waits for the menu to be idle again. */
    static void menuKey(int code) {
        waitFor("the idle menu", () -> menuState() == 3);
        key(code);
        waitFor("the idle menu after key " + code, () -> menuState() == 3);
    }

    /** From the "Press any key..." prompt, opens the menu. */
    static void openMenu() {
        waitFor("the prompt", () -> menuState() == 0);
        key(-5);
        waitFor("the open menu", () -> menuState() == 3);
    }

    /** Selects the menu's middle row once the menu is idle. */
    static void select() {
        waitFor("the idle menu", () -> menuState() == 3);
        key(-5);
    }

    static void newGame(int s) {
        useShape(s);
        openMenu();
        select();
        waitForPlay();
    }

    static void waitForPlay() {
        waitFor("a piece in play", () -> SAMidlet.state == SAMidlet.INGAME_SCREEN
                && SAMidlet.game.screenState == 1);
    }

    static short pieceRow() {
        return (Short) get(SAMidlet.game, "pieceRow");
    }

    /** A copy of the moving piece's four cells as column,row pairs, rows counted from pieceRow. */
    static short[] block() {
        return ((short[]) get(Game.class, "currentBlock")).clone();
    }

    static int leftmost() {
        short[] p = block();
        return Math.min(Math.min(p[0], p[2]), Math.min(p[4], p[6]));
    }

    static int rightmost() {
        short[] p = block();
        return Math.max(Math.max(p[0], p[2]), Math.max(p[4], p[6]));
    }

    /** Settles cells with tile 1 on the board, as landed pieces leave them. */
    static void settle(int row, int... columns) {
        for (int c : columns) {
            SAMidlet.game.boardLayer.setCell(c, row, 1);
        }
    }

    static boolean rowEmpty(int row) {
        for (int c = 0; c < 10; c++) {
            if (SAMidlet.game.boardLayer.getCell(c, row) != 0) {
                return false;
            }
        }
        return true;
    }
}
