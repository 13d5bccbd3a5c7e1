/*
 * Drives whole battles through the headless emulator and checks the engine's fields after each
 * step. The shared game is started once at the title, and each test begins by calling encounter
 * with a seed, which plays a new game into a battle with a known enemy layout. Tests then act
 * through the command menu, wait on state changes, and leave through quitToTitle or fleeToTheTitle
 * so that the next test again starts from the title menu. Tests poke hp, exp and mp directly so
 * that the outcome does not depend on the hero's starting stats.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Battles from the encounter zone on map 1's row 23, each from a new game. */
public class BattleTest {
    /**
     * The engine every test reads and writes; it is the same object for all tests in this class,
     * so state left by one test carries into the next unless the test returns to the title.
     */
    private static GameScene game;

    @BeforeClass
    public static void start() {
        Game.startAtTitle();
        game = Game.engine;
    }

    /** From the title: a new game, map 1, more than 20 moves below the zone, then a step into it. */
    private static void encounter(long seed) {
        Game.newGame();
        Game.tap(Game.up, 3);
        Game.tap(Game.right, 7);
        // Alternating left and right by the parity of walkCount keeps the hero on the same spot
        // while the counter climbs; the loop stops at 21 moves, which is what the method's
        // contract needs before the step.
        while (game.walkCount <= 20) {
            Game.tap(game.walkCount % 2 == 0 ? Game.left : Game.right);
        }
        // State 0 confirms no encounter fired during the shuffle, so the step below is the first
        // chance.
        assertEquals(0, GameScene.state);
        // Seeding just before the step makes the encounter roll and the enemy count come from a
        // known sequence, so seed 1 gives two enemies and seed 5 one.
        Game.seed(seed);
        Game.tap(Game.up);
        Game.await("the encounter", () -> GameScene.state == 3);
        assertEquals("出现了" + game.enemyCount + "个敌人", Game.dialogText());
        // An encounter resets walkCount, so the next battle needs another long walk.
        assertEquals(0, game.walkCount);
        Game.closeDialog();
        Game.await("the battle", () -> GameScene.state == 4);
        // Phase 2 is the phase awaitCommands waits for, when the command menu takes input.
        assertEquals(2, game.battlePhase);
        assertEquals(0, game.enemyType);
    }

    /** Fleeing fades out of the battle, then shows its dialog over the world. */
    private static void awaitRetreat() {
        Game.await("the fade", () -> GameScene.state == 12);
        Game.await("the retreat", () -> GameScene.state == 3);
        assertEquals("三十六计，走为上策", Game.dialogText());
    }

    private static void fleeToTheTitle() {
        Game.tap(Game.right, 3);
        Game.tap(Game.fire);
        awaitRetreat();
        Game.closeDialog();
        Game.quitToTitle();
    }

    private static void awaitCommands() {
        // Also returns when the battle has ended, so a caller is not stuck waiting for a menu that
        // will never show.
        Game.await("the command menu", () -> GameScene.state != 4 || game.battlePhase == 2);
    }

    @Test
    public void victoryGivesMoneyAndExperienceAndEnoughExperienceALevel() {
        encounter(1);
        assertEquals(2, game.enemyCount);
        // A large hp keeps the hero alive whatever the enemies roll; exp one short of expNext
        // makes any gain cross the threshold.
        game.hp = 5000;
        game.exp = game.expNext - 1;
        // With two enemies the attack asks for a target: down picks the second.
        Game.tap(Game.fire);
        assertEquals(4, game.battlePhase);
        Game.tap(Game.down);
        assertEquals(1, game.selectedUnit);
        Game.tap(Game.fire);
        awaitCommands();
        // Only the chosen second enemy was hit; the first keeps its full 200.
        assertEquals(200, game.unitHp[0]);
        assertTrue(game.unitHp[1] < 200);
        Game.fight();
        Game.await("the result", () -> GameScene.state == 3);
        String result = Game.dialogText();
        assertTrue(result, result.startsWith("击败敌人$获得金钱--200$"));
        assertTrue(result, result.endsWith("$获得经验--40"));
        // A new game starts with 200, so the 200 won brings money to 400.
        assertEquals(400, game.money);
        Game.closeDialog();
        Game.await("the level-up", () -> GameScene.state == 3);
        assertEquals("恭喜您升了一级，现在等级为2", Game.dialogText());
        assertEquals(4, game.level);
        assertEquals(320, game.exp);
        assertEquals(500, game.expNext);
        assertEquals(621, game.maxHp);
        assertEquals(621, game.hp);
        Game.closeDialog();
        Game.quitToTitle();
    }

    @Test
    public void fleeingLeadsBackToTheWorld() {
        encounter(5);
        int x = game.posX;
        Game.tap(Game.right, 3);
        assertEquals(3, game.battleCommand);
        Game.tap(Game.fire);
        awaitRetreat();
        Game.closeDialog();
        assertEquals(0, GameScene.state);
        assertEquals(1, GameScene.mapId);
        assertEquals(x, game.posX);
        Game.quitToTitle();
    }

    @Test
    public void anItemUsedInBattleEndsTheHerosTurn() {
        encounter(5);
        // The first medicine heals 200 here, 100 becoming 300, and the stack falls from 5 to 4.
        game.hp = 100;
        Game.tap(Game.right, 2);
        Game.tap(Game.fire);
        assertEquals(7, GameScene.state);
        Game.tap(Game.fire);
        Game.await("the item's message", () -> GameScene.state == 3);
        assertEquals("当前气血--300", Game.dialogText());
        Game.closeDialog();
        Game.await("the battle again", () -> GameScene.state == 4);
        // The enemy is untouched at 200, so the item used the hero's whole turn and phase 1 hands
        // play to the enemies.
        assertEquals("the enemies' turn", 1, game.battlePhase);
        assertEquals(4, game.itemCounts[0]);
        assertEquals(200, game.unitHp[0]);
        awaitCommands();
        fleeToTheTitle();
    }

    @Test
    public void swordStylesCostInnerForceAndAreRefusedWithoutIt() {
        encounter(5);
        game.hp = 5000;
        // With 20 mp the tier is 2; the style used then drains mp to 0, which drops the tier to 0.
        game.mp = 20;
        Game.tap(Game.right);
        Game.tap(Game.fire);
        assertEquals(5, game.battlePhase);
        assertEquals(2, game.getMpTier());
        Game.tap(Game.down, 2);
        assertEquals("only the styles the inner force pays for", 1, game.battleMenuChoice);
        Game.tap(Game.fire);
        assertEquals(1, game.actionType);
        awaitCommands();
        assertEquals(0, game.mp);
        assertTrue(game.unitHp[0] < 200);

        int enemyHp = game.unitHp[0];
        Game.tap(Game.right);
        Game.tap(Game.fire);
        assertEquals(5, game.battlePhase);
        assertEquals(0, game.getMpTier());
        // At tier 0 fire is refused: the phase stays 5 and the enemy's hp is unchanged, and only
        // the right soft key backs out to the command menu.
        Game.tap(Game.fire);
        assertEquals(5, game.battlePhase);
        assertEquals(enemyHp, game.unitHp[0]);
        Game.tap(Game.RIGHT_SOFT);
        assertEquals(2, game.battlePhase);
        fleeToTheTitle();
    }

    @Test
    public void deathShowsTheGameOverTextAndAnyKeyReturnsToTheTitle() {
        encounter(5);
        // One hp means the first enemy hit ends the battle, which fight then follows through the
        // fade into the game-over text.
        game.hp = 1;
        game.agility = 0;
        Game.fight();
        Game.await("the game-over text", () -> GameScene.state == 2);
        assertEquals(0, game.hp);
        Game.tap(Game.KEY_5);
        Game.await("the title menu", () -> GameCanvas.screen == 1);
        assertEquals(0, GameCanvas.menuIndex);
    }
}
