/*
 * Plays a new game to its end on the real maps, moving only by key taps and checking the story
 * flags and the dialog texts along the way. The helpers all wait on GameScene.state: 3 for a
 * dialog, 4 for a battle and 1 for the ending credits. Every move depends on the player's exact
 * position, so the tap counts must change whenever a map or a spawn point changes. The steps must
 * run in this order, because each story flag opens the next exit or event.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The whole story, played with keys on the maps of res.map, from a new game to the credits. */
public class StoryTest {
    /**
     * Set once the title screen is up, so that the helpers can read the battle fields of the
     * running engine.
     */
    private static GameScene game;

    private static void tap(int key, int times) {
        Game.tap(key, times);
    }

    /**
     * Waits for any dialog, compares its whole text, then closes it, so the next step starts with
     * no dialog open; a text that differs by one character fails.
     */
    private static void expect(String text) {
        Game.await("a dialog", () -> GameScene.state == 3);
        assertEquals(text, Game.dialogText());
        Game.closeDialog();
    }

    /**
     * Only the second string of each pair is appended, with no separator, so the expected text
     * equals the concatenated lines as the dialog shows them.
     */
    private static void expect(String[][] dialog) {
        StringBuilder text = new StringBuilder();
        for (String[] entry : dialog) {
            text.append(entry[1]);
        }
        expect(text.toString());
    }

    /** A story fight: no fleeing from it, and it is won. */
    private static void win(int enemyType) {
        // Checks which enemy the story started and that retreat is off before fighting, so a
        // random encounter in its place would fail here instead of later.
        Game.await("the battle", () -> GameScene.state == 4);
        assertEquals(enemyType, game.enemyType);
        assertFalse(game.allowRetreat);
        Game.fight();
        // The fight result arrives as a normal dialog, state 3, and its text starts with the
        // victory words.
        Game.await("the result", () -> GameScene.state == 3);
        assertTrue(Game.dialogText().startsWith("击败敌人"));
        Game.closeDialog();
    }

    private static void assertMap(int mapId) {
        // Also waits for loading to finish, because taps sent while the map is still loading would
        // be lost and every later step count would be wrong.
        Game.await("map " + mapId, () -> GameScene.mapId == mapId && !GameScene.loading);
    }

    @Test
    public void theStoryRunsFromTheFirstRescueToTheEndingCredits() {
        Game.startAtTitle();
        game = Game.engine;
        Game.newGame();
        // The hard fights must not hang on luck; level 15 also keeps level-ups out of the way.
        game.level = 15;
        // These values are set after newGame, which would otherwise overwrite them with the
        // starting stats.
        game.strength = 600;
        game.hp = 99999;
        // The key codes are copied into locals only to keep the many tap calls short.
        int up = Game.up;
        int down = Game.down;
        int left = Game.left;
        int right = Game.right;

        // Map 1: the mysterious man.
        tap(up, 3);
        assertMap(1);
        tap(up, 8);
        tap(Game.fire, 1);
        expect(GameCanvas.mysteriousManDialog);
        assertEquals(1, game.mysteriousManMet);
        tap(right, 3);
        tap(up, 37);
        assertMap(2);
        // Map 2: the abbot; leaving before the rescue is refused, leaving after it opens map 0.
        tap(down, 1);
        expect(GameCanvas.longFeiCarefulDialog);
        tap(up, 8);
        tap(Game.fire, 1);
        expect(GameCanvas.rescueDialog);
        assertEquals(1, game.rescueQuest);
        tap(down, 9);
        assertMap(1);
        // Progress only becomes 1 once map 1 is reached after the rescue.
        assertEquals(1, game.progress);
        tap(down, 43);
        assertMap(0);

        // Maps 3 and 4, then map 5.
        tap(right, 42);
        tap(up, 1);
        assertMap(3);
        assertEquals(1, game.gateOpened);
        tap(right, 7);
        tap(up, 47);
        assertMap(4);
        assertEquals(1, game.guardTalked);
        tap(down, 1);
        assertMap(3);
        tap(left, 8);
        tap(down, 45);
        assertMap(0);
        tap(right, 6);
        tap(down, 14);
        tap(right, 1);
        assertMap(5);
        assertEquals(1, game.gateUnlocked);
        tap(left, 1);
        assertMap(0);

        // Map 7: the key; map 6: the cell, its fight and the monks.
        tap(down, 24);
        tap(right, 1);
        assertMap(7);
        tap(up, 34);
        tap(right, 38);
        expect("得到一把钥匙！");
        assertEquals(1, game.keyFound);
        tap(left, 24);
        tap(up, 7);
        assertMap(6);
        tap(up, 18);
        tap(left, 16);
        expect(GameCanvas.banditDialog);
        // The cell fight starts straight after the bandit dialog closes, with no move in between.
        Game.await("the battle", () -> GameScene.state == 4);
        // Three steps right and fire pick another battle option; the refusal message shows, and
        // the state check confirms the battle is still running.
        tap(right, 3);
        tap(Game.fire, 1);
        expect("无处可逃，只好先打败他们！");
        assertEquals(4, GameScene.state);
        // The three left taps go back to the first option before win fights.
        tap(left, 3);
        win(1);
        expect(GameCanvas.banditLeaderDialog);
        // The jail flag reaches 3 here, not 1, after the fight and the leader's dialog.
        assertEquals(3, game.jailOpened);
        tap(right, 15);
        tap(down, 19);
        assertMap(7);
        tap(down, 40);
        tap(left, 12);
        assertMap(0);

        // Map 8: the girl, her fight and thanks, then map 9 and its book.
        tap(down, 42);
        tap(left, 22);
        tap(down, 1);
        assertMap(8);
        tap(up, 1);
        expect(GameCanvas.gateLeaderDialog);
        tap(right, 14);
        tap(down, 16);
        tap(up, 1);
        expect(GameCanvas.girlDialog);
        win(1);
        expect(GameCanvas.girlThanksDialog);
        // After the thanks the game moves to map 9 by itself, with no key pressed.
        assertMap(9);
        assertEquals(4, game.treasureStage);
        tap(up, 20);
        tap(left, 12);
        tap(Game.fire, 1);
        expect(GameCanvas.enemyDialog);
        assertEquals(1, game.bookFound);
        tap(right, 12);
        tap(down, 21);
        assertMap(8);
        tap(left, 12);
        tap(up, 9);
        assertMap(0);

        // Map 10: the temple figure and its fight.
        tap(left, 62);
        tap(down, 1);
        assertMap(10);
        tap(up, 1);
        expect(GameCanvas.bossDialog);
        tap(down, 11);
        tap(left, 28);
        tap(Game.fire, 1);
        expect(GameCanvas.bossLastDialog);
        win(2);
        expect(GameCanvas.bossFinalDialog);
        assertEquals(3, game.bossStage);
        tap(right, 28);
        tap(up, 12);
        assertMap(0);

        // Map 0's west exit with every flag done; map 11: Heroes Gate.
        tap(up, 66);
        tap(left, 10);
        assertMap(11);
        // Reaching map 11 needs every earlier flag done, which progress 3 confirms.
        assertEquals(3, game.progress);
        tap(right, 1);
        expect(GameCanvas.killingIntentDialog);
        tap(left, 10);
        // A level-up earned by this fight waits until the story's dialog has shown.
        game.level = 14;
        // One experience point short, so the exp from this fight forces exactly one level-up.
        game.exp = game.expNext - 1;
        tap(Game.fire, 1);
        expect(GameCanvas.armorMeetDialog);
        win(3);
        expect(GameCanvas.dreamDialog);
        assertEquals(3, game.armorQuest);
        // The level-up message comes only after the dream dialog, as required above.
        expect("恭喜您升了一级，现在等级为13");
        // Fire on the same spot speaks to the figure a second time and gives its second dialog.
        tap(Game.fire, 1);
        expect(GameCanvas.armorAgainDialog);
        tap(right, 11);
        assertMap(0);

        // Map 12: the villain, the final fight, then the ending credits and the title.
        tap(right, 4);
        tap(up, 16);
        assertMap(12);
        tap(down, 1);
        expect(GameCanvas.blackHandDialog);
        tap(up, 8);
        tap(Game.fire, 1);
        expect(GameCanvas.villainDialog);
        win(4);
        expect(GameCanvas.villainDefeatDialog);
        expect(GameCanvas.missionDoneDialog);
        assertEquals(4, game.swordQuest);
        // After the last dialog the game shows the credits, then returns to the title menu by
        // itself.
        Game.await("the ending credits", () -> GameScene.state == 1);
        Game.await("the title menu", () -> GameCanvas.screen == 1);
    }
}
