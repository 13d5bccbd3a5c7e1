/*
 * Test harness that boots the real MIDlet under MicroEmulator's Headless runner and plays it by
 * feeding key events into the canvas. start waits for the canvas, takes the engine from a private
 * static field and maps the Canvas game actions to this device's key codes; every helper after
 * that depends on those fields. Each tap waits until the game loop has consumed the previous key
 * and then its own, and await polls a condition for up to 20 seconds, so tests move in lockstep
 * with the game thread instead of sleeping for fixed times. Reflection reads dialogs, menu order
 * and the random source that the game keeps private.
 */
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;

import org.microemu.app.Headless;

/**
 * Starts the game the way its users do (MicroEmulator running the MIDlet MyMIDlet, here headless
 * with its record stores in memory), presses the phone's keys on the canvas and reads the game's
 * own fields. Each test class runs in a JVM of its own, so each gets a fresh start.
 */
final class Game {
    /**
     * Raw key codes handed straight to keyPressed, unlike the directions and fire, which are
     * looked up from the canvas at start.
     */
    static final int LEFT_SOFT = -6;
    static final int RIGHT_SOFT = -7;
    static final int KEY_5 = 53;

    static GameCanvas canvas;
    static GameScene engine;
    static int up;
    static int down;
    static int left;
    static int right;
    static int fire;

    private Game() {
    }

    static void start() {
        // Loads MyMIDlet through the system class loader, so the tests and the game share the same
        // static fields.
        Headless.main(new String[] {"--appclassloader", "system", "MyMIDlet"});
        await("the canvas", () -> GameScene.canvas != null);
        canvas = GameScene.canvas;
        // A null owner reads the static field, the engine that the canvas drives.
        engine = (GameScene) field(GameCanvas.class, null, "scene");
        up = canvas.getKeyCode(Canvas.UP);
        down = canvas.getKeyCode(Canvas.DOWN);
        left = canvas.getKeyCode(Canvas.LEFT);
        right = canvas.getKeyCode(Canvas.RIGHT);
        fire = canvas.getKeyCode(Canvas.FIRE);
    }

    /** Starts the game and skips the splash with a key. */
    static void startAtTitle() {
        start();
        tap(fire);
        await("the title menu", () -> GameCanvas.screen == 1);
    }

    /** On the title menu, moves the cursor to the entry with this action code and picks it. */
    static void choose(int action) {
        // The menu's entries are laid out in one of two orders depending on gameEnded, so the
        // action code is matched against the order in force rather than a fixed index.
        byte[] order = (byte[]) field(GameCanvas.class, null, GameScene.gameEnded ? "menuOrderAlt" : "menuOrder");
        while (order[GameCanvas.menuIndex] != action) {
            tap(right);
        }
        tap(fire);
    }

    /** From the title menu: a new game, past the intro and the welcome dialog, on map 0. */
    static void newGame() {
        choose(0);
        await("the intro", () -> GameScene.state == 11);
        tap(fire);
        await("the welcome dialog", () -> GameScene.state == 3);
        closeDialog();
    }

    /** Pages the open dialog to its end. */
    static void closeDialog() {
        // At most 51 presses: the 52nd check, with pages at 51, fails instead of looping on a
        // dialog that never closes.
        for (int pages = 0; GameScene.state == 3; pages++) {
            if (pages > 50) {
                throw new AssertionError("the dialog does not close");
            }
            tap(KEY_5);
        }
    }

    /** The whole text of the open dialog, its entries joined. */
    static String dialogText() {
        StringBuilder text = new StringBuilder();
        for (String[] entry : (String[][]) field(GameCanvas.class, canvas, "dialogs")) {
            // Each entry is a pair whose second string is the shown text, so multi-part dialogs
            // come back as one string.
            text.append(entry[1]);
        }
        return text.toString();
    }

    /** In battle: attacks, the first enemy when asked for a target, until the battle is over. */
    static void fight() {
        while (GameScene.state == 4) {
            tap(fire);
            // Phase 4 is the target prompt; a second fire takes the preselected first enemy.
            if (engine.battlePhase == 4) {
                tap(fire);
            }
            // Waiting for the menu or the end of the battle keeps the next fire from landing
            // during an animation.
            await("the command menu", () -> GameScene.state != 4 || engine.battlePhase == 2);
        }
        // Victory and death both fade out of the battle.
        await("the fade", () -> GameScene.state == 12);
        // Waiting past the fade leaves the caller on whatever screen follows, dialog or game over.
        await("the end of the fade", () -> GameScene.state != 12);
    }

    /** From the world, through the in-game menu's first entry, back to the title menu. */
    static void quitToTitle() {
        tap(LEFT_SOFT);
        tap(fire);
        await("the title menu", () -> GameCanvas.screen == 1);
    }

    /** One press and release, taken by the next tick of the game loop. */
    static void tap(int key) {
        // Waiting first keeps a new press from overwriting one the game loop has not yet read.
        await("no key waiting", () -> GameScene.pendingKey == GameScene.NO_KEY);
        canvas.keyPressed(key);
        canvas.keyReleased(key);
        // The 20 ms pause after the key is consumed lets the game finish reacting before the
        // caller reads its fields.
        await("the key taken", () -> GameScene.pendingKey == GameScene.NO_KEY);
        sleep(20);
    }

    static void tap(int key, int times) {
        for (int i = 0; i < times; i++) {
            tap(key);
        }
    }

    static void await(String what, BooleanSupplier condition) {
        // The limit is 20 seconds measured from the first check; each miss polls again after 5 ms.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            sleep(5);
        }
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** Replaces the game's random numbers with a seeded sequence, so a test can rely on them. */
    static void seed(long seed) {
        try {
            Field f = GameCanvas.class.getDeclaredField("random");
            f.setAccessible(true);
            // A new Random with the same seed always gives the same sequence, which is what makes
            // encounters repeatable.
            f.set(canvas, new java.util.Random(seed));
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** A private field of the game's own classes. */
    static Object field(Class<?> type, Object owner, String name) {
        try {
            Field f = type.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
