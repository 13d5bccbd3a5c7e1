/*
 * Drives the title side of the game through key taps on one instance started for the whole class.
 * The test methods run in name order: the splash test must come first while the splash is still
 * up, and help and about comes before the menu walk. Each test leaves screen 1 with menuIndex 0
 * for the next one and sets menuIndex directly when it needs a given entry. The options test
 * writes the sound setting to the "optiondb" record store and then checks that loadOption reads it
 * back.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The title side: the splash skipped by a key, the menu and the screens it opens. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TitleTest {
    /**
     * The game is started once for all the tests, so the splash is still showing only for the
     * first test by name.
     */
    @BeforeClass
    public static void start() {
        Game.start();
    }

    /**
     * Reads the help screen's scroll position; the field holds a byte.
     */
    private static byte scrollTop() {
        return (Byte) Game.field(GameCanvas.class, Game.canvas, "scrollTop");
    }

    /** Runs first: the splash is still up. */
    @Test
    public void aKeySkipsTheSplash() {
        assertEquals(0, GameCanvas.screen);
        Game.tap(Game.KEY_5);
        Game.await("the title menu", () -> GameCanvas.screen == 1);
        // A tick count under 50 shows that the key cut the splash short instead of the splash
        // timing out.
        assertTrue((Integer) Game.field(GameCanvas.class, Game.canvas, "splashTicks") < 50);
        assertEquals(0, GameCanvas.menuIndex);
    }

    @Test
    public void leftAndRightCycleTheMenuAndEachEntryOpensItsScreen() {
        // Left from entry 0 wraps to 5, so the menu has six entries, 0 to 5.
        Game.tap(Game.left);
        assertEquals(5, GameCanvas.menuIndex);
        Game.tap(Game.right);
        assertEquals(0, GameCanvas.menuIndex);

        // New game: the intro text; the right soft key goes back.
        Game.tap(Game.fire);
        Game.await("the intro", () -> GameCanvas.screen == 6 && GameScene.state == 11);
        Game.tap(Game.RIGHT_SOFT);
        Game.await("the title menu", () -> GameCanvas.screen == 1);

        // Load with no save: "没有存档", and any key returns.
        Game.tap(Game.right);
        // At entry 1 the left soft key, not fire, opens the load screen; loadStatus 1 is the
        // no-save case.
        Game.tap(Game.LEFT_SOFT);
        Game.await("the load screen", () -> GameCanvas.screen == 6 && GameScene.state == 13);
        assertEquals(1, Game.engine.loadStatus);
        Game.tap(Game.KEY_5);
        Game.await("the title menu", () -> GameCanvas.screen == 1);

        // Entry 2 opens the options, screen 2.
        Game.tap(Game.right);
        Game.tap(Game.fire);
        assertEquals(2, GameCanvas.screen);
        Game.tap(Game.RIGHT_SOFT);
        assertEquals(1, GameCanvas.screen);

        // Entry 3 opens help, screen 4, and fire closes it as well as the soft key.
        Game.tap(Game.right);
        Game.tap(Game.fire);
        assertEquals(4, GameCanvas.screen);
        Game.tap(Game.fire);
        assertEquals(1, GameCanvas.screen);

        // Entry 4 opens about, screen 5.
        Game.tap(Game.right);
        Game.tap(Game.fire);
        assertEquals(5, GameCanvas.screen);
        Game.tap(Game.RIGHT_SOFT);
        assertEquals(1, GameCanvas.screen);

        // From entry 4, two steps right reach 5 and then wrap to 0.
        Game.tap(Game.right);
        Game.tap(Game.right);
        assertEquals("the menu wraps after its last entry", 0, GameCanvas.menuIndex);
        assertFalse("继续 is not listed before a game was left", GameScene.gameEnded);
    }

    @Test
    public void helpAndAboutScrollAndGoBack() throws Exception {
        GameCanvas.menuIndex = 3;
        Game.tap(Game.fire);
        assertEquals(4, GameCanvas.screen);
        // Each down tap scrolls one line: 3 taps give 3, then one up gives 2.
        Game.tap(Game.down, 3);
        assertEquals(3, scrollTop());
        Game.tap(Game.up);
        assertEquals(2, scrollTop());
        Game.tap(Game.RIGHT_SOFT);
        assertEquals(1, GameCanvas.screen);

        // About fits on one screen, so it does not scroll; it opens at the top again.
        Game.tap(Game.right);
        Game.tap(Game.fire);
        assertEquals(5, GameCanvas.screen);
        assertEquals(0, scrollTop());
        Game.tap(Game.down);
        assertEquals(0, scrollTop());
        // Any key, here 5, closes about.
        Game.tap(Game.KEY_5);
        assertEquals(1, GameCanvas.screen);
        GameCanvas.menuIndex = 0;
    }

    @Test
    public void optionsToggleSoundStoreItAndTheNextStartReadsItBack() throws Exception {
        // Sound is on by default, as long as no earlier run left an off value in the store.
        assertTrue(MyMIDlet.soundOn);
        GameCanvas.menuIndex = 2;
        Game.tap(Game.fire);
        assertEquals(2, GameCanvas.screen);
        Game.tap(Game.fire);
        assertFalse(MyMIDlet.soundOn);
        // With createIfNecessary false, opening fails if the toggle did not create the store.
        RecordStore store = RecordStore.openRecordStore("optiondb", false);
        assertEquals(1, store.getNumRecords());
        // The single record's first byte, 0, holds the off state.
        assertEquals(0, store.enumerateRecords(null, null, false).nextRecord()[0]);
        store.closeRecordStore();

        // The next start begins with the default, and MyMIDlet's constructor reads the store.
        MyMIDlet.soundOn = true;
        MyMIDlet.loadOption();
        assertFalse(MyMIDlet.soundOn);

        // The left soft key toggles the sound back on and stores it; loading over a false value
        // proves the store now holds on.
        Game.tap(Game.LEFT_SOFT);
        assertTrue(MyMIDlet.soundOn);
        MyMIDlet.soundOn = false;
        MyMIDlet.loadOption();
        assertTrue(MyMIDlet.soundOn);
        Game.tap(Game.RIGHT_SOFT);
        assertEquals(1, GameCanvas.screen);
        GameCanvas.menuIndex = 0;
    }
}
