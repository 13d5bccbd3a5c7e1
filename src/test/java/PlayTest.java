/*
 * Plays the map, menus, shops, saving and sound through the harness, each test starting from the
 * title menu with a new game or a continue. One game runs for the whole class, so every test must
 * leave it on the title; the After hook backs out of the game screen when a test stops partway.
 * Positions are checked in map pixels after counted key taps, dialogs by their joined text, and
 * saving through the emulator's record store, whose storage manager can be swapped to refuse
 * writes. Sound and pause checks read MyMIDlet's and GameScene's static flags as the canvas is
 * shown and hidden.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.nokia.mid.sound.Sound;

import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.util.MemoryRecordStoreManager;
import org.microemu.util.RecordStoreImpl;

/** Play on the map: each test starts a new game from the title menu and ends on the title. */
public class PlayTest {
    private static GameScene game;

    @BeforeClass
    public static void start() {
        Game.startAtTitle();
        game = Game.engine;
    }

    @After
    public void backToTheTitle() {
        // Screen 6 means a test failed or ended inside the game; closing any dialog and quitting
        // keeps the next test's title-menu start valid.
        if (GameCanvas.screen == 6) {
            Game.closeDialog();
            Game.quitToTitle();
        }
    }

    private static void assertAt(int x, int y) {
        assertEquals("x", x, game.posX);
        assertEquals("y", y, game.posY);
    }

    private static void assertDialog(String text) {
        Game.await("a dialog", () -> GameScene.state == 3);
        assertEquals(text, Game.dialogText());
        Game.closeDialog();
        // Closing must return to the world, state 0, not to a menu or another dialog.
        assertEquals(0, GameScene.state);
    }

    @Test
    public void aNewGameLoadsMap0WithTheHeroAtTheStartAndTheWelcomeDialog() {
        Game.choose(0);
        Game.await("the intro", () -> GameScene.state == 11);
        Game.tap(Game.fire);
        Game.await("the welcome dialog", () -> GameScene.state == 3);
        assertEquals(0, GameScene.mapId);
        assertAt(368, 32);
        assertEquals(0, GameScene.returnState);
        // The welcome text runs over several pages; down pages it and it closes on the world.
        int pages = 0;
        // Alternating down and the 5 key shows that both page the dialog; more than two pages
        // proves it is multi-page.
        while (GameScene.state == 3) {
            Game.tap(pages % 2 == 0 ? Game.down : Game.KEY_5);
            pages++;
        }
        assertTrue(pages > 2);
        assertEquals(0, GameScene.state);
    }

    @Test
    public void theHeroWalksAndIsStoppedByTilesFiguresEdgesAndClosedExits() {
        Game.newGame();
        // A walking figure patrols its row on map 0.
        int walkerX = game.npcX[7];
        // The figure moves by itself with no key pressed, so only the game loop's clock drives it.
        Game.await("the walker's step", () -> game.npcX[7] != walkerX);
        // The exit north to map 1, and back.
        Game.tap(Game.up, 3);
        assertEquals(1, GameScene.mapId);
        assertAt(112, 384);
        Game.tap(Game.down);
        assertEquals(0, GameScene.mapId);
        // Coming back from map 1 places the hero at the top of map 0 at y 10, not at the new-game
        // start.
        assertAt(368, 10);
        Game.tap(Game.right);
        assertAt(376, 10);
        Game.tap(Game.right, 3);
        // The top edge of the map.
        Game.tap(Game.up);
        // A step up at y 10 is refused, so the top edge holds.
        assertAt(400, 10);
        // A house's wall.
        Game.tap(Game.down, 15);
        assertAt(400, 130);
        Game.tap(Game.left);
        // The wall refuses the step but the facing still changes to 3.
        assertAt(400, 130);
        assertEquals(3, game.direction);
        // Its locked door.
        Game.tap(Game.down, 4);
        Game.tap(Game.left, 4);
        Game.tap(Game.up);
        // The door tile blocks the step and the bump opens the locked-door dialog instead.
        assertAt(368, 162);
        assertDialog("门已上锁");
        // A figure standing in the way.
        Game.tap(Game.left, 2);
        Game.tap(Game.down, 15);
        // Fifteen steps down would pass 270; the figure in the way stops the hero there.
        assertAt(352, 270);
        // The camera follows the hero up to the map's edge.
        Game.tap(Game.right, 50);
        // Fifty steps right drive the hero to the east side, and the camera stops at 768 - 1 - 176
        // = 591 instead of following further.
        assertEquals(768 - 1 - 176, game.cameraX);
        // The east exits stay closed before the rescue.
        Game.tap(Game.up, 3);
        Game.tap(Game.right);
        assertAt(752, 246);
        Game.tap(Game.down, 10);
        Game.tap(Game.right);
        assertAt(752, 326);
        // The second east exit also refuses, now with a dialog, and the map stays 0.
        assertDialog("还是先到其它地方看看吧！");
        assertEquals(0, GameScene.mapId);
    }

    @Test
    public void signsAndPassersByAnswerWhenInspected() {
        Game.newGame();
        Game.tap(Game.right, 2);
        Game.tap(Game.fire);
        assertDialog("雁门关");
        Game.tap(Game.down, 4);
        Game.tap(Game.left, 14);
        Game.tap(Game.down, 9);
        assertAt(272, 128);
        Game.tap(Game.fire);
        // The passer-by answers with the first entry of its own dialog table.
        assertDialog(GameCanvas.firstPasserbyDialog[0][1]);
    }

    @Test
    public void aChestGivesMedicineAnItemBoxIsWornAndBothAreThenEmpty() {
        Game.newGame();
        Game.tap(Game.left, 5);
        assertAt(336, 32);
        Game.tap(Game.fire);
        // The first open gives one medicine of index 6; the second open shows the empty-chest text
        // and the count stays 1.
        assertDialog("获得" + GameCanvas.medicineNames[6]);
        assertEquals(1, game.itemCounts[6]);
        Game.tap(Game.fire);
        assertDialog("空箱子");
        assertEquals(1, game.itemCounts[6]);

        Game.tap(Game.down, 2);
        Game.tap(Game.left);
        Game.tap(Game.fire);
        assertDialog("获得" + GameCanvas.weaponNames[3]);
        // The box's contents go straight on as the worn weapon, index 3, and do not become an
        // item.
        assertEquals(3, game.weaponIndex);
        Game.tap(Game.fire);
        assertDialog("空箱子");
    }

    @Test
    public void theInGameMenuShowsStatsUsesItemsAndLeavesForTheTitleWhereContinueResumes() {
        Game.newGame();
        Game.tap(Game.right);
        Game.tap(Game.LEFT_SOFT);
        // The left soft key opens the in-game menu, state 5; down and fire open the stats screen,
        // state 6, whose first line is the hero's name.
        assertEquals(5, GameScene.state);
        Game.tap(Game.down);
        Game.tap(Game.fire);
        assertEquals(6, GameScene.state);
        assertEquals("龙飞", ((java.util.Vector<?>) Game.field(GameCanvas.class, Game.canvas, "lines")).elementAt(0));
        Game.tap(Game.RIGHT_SOFT);
        assertEquals(5, GameScene.state);

        game.hp = 300;
        Game.tap(Game.down);
        Game.tap(Game.fire);
        assertEquals(7, GameScene.state);
        Game.tap(Game.fire);
        Game.await("the item's message", () -> GameScene.state == 3);
        // The first medicine heals 200 here too, 300 to 500, and the stack falls from 5 to 4.
        assertEquals("当前气血--500", Game.dialogText());
        assertEquals(500, game.hp);
        assertEquals(4, game.itemCounts[0]);
        Game.closeDialog();
        // After the message the item list stays open, state 7, so more can be used before backing
        // out.
        assertEquals(7, GameScene.state);
        Game.tap(Game.RIGHT_SOFT);
        assertEquals(5, GameScene.state);

        Game.tap(Game.up, 2);
        Game.tap(Game.fire);
        Game.await("the title menu", () -> GameCanvas.screen == 1);
        // Leaving through the menu sets gameEnded, which switches the title to the other entry
        // order with continue first.
        assertTrue(GameScene.gameEnded);
        assertEquals("继续 is listed first", 0, GameCanvas.menuIndex);
        Game.choose(1);
        Game.await("the game again", () -> GameCanvas.screen == 6);
        assertEquals(0, GameScene.state);
        // Continuing restores the same position, hp and items, so leaving kept the game in memory
        // rather than resetting it.
        assertAt(376, 32);
        assertEquals(500, game.hp);
        assertEquals(4, game.itemCounts[0]);
    }

    @Test
    public void aSaveIsReadBackFromTheTitleAfterTheGameChanged() throws Exception {
        Game.newGame();
        Game.tap(Game.right);
        game.weaponIndex = 2;
        game.armorIndex = 5;
        Game.tap(Game.LEFT_SOFT);
        Game.tap(Game.down, 3);
        Game.tap(Game.fire);
        // saveStep 1 is the result box; the 5 key closes it back to the world.
        Game.await("the save", () -> game.saveStep == 1);
        assertFalse(game.saveFailed);
        Game.tap(Game.KEY_5);
        assertEquals(0, GameScene.state);
        // The save writes exactly one record into the xzharchive store, which the emulator holds
        // in memory.
        RecordStore store = RecordStore.openRecordStore("xzharchive", false);
        assertEquals(1, store.getNumRecords());
        store.closeRecordStore();

        Game.tap(Game.up, 3);
        assertEquals(1, GameScene.mapId);
        // Moving to map 1 and changing money and gear after saving lets the load prove it reads
        // the record, not the live fields.
        game.money = 7;
        game.weaponIndex = -1;
        game.armorIndex = -1;
        Game.quitToTitle();
        Game.choose(6);
        Game.await("the loaded game", () -> GameCanvas.screen == 6 && GameScene.state == 0);
        assertEquals(0, GameScene.mapId);
        assertAt(376, 32);
        assertEquals(200, game.money);
        // Loading restores map 0's width too, so the map itself is rebuilt from the saved map id.
        assertEquals(48, game.mapWidth);
        assertEquals("the weapon worn", 2, game.weaponIndex);
        assertEquals("the armour worn", 5, game.armorIndex);
    }

    @Test
    public void aSaveThatTheFullStorageRefusesSaysItFailed() {
        Game.newGame();
        Common emulator = (Common) MIDletBridge.getMicroEmulator();
        RecordStoreManager stores = emulator.getRecordStoreManager();
        // A manager reporting no free space makes the game's write fail; the finally block puts
        // the real manager back so later saves in this class still work.
        emulator.setRecordStoreManager(new MemoryRecordStoreManager() {
            @Override
            public int getSizeAvailable(RecordStoreImpl store) {
                return 0;
            }
        });
        try {
            Game.tap(Game.LEFT_SOFT);
            Game.tap(Game.down, 3);
            Game.tap(Game.fire);
            Game.await("the save", () -> game.saveStep == 1);
        } finally {
            emulator.setRecordStoreManager(stores);
        }
        Game.tap(Game.KEY_5);
        assertEquals(0, GameScene.state);
        // saveFailed is set only when the box reports the failure, yet closing it still returns to
        // the world.
        assertTrue("the box said 存盘失败", game.saveFailed);
    }

    @Test
    public void thePharmacyAndTheWeaponShopSellForMoney() {
        Game.newGame();
        Game.tap(Game.right, 18);
        Game.tap(Game.down, 35);
        Game.tap(Game.up, 2);
        // The walk down into the town ends in the pharmacy, map 13.
        assertEquals(13, GameScene.mapId);
        Game.tap(Game.left, 4);
        Game.tap(Game.up, 16);
        Game.tap(Game.fire);
        assertEquals(GameCanvas.pharmacyDialog[0][1], Game.dialogText());
        Game.closeDialog();
        // State 9 is the pharmacy's buying loop, where each fire buys one medicine.
        assertEquals(9, GameScene.state);
        Game.tap(Game.fire);
        assertEquals("购买了金疮药 * 1，价格--100", Game.dialogText());
        Game.closeDialog();
        Game.tap(Game.fire);
        Game.closeDialog();
        // Two buys at 100 take money from 200 to 0 and the stack from 5 to 7; the third is refused
        // and changes nothing.
        assertEquals(0, game.money);
        assertEquals(7, game.itemCounts[0]);
        Game.tap(Game.fire);
        assertEquals("银两不足", Game.dialogText());
        Game.closeDialog();
        assertEquals(7, game.itemCounts[0]);
        Game.tap(Game.RIGHT_SOFT);
        assertEquals(0, GameScene.state);

        Game.tap(Game.right, 2);
        Game.tap(Game.down, 17);
        assertEquals(0, GameScene.mapId);
        Game.tap(Game.left, 44);
        Game.tap(Game.down, 27);
        Game.tap(Game.up, 2);
        assertEquals(14, GameScene.mapId);
        Game.tap(Game.right);
        Game.tap(Game.up, 11);
        Game.tap(Game.fire);
        assertEquals(GameCanvas.weaponShopDialog[0][1], Game.dialogText());
        Game.closeDialog();
        // State 10 is the weapon shop, where 200 is not enough for the first weapon.
        assertEquals(10, GameScene.state);
        Game.tap(Game.fire);
        assertEquals("银两不足", Game.dialogText());
        Game.closeDialog();
        game.money = 600;
        Game.tap(Game.fire);
        Game.closeDialog();
        // With 600 the purchase costs 500, leaving 100, and puts weapon 0 on.
        assertEquals(100, game.money);
        assertEquals(0, game.weaponIndex);
        Game.tap(Game.RIGHT_SOFT);
    }

    @Test
    public void theMelodyPlaysOnlyInTheWorldAndOnlyWithSoundOn() {
        Game.newGame();
        // The melody starts only after the new game reaches the world, so this waits until it is
        // playing.
        Game.await("the melody", () -> MyMIDlet.sound != null && MyMIDlet.sound.getState() == Sound.SOUND_PLAYING);
        Game.tap(Game.LEFT_SOFT);
        // Opening the menu stops the sound and releases it to null; backing out starts a new one.
        Game.await("the melody stopped", () -> MyMIDlet.sound == null);
        Game.tap(Game.RIGHT_SOFT);
        Game.await("the melody", () -> MyMIDlet.sound != null);
        Game.quitToTitle();
        assertNull(MyMIDlet.sound);

        Game.choose(2);
        // choose(2) opens the entry that holds the sound setting, and this fire turns soundOn off.
        Game.tap(Game.fire);
        assertFalse(MyMIDlet.soundOn);
        Game.tap(Game.RIGHT_SOFT);
        Game.choose(1);
        Game.await("the game again", () -> GameCanvas.screen == 6);
        Game.sleep(500);
        // Half a second in the world with sound off still makes no melody.
        assertNull(MyMIDlet.sound);
        Game.quitToTitle();
        Game.choose(2);
        // The second fire turns sound back on, so later tests in this class find it as they
        // expect.
        Game.tap(Game.fire);
        Game.tap(Game.RIGHT_SOFT);
        assertTrue(MyMIDlet.soundOn);
    }

    @Test
    public void hidingTheCanvasPausesPlayButNotTheIntro() {
        Game.choose(0);
        Game.await("the intro", () -> GameScene.state == 11);
        Game.canvas.hideNotify();
        // Hiding during the intro sets no pause, so the intro still takes the fire press.
        assertFalse(GameScene.paused);
        Game.tap(Game.fire);
        Game.await("the welcome dialog", () -> GameScene.state == 3);
        Game.closeDialog();

        Game.canvas.hideNotify();
        assertTrue(GameScene.paused);
        // While paused, a right tap is consumed but the hero stays at 368.
        Game.tap(Game.right);
        assertEquals(368, game.posX);
        Game.tap(Game.LEFT_SOFT);
        // The left soft key ends the pause, and the next right moves the hero by one step to 376.
        assertFalse(GameScene.paused);
        Game.tap(Game.right);
        assertEquals(376, game.posX);

        Game.canvas.hideNotify();
        // The right soft key while paused goes straight to the title and clears the pause, so a
        // later game does not start frozen.
        Game.tap(Game.RIGHT_SOFT);
        Game.await("the title menu", () -> GameCanvas.screen == 1);
        assertFalse(GameScene.paused);
    }
}
