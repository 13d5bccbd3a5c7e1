/*
 * Runs the world map, story scripting, menus, shops, turn-based battles and the save slot of a
 * small role-playing game, all through fields shared by every method. Map data comes from the
 * res.map resource in two passes: loadObjects fills the chest, item box and NPC tables for every
 * map at once, then loadMap reads one map's two tile layers and calls buildWalkMap, which needs
 * those tables to block box cells. Changing map goes through enterMap, which frees the old map's
 * images while mapId still names it, then loads the new set and the new layers. Screens are chosen
 * by the static state byte, and returnState and savedState form a short stack that fades, dialogs
 * and the item list pop when they close. saveGame and loadGame write and read one RMS record field
 * by field, so the two must list the fields in the same order.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * All game state lives here: the world map, the hero, the inventory, the quest flags and the
 * battle. Each frame updateGame runs updateState and then dispatchKey, and paint draws the current
 * state. The screen is a fixed 176 by 208 pixels and map cells are 16 pixels square, which is why
 * so many values are shifted by 4.
 */
public final class GameScene {
    // ===================== 系统相关 =====================
    public static GameCanvas canvas;
    /**
     * 8888 marks that no key is waiting. paint also passes this same 8888 to drawSoftKeys in place
     * of a key.
     */
    public static final int NO_KEY = 8888;       // 无按键
    /**
     * Read by dispatchKey once per frame. Handlers that act once per press reset it to NO_KEY, and
     * the end of dispatchKey decides whether it carries over to the next frame.
     */
    public static int pendingKey = NO_KEY;       // 按下按键
    /**
     * Decides whether pendingKey survives into the next frame; see the end of dispatchKey.
     */
    public static boolean keyPending = false;    // 按键响应
    /**
     * Set true when play leaves for the title screen, from the pause quit key or the main menu's
     * first entry. resetState, startGame and loadGame clear it again.
     */
    public static boolean gameEnded = false;     // 返回标题
    /**
     * True only while the blocking loads in handleIntroKey and enterMap run. Each of those sets it
     * and then forces a repaint, so the loading screen is on the display before the slow work
     * starts.
     */
    public static boolean loading = false;       // 资源加载
    /**
     * While true, updateState returns at once, paint draws only the pause overlay, and dispatchKey
     * acts on -7 and -6 alone and consumes every key.
     */
    public static boolean paused;                // 游戏暂停
    /**
     * Selects the res.map offset (entry mapId + 1), the image set in loadLevelImages and
     * freeLevelImages, and the case in checkExits and checkEvents. The chest, item box and NPC
     * tables compare their map byte with it. The shown cases run from 0 to 14.
     */
    public static int mapId;                     // 当前地图ID
    /**
     * Values used here: 0 world, 1 ending credits, 2 game-over text, 3 dialog over the returnState
     * screen, 4 battle, 5 main menu, 6 stats text, 7 item list, 8 text box, 9 pharmacy, 10 weapon
     * shop, 11 intro text, 12 fade, 13 load screen, 14 save screen.
     */
    public static byte state;                    // 当前界面状态
    /**
     * The screen that a dialog (state 3), a text box (state 8), a fade or the item list goes back
     * to. paint also reads it to decide which screen to draw under a dialog or a box.
     */
    public static byte returnState;              // 返回状态
    /**
     * Copied back into returnState after a fade (updateFade) or after an item message
     * (updateState), so one return target can be stacked behind another.
     */
    public static byte savedState;               // 保存的返回状态

    // ===================== 地图系统 =====================
    public int mapWidth;
    /**
     * Map size in cells. lowerTiles, upperTiles and blocked are all allocated as
     * [mapHeight][mapWidth], so every cell index must stay below these values.
     */
    public int mapHeight;
    /**
     * Map size in pixels, the cell counts shifted left by 4. moveHero keeps the hero's box inside
     * them, and centerCamera keeps the 176 by 208 view inside them.
     */
    public int pixelWidth;
    public int pixelHeight;
    /**
     * A cell holds its tile index minus 127, so a byte of -128 reads back as -1, which means no
     * tile. Tile 14 is stored as -113. Indexed [row][column].
     */
    public byte[][] lowerTiles;         // 下层地图
    /**
     * Stored the same way as lowerTiles. It is drawn after the lower halves of the hero and NPCs,
     * so its tiles hide their legs, and in buildWalkMap a non-empty cell here overrides the first
     * layer's blocking.
     */
    public byte[][] upperTiles;         // 上层地图
    /**
     * Filled from both layers by buildWalkMap. It is also set true on every chest and item box
     * cell.
     */
    public boolean[][] blocked;         // 地图碰撞标记（true 表示不可通行）
    /**
     * Pixel position of the screen's top-left corner on the map. centerCamera moves it, and every
     * world draw subtracts it to turn map pixels into screen pixels.
     */
    public int cameraX;
    public int cameraY;
    /**
     * Cleared while a scripted sequence or a save runs. handleWorldKey, moveHero and checkEvents
     * then ignore the player, and the last step of each sequence sets it again.
     */
    public boolean inputEnabled;
    /**
     * Holds -1 on the map. In battle it counts an animation down from 8 to 0; see updateHeroTurn
     * and updateEnemyTurn.
     */
    public int moveState;
    /**
     * Battle frame counter for the spell stages. It runs 2, 1, 0, -1 before each stage advances.
     */
    public int stepCounter;
    /**
     * Set when a random encounter starts. The next frame that reaches updateWorld turns it into
     * the fade into battle.
     */
    public boolean encounterPending;
    /**
     * Set by handleItemMenuKey when it opens an item message. In state 7, updateState clears it,
     * puts savedState back into returnState and, during a battle, starts the enemies' turn.
     */
    public boolean messageShown;

    // 图块 -> 图片索引、图片内偏移与尺寸（以 16 像素为单位）
    public static final int[] tileToImage = {0, 0, 0, 0, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 2, 2, 2, 2, 3, 3, 3, 3, 3, 4,
            5, 5, 5, 6, 7, 7, 8, 8, 8, 8, 9, 9, 9, 9, 9, 9, 9, 9, 10, 10, 10, 10, 11, 11, 1, 1, 1, 1, 1, 1, 1, 12, 12,
            12, 13, 14, 5, 5};
    /**
     * These five tables are indexed by the same tile index (0 to 61) and must stay the same
     * length. tileToImage picks the tileImages slot; offsets and sizes count 16-pixel cells. Tile
     * 23 reads image 4 from cell (0,0) and is 4 by 2 cells, which matches the 4 by 2 footprint
     * buildWalkMap marks for it.
     */
    public static final int[] tileOffsetX = {0, 1, 2, 2, 0, 1, 2, 3, 4, 3, 4, 2, 3, 4, 0, 0, 1, 2, 0, 1, 2, 3, 3, 0, 0,
            1, 2, 0, 0, 1, 0, 1, 0, 1, 0, 1, 2, 3, 3, 0, 0, 2, 0, 1, 2, 2, 0, 0, 3, 1, 2, 4, 0, 0, 1, 0, 1, 2, 0, 0, 1,
            1};
    /**
     * Vertical cell offset of each tile inside its sheet. drawTile shifts the sheet up by this
     * many 16-pixel cells so the tile's own cell lands at the draw position.
     */
    public static final int[] tileOffsetY = {0, 0, 0, 1, 2, 2, 0, 0, 0, 1, 1, 2, 2, 2, 0, 1, 1, 1, 0, 0, 0, 0, 2, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 1, 1, 0, 0, 0, 0, 1, 2, 3, 3, 0, 0, 0, 1, 0, 1, 3, 0, 3, 3, 0, 1, 1, 1, 1, 0, 0, 0, 1,
            0};
    /**
     * Width of each tile in cells. Tile 14 is 3 wide and tile 23 is 4 wide; drawTile clips to this
     * times 16 so neighbouring art on the sheet never shows.
     */
    public static final int[] tileWidthTiles = {1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 3, 1, 1, 1, 1, 1, 1, 1, 1, 4,
            1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 2, 1, 1, 1, 2, 2, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1,
            1, 1};
    /**
     * buildWalkMap keeps its own per-tile footprints. Changing a size here does not change which
     * cells block walking.
     */
    public static final int[] tileHeightTiles = {2, 2, 1, 1, 2, 2, 2, 1, 1, 1, 1, 2, 2, 2, 1, 1, 1, 1, 3, 3, 3, 2, 1,
            2, 2, 2, 2, 1, 2, 2, 1, 1, 1, 1, 2, 2, 2, 1, 1, 1, 1, 1, 2, 2, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 2, 1,
            1, 1, 1};

    // ===================== 角色系统 =====================
    public int level;        // 主角等级
    /**
     * On each level-up, exp is reset to level squared times 20 and expNext is set to the next
     * level's square times 20. Level 4 therefore has exp 320 and expNext 500.
     */
    public int exp;          // 主角经验值
    /**
     * checkLevelUp compares exp with this value, and describeStats shows expNext - exp as the
     * experience still needed.
     */
    public int expNext;      // 主角升级所需经验值
    /**
     * Items and level-ups clamp it at maxHp; applyDamage clamps it at its minimum and treats 0 as
     * death.
     */
    public int hp;           // 主角气血
    public int maxHp;        // 主角气血上限
    /**
     * castSkill takes mpCosts from it, items raise it up to maxMp, and getMpTier counts how many
     * spells it still covers.
     */
    public int mp;           // 主角内力
    public int maxMp;        // 主角内力上限
    /**
     * Feeds heroAttack at 4 per point and castSkill at 2 per point, and is the base of the attack
     * shown by describeWeapon.
     */
    public int strength;     // 主角臂力
    /**
     * Used by enemyDamage as a percent cut on incoming blows and by describeArmor as the base of
     * the shown defense.
     */
    public int constitution; // 主角根骨
    /**
     * enemyDamage lets a blow land only when its random roll is above this value, so raising
     * agility makes enemy attacks miss more often.
     */
    public int agility;      // 主角机敏
    /**
     * Raised by battle rewards and lowered by both shops. A purchase goes through only when money
     * is at least the price, so it never goes negative there.
     */
    public int money;        // 主角金钱
    /**
     * 0 up, 1 right, 2 down, 3 left. npcDir uses the same codes.
     */
    public int direction;    // 主角方向
    /**
     * posX/posY are the pixel origin of the hero's 15-pixel collision box (x to x+14, y to y+14).
     * The sprite is drawn 2 pixels left of it and 10 pixels above it.
     */
    public int posX;         // 主角X位置
    /**
     * Pixels, like posX. checkExits, checkEvents and the encounter zones shift posX and posY right
     * by 4 to get the hero's cell.
     */
    public int posY;         // 主角Y位置
    /**
     * moveHero sets these to -4, 0 or 4. drawPlayer reads them to pick the walking frame and then
     * clears them.
     */
    public int moveDx;       // 主角移动量X
    public int moveDy;       // 主角移动量Y
    /**
     * Stepped by advanceAnimFrame once on every world frame that runs no scripted step, whether or
     * not the hero moves.
     */
    public int animFrame;    // 主角动画帧
    /**
     * moveHero caps it at 200. Encounter zones fire only once it exceeds 20, and startBattle
     * resets it.
     */
    public int walkCount;    // 上次战斗后的步数

    // 仙法基础伤害
    public static final int[] spellDamage = {50, 100, 150};
    // 仙法消耗的内力
    public static final int[] mpCosts = {15, 20, 25};

    /**
     * Goes up and down by one per unit added or used. countItems counts kinds instead.
     */
    public int itemCount;          // 主角背包物品总数
    /**
     * The index (0 to 8) is the item kind used by useItem, medicineNames and medicineEffects. The
     * value is how many are held.
     */
    public int[] itemCounts;       // 主角背包物品数量（0-8）
    /**
     * This is a position among the held kinds, not an item index. It becomes -1 once nothing is
     * held.
     */
    public int menuCursor;         // 选中的背包物品
    /**
     * Held-kind position shown on the top row of the item list. The up and down handlers keep
     * menuCursor between menuScroll and menuScroll plus the visible rows.
     */
    public int menuScroll;         // 物品列表滚动位置
    /**
     * Pharmacy entry 0 to 5, indexing shopPrices, shopItemTypes and the shop text tables.
     * checkEvents resets it to 0 when the pharmacy greeting opens.
     */
    public int shopCursor;
    /**
     * First pharmacy entry on screen; only moves when the cursor would leave the visible rows.
     */
    public int shopScroll;

    /**
     * Only its length (9) is read, as the number of item kinds.
     */
    public static final byte[] itemIds = {0, 1, 2, 3, 4, 5, 6, 7, 8};
    // 药房价格
    public static final int[] shopPrices = {100, 500, 100, 500, 200, 1000};
    // 药房物品对应的背包物品
    public static final int[] shopItemTypes = {0, 1, 2, 3, 4, 5};

    // 地图上的装备箱
    public int mapItemCount;
    /**
     * The chest, item box and NPC tables cover every map at once. Each entry carries its map id,
     * so opened boxes and hidden NPCs stay that way across map changes.
     */
    public byte[] itemMap;         // 所在地图
    /**
     * Cell coordinates, not pixels.
     */
    public int[] itemX;
    /**
     * Row of the item box in cells, paired with itemX.
     */
    public int[] itemY;
    /**
     * Index into weaponNames, and into weaponDamage or armorDefense. tryPickupItem treats 0 to 3
     * as weapons and 4 to 7 as armor.
     */
    public byte[] itemTypes;       // 装备种类
    /**
     * Chooses the open or closed frame drawn for the box and the empty-box message, and is written
     * to the save so taken boxes stay empty.
     */
    public boolean[] itemTaken;

    /**
     * Weapon shop entry 0 to 5, indexing weaponPrices, weaponShopTypes and the shop text tables.
     * Reset to 0 when the shop greeting opens.
     */
    public int weaponCursor;
    public int weaponScroll;
    /**
     * -1 when no weapon is worn; otherwise 0 to 3, into weaponDamage and weaponNames.
     */
    public int weaponIndex;
    /**
     * Weapons and armor share one index space with weaponNames: 0 to 3 are weapons and 4 to 7 are
     * armor, and each table is zero on the other half. heroAttack uses the weapon value as a
     * percent bonus, and enemyDamage uses the armor value as a percent cut.
     */
    public static final byte[] weaponDamage = {10, 20, 30, 50, 0, 0, 0, 0};
    /**
     * -1 when nothing is worn; weaponIndex uses the same rule.
     */
    public int armorIndex;
    /**
     * Values rise within each half, so tryPickupItem, which keeps the larger index, keeps the
     * stronger piece.
     */
    public static final byte[] armorDefense = {0, 0, 0, 0, 10, 20, 30, 50};
    // 武器房价格
    public static final int[] weaponPrices = {500, 1000, 3000, 500, 1000, 3000};
    // 武器房商品对应的装备
    public static final int[] weaponShopTypes = {0, 1, 2, 4, 5, 6};

    // 地图上的物品箱
    public int mapObjectCount;
    /**
     * Map id of each chest. Chest coordinates are cells.
     */
    public byte[] objectMap;       // 所在地图
    /**
     * Column of the chest in cells; findObjectAt compares it with the probe cell from checkEvents.
     */
    public int[] objectX;
    public int[] objectY;
    /**
     * Bag kind given by the chest. tryOpenChest adds kinds 0 to 8; any other value only produces
     * the bare message.
     */
    public byte[] objectItems;     // 物品种类
    /**
     * Set the first time the chest is opened and saved with the game, so a chest gives its item
     * once.
     */
    public boolean[] objectOpened;

    // 地图NPC/敌人区域
    public int mapNpcCount;
    /**
     * npcX/npcY and the four bounds are pixels. Left/right and top/bottom may come in either
     * order, because every use goes through min and max.
     */
    public byte[] npcMap;
    /**
     * Top-left of the NPC's 16-pixel cell, in pixels. A patrol moves it by 2 at a time, and
     * drawNpc, collision and the zone checks all read it.
     */
    public int[] npcX;
    public int[] npcY;
    /**
     * Chooses the sprite in drawNpc and the NPC's role. Kinds 11, 13, 21 and 22 are encounter
     * zones; other kinds are figures that may block the hero or answer the talk checks in
     * checkEvents.
     */
    public byte[] npcKind;
    public byte[] npcVariant;      // 0不动，1横向，2纵向
    /**
     * Horizontal patrol bound in pixels; with npcRight it also bounds the row-shaped encounter
     * zones.
     */
    public int[] npcLeft;
    public int[] npcTop;
    public int[] npcRight;
    public int[] npcBottom;
    /**
     * Same direction codes as the hero.
     */
    public byte[] npcDir;
    /**
     * Counts 0 to 7. The NPC moves on odd values, and npcStep / 2 picks its animation column.
     */
    public byte[] npcStep;
    /**
     * Cleared to hide an NPC for good. Hidden NPCs are skipped by updateNpcs, by drawing, by hero
     * collision and by the talk checks.
     */
    public boolean[] npcAlive;

    // 敌人属性：经验、气血、攻击、防御及其余两项
    public static final int[][] unitStats = {
            {20, 200, 30, 28, 20, 19},
            {30, 300, 45, 38, 40, 38},
            {40, 400, 60, 48, 50, 50},
            {50, 600, 70, 58, 60, 65},
            {60, 700, 80, 68, 70, 70}};

    /**
     * 0 to 3, clamped in handleMenuKey.
     */
    public int menuIndex;          // 主菜单选中项

    // ===================== 故事剧情 =====================
    public int progress;
    /**
     * Quest flags, all of them saved. jailOpened runs 0 to 3, treasureStage 0 to 4, bossStage 0 to
     * 3, armorQuest 0 to 3 and swordQuest 0 to 4. updateWorld, checkEvents and the exits in
     * checkExits step through them in that order.
     */
    public int mysteriousManMet;
    public int rescueQuest;
    public int gateOpened;
    public int guardTalked;
    public int gateUnlocked;
    public int keyFound;
    public int jailOpened;
    public int treasureStage;
    public int bookFound;
    public int bossStage;
    public int armorQuest;
    public int swordQuest;

    // ===================== 界面与战斗 =====================
    public boolean battleAfterFade; // 切换结束后进入战斗
    /**
     * Starts at 208, just below the screen, and drops 3 per frame while state is 1.
     */
    public short scrollY;          // 结尾文字滚动位置
    /**
     * 0 while the save box says saving is in progress, 1 once saveGame has run.
     */
    public int saveStep;
    /**
     * Set when saveGame returned false, so the save box says the save failed.
     */
    public boolean saveFailed;
    /**
     * 0 when a save exists and is being read, 1 when there is none.
     */
    public int loadStatus;
    /**
     * The hero's fixed position in battle.
     */
    public int homeX;
    public int homeY;
    /**
     * 0 hero animation, 1 enemy animation, 2 command menu, 4 target choice, 5 spell list.
     */
    public int battlePhase;
    /**
     * Row of unitStats used for every enemy in the battle, the sprite chosen in drawUnit, and the
     * scale of the gold, drop and experience rewards.
     */
    public int enemyType;
    /**
     * enemyCount is how many the battle started with and sets the rewards. enemyAlive drops as
     * enemies fall.
     */
    public int enemyCount;
    /**
     * Recounted from unit HP after each hero attack. Slots 0 to enemyAlive - 1 are the ones drawn
     * and the ones that take a turn.
     */
    public int enemyAlive;
    /**
     * Copied from startBattle's retreat argument. Encounter zones pass true; every scripted fight
     * passes false.
     */
    public boolean allowRetreat;
    /**
     * Battle slot 0 or 1, whether being targeted or acting.
     */
    public int selectedUnit;
    /**
     * actorX/actorY are where the animating figure (hero or enemy) is drawn.
     */
    public int actorX;
    /**
     * Together with actorX, the point the animating figure walks from and to, in steps of at most
     * 14 pixels per axis.
     */
    public int actorY;
    /**
     * The hero turn calls heroAttack for 0 and castSkill for 1. enemyDamage sets it back to 0
     * whenever a blow lands.
     */
    public byte actionType;        // 0 普通攻击，1 仙法
    /**
     * Damage of the current blow. A 0 is drawn as "0", which marks a miss.
     */
    public int damageShown;
    /**
     * Highlighted command, 0 to 3.
     */
    public int battleCommand;
    /**
     * Spell index into spellDamage and mpCosts. startBattle sets it to -1, and it stays -1 until
     * the spell list is opened.
     */
    public int battleMenuChoice;
    /**
     * Two slots only, so a battle has at most two enemies. Unused slots hold -1.
     */
    public int[] unitX;
    /**
     * Row of each enemy slot in pixels: 88 for a single enemy, or 72 and 104 for two.
     */
    public int[] unitY;
    /**
     * Filled from unitStats column 0, the same column the victory step reads as experience per
     * enemy.
     */
    public int[] unitAgility;
    /**
     * heroAttack and castSkill clamp it at 0, and the stage-1 recount treats only values above 0
     * as alive.
     */
    public int[] unitHp;
    /**
     * enemyDamage multiplies this by 5/2 before the hero's constitution and armor cuts.
     */
    public int[] unitAttack;
    /**
     * heroAttack's percent cut: a defense of 28 keeps 72 percent of the attack.
     */
    public int[] unitDefense;
    public int[] unitDodge;
    public int[] unitMagicDefense;

    // ===================== 图像资源 =====================
    public static Image imgWalkHero;
    /**
     * Battle sheet. The standing frame sits 19 pixels in and the strike pose at the sheet's left
     * edge.
     */
    public static Image imgHeroBattle;
    public static Image imgSlash;
    public static Image imgBigSlash;
    /**
     * Fifteen slots, indexed by tileToImage. Slots 8, 11, 12 and 13 are loaded for every map; the
     * rest are loaded per map by loadLevelImages.
     */
    public static Image[] tileImages;
    public static Image imgDoor;
    public static Image imgNpcA;
    public static Image imgNpcB;
    public static Image imgNpcC;
    /**
     * Shared sheet that drawNpc uses for the still NPC kinds, each kind picking one fixed cell by
     * offset.
     */
    public static Image imgTileset;
    public static Image imgEnemyA;
    public static Image imgEnemyB;
    public static Image imgEnemyC;
    public static Image imgObject;

    /**
     * The static canvas must be set and itemCounts allocated before resetState, which uses both.
     * The unit arrays must exist before clearBattleUnits.
     */
    public GameScene(GameCanvas canvas) {
        GameScene.canvas = canvas;
        itemCounts = new int[9];
        // Fifteen slots cover the largest value in tileToImage, which is 14.
        tileImages = new Image[15];
        resetState();
        unitAgility = new int[2];
        unitHp = new int[2];
        unitAttack = new int[2];
        unitDefense = new int[2];
        unitDodge = new int[2];
        unitMagicDefense = new int[2];
        unitX = new int[2];
        unitY = new int[2];
        // Leaves every slot at -1 until the first startBattle fills them.
        clearBattleUnits();
    }

    // 图块是否阻挡行走
    public final boolean isBlockingTile(int tile) {
        // The argument is a tile index. These five tiles can be walked on and return false. Every
        // other index returns true, meaning blocked, and that includes -1 for an empty cell.
        switch (tile) {
            // The switch returns false only for these walkable tile indices.
            case 2:
            case 3:
            case 15:
            case 39:
            case 58:
                return false;
            default:
                return true;
        }
    }

    // 查找物品箱
    public final int findObjectAt(int x, int y) {
        // x and y are cells. Only entries on the current map match; returns -1 when none does.
        for (int i = 0; i < mapObjectCount; i++) {
            // Single & evaluates both coordinate tests every time; the combined result is the same
            // as with &&.
            if (objectMap[i] == mapId && (x == objectX[i] & y == objectY[i])) {
                return i;
            }
        }
        return -1;
    }

    // 查找装备箱
    public final int findItemAt(int x, int y) {
        // Same rule as findObjectAt, applied to item boxes.
        for (int i = 0; i < mapItemCount; i++) {
            // | binds tighter than ||, so this reads as map differs, or x or y differs, and any of
            // those skips the entry.
            if (itemMap[i] != mapId || x != itemX[i] | y != itemY[i]) {
                continue;
            }
            return i;
        }
        return -1;
    }

    /**
     * Moves the patrolling NPCs on the current map. Encounter zone kinds 11, 13, 21 and 22 never
     * move.
     */
    private void updateNpcs() {
        // The table covers every map, so the loop runs over all NPCs and filters by map inside.
        for (int i = 0; i < mapNpcCount; i++) {
            // Single | evaluates every test; any true skips the NPC. Variant 0 is a standing NPC,
            // and dead or off-map NPCs never move.
            if (mapId != npcMap[i] | npcVariant[i] == 0 | !npcAlive[i] | (npcKind[i] == 11 | npcKind[i] == 13) | (npcKind[i] == 21 | npcKind[i] == 22)) {
                continue;
            }
            // Odd steps move and even steps only count, so a patrol advances 2 pixels every second
            // frame.
            if (npcStep[i] % 2 != 0) {
                // The move is worked out in locals first, so a bound or a collision with the hero
                // can reject it without touching the NPC.
                int newX = npcX[i];
                int newY = npcY[i];
                switch (npcDir[i]) {
                    case 0:
                        // Stepping past a bound turns the NPC around instead of moving it that
                        // frame.
                        if ((newY -= 2) < canvas.min(npcTop[i], npcBottom[i])) {
                            // Turning without moving leaves npcStep odd, so the NPC tries to move
                            // in its new direction on the next frame.
                            npcDir[i] = 2;
                            continue;
                        }
                        break;
                    case 1:
                        // Bounds go through min and max, so a table entry with left and right
                        // swapped still patrols the same strip.
                        if ((newX += 2) > canvas.max(npcLeft[i], npcRight[i])) {
                            npcDir[i] = 3;
                            continue;
                        }
                        break;
                    case 2:
                        if ((newY += 2) > canvas.max(npcTop[i], npcBottom[i])) {
                            npcDir[i] = 0;
                            continue;
                        }
                        break;
                    case 3:
                        if ((newX -= 2) < canvas.min(npcLeft[i], npcRight[i])) {
                            npcDir[i] = 1;
                            continue;
                        }
                        break;
                    default:
                        break;
                }

                // A step that would overlap the hero is dropped and npcStep stays odd. The NPC
                // retries every frame until the hero gets out of the way.
                if (!canvas.rectsIntersect(posX, posY, 16, 16, newX, newY, 16, 16)) {
                    // Only a move that goes through advances the step, so position and step stay
                    // in lockstep.
                    npcX[i] = newX;
                    npcY[i] = newY;
                    npcStep[i] = (byte) ((npcStep[i] + 1) % 8);
                }
            } else {
                // Even steps only count, which makes every move alternate with an idle frame.
                npcStep[i] = (byte) ((npcStep[i] + 1) % 8);
            }
        }
    }

    /**
     * The sheet holds 18 by 24 frames. Columns follow the walk frame, and rows sit 24 pixels apart
     * by direction. layerFront draws the top 8 pixels, otherwise the lower 16, so the body can be
     * split around the upper tile layer.
     */
    private void drawNpc(Graphics g, int i, boolean layerFront) {
        // Screen position of the NPC; unlike the hero there is no 2-pixel shift to the left.
        int drawX = npcX[i] - cameraX;
        // Drawn 8 pixels above npcY so the bottom 16 pixels cover the NPC's own cell.
        int drawY = npcY[i] - cameraY - 8;
        // npcStep / 2 runs 0, 1, 2, 3 and maps to columns 0, 1, 2, 1, which are x offsets 0, 18,
        // 36, 18.
        int frame = (npcStep[i] / 2 == 3 ? 1 : npcStep[i] / 2) * 18;
        // Sheet row for the direction, 24 pixels per row, matching the frame height.
        int dirY = 0;
        switch (npcDir[i]) {
            case 0:
                dirY = 0;
                break;
            case 1:
                dirY = 24;
                break;
            case 2:
                dirY = 48;
                break;
            case 3:
                dirY = 72;
                break;
            default:
                break;
        }

        // The top part covers drawY to drawY+8 and the bottom part drawY+8 to drawY+24. Together
        // they make the full 24-pixel frame.
        if (layerFront) {
            // Only the top strip is visible; the drawImage below shifts the whole sheet so one
            // frame shows through the clip.
            g.setClip(drawX, drawY, 18, 8);
        } else {
            g.setClip(drawX, drawY + 24 - 16, 18, 16);
        }

        // Kinds not listed, which include the zone kinds 11, 13, 21 and 22, draw nothing.
        switch (npcKind[i]) {
            case 0:
                if (npcVariant[i] == 0) {
                    // A standing kind-0 NPC always shows the middle column.
                    g.drawImage(imgNpcB, drawX - 18, drawY - dirY, 20);
                    return;
                }
                // A walking kind-0 NPC uses the step's column and the direction's row, like the
                // hero's sheet.
                g.drawImage(imgNpcB, drawX - frame, drawY - dirY, 20);
                return;
            // Kinds from here to case 20 are still figures: each draws one fixed cell of
            // imgTileset, ignoring npcDir and npcStep.
            case 1:
            case 7:
            case 10:
            case 19:
                // Anchor 20 is Graphics.TOP | LEFT, as in every drawImage in this class.
                g.drawImage(imgTileset, drawX - 36, drawY - 24, 20);
                return;
            case 2:
            case 8:
            case 15:
                g.drawImage(imgTileset, drawX - 0, drawY - 24, 20);
                return;
            case 3:
            case 14:
            case 18:
                g.drawImage(imgTileset, drawX - 1, drawY - 0, 20);
                return;
            case 4:
            case 12:
                g.drawImage(imgTileset, drawX - 36, drawY - 0, 20);
                return;
            case 5:
            case 6:
            case 17:
            case 20:
                g.drawImage(imgTileset, drawX - 18, drawY - 24, 20);
                return;
            case 9:
                // Kinds 9 and 16 animate by step and direction. imgEnemyC is loaded for maps 3 to
                // 12, and imgDoor only for map 11.
                g.drawImage(imgEnemyC, drawX - frame, drawY - dirY, 20);
                return;
            case 16:
                g.drawImage(imgDoor, drawX - frame, drawY - dirY, 20);
                return;
            case 23:
                // No frame shift, so the two clips show the top-left 18 by 24 area of imgObject,
                // which loadLevelImages loads for maps 8 and 9.
                g.drawImage(imgObject, drawX, drawY, 20);
                break;
            default:
                break;
        }
    }

    // 图块值 + 127 为图块索引，-1 表示空
    public final void drawTiles(Graphics g, int startX, int endX, int startY, int endY) {
        // Row and column ranges are inclusive.
        for (int y = startY; y <= endY; ++y) {
            // Columns run inside rows, but the order does not matter here because each tile is
            // clipped to its own footprint.
            for (int x = startX; x <= endX; ++x) {
                // See the minus-127 storage rule on lowerTiles; -1 is an empty cell.
                int tileIndex = lowerTiles[y][x] + 127;
                if (tileIndex != -1) {
                    // A column shifted left by 4 is its pixel x; subtracting the camera may give a
                    // negative screen position for tiles anchored left of or above the view.
                    drawTile(g, tileIndex, (x << 4) - cameraX, (y << 4) - cameraY);
                }
            }
        }
    }

    /**
     * Draw order gives the depth: chests and item boxes, then the lower halves of the hero and
     * NPCs, then the second tile layer, then the upper halves on top. Reordering these steps
     * changes what hides what.
     */
    public final void drawMapLayers(Graphics g, int startX, int endX, int startY, int endY) {
        int i;

        // Chests are drawn from tileImages slot 8, which loadCommonImages loads for every map.
        for (i = 0; i < mapObjectCount; i++) {
            if (objectMap[i] == mapId) {
                int drawX = (objectX[i] << 4) - cameraX;
                int drawY = (objectY[i] << 4) - cameraY;
                // Skips boxes lying wholly off the 176 by 208 screen.
                if ((drawX + 16 >= 0 & drawY + 16 >= 0 & drawX < 176 & drawY < 208)) {
                    g.setClip(drawX, drawY, 16, 16);
                    // Slot 8 holds the open frame at x 0 and the closed frame at x 16. Chests and
                    // item boxes share it.
                    g.drawImage(tileImages[8], drawX - (objectOpened[i] ? 0 : 16), drawY, 20);
                }
            }
        }
        // Item boxes use the same two frames as chests, with itemTaken choosing between them.
        for (i = 0; i < mapItemCount; i++) {
            if (itemMap[i] == mapId) {
                int drawX = (itemX[i] << 4) - cameraX;
                int drawY = (itemY[i] << 4) - cameraY;
                if ((drawX + 16 >= 0 & drawY + 16 >= 0 & drawX < 176 & drawY < 208)) {
                    g.setClip(drawX, drawY, 16, 16);
                    g.drawImage(tileImages[8], drawX - (itemTaken[i] ? 0 : 16), drawY, 20);
                }
            }
        }

        // 主角与NPC的下半身
        drawPlayer(g, false);

        for (i = 0; i < mapNpcCount; i++) {
            // The margins are wider than the 16-pixel cell because sprites are 18 wide and drawn
            // above their position.
            if (npcAlive[i] & npcMap[i] == mapId && (npcX[i] - cameraX > -20 & npcX[i] - cameraX < 176) && (npcY[i] - cameraY > -20 & npcY[i] - cameraY < 224)) {
                // Lower strip only; the top strip is drawn at the end, over the second tile layer.
                drawNpc(g, i, false);
            }
        }

        // Second tile layer over the same visible range, drawn after the lower halves so it covers
        // legs and bodies.
        for (int row = startY; row <= endY; ++row) {
            for (int col = startX; col <= endX; ++col) {
                int tileIdx = upperTiles[row][col] + 127;
                if (tileIdx != -1) {
                    drawTile(g, tileIdx, (col << 4) - cameraX, (row << 4) - cameraY);
                }
            }
        }

        // 主角与NPC的上半身，盖在上层地图之上
        drawPlayer(g, true);

        // NPC top strips come last, so heads are never hidden by the second layer.
        for (i = 0; i < mapNpcCount; i++) {
            if (npcAlive[i] & npcMap[i] == mapId && (npcX[i] - cameraX > -20 & npcX[i] - cameraX < 176) && (npcY[i] - cameraY > -20 & npcY[i] - cameraY < 224)) {
                drawNpc(g, i, true);
            }
        }
    }

    /**
     * Clips to the tile's footprint, then shifts the sheet so the tile's cell lands at x, y. Tile
     * 14 clips to 48 by 16 and draws image 2 unshifted.
     */
    public final void drawTile(Graphics g, int tileId, int x, int y) {
        // tileId must be 0 to 61, the length of all five tile tables.
        int imageIndex = tileToImage[tileId];
        // The clip is the tile's footprint in pixels: 16 times its cell width and height.
        g.setClip(x, y, tileWidthTiles[tileId] << 4, tileHeightTiles[tileId] << 4);
        // Shifts the sheet left and up by the tile's cell offset. Tile 23 has offset 0,0, so image
        // 4 draws at x, y clipped to 64 by 32.
        int drawX = x - (tileOffsetX[tileId] << 4);
        int drawY = y - (tileOffsetY[tileId] << 4);
        g.drawImage(tileImages[imageIndex], drawX, drawY, 20);
    }

    /**
     * animFrame runs 0 to 5. drawPlayer shows one walking pose for 0 to 2 and the other for 3 to
     * 5.
     */
    public final void advanceAnimFrame() {
        animFrame = (animFrame + 1) % 6;
    }

    /**
     * Scrolls only when the hero leaves a dead zone of 48 to 112 pixels from the left and 48 to
     * 144 from the top. Example: a hero at x 200 with cameraX 0 is 200 pixels in, past 112, so
     * cameraX becomes 200 + 64 - 176 = 88 and the hero ends up 112 pixels in.
     */
    public final void centerCamera() {
        // Hero's position inside the current view; only this decides whether the camera moves.
        int relativeX = posX - cameraX;
        int relativeY = posY - cameraY;

        if (relativeX < 48) {
            // Puts the hero exactly 48 pixels from the left edge of the view.
            cameraX = posX - 48;
            // Never scrolls past the map's left edge.
            if (cameraX < 0) {
                cameraX = 0;
            }
        } else if (relativeX > 112) {
            // Puts the hero 112 pixels in: 48 margin plus the 16-pixel sprite leaves 176 - 64.
            cameraX = posX + 48 + 16 - 176;
            // Never scrolls past pixelWidth - 1 on the right.
            if (cameraX + 176 > pixelWidth - 1) {
                cameraX = pixelWidth - 1 - 176;
            }
        }
        // Vertical dead zone is 48 to 144 because the screen is 208 tall: 208 - 64 = 144.
        if (relativeY < 48) {
            cameraY = posY - 48;
            if (cameraY < 0) {
                cameraY = 0;
                return;
            }
        } else if (relativeY > 144) {
            // Places the hero 144 pixels from the top, mirroring the horizontal rule.
            cameraY = posY + 48 + 16 - 208;
            if (cameraY + 208 > pixelHeight - 1) {
                cameraY = pixelHeight - 1 - 208;
            }
        }
    }

    /**
     * Rebuilds the whole blocking map from both tile layers. Layer 0 is applied first, then layer
     * 1, so a second-layer tile overrides the first layer on the cells it covers. A multi-cell
     * tile marks a footprint that starts at its anchor cell and runs right and down, and that
     * footprint must fit inside the map.
     */
    public final void buildWalkMap() {
        // Cells are visited column by column, top to bottom. Where footprints overlap within a
        // layer, the cell visited later wins.
        for (int layer = 0; layer < 2; ++layer) {
            for (int col = 0; col < mapWidth; ++col) {
                for (int row = 0; row < mapHeight; ++row) {
                    int tile;
                    if (layer == 0) {
                        // Adding 127 undoes the storage offset described on lowerTiles.
                        tile = lowerTiles[row][col] + 127;
                    } else {
                        tile = upperTiles[row][col] + 127;
                    }

                    // An empty second-layer cell keeps the first layer's result. An empty
                    // first-layer cell still goes through isBlockingTile(-1), which blocks it.
                    if (tile == -1 & layer == 1) {
                        continue;
                    }
                    // One value for the whole footprint; footprints do not mix walkable and
                    // blocked cells.
                    boolean blocks = isBlockingTile(tile);

                    switch (tile) {
                        // These tiles mark only the cell below the anchor; the anchor cell keeps
                        // its earlier value.
                        case 0:
                        case 1:
                        case 35:
                        case 57:
                            blocked[row + 1][col] = blocks;
                            break;

                        case 4:
                        case 5:
                        case 6:
                        case 11:
                        case 12:
                        case 13:
                        case 21:
                        case 24:
                        case 25:
                        case 26:
                        case 28:
                        case 29:
                        case 34:
                        case 36:
                        case 42:
                        case 43:
                            // Two cells tall: the anchor and the cell below it.
                            blocked[row][col] = blocks;
                            blocked[row + 1][col] = blocks;
                            break;

                        case 14:
                            // Three cells wide, to the right of the anchor, matching tile 14's
                            // 3-by-1 drawing.
                            blocked[row][col] = blocks;
                            blocked[row][col + 1] = blocks;
                            blocked[row][col + 2] = blocks;
                            break;

                        case 18:
                        case 19:
                        case 20:
                            // Three cells tall, down from the anchor.
                            blocked[row][col] = blocks;
                            blocked[row + 1][col] = blocks;
                            blocked[row + 2][col] = blocks;
                            break;

                        case 23:
                            blocked[row][col + 0] = blocks;
                            blocked[row][col + 1] = blocks;
                            blocked[row][col + 2] = blocks;
                            blocked[row][col + 3] = blocks;

                            blocked[row + 1][col + 0] = blocks;
                            blocked[row + 1][col + 1] = blocks;
                            blocked[row + 1][col + 2] = blocks;
                            blocked[row + 1][col + 3] = blocks;
                            break;

                        case 40:
                        case 44:
                        case 45:
                            blocked[row][col] = blocks;
                            // Two cells wide, to the right of the anchor.
                            blocked[row][col + 1] = blocks;
                            break;

                        default:
                            // Single-cell tiles, including -1 from an empty first-layer cell,
                            // which isBlockingTile blocks.
                            blocked[row][col] = blocks;
                            break;
                    }
                }
            }
        }

        // Chests and item boxes on this map always block, whatever tile lies under them. This
        // needs the object tables loaded first.
        for (int i = 0; i < mapObjectCount; i++) {
            // Coordinates are already cells, because loadObjects and loadGame keep them that way.
            if (objectMap[i] == mapId) {
                int x = objectX[i];
                int y = objectY[i];
                blocked[y][x] = true;
            }
        }

        for (int i = 0; i < mapItemCount; i++) {
            if (itemMap[i] == mapId) {
                int x = itemX[i];
                int y = itemY[i];
                blocked[y][x] = true;
            }
        }
    }

    /**
     * '$' separates lines for setupTextList. The level is shown as level - 2, so the start level 3
     * reads as 1 and the cap of 15 reads as 13.
     */
    public final String describeStats() {
        // The cap of 15 matches checkLevelUp; below it the line shows expNext - exp.
        String expStr = level == 15 ? "$已到达等级上限" : "$升级需要经验值 " + (expNext - exp);
        // Stats text for the list screen; the weapon and armor lines come from describeWeapon and
        // describeArmor.
        return "龙飞$等级 " + (level - 2) + "$经验值 " + exp + expStr + "$金钱 " + money + "$气血 " + hp + "/" + maxHp + "$内力 " + mp + "/" + maxMp + "$臂力 " + strength + "$根骨 " + constitution + "$机敏 " + agility + "$武器 " + describeWeapon() + "$衣服 " + describeArmor();
    }

    // 当前内力可施展的仙法数量
    public final int getMpTier() {
        // Counts the affordable spells and relies on mpCosts rising. mp 22 gives 2; mp 10 gives 0.
        int tier = 0;
        if (mp >= mpCosts[2]) {
            tier = 3;
        } else if (mp >= mpCosts[1]) {
            tier = 2;
        } else if (mp >= mpCosts[0]) {
            tier = 1;
        }
        // 0 means no spell can be cast; the spell list then shows only the not-enough-MP message.
        return tier;
    }

    /**
     * -1 means no weapon.
     */
    public final int getWeaponBonus() {
        if (weaponIndex == -1) {
            return 0;
        }
        // Weapon indices 0 to 3 give 10, 20, 30 or 50.
        return weaponDamage[weaponIndex];
    }

    /**
     * Armor indices 4 to 7 give 10, 20, 30 or 50; -1 gives 0.
     */
    public final int getArmorBonus() {
        if (armorIndex == -1) {
            return 0;
        }
        return armorDefense[armorIndex];
    }

    /**
     * Shows strength plus the weapon value. heroAttack uses a different formula, so this is not
     * the damage dealt.
     */
    public final String describeWeapon() {
        // Example: strength 35 with weapon 1 shows 35 + 20 = 55.
        int attack = getWeaponBonus() + strength;
        if (weaponIndex == -1) {
            return "无,攻击力 " + attack;
        }
        return GameCanvas.weaponNames[weaponIndex] + ",攻击力 " + attack;
    }

    /**
     * Armor names also come from weaponNames, at indices 4 to 7.
     */
    public final String describeArmor() {
        // Example: constitution 30 with armor 5 shows 30 + 20 = 50.
        int defense = getArmorBonus() + constitution;
        if (armorIndex == -1) {
            return "无,防御力 " + defense;
        }
        return GameCanvas.weaponNames[armorIndex] + ",防御力 " + defense;
    }

    /**
     * Draws only while the world is on screen: states 0, 3 and 5.
     */
    public final void drawPlayer(Graphics g, boolean layerFront) {
        // Single & evaluates every test; any other state returns before g's clip is changed.
        if (state != 0 & state != 5 & state != 3) {
            return;
        }
        // The frame is 18 by 24. Its bottom lines up with the collision box's bottom at posY + 14.
        int drawX = posX - 2 - cameraX;
        // posY + 14 is the box's bottom row, so the 24-pixel frame's top is 10 pixels above posY.
        int drawY = posY + 14 - 24 - cameraY;
        int frame;
        int dirOffset = 0;

        // Standing uses column 18; walking alternates columns 0 and 36 with animFrame. The upper
        // half, drawn last, also clears the move deltas.
        if (moveDx == 0 & moveDy == 0) {
            frame = 18;
        } else {
            // animFrame 0 to 2 gives column 0 and 3 to 5 gives column 36, so a held key alternates
            // the legs every three frames.
            frame = animFrame / 3 == 0 ? 0 : 36;
            if (layerFront) {
                moveDx = 0;
                moveDy = 0;
            }
        }

        switch (direction) {
            case 0:
                dirOffset = 0;
                break;
            case 1:
                dirOffset = 24;
                break;
            case 2:
                dirOffset = 48;
                break;
            case 3:
                dirOffset = 72;
                break;
            default:
                break;
        }

        // The top 10 pixels go over the upper tile layer and the lower 14 under it.
        if (layerFront) {
            // Top 10 pixels of the frame, drawn after the upper tile layer.
            g.setClip(drawX, drawY, 18, 10);
        } else {
            g.setClip(drawX, drawY + 24 - 14, 18, 14);
        }
        // The sheet is shifted so the chosen column and direction row land inside the clip.
        g.drawImage(imgWalkHero, drawX - frame, drawY - dirOffset, 20);
    }

    /**
     * No capacity limit; always returns true.
     */
    public final boolean addItem(int itemIndex) {
        itemCount++;
        // itemIndex must be 0 to 8; itemCount and the kind's count go up together.
        itemCounts[itemIndex]++;
        return true;
    }

    /**
     * Does nothing when none is held. Healing stops at maxHp/maxMp. Kinds 6 to 8 raise a stat by 1
     * with no cap.
     */
    public final void useItem(int itemIndex) {
        // Checked first, so a call for a kind not held changes neither count nor stats.
        if (itemCounts[itemIndex] <= 0) {
            return;
        }
        itemCount--;
        itemCounts[itemIndex]--;

        switch (itemIndex) {
            case 0:
                // Kind 0 gives 200 HP. Example: hp 450 of 505 becomes 505, not 650.
                hp += 200;
                hp = hp > maxHp ? maxHp : hp;
                return;
            case 1:
                // Kind 1 gives 1000 HP, clamped the same way.
                hp += 1000;
                hp = hp > maxHp ? maxHp : hp;
                return;
            case 2:
                // Kind 2 gives 50 MP and kind 3 gives 200 MP, both clamped at maxMp.
                mp += 50;
                mp = mp > maxMp ? maxMp : mp;
                return;
            case 3:
                mp += 200;
                mp = mp > maxMp ? maxMp : mp;
                return;
            case 4:
                // Kinds 4 and 5 restore both: 200/50 and 1000/200.
                hp += 200;
                hp = hp > maxHp ? maxHp : hp;
                mp += 50;
                mp = mp > maxMp ? maxMp : mp;
                return;
            case 5:
                hp += 1000;
                hp = hp > maxHp ? maxHp : hp;
                mp += 200;
                mp = mp > maxMp ? maxMp : mp;
                return;
            case 6:
                // Kinds 6 to 8 raise one base stat each, which later changes attack, damage cuts
                // or dodging.
                strength++;
                return;
            case 7:
                constitution++;
                return;
            case 8:
                agility++;
                break;
            default:
                break;
        }
    }

    // 背包中持有的物品种类数
    public final int countItems() {
        // Number of kinds held (0 to 9), not units.
        int count = 0;
        // itemIds.length is 9, the same as itemCounts.length.
        for (int i = 0; i < itemIds.length; i++) {
            if (itemCounts[i] > 0) {
                count++;
            }
        }
        return count;
    }

    // 第 position 个持有物品的索引，找不到时返回数组长度
    public final int getItemIndex(int position) {
        // Example with itemCounts {5,0,1,0,...}: position 0 gives 0, position 1 gives 2, position
        // 2 gives 9.
        int index = 0;
        // found counts held kinds seen so far. It starts at -1, so the first held kind makes it 0.
        int found = -1;
        for (; index < itemCounts.length; index++) {
            if (itemCounts[index] > 0) {
                found++;
            }
            // The loop ends early only on a match; otherwise index runs to itemCounts.length.
            if (found == position) {
                break;
            }
        }
        return index;
    }

    /**
     * Loads the tile sheets and sprites the current map uses. Each case must name the same slots
     * as the matching case in freeLevelImages, so a map change frees exactly what was
     * loaded. Slots 8, 11, 12 and 13 and the hero images come from loadCommonImages instead.
     */
    public final void loadLevelImages() {
        // Tile sheets are loaded into the slot with the same number; sprite sheets use numbers 15
        // to 22.
        switch (mapId) {
            case 0:
                tileImages[0] = canvas.loadImage(0);
                tileImages[1] = canvas.loadImage(1);
                tileImages[2] = canvas.loadImage(2);
                tileImages[3] = canvas.loadImage(3);
                tileImages[6] = canvas.loadImage(6);
                tileImages[7] = canvas.loadImage(7);
                tileImages[9] = canvas.loadImage(9);
                return;
            // Maps 1 and 2 load imgEnemyA, drawUnit's sheet for enemy type 0; maps 3 to 12 load
            // imgEnemyB and imgEnemyC for types 1 and 2.
            case 1:
                tileImages[0] = canvas.loadImage(0);
                tileImages[1] = canvas.loadImage(1);
                tileImages[2] = canvas.loadImage(2);
                tileImages[3] = canvas.loadImage(3);
                tileImages[4] = canvas.loadImage(4);
                tileImages[5] = canvas.loadImage(5);
                tileImages[14] = canvas.loadImage(14);
                imgNpcB = canvas.loadImage(17);
                imgEnemyA = canvas.loadImage(19);
                return;
            case 2:
                tileImages[1] = canvas.loadImage(1);
                tileImages[9] = canvas.loadImage(9);
                imgEnemyA = canvas.loadImage(19);
                return;
            case 3:
                tileImages[0] = canvas.loadImage(0);
                tileImages[1] = canvas.loadImage(1);
                tileImages[2] = canvas.loadImage(2);
                tileImages[3] = canvas.loadImage(3);
                tileImages[6] = canvas.loadImage(6);
                tileImages[9] = canvas.loadImage(9);
                imgEnemyB = canvas.loadImage(20);
                imgEnemyC = canvas.loadImage(22);
                return;
            case 4:
                tileImages[1] = canvas.loadImage(1);
                tileImages[3] = canvas.loadImage(3);
                tileImages[9] = canvas.loadImage(9);
                tileImages[10] = canvas.loadImage(10);
                imgEnemyB = canvas.loadImage(20);
                imgEnemyC = canvas.loadImage(22);
                return;
            case 5:
                tileImages[0] = canvas.loadImage(0);
                tileImages[1] = canvas.loadImage(1);
                imgEnemyB = canvas.loadImage(20);
                imgEnemyC = canvas.loadImage(22);
                return;
            case 6:
                tileImages[2] = canvas.loadImage(2);
                tileImages[9] = canvas.loadImage(9);
                imgEnemyB = canvas.loadImage(20);
                imgEnemyC = canvas.loadImage(22);
                return;
            case 7:
                tileImages[0] = canvas.loadImage(0);
                tileImages[1] = canvas.loadImage(1);
                tileImages[2] = canvas.loadImage(2);
                tileImages[4] = canvas.loadImage(4);
                imgEnemyB = canvas.loadImage(20);
                imgEnemyC = canvas.loadImage(22);
                return;
            // Maps 8 and 9 share one set, and it also holds imgObject for NPC kind 23.
            case 8:
            case 9:
                tileImages[0] = canvas.loadImage(0);
                tileImages[1] = canvas.loadImage(1);
                tileImages[3] = canvas.loadImage(3);
                imgObject = canvas.loadImage(21);
                imgEnemyB = canvas.loadImage(20);
                imgEnemyC = canvas.loadImage(22);
                return;
            case 10:
                tileImages[0] = canvas.loadImage(0);
                tileImages[1] = canvas.loadImage(1);
                tileImages[2] = canvas.loadImage(2);
                tileImages[3] = canvas.loadImage(3);
                tileImages[4] = canvas.loadImage(4);
                imgEnemyB = canvas.loadImage(20);
                imgEnemyC = canvas.loadImage(22);
                return;
            // Map 11 also loads imgNpcA, the sheet drawUnit uses for the type 3 battle started
            // there.
            case 11:
                tileImages[0] = canvas.loadImage(0);
                tileImages[1] = canvas.loadImage(1);
                tileImages[3] = canvas.loadImage(3);
                tileImages[5] = canvas.loadImage(5);
                tileImages[6] = canvas.loadImage(6);
                tileImages[14] = canvas.loadImage(14);
                imgDoor = canvas.loadImage(15);
                imgNpcA = canvas.loadImage(16);
                imgEnemyB = canvas.loadImage(20);
                imgEnemyC = canvas.loadImage(22);
                return;
            // Map 12 also loads imgNpcC, the sheet for the type 4 battle started there.
            case 12:
                tileImages[1] = canvas.loadImage(1);
                tileImages[5] = canvas.loadImage(5);
                tileImages[9] = canvas.loadImage(9);
                tileImages[10] = canvas.loadImage(10);
                imgNpcB = canvas.loadImage(17);
                imgNpcC = canvas.loadImage(18);
                imgEnemyB = canvas.loadImage(20);
                imgEnemyC = canvas.loadImage(22);
                return;
            // Maps 13 and 14, the two shops, need only slots 9 and 10.
            case 13:
            case 14:
                tileImages[9] = canvas.loadImage(9);
                tileImages[10] = canvas.loadImage(10);
                break;
            // Any other mapId loads nothing.
            default:
                break;
        }
    }

    // 释放当前地图的图片
    public final void freeLevelImages() {
        // Must run while mapId still names the map being left, which is why enterMap calls it
        // before changing mapId.
        switch (mapId) {
            // Each case replaces exactly the slots the same case of loadLevelImages filled, and
            // nothing shared.
            case 0:
                tileImages[0] = canvas.emptyImage();
                tileImages[1] = canvas.emptyImage();
                tileImages[2] = canvas.emptyImage();
                tileImages[3] = canvas.emptyImage();
                tileImages[6] = canvas.emptyImage();
                tileImages[7] = canvas.emptyImage();
                tileImages[9] = canvas.emptyImage();
                return;
            case 1:
                tileImages[0] = canvas.emptyImage();
                tileImages[1] = canvas.emptyImage();
                tileImages[2] = canvas.emptyImage();
                tileImages[3] = canvas.emptyImage();
                tileImages[4] = canvas.emptyImage();
                tileImages[5] = canvas.emptyImage();
                tileImages[14] = canvas.emptyImage();
                imgNpcB = canvas.emptyImage();
                imgEnemyA = canvas.emptyImage();
                return;
            case 2:
                tileImages[1] = canvas.emptyImage();
                tileImages[9] = canvas.emptyImage();
                imgEnemyA = canvas.emptyImage();
                return;
            case 3:
                tileImages[0] = canvas.emptyImage();
                tileImages[1] = canvas.emptyImage();
                tileImages[2] = canvas.emptyImage();
                tileImages[3] = canvas.emptyImage();
                tileImages[6] = canvas.emptyImage();
                tileImages[9] = canvas.emptyImage();
                imgEnemyB = canvas.emptyImage();
                imgEnemyC = canvas.emptyImage();
                return;
            case 4:
                tileImages[1] = canvas.emptyImage();
                tileImages[3] = canvas.emptyImage();
                tileImages[9] = canvas.emptyImage();
                tileImages[10] = canvas.emptyImage();
                imgEnemyB = canvas.emptyImage();
                imgEnemyC = canvas.emptyImage();
                return;
            case 5:
                tileImages[0] = canvas.emptyImage();
                tileImages[1] = canvas.emptyImage();
                imgEnemyB = canvas.emptyImage();
                imgEnemyC = canvas.emptyImage();
                return;
            case 6:
                tileImages[2] = canvas.emptyImage();
                tileImages[9] = canvas.emptyImage();
                imgEnemyB = canvas.emptyImage();
                imgEnemyC = canvas.emptyImage();
                return;
            case 7:
                tileImages[0] = canvas.emptyImage();
                tileImages[1] = canvas.emptyImage();
                tileImages[2] = canvas.emptyImage();
                tileImages[4] = canvas.emptyImage();
                imgEnemyB = canvas.emptyImage();
                imgEnemyC = canvas.emptyImage();
                return;
            case 8:
            case 9:
                tileImages[0] = canvas.emptyImage();
                tileImages[1] = canvas.emptyImage();
                tileImages[3] = canvas.emptyImage();
                imgObject = canvas.emptyImage();
                imgEnemyB = canvas.emptyImage();
                imgEnemyC = canvas.emptyImage();
                return;
            case 10:
                tileImages[0] = canvas.emptyImage();
                tileImages[1] = canvas.emptyImage();
                tileImages[2] = canvas.emptyImage();
                tileImages[3] = canvas.emptyImage();
                tileImages[4] = canvas.emptyImage();
                imgEnemyB = canvas.emptyImage();
                imgEnemyC = canvas.emptyImage();
                return;
            case 11:
                tileImages[0] = canvas.emptyImage();
                tileImages[1] = canvas.emptyImage();
                tileImages[3] = canvas.emptyImage();
                tileImages[5] = canvas.emptyImage();
                tileImages[6] = canvas.emptyImage();
                tileImages[14] = canvas.emptyImage();
                imgDoor = canvas.emptyImage();
                imgNpcA = canvas.emptyImage();
                imgEnemyB = canvas.emptyImage();
                imgEnemyC = canvas.emptyImage();
                return;
            case 12:
                tileImages[1] = canvas.emptyImage();
                tileImages[5] = canvas.emptyImage();
                tileImages[9] = canvas.emptyImage();
                tileImages[10] = canvas.emptyImage();
                imgNpcB = canvas.emptyImage();
                imgNpcC = canvas.emptyImage();
                imgEnemyB = canvas.emptyImage();
                imgEnemyC = canvas.emptyImage();
                return;
            case 13:
            case 14:
                tileImages[9] = canvas.emptyImage();
                tileImages[10] = canvas.emptyImage();
                break;
            default:
                break;
        }
    }

    /**
     * Reads map mapId from res.map, where offset entry mapId + 1 points at it; entry 0 points at
     * the object tables. Layout: width and height as ints, then for each column, top to bottom, a
     * first-layer byte and a second-layer byte.
     */
    public final void loadMap() {
        // The resource is opened from its start each time and then skipped forward to this map's
        // offset.
        InputStream is = getClass().getResourceAsStream("/res.map");
        DataInputStream dis = new DataInputStream(is);
        try {
            canvas.skipFully(dis, GameCanvas.resourceOffsets[mapId + 1]);
            // Width and height come first as big-endian ints, as DataInputStream reads them.
            mapWidth = dis.readInt();
            mapHeight = dis.readInt();
            // Pixel size; 48 columns give 768.
            pixelWidth = mapWidth << 4;
            pixelHeight = mapHeight << 4;
            // Fresh arrays for every load, so a smaller map keeps no cells from the previous one.
            lowerTiles = new byte[mapHeight][mapWidth];
            upperTiles = new byte[mapHeight][mapWidth];
            // Every cell starts blocked until buildWalkMap sets its real value.
            blocked = new boolean[mapHeight][mapWidth];
            for (int x = 0; x < mapWidth; x++) {
                for (int y = 0; y < mapHeight; y++) {
                    // Two bytes per cell, interleaved, with columns outer, matching the loop
                    // order.
                    lowerTiles[y][x] = dis.readByte();
                    upperTiles[y][x] = dis.readByte();
                    blocked[y][x] = true;
                }
            }
            // Reads the chest and item tables, so loadObjects must have run first.
            buildWalkMap();
            dis.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Uses the position the caller set; enterMap zeroes the camera first so only the new
        // position counts.
        centerCamera();
    }

    /**
     * Reads the chests, item boxes and NPCs for all maps from res.map and clears the opened, taken
     * and alive flags. A new game reads them here; a loaded game gets them from the save.
     */
    public final void loadObjects() {
        InputStream is = getClass().getResourceAsStream("/res.map");
        DataInputStream dis = new DataInputStream(is);
        try {
            canvas.skipFully(dis, GameCanvas.resourceOffsets[0]);
            // Chest table: a count, then per chest its map id, x and y as ints and its item kind
            // as a byte.
            mapObjectCount = dis.readInt();
            objectMap = new byte[mapObjectCount];
            objectX = new int[mapObjectCount];
            objectY = new int[mapObjectCount];
            objectItems = new byte[mapObjectCount];
            objectOpened = new boolean[mapObjectCount];
            for (int i = 0; i < mapObjectCount; i++) {
                // The file stores the map id as an int; it is kept as a byte.
                objectMap[i] = (byte) dis.readInt();
                // The file stores pixels, but chests and item boxes are kept in cells.
                objectX[i] = dis.readInt() >> 4;
                objectY[i] = dis.readInt() >> 4;
                objectItems[i] = dis.readByte();
                objectOpened[i] = false;
            }
            // Item box table, in the same layout as the chests.
            mapItemCount = dis.readInt();
            itemMap = new byte[mapItemCount];
            itemX = new int[mapItemCount];
            itemY = new int[mapItemCount];
            itemTypes = new byte[mapItemCount];
            itemTaken = new boolean[mapItemCount];
            for (int i = 0; i < mapItemCount; i++) {
                itemMap[i] = (byte) dis.readInt();
                itemX[i] = dis.readInt() >> 4;
                itemY[i] = dis.readInt() >> 4;
                itemTypes[i] = dis.readByte();
                itemTaken[i] = false;
            }
            // NPC table: map id, x, y, kind, variant, four bounds and direction, in that order.
            mapNpcCount = dis.readInt();
            npcMap = new byte[mapNpcCount];
            npcX = new int[mapNpcCount];
            npcY = new int[mapNpcCount];
            npcKind = new byte[mapNpcCount];
            npcVariant = new byte[mapNpcCount];
            npcLeft = new int[mapNpcCount];
            npcTop = new int[mapNpcCount];
            npcRight = new int[mapNpcCount];
            npcBottom = new int[mapNpcCount];
            npcDir = new byte[mapNpcCount];
            npcAlive = new boolean[mapNpcCount];
            npcStep = new byte[mapNpcCount];
            for (int i = 0; i < mapNpcCount; i++) {
                npcMap[i] = (byte) dis.readInt();
                // NPC positions and bounds stay in pixels.
                npcX[i] = dis.readInt();
                npcY[i] = dis.readInt();
                npcKind[i] = dis.readByte();
                npcVariant[i] = dis.readByte();
                npcLeft[i] = dis.readInt();
                npcTop[i] = dis.readInt();
                npcRight[i] = dis.readInt();
                npcBottom[i] = dis.readInt();
                npcDir[i] = dis.readByte();
                // Every NPC starts visible at step 0, the first animation column.
                npcAlive[i] = true;
                npcStep[i] = 0;
            }

            dis.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 进入切换画面，结束后按 battleAfterFade 进入战斗或返回原状态
    public final void startFade(boolean battleAfterFade) {
        // updateFade drives the fade while state is 12; setting fadeStep to 0 restarts it.
        state = 12;
        // Assigned after the state change; updateFade reads it from the next frame on.
        canvas.fadeStep = 0;
        this.battleAfterFade = battleAfterFade;
    }

    /**
     * New-game values, starting on the intro text. exp 180 and expNext 320 match the level-up
     * formula at level 3: 3*3*20 and 4*4*20.
     */
    public final void resetState() {
        // Only fields are set here; images and map data are loaded later, when the intro text
        // closes.
        paused = false;
        gameEnded = false;
        inputEnabled = true;
        returnState = 0;
        savedState = 0;
        // State 11 shows introText through the text list set up two lines down.
        state = 11;
        // 208 is just below the screen, where the ending credits start.
        scrollY = 208;
        canvas.setupTextList(GameCanvas.introText, 0, 0, 176, 208);
        messageShown = false;
        cameraX = 0;
        cameraY = 0;
        // -1 is moveState's map value.
        moveState = -1;
        stepCounter = 0;
        encounterPending = false;
        // Start position on map 0, in pixels, facing down.
        posX = 368;
        posY = 32;
        direction = 2;
        level = 3;
        exp = 180;
        expNext = 320;
        // HP 505 and MP 50, with the maxima set equal so the hero starts full.
        hp = 505;
        maxHp = hp;
        mp = 50;
        maxMp = mp;
        strength = 35;
        constitution = 30;
        agility = 20;
        money = 200;
        moveDx = 0;
        moveDy = 0;
        animFrame = 0;
        walkCount = 0;
        direction = 2;
        itemCount = 2;
        // Five of kind 0 and one of kind 2 to start; the other kinds are cleared for a fresh game.
        itemCounts[0] = 5;
        itemCounts[1] = 0;
        itemCounts[2] = 1;
        itemCounts[3] = 0;
        itemCounts[4] = 0;
        itemCounts[5] = 0;
        itemCounts[6] = 0;
        itemCounts[7] = 0;
        itemCounts[8] = 0;
        // Nothing worn; getWeaponBonus and getArmorBonus return 0 for -1.
        weaponIndex = -1;
        armorIndex = -1;
        // All quest flags start at 0, so every scripted step and gated exit is in its first stage.
        progress = 0;
        mysteriousManMet = 0;
        rescueQuest = 0;
        gateOpened = 0;
        guardTalked = 0;
        gateUnlocked = 0;
        keyFound = 0;
        jailOpened = 0;
        treasureStage = 0;
        bookFound = 0;
        bossStage = 0;
        armorQuest = 0;
        swordQuest = 0;
    }

    /**
     * States 0, 4 and 12 call toggleSound; every other state, and pause, calls stopSound. State
     * advances before the waiting key is handled.
     */
    public final void updateGame() {
        if (paused) {
            MyMIDlet.instance.stopSound();
        } else {
            switch (state) {
                case 0:
                case 4:
                case 12:
                    MyMIDlet.instance.toggleSound();
                    break;
                default:
                    MyMIDlet.instance.stopSound();
                    break;
            }
        }
        updateState();
        dispatchKey();
    }

    /**
     * Clears gameEnded and loads the shared images and the set for the current mapId.
     */
    public final void startGame() {
        gameEnded = false;
        // Loads the shared sheets and then the set for the current mapId.
        loadCommonImages();
    }

    /**
     * Loads the sheets shared by all maps and battles, then the current map's own set.
     */
    private void loadCommonImages() {
        // Sheets 23 to 27 are shared. Slot 8 holds the box frames and slots 12 and 13 the battle
        // background; all are loaded for every map.
        imgWalkHero = canvas.loadImage(27);
        imgHeroBattle = canvas.loadImage(26);
        imgSlash = canvas.loadImage(24);
        imgBigSlash = canvas.loadImage(25);
        tileImages[8] = canvas.loadImage(8);
        tileImages[11] = canvas.loadImage(11);
        tileImages[12] = canvas.loadImage(12);
        tileImages[13] = canvas.loadImage(13);
        imgTileset = canvas.loadImage(23);
        // Called last, so the level set is chosen by mapId at call time.
        loadLevelImages();
    }

    // 释放共用图片和当前地图的图片
    private void freeCommonImages() {
        // Must mirror loadCommonImages slot for slot.
        imgWalkHero = canvas.emptyImage();
        imgHeroBattle = canvas.emptyImage();
        imgSlash = canvas.emptyImage();
        imgBigSlash = canvas.emptyImage();
        tileImages[8] = canvas.emptyImage();
        tileImages[11] = canvas.emptyImage();
        tileImages[12] = canvas.emptyImage();
        tileImages[13] = canvas.emptyImage();
        imgTileset = canvas.emptyImage();
        freeLevelImages();
    }

    /**
     * Hands the waiting key to the handler for the current state. While paused, only -7 (quit to
     * the title screen, freeing images) and -6 (resume) do anything, and the key is always
     * consumed.
     */
    private void dispatchKey() {
        // The key is copied into key once; handlers may reset pendingKey while they run.
        if (!paused) {
            int key = pendingKey;
            switch (state) {
                case 0:
                    handleWorldKey(key);
                    break;
                case 2:
                    handleGameOverKey(key);
                    break;
                case 3:
                    // Once handleDialogKey reports the dialog done, the key is consumed and the
                    // screen under it comes back.
                    if (canvas.handleDialogKey(key)) {
                        keyPending = false;
                        pendingKey = NO_KEY;
                        state = returnState;
                    }
                    break;
                case 4:
                    handleBattleKey(key);
                    break;
                case 5:
                    handleMenuKey(key);
                    break;
                case 6:
                    // -7 returns to the main menu; other keys scroll the text.
                    if (key == -7) {
                        keyPending = false;
                        state = 5;
                        break;
                    }
                    // Scrolls the text list that handleMenuKey built from describeStats.
                    canvas.handleListKey(key);
                    break;
                case 7:
                    handleItemMenuKey(key);
                    break;
                case 8:
                    // State 8 boxes are handled entirely by the canvas.
                    canvas.handleBackKey(key);
                    break;
                case 9:
                    handleShopKey(key);
                    break;
                case 10:
                    handleWeaponShopKey(key);
                    break;
                case 11:
                    handleIntroKey(key);
                    break;
                case 13:
                    // Only the "no save" message takes a key, and any key goes back to the title
                    // screen.
                    if (loadStatus == 1 & key != NO_KEY) {
                        // Leaves screen 6 and shows screen 1 through the canvas, the same pair the
                        // pause quit and main menu use.
                        canvas.leaveScreen((byte) 6);
                        canvas.setScreen((byte) 1);
                    }
                    break;
                case 14:
                    // inputEnabled comes back only after saving, so keys pressed before that are
                    // ignored.
                    if (inputEnabled & key != NO_KEY) {
                        state = 0;
                    }
                    break;
                default:
                    break;
            }
        } else {
            switch (pendingKey) {
                case -7: // 退出到标题
                    // Quitting from pause sets gameEnded and frees both image sets before the
                    // canvas switches screens.
                    paused = false;
                    gameEnded = true;
                    freeCommonImages();
                    canvas.leaveScreen((byte) 6);
                    canvas.setScreen((byte) 1);
                    break;
                case -6: // 继续游戏
                    paused = false;
                    break;
                default:
                    break;
            }
            // The paused branch consumes every key, so nothing pressed during the pause carries
            // into play.
            pendingKey = NO_KEY;
            keyPending = false;
        }
        // If a handler leaves keyPending set, pendingKey is kept for the next frame, so held
        // movement keys repeat. Handlers that clear it act once per press.
        if (!keyPending) {
            pendingKey = NO_KEY;
        }
    }

    /**
     * Keys on the world map. Each direction accepts both the MIDP game action (UP 1, LEFT 2, RIGHT
     * 5, DOWN 6, FIRE 8) and the matching number key (KEY_NUM2 50, KEY_NUM4 52, KEY_NUM6 54,
     * KEY_NUM8 56, KEY_NUM5 53).
     */
    private void handleWorldKey(int key) {
        // With input off the key is ignored but keyPending is left as it was.
        if (!inputEnabled) {
            return;
        }
        // Cleared every call, so drawPlayer shows the standing frame unless moveHero sets a delta
        // this frame.
        moveDx = 0;
        moveDy = 0;
        switch (key) {
            // -6 opens the main menu with the first entry highlighted.
            case -6:
                state = 5;
                menuIndex = 0;
                pendingKey = NO_KEY;
                keyPending = false;
                return;
            case 1:
            case 50:
                direction = 0;
                // moveHero picks its delta from direction, so direction is set first. A blocked
                // move still turns the hero.
                moveHero();
                return;
            case 2:
            case 52:
                direction = 3;
                moveHero();
                return;
            case 5:
            case 54:
                direction = 1;
                moveHero();
                return;
            case 6:
            case 56:
                direction = 2;
                moveHero();
                break;
            // Fire inspects the cell ahead. keyPending is cleared so holding fire does not repeat.
            case 8:
            case 53:
                checkEvents();
                keyPending = false;
                return;
            default:
                break;
        }
    }

    /**
     * Main menu. -7 closes it, up and down move the highlight without wrapping, and -6 or fire
     * picks the entry.
     */
    private void handleMenuKey(int key) {
        switch (key) {
            case -7:
                state = 0;
                break;
            case -6:
            case 8:
            case 53:
                switch (menuIndex) {
                    case 0: // 返回标题
                        // gameEnded marks the return to the title screen.
                        gameEnded = true;
                        state = 0;
                        // Images are freed before leaving for the title screen.
                        freeCommonImages();
                        canvas.leaveScreen((byte) 6);
                        canvas.setScreen((byte) 1);
                        break;
                    case 1: // 人物信息
                        state = 6;
                        // The stats text is built once here, so it does not change while the
                        // screen is open.
                        canvas.setupTextList(describeStats(), 0, 0, 176, 208);
                        break;
                    case 2: // 物品
                        state = 7;
                        // The item list returns to the main menu.
                        returnState = 5;
                        // Cursor and scroll start at the top each time the list opens.
                        menuCursor = 0;
                        menuScroll = 0;
                        break;
                    case 3: // 存档
                        // Input stays off until updateSave has written the save.
                        inputEnabled = false;
                        saveStep = 0;
                        // State 14 makes updateSave run the save on the next frame, after the box
                        // is painted.
                        state = 14;
                        break;
                    default:
                        break;
                }
                break;
            case 1:
            case 50:
                // Clamped, so the highlight stays on entries 0 to 3 without wrapping.
                menuIndex = menuIndex > 0 ? menuIndex - 1 : 0;
                break;
            case 6:
            case 56:
                menuIndex = menuIndex < 3 ? menuIndex + 1 : 3;
                break;
            default:
                break;
        }

        // Every key here acts once per press.
        keyPending = false;
        pendingKey = NO_KEY;
    }

    /**
     * Item list, used both on the map and in battle. returnState says where -7 goes back to.
     */
    private void handleItemMenuKey(int key) {
        switch (key) {
            case -7:
                state = returnState;
                break;
            case -6:
            case 8:
            case 53: {
                int itemId;
                // getItemIndex returns 9 when the cursor lies past the held kinds, and then
                // nothing is used.
                if (countItems() > 0 && (itemId = getItemIndex(menuCursor)) < 9) {
                    // useItem changes the stats before the message below reads them, so the
                    // message shows the new values.
                    useItem(itemId);
                    int count = countItems();
                    // Using up the last held kind hides the cursor (-1). Using up the kind on the
                    // last row moves the cursor back one row.
                    if (count == 0) {
                        menuCursor = -1;
                        menuScroll = -1;
                    } else if (menuCursor == count) {
                        menuCursor--;
                    }

                    // Built from the values after use. Example: kind 0 at hp 300 of 505 shows 500.
                    String statusMsg = "";
                    switch (itemId) {
                        case 0:
                        case 1:
                            statusMsg = "当前气血--" + hp;
                            break;
                        case 2:
                        case 3:
                            statusMsg = "当前内力--" + mp;
                            break;
                        case 4:
                        case 5:
                            statusMsg = "当前气血--" + hp + "$当前内力--" + mp;
                            break;
                        case 6:
                            statusMsg = "当前臂力--" + strength;
                            break;
                        case 7:
                            statusMsg = "当前根骨--" + constitution;
                            break;
                        case 8:
                            statusMsg = "当前机敏--" + agility;
                            break;
                        default:
                            break;
                    }

                    // returnState is stashed in savedState, and updateState puts it back once the
                    // message closes and state is 7 again.
                    messageShown = true;
                    savedState = returnState;
                    // The message returns to state 7, the item list, where updateState picks up
                    // messageShown.
                    canvas.startDialogLine(statusMsg, (byte) 7);
                }
                break;
            }
            case 1:
            case 50:
                // Up stops at the first held kind, and the scroll follows the cursor when it moves
                // above the top row.
                if (countItems() > 0 && menuCursor > 0) {
                    menuCursor--;
                    if (menuCursor < menuScroll) {
                        menuScroll--;
                    }
                }
                break;
            case 6:
            case 56: {
                // Rows that fit above the three-line description. With a 16-pixel line: 208/16 - 5
                // = 8 rows.
                int listHeight = (208 / canvas.lineHeight) - 3 - 2;
                int count = countItems();
                // Stops at the last held kind. The list scrolls when the cursor would pass the
                // last visible row.
                if (count > 0 && menuCursor < count - 1) {
                    menuCursor++;
                    // Example with 8 rows: cursor 8 and scroll 0 gives 9 > 8, so scroll becomes 1.
                    if (menuCursor - menuScroll + 1 > listHeight) {
                        menuScroll++;
                    }
                }
                break;
            }
            default:
                break;
        }

        keyPending = false;
        pendingKey = NO_KEY;
    }

    /**
     * Pharmacy with six entries. Each press buys one unit. With too little money nothing changes.
     * The dialog returns to state 9.
     */
    private void handleShopKey(int key) {
        switch (key) {
            case -7:
                state = 0;
                break;
            case -6:
            case 8:
            case 53: {
                // shopCursor 0 to 5 indexes the price table.
                int cost = shopPrices[shopCursor];
                if (money < cost) {
                    canvas.startDialogLine("银两不足", (byte) 9);
                    break;
                }
                // Money is taken before the item is added; addItem always returns true, so the
                // purchase completes.
                money -= cost;
                // shopItemTypes maps entry n to bag kind n.
                addItem(shopItemTypes[shopCursor]);
                canvas.startDialogLine("购买了" + GameCanvas.shopMedicine[shopCursor] + " * 1，价格--" + cost, (byte) 9);
                break;
            }
            case 1:
            case 50:
                if (shopCursor > 0) {
                    shopCursor--;
                    if (shopCursor < shopScroll) {
                        shopScroll--;
                    }
                }
                break;
            case 6:
            case 56: {
                // Same row count as the list drawing, so scrolling and drawing agree.
                int listHeight = (208 / canvas.lineHeight) - 3 - 2;
                // Six entries, so the cursor stops at 5.
                if (shopCursor < 5) {
                    shopCursor++;
                    if (shopCursor - shopScroll + 1 > listHeight) {
                        shopScroll++;
                    }
                }
                break;
            }
            default:
                break;
        }
        keyPending = false;
        pendingKey = NO_KEY;
    }

    /**
     * Weapon shop. A bought piece replaces the one worn outright, even a stronger one.
     * tryPickupItem, by contrast, keeps the larger index.
     */
    private void handleWeaponShopKey(int key) {
        switch (key) {
            case -7:
                state = 0;
                break;
            case -6:
            case 8:
            case 53: {
                // weaponCursor 0 to 5 indexes the price table.
                int price = weaponPrices[weaponCursor];
                if (money < price) {
                    canvas.startDialogLine("银两不足", (byte) 10);
                    break;
                }
                int equipIndex = weaponShopTypes[weaponCursor];
                money -= price;
                // weaponShopTypes below 3 are weapons; the rest are armor.
                if (equipIndex < 3) {
                    // weaponShopTypes holds 0, 1 and 2 for the first three entries and 4, 5 and 6
                    // for the rest, so entry 3 gives armor 4.
                    weaponIndex = equipIndex;
                } else {
                    armorIndex = equipIndex;
                }
                // Returns to state 10, the weapon shop.
                canvas.startDialogLine("购买了" + GameCanvas.weaponNames[equipIndex] + " -- 1，价格--" + price, (byte) 10);
                break;
            }
            case 1:
            case 50:
                if (weaponCursor > 0) {
                    weaponCursor--;
                    if (weaponCursor < weaponScroll) {
                        weaponScroll--;
                    }
                }
                break;
            case 6:
            case 56: {
                int listHeight = (208 / canvas.lineHeight) - 3 - 2;
                if (weaponCursor < 5) {
                    weaponCursor++;
                    if (weaponCursor - weaponScroll + 1 > listHeight) {
                        weaponScroll++;
                    }
                }
                break;
            }
            default:
                break;
        }
        keyPending = false;
        pendingKey = NO_KEY;
    }

    /**
     * Intro text. -7 goes back to the title screen, fire or -6 starts the game, other keys scroll.
     * The loading flag and the forced repaint put the loading screen up before the blocking loads.
     */
    private void handleIntroKey(int key) {
        // Only -6 and fire start the game; -7 leaves and every other key scrolls the intro text.
        if (key != -6 && key != 8 && key != 53) {
            if (key == -7) {
                canvas.leaveScreen((byte) 6);
                canvas.setScreen((byte) 1);
                return;
            }
            canvas.handleListKey(key);
            return;
        }
        // 先显示加载画面
        loading = true;
        canvas.repaint();
        canvas.serviceRepaints();
        // Order matters. mapId is set before the images load, because loadCommonImages loads the
        // set for mapId. loadObjects runs before loadMap, because buildWalkMap blocks chest and
        // box cells from those tables.
        mapId = 0;
        loadCommonImages();
        loadObjects();
        loadMap();
        // Cleared once every load has run, so the next paint draws the world.
        loading = false;
        state = 0;
        // The closing dialog returns to state 0.
        canvas.startDialogLine("\u795e\u79d8\u7684\u58f0\u97f3\uff1a\u9f99\u98de\uff0c\u606d\u559c\u4f60 \uff0c\u4f60\u6210\u4e3a\u7b2c\u4e00\u4e2a\u8fdb\u884c\u8fd9\u4e2a\u771f\u5b9e\u7684\u6e38\u620f\u7684\u4eba\uff0c\u552f\u6709\u628a\u6e38\u620f\u8fdb\u884c\u5b8c\u4f60\u624d\u80fd\u56de\u5230\u73b0\u5b9e\u4e16\u754c\u3002\u7ed9\u4f60\u4e00\u4e9b\u63d0\u793a\u5427\uff0c\u5982\u4eca\u6b66\u4fa0\u4e16\u754c\u4e2d\u5404\u6d3e\u638c\u95e8\u79bb\u5947\u6d88\u5931\uff0c\u7fa4\u9f99\u65e0\u9996\uff0c\u4f60\u8981\u628a\u4ed6\u4eec\u627e\u56de\u6765\u624d\u80fd\u907f\u514d\u8fd9\u6b21\u6b66\u6797\u6d69\u52ab\u3002\u597d\u4e86\uff0c\u795d\u4f60\u597d\u8fd0\u5427\u3002\u54c7\u54c8\u54c8\u54c8\u54c8~~",
                state);
    }

    // 移动主角，每次按键尝试两步
    private void moveHero() {
        // Each step is 4 pixels, so one key event moves the hero up to 8 pixels. Each step checks
        // exits, scripted spots, map edges, blocked cells and NPCs in that order, and stops at the
        // first that applies.
        if (!inputEnabled) {
            return;
        }

        // Only one of moveDx and moveDy becomes non-zero; handleWorldKey zeroed both just before.
        switch (direction) {
            case 0: // 上
                moveDy = -4;
                break;
            case 1: // 右
                moveDx = 4;
                break;
            case 2: // 下
                moveDy = 4;
                break;
            case 3: // 左
                moveDx = -4;
                break;
            default:
                break;
        }

        // Two 4-pixel steps per call. A failure ends the whole move, so a blocked second step
        // keeps the first.
        for (int i = 0; i < 2; i++) {
            // An exit that changed the map or showed a message ends the move.
            if (checkExits()) {
                return;
            }
            // posX and posY are updated at the end of each step, so step two starts from step
            // one's result.
            int newX = posX + moveDx;
            int newY = posY + moveDy;
            // The box must stay inside the map, and its top also needs 8 pixels of room for the
            // sprite drawn above it.
            if (!(newX >= 0 & newX + 14 < pixelWidth & newY - 8 >= 0 & newY + 14 < pixelHeight)) {
                // Hitting a map edge ends the move silently.
                return;
            }
            // One-off story triggers. Each flag keeps its trigger from firing twice.
            if (mapId == 7 & keyFound == 0) {
                // Hero's box against a fixed 16-pixel spot at (320, 80) on map 7.
                if (canvas.rectsIntersect(newX, newY, 16, 16, 320, 80, 16, 16)) {
                    keyFound = 1;
                    canvas.startDialogLine("得到一把钥匙！", state);
                    return;
                }
            } else if (mapId == 6 & jailOpened == 0) {
                if (canvas.rectsIntersect(newX, newY, 16, 16, 144, 160, 16, 16)) {
                    jailOpened = 1;
                    // Input stays off until updateWorld's second jail step, after the fight, turns
                    // it back on.
                    inputEnabled = false;
                    canvas.startDialogLine(GameCanvas.banditDialog, state);
                    return;
                }
            } else if ((mapId == 8 & treasureStage == 0) && direction == 0) {
                // Uses the current position, not newX, and needs the hero facing up on row 8 and
                // one of columns 11 to 14.
                int gridX = posX >> 4;
                if (gridX >= 11 & gridX <= 14 & posY >> 4 == 8) {
                    treasureStage = 1;
                    inputEnabled = false;
                    // Input comes back only at treasureStage 4, after the fight and the move to
                    // map 9.
                    canvas.startDialogLine(GameCanvas.girlDialog, state);
                    return;
                }
            }

            // Tests the two corners on the leading side of the box. Moving left checks top-left
            // and bottom-left; moving up checks top-left and top-right.
            if ((moveDx < 0 || moveDy < 0) && blocked[newY >> 4][newX >> 4]) {
                return;
            }
            if ((moveDx > 0 || moveDy < 0) && blocked[newY >> 4][newX + 14 >> 4]) {
                return;
            }
            // Example: moving down from posY 30 to 34 tests row (34 + 14) >> 4 = 3 at both bottom
            // corners.
            if ((moveDx < 0 || moveDy > 0) && blocked[newY + 14 >> 4][newX >> 4]) {
                return;
            }
            if ((moveDx > 0 || moveDy > 0) && blocked[newY + 14 >> 4][newX + 14 >> 4]) {
                return;
            }

            // NPCs block with a 14-pixel box. Encounter zone kinds 11, 13, 21 and 22 never block.
            for (int n = 0; n < mapNpcCount; n++) {
                if ((mapId == npcMap[n] & npcAlive[n])
                        && (npcKind[n] != 11 & npcKind[n] != 13 & npcKind[n] != 21 & npcKind[n] != 22)
                        && canvas.rectsIntersect(newX, newY, 14, 14, npcX[n], npcY[n], 14, 14)) {
                    return;
                }
            }
            // Only a step that passed every check moves the hero.
            posX = newX;
            posY = newY;
        }
        // Counts move attempts since the last battle. The cap keeps it from growing without bound.
        if (walkCount < 200) {
            walkCount++;
        }
        // The camera is recentred once, after both steps.
        centerCamera();
        if (checkScene(posX >> 4, posY >> 4)) {
            return;
        }
    }

    /**
     * Per-frame logic for the states that animate; the other states wait for keys.
     */
    private void updateState() {
        // A paused game freezes every animation, fade and timer.
        if (paused) {
            return;
        }

        switch (state) {
            case 0:
                updateWorld();
                return;
            case 1:
                scrollCredits();
                return;
            case 4:
                updateBattle();
                return;
            case 7:
                // After an item message in battle, the item has used up the hero's turn, so the
                // enemy turn starts at once with enemy 0.
                if (messageShown) {
                    messageShown = false;
                    returnState = savedState;
                    if (returnState == 4) {
                        state = 4;
                        battlePhase = 1;
                        selectedUnit = 0;
                        actorX = unitX[selectedUnit];
                        actorY = unitY[selectedUnit];
                        // Stage 8 starts the enemy turn, with the actor placed at enemy slot 0.
                        moveState = 8;
                        return;
                    }
                }
                break;
            case 12:
                updateFade();
                return;
            case 13:
                updateLoad();
                break;
            case 14:
                updateSave();
                return;
            default:
                break;
        }
    }

    /**
     * When the fade ends, goes into battle if battleAfterFade is set; otherwise goes to
     * returnState, with savedState as the next return target. A retreat sets 3 and 0, so the
     * retreat dialog shows and then the world. Death sets 2, so the game-over text follows.
     */
    private void updateFade() {
        // Stays in state 12 until advanceFade reports the fade finished.
        if (canvas.advanceFade()) {
            if (battleAfterFade) {
                // startBattle has already filled the slots before the fade starts, for both
                // scripted and random fights.
                state = 4;
                return;
            }
            state = returnState;
            returnState = savedState;
        }
    }

    /**
     * Reads the save while the load screen shows "reading". A successful load sets state 0.
     */
    private void updateLoad() {
        if (loadStatus == 0) {
            loadGame();
        }
    }

    /**
     * Runs once per save. The repaint forces the "saving" box on screen before the blocking RMS
     * write. Afterwards saveStep 1 switches the box to the done or failed message and keys are
     * enabled again.
     */
    private void updateSave() {
        if (saveStep == 0) {
            canvas.repaint();
            canvas.serviceRepaints();
            // saveGame runs in this frame, and its result chooses the message drawn next.
            saveFailed = !saveGame();
            // saveStep 1 also makes the box one row taller.
            saveStep++;
            inputEnabled = true;
        }
    }

    /**
     * Scripted story steps run first. Each does one step (a battle or a dialog), moves its flag on
     * and returns, so the next step waits for a later frame in state 0. Then come level-ups,
     * patrol movement and encounter zones.
     */
    private void updateWorld() {
        // Set together with the encounter dialog. The next frame that gets here in state 0 starts
        // the fade into battle.
        if (encounterPending) {
            encounterPending = false;
            startFade(true);
            return;
        }
        if (mapId == 6) {
            // Each scripted step is keyed by map and flag, so it fires only while the hero is on
            // that map.
            if (jailOpened == 1) {
                jailOpened = 2;
                // The flag moves to 2 before the battle, so the follow-up dialog shows when the
                // world returns after a win.
                startBattle(1, 2, false);
                startFade(true);
                return;
            }
            if (jailOpened == 2) {
                // Runs on the first world frame after the battle and its dialogs, since state
                // stays off 0 until then.
                jailOpened = 3;
                inputEnabled = true;
                canvas.startDialogLine(GameCanvas.banditLeaderDialog, state);
                return;
            }
        }
        if (mapId == 8) {
            if (treasureStage == 1) {
                treasureStage = 2;
                // Type 1, one enemy, with fleeing refused.
                startBattle(1, 1, false);
                startFade(true);
                return;
            }
            if (treasureStage == 2) {
                // Hides the first kind-23 NPC on this map.
                for (int i = 0; i < mapNpcCount; i++) {
                    if (npcMap[i] == mapId & npcKind[i] == 23) {
                        npcAlive[i] = false;
                        break;
                    }
                }
                treasureStage = 3;
                // Returns to state 0, where the next frame runs step 3.
                canvas.startDialogLine(GameCanvas.girlThanksDialog, state);
                return;
            }
            if (treasureStage == 3) {
                treasureStage = 4;
                // Input returns only at the last step of this sequence, and the hero is placed for
                // map 9.
                inputEnabled = true;
                posX = 144;
                posY = 288;
                enterMap((byte) 9);
                return;
            }
        }
        if (mapId == 10) {
            if (bossStage == 1) {
                bossStage = 2;
                // Type 2, one enemy, with fleeing refused.
                startBattle(2, 1, false);
                startFade(true);
                return;
            }
            if (bossStage == 2) {
                bossStage = 3;
                inputEnabled = true;
                canvas.startDialogLine(GameCanvas.bossFinalDialog, state);
                return;
            }
        }
        if (mapId == 11) {
            if (armorQuest == 1) {
                armorQuest = 2;
                // Type 3, one enemy, drawn with imgNpcA, which map 11 loads.
                startBattle(3, 1, false);
                startFade(true);
                return;
            }
            if (armorQuest == 2) {
                armorQuest = 3;
                inputEnabled = true;
                canvas.startDialogLine(GameCanvas.dreamDialog, state);
                return;
            }
        }
        if (mapId == 12) {
            if (swordQuest == 1) {
                swordQuest = 2;
                // Type 4, one enemy, drawn with imgNpcC, which map 12 loads.
                startBattle(4, 1, false);
                startFade(true);
                return;
            }
            if (swordQuest == 2) {
                swordQuest = 3;
                inputEnabled = true;
                canvas.startDialogLine(GameCanvas.villainDefeatDialog, state);
                return;
            } else if (swordQuest == 3) {
                // Hides the first kind-0 NPC on map 12 once the follow-up dialog has closed.
                for (int i = 0; i < mapNpcCount; i++) {
                    if (npcMap[i] == mapId & npcKind[i] == 0) {
                        npcAlive[i] = false;
                        break;
                    }
                }
                swordQuest = 4;
                canvas.startDialogLine(GameCanvas.missionDoneDialog, state);
                return;
            } else if (swordQuest == 4) {
                // State 1 scrolls the ending credits.
                state = 1;
                return;
            }
        }

        // A level-up shows its dialog and skips NPC movement and encounters for this frame.
        advanceAnimFrame();
        if (checkLevelUp()) {
            return;
        }

        // NPCs move only on frames with no scripted step and no level-up.
        updateNpcs();
        // 检查是否进入遇敌区域
        for (int i = 0; i < mapNpcCount; i++) {
            // Zone kinds: 22 is a random zone giving enemy type 1 or 2; 11, 13 and 21 give the
            // fixed types 0, 1 and 2. Variant 0 triggers on the NPC's own cell, variant 1 on its
            // row between the horizontal bounds, and variant 2 on its column between the vertical
            // bounds. Kind 22 handles only variants 1 and 2.
            if (npcMap[i] == mapId) {
                // Kinds other than 11, 13, 21 and 22 are figures and are not encounter zones.
                if (npcKind[i] != 11 && npcKind[i] != 13 && npcKind[i] != 21) {
                    if (npcKind[i] == 22) {
                        boolean meetsCriteria = false;
                        // No encounter until more than 20 move attempts have been made since the
                        // last battle.
                        if (walkCount > 20) {
                            switch (npcVariant[i]) {
                                case 1:
                                    // Same cell row as the zone and x between its bounds. Example:
                                    // zone y 160, bounds 32 and 96: a hero at (64, 166) is on row
                                    // 10 and inside.
                                    if (posY >> 4 == npcY[i] >> 4 && (posX >= canvas.min(npcLeft[i], npcRight[i]) & posX <= canvas.max(npcLeft[i], npcRight[i]))) {
                                        meetsCriteria = true;
                                    }
                                    break;
                                case 2:
                                    if (posX >> 4 == npcX[i] >> 4 && (posY >= canvas.min(npcTop[i], npcBottom[i]) & posY <= canvas.max(npcTop[i], npcBottom[i]))) {
                                        meetsCriteria = true;
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }

                        if (meetsCriteria) {
                            // One roll picks both the type and the count. Below 100 gives type 1,
                            // otherwise type 2; the count is the roll's parity plus one. A roll of
                            // 57 gives type 1 with 2 enemies; 120 gives type 2 with 1.
                            int rand = canvas.randomInt(200);
                            int type;
                            if (rand < 100) {
                                type = 1;
                            } else {
                                type = 2;
                            }

                            int count = rand % 2 + 1;
                            // Random fights pass true, so the hero may flee them.
                            startBattle(type, count, true);
                            canvas.startDialogLine("出现了" + count + "个敌人", (byte) 0);
                            encounterPending = true;
                            return;
                        }
                    }
                } else {
                    boolean meetsCriteria = false;
                    if (walkCount > 20) {
                        switch (npcVariant[i]) {
                            case 0:
                                // Variant 0 needs the hero's cell to be the zone's own cell.
                                if (posX >> 4 == npcX[i] >> 4 && posY >> 4 == npcY[i] >> 4) {
                                    meetsCriteria = true;
                                }
                                break;
                            case 1:
                                if (posY >> 4 == npcY[i] >> 4 && (posX >= canvas.min(npcLeft[i], npcRight[i]) & posX <= canvas.max(npcLeft[i], npcRight[i]))) {
                                    meetsCriteria = true;
                                }
                                break;
                            case 2:
                                if (posX >> 4 == npcX[i] >> 4 && (posY >= canvas.min(npcTop[i], npcBottom[i]) & posY <= canvas.max(npcTop[i], npcBottom[i]))) {
                                    meetsCriteria = true;
                                }
                                break;
                            default:
                                break;
                        }

                        if (meetsCriteria) {
                            int type = 0;
                            if (npcKind[i] == 11) {
                                type = 0;
                            } else if (npcKind[i] == 13) {
                                type = 1;
                            } else if (npcKind[i] == 21) {
                                type = 2;
                            }

                            // Above 50 gives one enemy, otherwise two.
                            int count = canvas.randomInt(100) > 50 ? 1 : 2;
                            startBattle(type, count, true);
                            canvas.startDialogLine("出现了" + count + "个敌人", (byte) 0);
                            encounterPending = true;
                            return;
                        }
                    }
                }
            }
        }
    }

    /**
     * While paused, draws only a black overlay. Otherwise each state draws its own screen, and
     * dialogs and boxes draw over the screen named by returnState.
     */
    public final void paint(Graphics g) {
        if (paused) {
            g.setColor(0);
            g.fillRect(0, 0, 176, 208);
            g.setColor(0xFFFFFF);
            // Centred at the middle of the screen, (88, 104).
            g.drawString("游戏暂停", 88, 104, 17);
            // Labels the resume (-6) and quit (-7) keys that dispatchKey accepts while paused.
            canvas.drawSoftKeys(g, -6, -7);
            return;
        }
        switch (state) {
            case 0:
                drawWorld(g);
                return;
            case 1:
                drawCredits(g);
                return;
            case 2:
                drawGameOver(g);
                return;
            case 3:
                // The dialog covers the screen it will return to.
                if (returnState == 0) {
                    drawWorld(g);
                } else if (returnState == 4) {
                    drawBattleScreen(g);
                } else if (returnState == 7) {
                    drawItemList(g);
                }
                canvas.paintDialog(g);
                return;
            case 4:
                drawBattleScreen(g);
                return;
            case 5:
                drawWorld(g);
                // The menu box is drawn over the world.
                drawMainMenu(g);
                return;
            case 6:
                canvas.drawTextList(g);
                // Only -7 is offered, which dispatchKey turns into a return to the main menu.
                canvas.drawSoftKeys(g, NO_KEY, -7);
                return;
            case 7:
                drawItemList(g);
                return;
            case 8:
                if (returnState == 0) {
                    drawWorld(g);
                } else if (returnState == 4) {
                    drawBattleScreen(g);
                } else if (returnState == 9) {
                    drawBattleScreen(g);
                } else if (returnState == 10) {
                    drawBattleScreen(g);
                }
                // The box is drawn over the screen chosen above.
                canvas.paintConfirmBox(g);
                return;
            case 9:
                drawShop(g);
                return;
            case 10:
                drawWeaponShop(g);
                return;
            case 11:
                canvas.drawTextList(g);
                canvas.drawSoftKeys(g, -6, -7);
                return;
            case 12:
                // The fade covers the world when going into battle and the battle when leaving it.
                if (battleAfterFade) {
                    drawWorld(g);
                } else {
                    drawBattleScreen(g);
                }
                canvas.paintFadeTiles(g);
                return;
            case 13:
                drawLoadScreen(g);
                break;
            case 14:
                drawSaveScreen(g);
                return;
            default:
                break;
        }
    }

    /**
     * Anchor 17 is TOP | HCENTER and 33 is BOTTOM | HCENTER, so the two "no save" lines sit just
     * above and just below y 104.
     */
    private void drawLoadScreen(Graphics g) {
        g.setColor(0);
        g.setFont(canvas.smallFont);
        g.setClip(0, 0, 176, 208);
        g.fillRect(0, 0, 176, 208);
        g.setColor(0xFFFFFF);

        // loadStatus 0 means a save exists and is being read.
        if (loadStatus == 0) {
            g.drawString("读取中……", 88, 104, 17);
            return;
        }
        if (loadStatus == 1) {
            g.drawString("没有存档", 88, 103, 33);
            g.drawString("按任意键返回", 88, 105, 17);
        }
    }

    /**
     * The box grows by one row after saving. `208 - boxHeight >> 1` parses as (208 - boxHeight) >>
     * 1 because minus binds tighter. rowHeight 14 gives a 28-pixel box at y 90.
     */
    private void drawSaveScreen(Graphics g) {
        // The world stays visible around the box.
        drawWorld(g);
        int rowHeight = canvas.smallFont.getHeight() + 2;
        g.setColor(0);
        g.setFont(canvas.smallFont);
        g.setClip(0, 0, 176, 208);
        // Two rows while saving and three afterwards, for the result and the continue prompt.
        int boxHeight = rowHeight * 2 + rowHeight * saveStep;
        int boxTop = 208 - boxHeight >> 1;
        g.fillRect(0, boxTop, 176, boxHeight);
        g.setColor(0xFFFFFF);
        if (saveStep == 0) {
            g.drawString("正在存盘……", 88, boxTop + rowHeight / 2, 17);
            return;
        }
        g.drawString(saveFailed ? "存盘失败" : "存盘成功", 88, boxTop + rowHeight / 2, 17);
        g.drawString("按任意键继续", 88, boxTop + rowHeight / 2 + rowHeight, 17);
    }

    /**
     * Draws only the visible cell range of both layers, then the soft keys.
     */
    private void drawWorld(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, 176, 208);
        // Starts 4 columns left of and 3 rows above the view, so a multi-cell tile anchored off
        // screen (up to 4 wide and 3 tall) still draws its visible part. cameraX 88 gives column 5
        // - 4 = 1.
        int col = (cameraX >> 4) - 4;
        // Clamped at 0 for views near the left edge.
        int startX = col > 0 ? col : 0;

        // The last column is the one before the first whose left edge is at x 176 or beyond, and
        // at most mapWidth - 1.
        for (col = startX + 1; col <= mapWidth - 2; ++col) {
            if ((col << 4) - cameraX >= 176) {
                col--;
                break;
            }
        }
        int row = (cameraY >> 4) - 3;
        int startY = row > 0 ? row : 0;

        // Example: cameraY 0 gives startY 0; row 13 sits at y 208, so the last row drawn is 12.
        for (row = startY + 1; row <= mapHeight - 2; ++row) {
            if ((row << 4) - cameraY >= 208) {
                row--;
                break;
            }
        }

        drawTiles(g, startX, col, startY, row);
        // Boxes, figures and the second layer are drawn over the same cell range as the first
        // layer.
        drawMapLayers(g, startX, col, startY, row);

        // Only the menu key (-6) is offered; handleWorldKey turns it into the main menu.
        canvas.drawSoftKeys(g, -6, NO_KEY);
    }

    /**
     * Four entries in a centred box six lines tall, with half a line of padding above the first
     * entry.
     */
    private void drawMainMenu(Graphics g) {
        int halfLine = canvas.lineHeight >> 1;
        int boxHeight = canvas.lineHeight * 6;
        // (208 - boxHeight) >> 1 centres the box. With a 16-pixel line it is 96 tall at y 56.
        int boxTop = 208 - boxHeight >> 1;
        g.setClip(0, 0, 176, 208);
        g.setFont(canvas.smallFont);
        g.setColor(0);
        g.fillRect(58, boxTop, 60, boxHeight);

        for (int i = 0; i < 4; ++i) {
            if (i == menuIndex) {
                g.setColor(0xFF6600);
                // The highlight sits 1 pixel inside the 60-pixel box on each side.
                g.fillRect(59, boxTop + halfLine + i * canvas.lineHeight, 58, canvas.lineHeight);
            }

            g.setColor(0xFFCC00);
            // +3 moves the text down inside its row.
            g.drawString(GameCanvas.mainMenuItems[i], 88, boxTop + halfLine + i * canvas.lineHeight + 3, 17);
        }

        canvas.drawFrame(g, 58, boxTop, 60, boxHeight);
    }

    /**
     * Lists only the held kinds, mapped through getItemIndex. A scroll bar appears when they do
     * not all fit, and the highlighted item's effect text wraps over the last three lines.
     */
    public final void drawItemList(Graphics g) {
        int halfLine = canvas.lineHeight >> 1;
        // Same row count as handleItemMenuKey, so cursor scrolling and drawing agree.
        int visibleRows = 208 / canvas.lineHeight - 3 - 2;
        int totalItems = countItems();
        g.setClip(0, 0, 176, 208);
        g.setColor(0);
        g.setFont(canvas.smallFont);
        g.fillRect(0, 0, 176, 208);

        if (totalItems > 0) {
            // Stops at the last held kind or the last visible row, whichever comes first.
            for (int i = 0; i < visibleRows && i + menuScroll < totalItems; i++) {
                // Turns the list position into the item kind shown on this row.
                int realIdx = getItemIndex(i + menuScroll);
                int rowY = halfLine + i * canvas.lineHeight;
                if (i + menuScroll == menuCursor) {
                    g.setColor(0xFF6600);
                    // Highlight 110 wide, centred on x 88.
                    g.fillRect(33, rowY - 2, 110, canvas.lineHeight + 2);
                }
                g.setColor(0xFFCC00);
                g.drawString(GameCanvas.medicineNames[realIdx] + "(" + itemCounts[realIdx] + ")", 88, rowY, 17);
            }

            // 滚动条
            if (totalItems > visibleRows) {
                // Thumb position and size are proportional. Example: a 16-pixel line, 8 visible
                // rows, 9 kinds held and scroll 1 give contentH 128, thumbY 8 + 128/9 = 22 and
                // thumbH 8 + 128 - 22 = 114.
                int contentH = visibleRows * canvas.lineHeight;
                int barTop = halfLine;
                int thumbY = halfLine + contentH * menuScroll / totalItems;
                int thumbH = barTop + contentH * (menuScroll + visibleRows) / totalItems - thumbY;
                g.drawRect(169, barTop - 1, 4, contentH + 1);
                g.fillRect(169, thumbY, 4, thumbH);
                g.setColor(0);
                // Black lines mark the thumb's ends and white lines sit just outside them.
                g.drawLine(168, thumbY, 175, thumbY);
                g.drawLine(168, thumbY + thumbH, 175, thumbY + thumbH);
                g.setColor(0xFFFFFF);
                g.drawLine(169, thumbY - 1, 173, thumbY - 1);
                g.drawLine(169, thumbY + thumbH + 1, 173, thumbY + thumbH + 1);
            }

            // menuCursor is -1 after the last item is used, and then no effect text is drawn.
            if (menuCursor != -1) {
                int textX = 8;
                // Three lines above the bottom half-line margin.
                int textY = 208 - halfLine - 3 * canvas.lineHeight;
                // getItemIndex maps the cursor to the kind whose effect is shown.
                String effect = GameCanvas.medicineEffects[getItemIndex(menuCursor)];

                for (int charIdx = 0; charIdx < effect.length(); charIdx++) {
                    char c = effect.charAt(charIdx);
                    g.drawChar(c, textX, textY, 20);
                    // Wraps once the pen passes x 160, keeping an 8-pixel left margin.
                    if ((textX += canvas.smallFont.charWidth(c)) > 160) {
                        textX = 8;
                        textY += canvas.lineHeight;
                    }
                }
            }
        } else {
            g.setColor(0xFFFFFF);
            g.drawString("没有物品", 88, 104, 17);
        }

        canvas.drawSoftKeys(g, -6, -7);
    }

    /**
     * Six fixed entries, with the description and price of the highlighted one.
     */
    public final void drawShop(Graphics g) {
        int halfLine = canvas.lineHeight >> 1;
        int visibleRows = 208 / canvas.lineHeight - 3 - 2;
        g.setClip(0, 0, 176, 208);
        g.setColor(0);
        g.setFont(canvas.smallFont);
        g.fillRect(0, 0, 176, 208);

        // Fixed list of six entries, starting at shopScroll.
        for (int i = 0; i < visibleRows && i + shopScroll < 6; i++) {
            int itemIdx = i + shopScroll;
            int rowY = halfLine + i * canvas.lineHeight;
            if (itemIdx == shopCursor) {
                g.setColor(0xFF6600);
                g.fillRect(33, rowY - 2, 110, canvas.lineHeight + 2);
            }
            g.setColor(0xFFCC00);
            g.drawString(GameCanvas.shopMedicine[itemIdx], 88, rowY, 17);
        }

        // The scroll bar shows only when fewer than six rows fit. A 20-pixel line gives 208/20 - 5
        // = 5 rows.
        if (6 > visibleRows) {
            int contentH = visibleRows * canvas.lineHeight;
            int barTop = halfLine;
            int thumbY = halfLine + contentH * shopScroll / 6;
            int thumbH = barTop + contentH * (shopScroll + visibleRows) / 6 - thumbY;
            g.drawRect(169, barTop - 1, 4, contentH + 1);
            g.fillRect(169, thumbY, 4, thumbH);
            g.setColor(0);
            g.drawLine(168, thumbY, 175, thumbY);
            g.drawLine(168, thumbY + thumbH, 175, thumbY + thumbH);
            g.setColor(0xFFFFFF);
            g.drawLine(169, thumbY - 1, 173, thumbY - 1);
            g.drawLine(169, thumbY + thumbH + 1, 173, thumbY + thumbH + 1);
        }

        // 绘制信息
        if (shopCursor != -1) {
            int x = 8;
            int y = 208 - halfLine - 3 * canvas.lineHeight;
            // Effect text followed by the price.
            String itemDesc = GameCanvas.shopMedicineEffects[shopCursor] + "，价格" + shopPrices[shopCursor];
            for (int i = 0; i < itemDesc.length(); i++) {
                char ch = itemDesc.charAt(i);
                g.drawChar(ch, x, y, 20);
                if ((x += canvas.smallFont.charWidth(ch)) > 160) {
                    x = 8;
                    y += canvas.lineHeight;
                }
            }
        }
        // 绘制底部按钮
        canvas.drawSoftKeys(g, -6, -7);
    }

    /**
     * Same layout as drawShop, for the six weapon shop entries.
     */
    public final void drawWeaponShop(Graphics g) {
        int halfLine = canvas.lineHeight >> 1;
        int visibleRows = 208 / canvas.lineHeight - 3 - 2;
        g.setClip(0, 0, 176, 208);
        g.setColor(0);
        g.setFont(canvas.smallFont);
        g.fillRect(0, 0, 176, 208);

        // Fixed list of six entries, starting at weaponScroll.
        for (int i = 0; i < visibleRows && i + weaponScroll < 6; i++) {
            int itemIdx = i + weaponScroll;
            int rowY = halfLine + i * canvas.lineHeight;
            if (itemIdx == weaponCursor) {
                g.setColor(0xFF6600);
                g.fillRect(33, rowY - 2, 110, canvas.lineHeight + 2);
            }
            g.setColor(0xFFCC00);
            g.drawString(GameCanvas.shopWeapons[itemIdx], 88, rowY, 17);
        }

        if (6 > visibleRows) {
            int contentH = visibleRows * canvas.lineHeight;
            int barTop = halfLine;
            int thumbY = halfLine + contentH * weaponScroll / 6;
            int thumbH = barTop + contentH * (weaponScroll + visibleRows) / 6 - thumbY;
            g.drawRect(169, barTop - 1, 4, contentH + 1);
            g.fillRect(169, thumbY, 4, thumbH);
            g.setColor(0);
            g.drawLine(168, thumbY, 175, thumbY);
            g.drawLine(168, thumbY + thumbH, 175, thumbY + thumbH);
            g.setColor(0xFFFFFF);
            g.drawLine(169, thumbY - 1, 173, thumbY - 1);
            g.drawLine(169, thumbY + thumbH + 1, 173, thumbY + thumbH + 1);
        }

        // 绘制信息
        if (weaponCursor != -1) {
            int x = 8;
            int y = 208 - halfLine - 3 * canvas.lineHeight;
            // Each entry has one stats text, indexed by the cursor.
            String itemDesc = GameCanvas.shopEquipmentStats[weaponCursor];
            for (int i = 0; i < itemDesc.length(); i++) {
                char ch = itemDesc.charAt(i);
                g.drawChar(ch, x, y, 20);
                if ((x += canvas.smallFont.charWidth(ch)) > 160) {
                    x = 8;
                    y += canvas.lineHeight;
                }
            }
        }
        // 绘制底部按钮
        canvas.drawSoftKeys(g, -6, -7);
    }

    /**
     * Gains at most one level per call, up to level 15. exp is reset to the new level's base, so
     * experience above the threshold does not carry over.
     */
    private boolean checkLevelUp() {
        boolean levelUp = false;
        // Single & evaluates both tests; at level 15 no more levels come however large exp grows.
        if (level < 15 & exp >= expNext) {
            levelUp = true;
            level++;

            // randVal / 2 picks the stat (0 strength, 1 constitution, 3 agility, 2 none), and
            // randVal % 2 + 1 is the gain. So 3 gives constitution +2, 6 gives agility +1, and 4
            // gives nothing.
            int randVal = canvas.randomInt(7);
            int statInc = randVal % 2 + 1;
            switch (randVal / 2) {
                case 0:
                    strength += statInc;
                    break;
                case 1:
                    constitution += statInc;
                    break;
                case 3:
                    agility += statInc;
                    break;
                default:
                    break;
            }

            // Max HP grows by 120 minus the new level, e.g. +116 on reaching level 4. HP and MP
            // refill.
            maxHp = maxHp + 120 - level;
            // HP refills to the new maximum.
            hp = maxHp;
            maxMp = maxMp;
            mp = maxMp;

            // Level 4 gives exp 320 and expNext 500.
            exp = level * level * 20;
            expNext = (level + 1) * (level + 1) * 20;

            // Shown as level - 2, as in describeStats.
            String msg = "恭喜您升了一级，现在等级为" + (level - 2);
            // Returns to state 0.
            canvas.startDialogLine(msg, (byte) 0);
        }
        return levelUp;
    }

    /**
     * Game-over screen. Any key frees the images and returns to the title screen with its cursor
     * reset.
     */
    private void handleGameOverKey(int key) {
        // NO_KEY means nothing pressed, so the screen waits.
        if (key != NO_KEY) {
            keyPending = false;
            pendingKey = NO_KEY;
            freeCommonImages();
            canvas.leaveScreen((byte) 6);
            // Resets the canvas's own menuIndex, which is separate from this class's menuIndex.
            GameCanvas.menuIndex = 0;
            canvas.setScreen((byte) 1);
        }
    }

    /**
     * Draws gameOverText starting one line above the vertical middle. '$' forces a new line and
     * long lines wrap, with one CJK character's width as the margin on each side.
     */
    private void drawGameOver(Graphics g) {
        g.setClip(0, 0, 176, 208);
        g.setColor(0);
        g.fillRect(0, 0, 176, 208);
        g.setColor(0xFFFFFF);
        g.setFont(canvas.smallFont);
        String text = GameCanvas.gameOverText;
        int startX = canvas.smallFont.charWidth('你') * 1;
        int rightEdge = 176 - startX;
        int x = startX;
        int y = 104 - canvas.lineHeight;
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            if (ch == '$') {
                x = startX;
                y += canvas.lineHeight;
            } else {
                int charWidth = canvas.smallFont.charWidth(ch);
                // Wraps before a character that would cross the right margin, unlike the list
                // screens, which wrap after drawing.
                if (x + charWidth > rightEdge) {
                    x = startX;
                    y += canvas.lineHeight;
                }
                g.drawChar(ch, x, y, 20);
                x += charWidth;
            }
        }
        // No soft keys are labelled.
        canvas.drawSoftKeys(g, NO_KEY, NO_KEY);
    }

    /**
     * Draws endingText from scrollY, which scrollCredits lowers every frame.
     */
    private void drawCredits(Graphics g) {
        g.setClip(0, 0, 176, 208);
        g.setColor(0);
        g.fillRect(0, 0, 176, 208);
        g.setColor(0xFFFFFF);
        g.setFont(canvas.smallFont);
        String text = GameCanvas.endingText;
        // Margin of one CJK character's width plus 2 pixels.
        int startX = canvas.smallFont.charWidth('你') * 1 + 2;
        int rightEdge = 176 - startX + 2;
        int x = startX;
        // Starts at scrollY and moves down one line per '$' or wrap.
        int y = scrollY;
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            if (ch == '$') {
                x = startX;
                y += canvas.lineHeight;
            } else {
                int charWidth = canvas.smallFont.charWidth(ch);
                if (x + charWidth > rightEdge) {
                    x = startX;
                    y += canvas.lineHeight;
                }
                g.drawChar(ch, x, y, 20);
                x += charWidth;
            }
        }
        // 文字全部滚出屏幕后返回标题
        if (y + canvas.lineHeight < 0) {
            // Once the last line has scrolled above the top, returns to the title screen. This
            // happens during paint.
            GameCanvas.menuIndex = 0;
            freeCommonImages();
            canvas.leaveScreen((byte) 6);
            canvas.setScreen((byte) 1);
        }
    }

    /**
     * 3 pixels per frame.
     */
    private void scrollCredits() {
        scrollY -= 3;
    }

    /**
     * Writes the whole game as one record in the RMS store "xzharchive". The field order must
     * match loadGame exactly. blocked and the images are not saved; loading rebuilds them.
     */
    public final boolean saveGame() {
        RecordStore rs = null;
        try {
            // Opening with create first makes sure the store exists, so deleteRecordStore cannot
            // throw RecordStoreNotFoundException. Deleting and recreating leaves exactly one
            // record.
            RecordStore stdb = RecordStore.openRecordStore("xzharchive", true);
            stdb.closeRecordStore();
            RecordStore.deleteRecordStore("xzharchive");
            rs = RecordStore.openRecordStore("xzharchive", true);
            // The record is built in memory first and written with a single addRecord.
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);

            // The map size, pixel size and both tile layers are written here, so a load never goes
            // back to res.map.
            dos.writeInt(mapId);
            dos.writeInt(mapWidth);
            dos.writeInt(mapHeight);
            dos.writeInt(pixelWidth);
            dos.writeInt(pixelHeight);

            // Same column-major, interleaved layout as res.map.
            for (int x = 0; x < mapWidth; x++) {
                for (int y = 0; y < mapHeight; y++) {
                    dos.writeByte(lowerTiles[y][x]);
                    dos.writeByte(upperTiles[y][x]);
                }
            }

            // Camera and battle counters are saved too, and loadGame restores them as written.
            dos.writeInt(cameraX);
            dos.writeInt(cameraY);
            dos.writeInt(moveState);
            dos.writeInt(stepCounter);
            dos.writeBoolean(encounterPending);
            dos.writeBoolean(messageShown);

            // Hero stats in a fixed order that loadGame follows.
            dos.writeInt(level);
            dos.writeInt(exp);
            dos.writeInt(expNext);
            dos.writeInt(hp);
            dos.writeInt(maxHp);
            dos.writeInt(mp);
            dos.writeInt(maxMp);
            dos.writeInt(strength);
            dos.writeInt(constitution);
            dos.writeInt(agility);
            dos.writeInt(money);
            dos.writeInt(direction);
            dos.writeInt(posX);
            dos.writeInt(posY);
            dos.writeInt(moveDx);
            dos.writeInt(moveDy);
            dos.writeInt(animFrame);
            dos.writeInt(walkCount);
            dos.writeInt(weaponIndex);
            dos.writeInt(armorIndex);

            dos.writeInt(itemCount);
            // Exactly 9 counts, matching itemCounts.
            for (int i = 0; i < 9; i++) {
                dos.writeInt(itemCounts[i]);
            }

            dos.writeInt(mapItemCount);
            for (int i = 0; i < mapItemCount; i++) {
                // Unlike res.map, the map id is a byte, coordinates are already cells, and the
                // taken flag is stored.
                dos.writeByte(itemMap[i]);
                dos.writeInt(itemX[i]);
                dos.writeInt(itemY[i]);
                dos.writeByte(itemTypes[i]);
                dos.writeBoolean(itemTaken[i]);
            }

            // Chests follow the item boxes, in the same per-entry layout.
            dos.writeInt(mapObjectCount);
            for (int i = 0; i < mapObjectCount; i++) {
                dos.writeByte(objectMap[i]);
                dos.writeInt(objectX[i]);
                dos.writeInt(objectY[i]);
                dos.writeByte(objectItems[i]);
                dos.writeBoolean(objectOpened[i]);
            }

            dos.writeInt(mapNpcCount);
            for (int i = 0; i < mapNpcCount; i++) {
                // Also stores npcStep and npcAlive, which res.map does not hold.
                dos.writeByte(npcMap[i]);
                dos.writeInt(npcX[i]);
                dos.writeInt(npcY[i]);
                dos.writeByte(npcKind[i]);
                dos.writeByte(npcVariant[i]);
                dos.writeInt(npcLeft[i]);
                dos.writeInt(npcTop[i]);
                dos.writeInt(npcRight[i]);
                dos.writeInt(npcBottom[i]);
                dos.writeByte(npcDir[i]);
                dos.writeByte(npcStep[i]);
                dos.writeBoolean(npcAlive[i]);
            }

            // Quest flags come last, and loadGame reads them last.
            dos.writeInt(progress);
            dos.writeInt(mysteriousManMet);
            dos.writeInt(rescueQuest);
            dos.writeInt(gateOpened);
            dos.writeInt(guardTalked);
            dos.writeInt(gateUnlocked);
            dos.writeInt(keyFound);
            dos.writeInt(jailOpened);
            dos.writeInt(treasureStage);
            dos.writeInt(bookFound);
            dos.writeInt(bossStage);
            dos.writeInt(armorQuest);
            dos.writeInt(swordQuest);
            baos.flush();
            byte[] saveData = baos.toByteArray();
            rs.addRecord(saveData, 0, saveData.length);
            baos.close();
            dos.close();
            rs.closeRecordStore();
            return true;
        } catch (Exception e) {
            // Any failure returns false, and closes the store if the write left it open.
            try {
                rs.closeRecordStore();
            } catch (Exception closeError) {
            }
            return false;
        }
    }

    /**
     * Sets loadStatus 0 when a save exists (updateLoad then reads it) and 1 to show "no save".
     */
    public final void openLoadScreen() {
        state = 13;
        // hasSave decides the screen's message.
        loadStatus = hasSave() ? 0 : 1;
    }

    /**
     * Opening with create turns a missing store into an empty one, which counts as no save. Any
     * error also counts as no save.
     */
    private boolean hasSave() {
        try {
            RecordStore stdb = RecordStore.openRecordStore("xzharchive", true);
            // Null filter and comparator enumerate every record.
            RecordEnumeration enumeration = stdb.enumerateRecords(null, null, false);
            if (enumeration.numRecords() == 0) {
                stdb.closeRecordStore();
                return false;
            }
            stdb.closeRecordStore();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Reads the fields in exactly the order saveGame writes them. The map comes from the saved
     * layers, not from res.map.
     */
    private boolean loadGame() {
        boolean retVal = false;

        try {
            RecordStore rs = RecordStore.openRecordStore("xzharchive", true);
            // With no records nothing changes and false is returned.
            if (rs.getNumRecords() > 0) {
                RecordEnumeration re = rs.enumerateRecords(null, null, false);
                // Only the first record is read, the single one saveGame adds.
                byte[] buf = re.nextRecord();
                ByteArrayInputStream bais = new ByteArrayInputStream(buf);
                DataInputStream dis = new DataInputStream(bais);
                // Clears the transient flags, so nothing from the title screen carries over.
                pendingKey = NO_KEY;
                keyPending = false;
                gameEnded = false;
                loading = false;
                inputEnabled = true;
                scrollY = 208;
                paused = false;

                // mapId comes first, as saveGame writes it.
                mapId = dis.readInt();
                // Back on the world with no pending return targets.
                state = 0;
                returnState = 0;
                savedState = 0;

                mapWidth = dis.readInt();
                mapHeight = dis.readInt();
                pixelWidth = dis.readInt();
                pixelHeight = dis.readInt();

                lowerTiles = new byte[mapHeight][mapWidth];
                upperTiles = new byte[mapHeight][mapWidth];
                // blocked stays all false until buildWalkMap runs below; the save does not hold
                // it.
                blocked = new boolean[mapHeight][mapWidth];
                for (int x = 0; x < mapWidth; x++) {
                    for (int y = 0; y < mapHeight; y++) {
                        lowerTiles[y][x] = dis.readByte();
                        upperTiles[y][x] = dis.readByte();
                    }
                }

                // The camera is restored as saved, not recentred.
                cameraX = dis.readInt();
                cameraY = dis.readInt();
                moveState = dis.readInt();
                stepCounter = dis.readInt();
                encounterPending = dis.readBoolean();
                messageShown = dis.readBoolean();

                level = dis.readInt();
                exp = dis.readInt();
                expNext = dis.readInt();
                hp = dis.readInt();
                maxHp = dis.readInt();
                mp = dis.readInt();
                maxMp = dis.readInt();
                strength = dis.readInt();
                constitution = dis.readInt();
                agility = dis.readInt();
                money = dis.readInt();
                direction = dis.readInt();
                posX = dis.readInt();
                posY = dis.readInt();
                moveDx = dis.readInt();
                moveDy = dis.readInt();
                animFrame = dis.readInt();
                walkCount = dis.readInt();
                weaponIndex = dis.readInt();
                armorIndex = dis.readInt();

                itemCount = dis.readInt();
                for (int i = 0; i < 9; i++) {
                    itemCounts[i] = dis.readInt();
                }

                // Map ids come back as bytes and coordinates as cells, as saveGame wrote them.
                mapItemCount = dis.readInt();
                itemMap = new byte[mapItemCount];
                itemX = new int[mapItemCount];
                itemY = new int[mapItemCount];
                itemTypes = new byte[mapItemCount];
                itemTaken = new boolean[mapItemCount];
                for (int i = 0; i < mapItemCount; i++) {
                    itemMap[i] = dis.readByte();
                    itemX[i] = dis.readInt();
                    itemY[i] = dis.readInt();
                    itemTypes[i] = dis.readByte();
                    itemTaken[i] = dis.readBoolean();
                }

                mapObjectCount = dis.readInt();
                objectMap = new byte[mapObjectCount];
                objectX = new int[mapObjectCount];
                objectY = new int[mapObjectCount];
                objectItems = new byte[mapObjectCount];
                objectOpened = new boolean[mapObjectCount];
                for (int i = 0; i < mapObjectCount; i++) {
                    objectMap[i] = dis.readByte();
                    objectX[i] = dis.readInt();
                    objectY[i] = dis.readInt();
                    objectItems[i] = dis.readByte();
                    objectOpened[i] = dis.readBoolean();
                }

                mapNpcCount = dis.readInt();
                npcMap = new byte[mapNpcCount];
                npcX = new int[mapNpcCount];
                npcY = new int[mapNpcCount];
                npcKind = new byte[mapNpcCount];
                npcVariant = new byte[mapNpcCount];
                npcLeft = new int[mapNpcCount];
                npcTop = new int[mapNpcCount];
                npcRight = new int[mapNpcCount];
                npcBottom = new int[mapNpcCount];
                npcDir = new byte[mapNpcCount];
                npcStep = new byte[mapNpcCount];
                npcAlive = new boolean[mapNpcCount];
                for (int i = 0; i < mapNpcCount; i++) {
                    npcMap[i] = dis.readByte();
                    npcX[i] = dis.readInt();
                    npcY[i] = dis.readInt();
                    npcKind[i] = dis.readByte();
                    npcVariant[i] = dis.readByte();
                    npcLeft[i] = dis.readInt();
                    npcTop[i] = dis.readInt();
                    npcRight[i] = dis.readInt();
                    npcBottom[i] = dis.readInt();
                    npcDir[i] = dis.readByte();
                    npcStep[i] = dis.readByte();
                    npcAlive[i] = dis.readBoolean();
                }

                progress = dis.readInt();
                mysteriousManMet = dis.readInt();
                rescueQuest = dis.readInt();
                gateOpened = dis.readInt();
                guardTalked = dis.readInt();
                gateUnlocked = dis.readInt();
                keyFound = dis.readInt();
                jailOpened = dis.readInt();
                treasureStage = dis.readInt();
                bookFound = dis.readInt();
                bossStage = dis.readInt();
                armorQuest = dis.readInt();
                swordQuest = dis.readInt();
                // Must run after the chest and item tables are read, since it blocks their cells.
                buildWalkMap();
                // Loads the images for the saved mapId.
                loadCommonImages();

                bais.close();
                dis.close();
                // Releases the enumeration; the store is closed after.
                re.destroy();
                retVal = true;
            }

            rs.closeRecordStore();
        } catch (Exception e) {
            retVal = false;
        }

        return retVal;
    }

    // 切换到另一张地图
    private void enterMap(byte targetMapId) {
        // Changes map but keeps the object tables, which cover all maps. Callers set posX/posY
        // before calling. The loading flag and the forced repaint put the loading screen up before
        // the blocking loads.
        loading = true;
        canvas.repaint();
        canvas.serviceRepaints();
        // Frees the old map's images while mapId still names it.
        freeLevelImages();
        mapId = targetMapId;
        // Zeroing the camera first means loadMap's centerCamera places it from the new position
        // alone.
        cameraX = 0;
        cameraY = 0;
        // Loads the new set before the map data, so the first world frame has its sheets.
        loadLevelImages();
        loadMap();
        loading = false;
    }

    // 检查门和出入口
    public final boolean checkExits() {
        // Handles exits and locked doors at the cell ahead. Returns true when it changed map or
        // showed a message, which stops moveHero. An exit works only when the hero faces its
        // direction.
        int checkX = posX;
        int checkY = posY;
        // Example: a hero at (368, 4) facing up probes (376, 1), cell (23, 0), the first exit
        // below.
        switch (direction) {
            case 0:
                checkX += 8;
                checkY -= 3;
                break;
            case 1:
                checkX += 3;
                checkY += 8;
                break;
            case 2:
                checkX += 8;
                checkY += 3;
                break;
            case 3:
                checkX += 8;
                checkY += 8;
                break;
            default:
                break;
        }

        int gridX = checkX >> 4;
        int gridY = checkY >> 4;
        // A probe off the map finds no exit.
        if (gridX < 0 || gridX > mapWidth - 1 || gridY < 0 || gridY > mapHeight - 1) {
            return false;
        }

        switch (mapId) {
            case 0:
                // Map 0's exits are grouped by the direction the hero must face.
                if (direction == 0) {
                    // & binds tighter than ||, so each pair of tests names one cell; two-cell
                    // exits list both.
                    if (gridX == 23 & gridY == 0 || gridX == 24 & gridY == 0) {
                        // The position is set before enterMap, whose loadMap centres the camera on
                        // it.
                        posX = 112;
                        posY = 384;
                        enterMap((byte) 1);
                        return true;
                    }
                    if (gridX == 2 & gridY == 0 || gridX == 3 & gridY == 0) {
                        // This exit needs progress 3, which the west exit below sets once every
                        // other quest flag is done.
                        if (progress >= 3) {
                            posX = 496;
                            posY = 400;
                            enterMap((byte) 12);
                            return true;
                        }
                        canvas.startDialogLine("还是先到其它地方看看吧！", state);
                        return true;
                    }
                    if (gridX == 44 & gridY == 0 || gridX == 45 & gridY == 0) {
                        if (progress >= 1) {
                            // Going through here sets gateOpened; the map 5 exit below sets
                            // gateUnlocked. The west exit needs both.
                            gateOpened = 1;
                            posX = 192;
                            posY = 464;
                            enterMap((byte) 3);
                            return true;
                        }
                        canvas.startDialogLine("还是先到其它地方看看吧！", state);
                        return true;
                    }
                    if (gridX == 32 & gridY == 18 || gridX == 33 & gridY == 18) {
                        posX = 176;
                        posY = 256;
                        enterMap((byte) 13);
                        return true;
                    }

                    // Single-cell exit.
                    if (gridX == 10 & gridY == 31) {
                        posX = 144;
                        posY = 256;
                        enterMap((byte) 14);
                        return true;
                    }

                    // Locked doors only show a message, but still end the move.
                    if (gridX == 23 & gridY == 9 || gridX == 38 & gridY == 7 || gridX == 16 & gridY == 29 || gridX == 37 & gridY == 27 || gridX == 37 & gridY == 34) {
                        canvas.startDialogLine("门已上锁", state);
                        return true;
                    }
                } else if (direction == 3) {
                    if (gridX == 0 & gridY == 8 || gridX == 0 & gridY == 9) {
                        // Every one of these flags must be at its final value.
                        if (progress >= 1 & gateOpened == 1 & guardTalked == 1 & gateUnlocked == 1 & keyFound == 1 & jailOpened == 3 & treasureStage == 4 & bookFound == 1 & bossStage == 3) {
                            // Sets progress 3, which opens the north-west exit to map 12.
                            progress = 3;
                            posX = 464;
                            posY = 240;
                            enterMap((byte) 11);
                            return true;
                        }

                        canvas.startDialogLine("还是先到其它地方看看吧！", state);
                        return true;
                    }
                } else if (direction == 1) {
                    if (gridX == 47 & gridY == 8 || gridX == 47 & gridY == 9) {
                        if (progress >= 1) {
                            gateUnlocked = 1;
                            posX = 0;
                            posY = 208;
                            enterMap((byte) 5);
                            return true;
                        }

                        canvas.startDialogLine("还是先到其它地方看看吧！", state);
                        return true;
                    }
                    if (gridX == 47 & gridY == 20 || gridX == 47 & gridY == 21) {
                        if (progress >= 1) {
                            posX = 0;
                            posY = 352;
                            enterMap((byte) 7);
                            return true;
                        }

                        canvas.startDialogLine("还是先到其它地方看看吧！", state);
                        return true;
                    }
                } else if (direction == 2) {
                    // The southern exits to maps 8 and 10 also need progress 1.
                    if (gridX == 36 & gridY == 41 || gridX == 37 & gridY == 41) {
                        if (progress >= 1) {
                            posX = 64;
                            posY = 8;
                            enterMap((byte) 8);
                            return true;
                        }
                        canvas.startDialogLine("还是先到其它地方看看吧！", state);
                        return true;
                    }
                    if (gridX == 5 & gridY == 41 || gridX == 6 & gridY == 41) {
                        if (progress >= 1) {
                            posX = 464;
                            posY = 8;
                            enterMap((byte) 10);
                            return true;
                        }
                        canvas.startDialogLine("还是先到其它地方看看吧！", state);
                        return true;
                    }
                }
                break;
            case 1:
                if (direction == 2) {
                    if (gridX == 7 & gridY == 24 || gridX == 8 & gridY == 24) {
                        posX = 368;
                        posY = 10;
                        enterMap((byte) 0);
                        return true;
                    }
                } else if (direction == 0) {
                    if (gridX == 8 & gridY == 1 || gridX == 9 & gridY == 1) {
                        // Leaving toward map 2 hides this map's first kind-0 NPC.
                        for (int i = 0; i < mapNpcCount; i++) {
                            if (npcMap[i] == 1 & npcAlive[i] & npcKind[i] == 0) {
                                npcAlive[i] = false;
                                break;
                            }
                        }

                        posX = 208;
                        posY = 288;
                        enterMap((byte) 2);
                        return true;
                    } else if (gridX == 15 & gridY == 21) {
                        canvas.startDialogLine("门已上锁", state);
                        return true;
                    }
                }
                break;
            case 2:
                if (direction == 2) {
                    if ((gridX == 13 & gridY == 18) || (gridX == 14 & gridY == 18)) {
                        // Needs rescueQuest, set by talking on map 2. Going through hides the
                        // kind-8 NPC and sets progress 1, which opens most of map 0's exits.
                        if (rescueQuest == 1) {
                            for (int i = 0; i < mapNpcCount; i++) {
                                if (npcMap[i] == 2 & npcAlive[i] & npcKind[i] == 8) {
                                    npcAlive[i] = false;
                                    break;
                                }
                            }
                            // progress 1 opens most of map 0's exits.
                            progress = 1;
                            posX = 128;
                            posY = 42;
                            enterMap((byte) 1);
                            return true;
                        }
                        canvas.startDialogLine(GameCanvas.longFeiCarefulDialog, state);
                        return true;
                    }
                }
                break;
            case 3:
                if (direction == 2) {
                    if (gridX == 12 & gridY == 29 || gridX == 13 & gridY == 29) {
                        posX = 704;
                        posY = 10;
                        enterMap((byte) 0);
                        return true;
                    }
                } else if (direction == 0) {
                    if (gridX == 16 & gridY == 5 || gridX == 17 & gridY == 5) {
                        // Entering map 4 sets guardTalked, one of the flags the west exit needs.
                        guardTalked = 1;
                        posX = 224;
                        posY = 256;
                        enterMap((byte) 4);
                        return true;
                    }
                }
                break;
            case 4:
                if (direction == 2) {
                    if ((gridX == 14 & gridY == 16) || (gridX == 15 & gridY == 16)) {
                        posX = 256;
                        posY = 106;
                        enterMap((byte) 3);
                        return true;
                    }
                }
                break;
            case 5:
                if (direction == 3) {
                    if ((gridX == 0 & gridY == 13) || (gridX == 0 & gridY == 14)) {
                        posX = 752;
                        posY = 128;
                        direction = 3;
                        enterMap((byte) 0);
                        return true;
                    }
                }
                break;
            case 6:
                if (direction == 2) {
                    if ((gridX == 18 & gridY == 19) || (gridX == 19 & gridY == 19)) {
                        posX = 96;
                        posY = 32;
                        enterMap((byte) 7);
                        return true;
                    }
                }
                break;
            case 7:
                if (direction == 3) {
                    if (gridX == 0 & gridY == 22) {
                        // Leaving map 7 west needs the key and the finished jail sequence.
                        if (keyFound == 1 & jailOpened == 3) {
                            posX = 752;
                            posY = 320;
                            enterMap((byte) 0);
                            return true;
                        }

                        canvas.startDialogLine(GameCanvas.longFeiHelpDialog, state);
                        return true;
                    }
                } else if (direction == 0) {
                    if (gridX == 6 & gridY == 1 || gridX == 7 & gridY == 1) {
                        if (keyFound == 1) {
                            posX = 288;
                            posY = 304;
                            enterMap((byte) 6);
                            return true;
                        }

                        canvas.startDialogLine("没有钥匙，无法进入！", state);
                        return true;
                    }
                }
                break;
            case 8:
                if (direction == 0) {
                    if (gridX == 10 & gridY == 4 || gridX == 11 & gridY == 4) {
                        // The door to map 9 opens once the treasure sequence is done.
                        if (treasureStage == 4) {
                            posX = 144;
                            posY = 288;
                            enterMap((byte) 9);
                            return true;
                        }
                        canvas.startDialogLine(GameCanvas.gateDialog, state);
                        return true;
                    }
                    if (gridX == 4 & gridY == 0) {
                        // The exit to map 0 also needs the book from map 9.
                        if (treasureStage == 4 & bookFound == 1) {
                            posX = 576;
                            posY = 656;
                            direction = 0;
                            enterMap((byte) 0);
                            return true;
                        }
                        canvas.startDialogLine(GameCanvas.gateLeaderDialog, state);
                        return true;
                    }
                }
                break;
            case 9:
                if (direction == 2) {
                    if (gridX == 9 & gridY == 18) {
                        posX = 160;
                        posY = 80;
                        enterMap((byte) 8);
                        return true;
                    }
                }
                break;
            case 10:
                if (direction == 0) {
                    if (gridX == 29 & gridY == 0 || gridX == 30 & gridY == 0) {
                        // This exit waits for the boss fight sequence to finish.
                        if (bossStage == 3) {
                            posX = 80;
                            posY = 656;
                            enterMap((byte) 0);
                            return true;
                        }
                        canvas.startDialogLine(GameCanvas.bossDialog, state);
                        return true;
                    }
                }
                break;
            case 11:
                if (direction == 1) {
                    if ((gridX == 29 & gridY == 15) || (gridX == 29 & gridY == 16)) {
                        // This exit waits for the armor quest's fight to finish.
                        if (armorQuest == 3) {
                            posX = 0;
                            posY = 138;
                            direction = 1;
                            enterMap((byte) 0);
                            return true;
                        }
                        canvas.startDialogLine(GameCanvas.killingIntentDialog, state);
                        return true;
                    }
                }
                break;
            case 12:
                if (direction == 2) {
                    if ((gridX == 31 & gridY == 25) || (gridX == 32 & gridY == 25)) {
                        // This exit waits for the sword quest to finish.
                        if (swordQuest == 4) {
                            posX = 32;
                            posY = 10;
                            enterMap((byte) 0);
                            return true;
                        }
                        canvas.startDialogLine(GameCanvas.blackHandDialog, state);
                        return true;
                    }
                }
                break;
            case 13:
                if (direction == 2) {
                    // The pharmacy exit is four cells wide.
                    if ((gridX == 10 & gridY == 16) || (gridX == 11 & gridY == 16) || (gridX == 12 & gridY == 16) || (gridX == 13 & gridY == 16)) {
                        posX = 512;
                        posY = 304;
                        enterMap((byte) 0);
                        return true;
                    }
                }
                break;
            case 14:
                if (direction == 2) {
                    if ((gridX == 9 & gridY == 16) || (gridX == 10 & gridY == 16)) {
                        posX = 160;
                        posY = 512;
                        enterMap((byte) 0);
                        return true;
                    }
                }
                break;
            default:
                break;
        }

        // No exit here, so moveHero goes on with the step.
        return false;
    }

    // 检查面前的箱子、告示和人物
    public final void checkEvents() {
        // Acts on the cell in front of the hero: chests first, then item boxes, then each map's
        // signs and people.
        if (!inputEnabled) {
            return;
        }
        int checkX = posX;
        int checkY = posY;
        // Probe offsets: up (+8, -4), right (+20, +8), down (+8, +20), left (-4, +8). A hero at
        // (100, 50) facing right probes (120, 58), which is cell (7, 3).
        switch (direction) {
            case 0:
                checkX += 8;
                checkY -= 4;
                break;
            case 1:
                checkX += 20;
                checkY += 8;
                break;
            case 2:
                checkX += 8;
                checkY += 20;
                break;
            case 3:
                checkX -= 4;
                checkY += 8;
                break;
            default:
                break;
        }

        int gridX = checkX >> 4;
        int gridY = checkY >> 4;
        // A probe off the map has nothing to inspect.
        if (gridX < 0 || gridX > mapWidth - 1 || gridY < 0 || gridY > mapHeight - 1) {
            return;
        }
        // An opened chest or box still uses up the key press.
        if (tryOpenChest(gridX, gridY)) {
            return;
        }
        if (tryPickupItem(gridX, gridY)) {
            return;
        }

        switch (mapId) {
            case 0:
                // Signs on map 0 answer a probe on one exact cell.
                if (gridX == 5 & gridY == 2) {
                    canvas.startDialogLine("高昌迷宫", state);
                    return;
                }
                if (gridX == 25 & gridY == 2) {
                    canvas.startDialogLine("雁门关", state);
                    return;
                }
                if (gridX == 43 & gridY == 2) {
                    canvas.startDialogLine("嵩山", state);
                    return;
                }
                if (gridX == 3 & gridY == 7) {
                    canvas.startDialogLine("英雄门", state);
                    return;
                }
                if (gridX == 46 & gridY == 11) {
                    canvas.startDialogLine("桃花岛", state);
                    return;
                }
                if (gridX == 46 & gridY == 23) {
                    canvas.startDialogLine("侠客岛", state);
                    return;
                }
                if (gridX == 4 & gridY == 38) {
                    canvas.startDialogLine("天龙寺", state);
                    return;
                }
                if (gridX == 35 & gridY == 38) {
                    canvas.startDialogLine("峨嵋", state);
                    return;
                }
                if (gridX == 17 & gridY == 9) {
                    // These talk spots are fixed cells, checked like signs.
                    canvas.startDialogLine(GameCanvas.firstPasserbyDialog, state);
                    return;
                }
                if (gridX == 22 & gridY == 18) {
                    canvas.startDialogLine(GameCanvas.passerbyRefuseDialog, state);
                    return;
                }
                if (gridX == 14 & gridY == 33) {
                    canvas.startDialogLine(GameCanvas.cityMerchantDialog, state);
                    return;
                }
                if (gridX == 30 & gridY == 6) {
                    canvas.startDialogLine(GameCanvas.southIslandDialog, state);
                    return;
                }
                if (gridX == 25 & gridY == 27) {
                    canvas.startDialogLine(GameCanvas.eastIslandDialog, state);
                    return;
                }
                if (gridX == 43 & gridY == 18) {
                    canvas.startDialogLine(GameCanvas.desertMazeDialog, state);
                    return;
                }
                if (gridX == 42 & gridY == 28) {
                    canvas.startDialogLine(GameCanvas.heroesGateDialog, state);
                    return;
                }
                break;
            case 1:
                // Talk checks test the overlap of 16-pixel boxes with the NPC, not the probe cell.
                for (int i = 0; i < mapNpcCount; i++) {
                    if ((npcMap[i] == mapId & npcAlive[i] & npcKind[i] == 0)
                            && canvas.rectsIntersect(posX, posY, 16, 16, npcX[i], npcY[i], 16, 16)) {
                        // The first talk sets the flag and later talks repeat the hint; the break
                        // stops at the first matching NPC.
                        if (mysteriousManMet == 0) {
                            mysteriousManMet = 1;
                            canvas.startDialogLine(GameCanvas.mysteriousManDialog, state);
                            return;
                        }
                        if (mysteriousManMet == 1) {
                            canvas.startDialogLine(GameCanvas.mysteriousManHintDialog, state);
                            return;
                        }
                        break;
                    }
                }
                break;
            case 2:
                for (int i = 0; i < mapNpcCount; i++) {
                    if ((npcMap[i] == mapId & npcAlive[i] & npcKind[i] == 8)
                            && canvas.rectsIntersect(posX, posY, 16, 16, npcX[i], npcY[i], 16, 16)) {
                        // The first talk sets rescueQuest, which the map 2 exit needs.
                        if (rescueQuest == 0) {
                            rescueQuest = 1;
                            canvas.startDialogLine(GameCanvas.rescueDialog, state);
                            return;
                        }
                        if (rescueQuest == 1) {
                            canvas.startDialogLine(GameCanvas.sectLeaderDialog, state);
                            return;
                        }
                        break;
                    }
                }
                break;
            case 9:
                // Finding the book sets bookFound, which the map 8 exit to map 0 needs.
                if (gridX == 2 & gridY == 8) {
                    if (bookFound == 0) {
                        bookFound = 1;
                        canvas.startDialogLine(GameCanvas.enemyDialog, state);
                        return;
                    }
                    canvas.startDialogLine(GameCanvas.deadCultDialog, state);
                    return;
                }
                break;
            case 10:
                // Either cell starts the boss talk; stages 1 and 2 are run by updateWorld.
                if (gridX == 14 & gridY == 6 || gridX == 17 & gridY == 6) {
                    if (bossStage == 0) {
                        bossStage = 1;
                        // Input stays off until bossStage 3.
                        inputEnabled = false;
                        canvas.startDialogLine(GameCanvas.bossLastDialog, state);
                        return;
                    }
                    if (bossStage == 3) {
                        canvas.startDialogLine(GameCanvas.banditFinalDialog, state);
                        return;
                    }
                }
                break;
            case 11:
                for (int i = 0; i < mapNpcCount; i++) {
                    if ((npcMap[i] == mapId & npcAlive[i] & npcKind[i] == 16)
                            && canvas.rectsIntersect(posX, posY, 16, 16, npcX[i], npcY[i], 16, 16)) {
                        if (armorQuest == 0) {
                            armorQuest = 1;
                            // Input stays off until armorQuest 3.
                            inputEnabled = false;
                            canvas.startDialogLine(GameCanvas.armorMeetDialog, state);
                            return;
                        }
                        if (armorQuest == 3) {
                            canvas.startDialogLine(GameCanvas.armorAgainDialog, state);
                            return;
                        }
                        break;
                    }
                }
                break;
            case 12:
                for (int i = 0; i < mapNpcCount; i++) {
                    if ((npcMap[i] == mapId & npcAlive[i] & npcKind[i] == 0)
                            && canvas.rectsIntersect(posX, posY, 16, 16, npcX[i], npcY[i], 16, 16)) {
                        if (swordQuest == 0) {
                            swordQuest = 1;
                            // Input stays off until swordQuest 3.
                            inputEnabled = false;
                            canvas.startDialogLine(GameCanvas.villainDialog, state);
                            return;
                        }
                        if (swordQuest == 3) {
                            canvas.startDialogLine(GameCanvas.missionDoneDialog, state);
                            return;
                        }
                        break;
                    }
                }
                break;
            case 13: // 药房
                if (gridX == 9 & gridY == 7) {
                    // The greeting returns to state 9, so the pharmacy opens when it closes, with
                    // its cursor at the top.
                    canvas.startDialogLine(GameCanvas.pharmacyDialog, (byte) 9);
                    shopCursor = 0;
                    shopScroll = 0;
                    return;
                }
                break;
            case 14: // 武器房
                if (gridX == 10 & gridY == 10) {
                    // Same for the weapon shop, through state 10.
                    canvas.startDialogLine(GameCanvas.weaponShopDialog, (byte) 10);
                    weaponCursor = 0;
                    weaponScroll = 0;
                    return;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Opens once; later presses show the empty message. Only item kinds 0 to 8 go into the bag.
     */
    private boolean tryOpenChest(int gridX, int gridY) {
        boolean handled = false;
        int idx = findObjectAt(gridX, gridY);
        // A chest on the probe cell is handled even when already opened, so checkEvents stops
        // there.
        if (idx != -1) {
            handled = true;
            if (!objectOpened[idx]) {
                objectOpened[idx] = true;
                byte itemType = objectItems[idx];
                String dialog = "获得";
                switch (itemType) {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                    case 8:
                        dialog = dialog + GameCanvas.medicineNames[itemType];
                        if (!addItem(itemType)) {
                            dialog = dialog + "，行囊已满，物品被丢弃";
                        }
                        break;
                    default:
                        break;
                }
                // Returns to the world.
                canvas.startDialogLine(dialog, (byte) 0);
            } else {
                canvas.startDialogLine("空箱子", (byte) 0);
            }
        }
        return handled;
    }

    /**
     * Weapon kinds are 0 to 3 and armor kinds 4 to 7.
     */
    private boolean tryPickupItem(int gridX, int gridY) {
        boolean handled = false;
        int idx = findItemAt(gridX, gridY);
        if (idx != -1) {
            handled = true;
            if (!itemTaken[idx]) {
                itemTaken[idx] = true;
                byte itemType = itemTypes[idx];
                // The name comes from weaponNames for both weapons and armor.
                String dialog = "获得" + GameCanvas.weaponNames[itemType];
                switch (itemType) {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                        // Keeps the larger index. -1, for nothing worn, loses to any pickup.
                        weaponIndex = canvas.max(itemType, weaponIndex);
                        break;
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                        // Same rule for armor, indices 4 to 7, the larger winning.
                        armorIndex = canvas.max(itemType, armorIndex);
                        break;
                    default:
                        break;
                }
                canvas.startDialogLine(dialog, (byte) 0);
            } else {
                canvas.startDialogLine("空箱子", (byte) 0);
            }
        }
        return handled;
    }

    /**
     * Always false, so moveHero never stops here.
     */
    public final boolean checkScene(int gridX, int gridY) {
        return false;
    }

    /**
     * -1 marks unused battle slots.
     */
    public final void clearBattleUnits() {
        for (int i = 0; i < 2; i++) {
            unitX[i] = -1;
            unitY[i] = -1;
            unitAgility[i] = -1;
            unitHp[i] = -1;
            unitAttack[i] = -1;
            unitDefense[i] = -1;
            unitDodge[i] = -1;
            unitMagicDefense[i] = -1;
        }
    }

    /**
     * Fills one or two battle slots from row enemyTypeIdx of unitStats, both at x 16, and opens
     * the command menu. enemyCount must be 1 or 2, since the unit arrays have two slots. retreat
     * allows fleeing; scripted battles pass false.
     */
    public final void startBattle(int enemyTypeIdx, int enemyCount, boolean retreat) {
        clearBattleUnits();
        walkCount = 0;
        // Hero's fixed battle spot at (136, 88), on the right side.
        homeX = 136;
        homeY = 88;
        battlePhase = 2;
        enemyType = enemyTypeIdx;
        this.enemyCount = enemyCount;
        enemyAlive = enemyCount;
        allowRetreat = retreat;
        selectedUnit = 0;
        actorX = homeX;
        actorY = homeY;
        battleCommand = 0;
        // No spell chosen yet.
        battleMenuChoice = -1;
        for (int i = 0; i < enemyCount; i++) {
            // Enemies stand on the left at x 16.
            unitX[i] = 16;
            unitAgility[i] = unitStats[enemyTypeIdx][0];
            unitHp[i] = unitStats[enemyTypeIdx][1];
            unitAttack[i] = unitStats[enemyTypeIdx][2];
            unitDefense[i] = unitStats[enemyTypeIdx][3];
            unitDodge[i] = unitStats[enemyTypeIdx][4];
            unitMagicDefense[i] = unitStats[enemyTypeIdx][5];
        }

        if (enemyCount == 1) {
            // A single enemy stands level with the hero.
            unitY[0] = 88;
            return;
        }
        // The two enemy rows sit either side of the hero's y 88.
        unitY[0] = 72;
        unitY[1] = 104;
    }

    /**
     * Battle keys by phase. Phases 0 and 1 are animations and ignore keys. Every key is consumed
     * once.
     */
    public final void handleBattleKey(int key) {
        switch (battlePhase) {
            case 2: // 战斗菜单：攻击、仙法、物品、逃跑
                // Right moves along the four commands and left moves back.
                if (battleCommand == 0) {
                    // Right (5 or 54) moves to the next command.
                    if (key == 5 || key == 54) {
                        battleCommand = 1;
                    } else if (key == 8 || key == 53) {
                        // A plain attack chooses no style, so its style stages pass in one frame.
                        actionType = 0;
                        battleMenuChoice = -1;
                        selectedUnit = 0;
                        actorX = homeX;
                        actorY = homeY;
                        // With two enemies alive the player picks a target; with one, the attack
                        // starts on slot 0.
                        if (enemyAlive == 2) {
                            // Phase 4 then waits for a target.
                            battlePhase = 4;
                        } else {
                            battlePhase = 0;
                            moveState = 8;
                        }
                    }
                } else if (battleCommand == 1) {
                    if (key == 2 || key == 52) {
                        battleCommand = 0;
                    } else if (key == 5 || key == 54) {
                        battleCommand = 2;
                    } else if (key == 8 || key == 53) {
                        // Opens the spell list with the first spell highlighted.
                        battlePhase = 5;
                        battleMenuChoice = 0;
                    }
                } else if (battleCommand == 2) {
                    if (key == 2 || key == 52) {
                        battleCommand = 1;
                    } else if (key == 5 || key == 54) {
                        battleCommand = 3;
                    } else if (key == 8 || key == 53) {
                        // The item list returns to the battle (returnState 4). Using an item there
                        // hands the turn to the enemies.
                        state = 7;
                        returnState = 4;
                        menuCursor = 0;
                        menuScroll = 0;
                    }
                } else if (battleCommand == 3) {
                    if (key == 2 || key == 52) {
                        battleCommand = 2;
                    } else if (key == 8 || key == 53) {
                        // Fleeing fades back to the world through the retreat dialog. Without
                        // allowRetreat, the refusal dialog returns to state 4.
                        if (allowRetreat) {
                            canvas.startDialogLine("三十六计，走为上策", (byte) 0);
                            returnState = 3;
                            savedState = 0;
                            startFade(false);
                        } else {
                            // Returns to state 4, the battle.
                            canvas.startDialogLine("无处可逃，只好先打败他们！", (byte) 4);
                        }
                    }
                }
                break;
            case 4: // 选择攻击目标
                if (key == 1 || key == 50) {
                    if (selectedUnit > 0) {
                        selectedUnit--;
                    }
                } else if (key == 6 || key == 56) {
                    // Two slots only: up picks 0 and down picks 1.
                    if (selectedUnit == 0) {
                        selectedUnit++;
                    }
                } else if (key == 8 || key == 53) {
                    // Confirming starts the hero's approach on the chosen slot.
                    battlePhase = 0;
                    moveState = 8;
                }
                break;
            case 5: { // 选择仙法
                int tier = getMpTier();
                if (key == 1 || key == 50) {
                    // The highlight stays within the affordable spells.
                    if (tier > 0 && battleMenuChoice > 0) {
                        battleMenuChoice--;
                    }
                } else if (key == 6 || key == 56) {
                    if (tier > 0 && battleMenuChoice < tier - 1) {
                        battleMenuChoice++;
                    }
                } else if (key == 8 || key == 53 || key == -6) {
                    if (tier > 0) {
                        if (mp < mpCosts[battleMenuChoice]) {
                            canvas.startDialogLine("内力不足", (byte) 4);
                            break;
                        }
                        actionType = 1;
                        selectedUnit = 0;
                        actorX = homeX;
                        actorY = homeY;
                        // Spell 1 skips the target choice and hits slot 0.
                        if (enemyAlive == 2 & battleMenuChoice != 1) {
                            battlePhase = 4;
                            break;
                        }
                        battlePhase = 0;
                        moveState = 8;
                    }
                } else if (key == -7) {
                    // -7 goes back to the command menu.
                    battlePhase = 2;
                }
                break;
            }
            default:
                break;
        }
        pendingKey = NO_KEY;
        keyPending = false;
    }

    /**
     * Example: strength 35, level 3, no weapon and defense 28 give 140 + 45 = 185, which 72% cuts
     * to 133. That is then scaled by 90 + randomInt(20) percent, giving 119 at the low end. Enemy
     * HP stops at 0.
     */
    public final int heroAttack(int enemyIndex) {
        // Base attack: 4 per strength point and 15 per level.
        int attackPower = strength * 4 + level * 15;
        // The weapon value is a percent bonus; 30 makes the attack 130%.
        attackPower = attackPower * (getWeaponBonus() + 100) / 100;
        // Defense is a percent cut and must stay below 100 for any damage to get through.
        attackPower = attackPower * (100 - unitDefense[enemyIndex]) * 100 / 10000;
        int finalDamage = attackPower * (90 + canvas.randomInt(20)) / 100;
        unitHp[enemyIndex] -= finalDamage;
        // Clamped at 0, so the stage-1 recount sees exactly 0 for a fallen enemy.
        if (unitHp[enemyIndex] < 0) {
            unitHp[enemyIndex] = 0;
        }
        return finalDamage;
    }

    /**
     * Ignores the weapon and enemy defense. Spell 0 at strength 35 and level 3 gives 50 + 70 + 15
     * = 135 before the random 90%-and-up scaling. The caller has already checked the MP cost.
     */
    public final int castSkill(int skillIndex, int enemyIndex) {
        // Spell base damage plus 2 per strength point and 5 per level.
        int baseDamage = spellDamage[skillIndex] + strength * 2 + level * 5;
        int finalDamage = baseDamage * (90 + canvas.randomInt(20)) / 100;
        unitHp[enemyIndex] -= finalDamage;
        if (unitHp[enemyIndex] < 0) {
            unitHp[enemyIndex] = 0;
        }
        mp -= mpCosts[skillIndex];
        return finalDamage;
    }

    /**
     * Damage with a floor of 0, so the hero can die.
     */
    public final boolean takeDamage(int damage) {
        return applyDamage(damage, 0);
    }

    /**
     * HP is clamped at minHp. Reaching 0 fades to the game-over text (returnState 2). With minHp
     * above 0 the hero cannot die.
     */
    public final boolean applyDamage(int damage, int minHp) {
        boolean alive = true;
        hp -= damage;
        hp = hp > minHp ? hp : minHp;
        if (hp <= 0) {
            alive = false;
            hp = 0;
            // The fade starts before returnState is set; updateFade reads it only when the fade
            // ends.
            startFade(false);
            returnState = 2;
            savedState = 2;
        }
        return alive;
    }

    /**
     * The blow lands only when randomInt(200) exceeds agility, so higher agility means more
     * misses. Example: attack 30 against constitution 30 and no armor gives 75, which 70% cuts to
     * 52. The 90%-and-up scaling then gives 46 at the low end.
     */
    public final int enemyDamage(int enemyIndex) {
        int damage = 0;
        if (canvas.randomInt(200) > agility) {
            int baseDamage = unitAttack[enemyIndex];
            actionType = 0;
            damage = baseDamage * 5 / 2;
            // Constitution and armor are percent cuts and must stay below 100.
            damage = damage * (100 - constitution) * (100 - getArmorBonus()) / 10000;
            damage = damage * (90 + canvas.randomInt(20)) / 100;
        }
        return damage;
    }

    // 战斗背景
    public final void drawBattle(Graphics g) {
        // Two 16-pixel rows from sheet 12 across the top, and sheet 13 tiled below from y 32.
        g.setClip(0, 0, 176, 208);
        g.setColor(0);
        g.fillRect(0, 0, 176, 208);

        for (int x = 0; x < 176; x += 16) {
            g.setClip(x, 0, 16, 16);
            // Row 0 shows sheet 12 shifted 16 left and 16 up.
            g.drawImage(tileImages[12], x - 16, -16, 20);
            g.setClip(x, 0, 16, 32);
            g.drawImage(tileImages[12], x - 32, 0, 20);
            for (int y = 32; y < 208; y += 16) {
                g.setClip(x, y, 16, 16);
                // Sheet 13 is drawn unshifted in every cell, so only its top-left 16 pixels show.
                g.drawImage(tileImages[13], x, y, 20);
            }
        }
    }

    /**
     * Phase 5 shows only the spell list. Other phases draw the background and the units, then the
     * command bar in phase 2 or the target frame in phase 4.
     */
    public final void drawBattleScreen(Graphics g) {
        g.setClip(0, 0, 176, 208);
        g.setColor(0);
        g.fillRect(0, 0, 176, 208);
        if (battlePhase == 5) {
            drawBattleResult(g);
            return;
        }
        switch (battlePhase) {
            case 0:
                // 第一种仙法施展时白屏闪烁
                if ((moveState == 4 || moveState == 3 || moveState == 2) & actionType == 1 & battleMenuChoice == 0) {
                    // Spell 0 flashes the screen white during stages 4 to 2.
                    g.setClip(0, 0, 176, 208);
                    g.setColor(0xFFFFFF);
                    g.fillRect(0, 0, 176, 208);
                } else {
                    drawBattle(g);
                }
                drawHeroBattle(g);
                break;
            case 1:
                drawBattle(g);
                drawEnemyBattle(g);
                break;
            case 2:
            case 4:
                drawBattle(g);
                // The hero's 17 by 23 frame at its home position.
                g.setClip(homeX, homeY, 17, 23);
                // homeX - 19 selects the standing frame 19 pixels into the sheet.
                g.drawImage(imgHeroBattle, homeX - 19, homeY, 20);
                // Only the first enemyAlive slots are drawn; the hero turn keeps survivors in the
                // lowest slots.
                for (int i = 0; i < enemyAlive; i++) {
                    drawUnit(g, unitX[i], unitY[i], enemyType, 0);
                }
                break;
            default:
                break;
        }
        switch (battlePhase) {
            case 2: {
                int fontHeight = canvas.smallFont.getHeight();
                int rowHeight = fontHeight + 2;
                g.setColor(0);
                // Two text rows plus 14 pixels, at the bottom.
                int boxTop = 208 - rowHeight * 2 - 14;
                int boxHeight = rowHeight * 2 + 14;
                g.setClip(0, boxTop, 176, boxHeight);
                g.fillRect(0, boxTop, 176, boxHeight);
                canvas.drawFrame(g, 0, boxTop, 176, boxHeight);
                g.setClip(0, 0, 176, 208);
                g.setColor(0xFF6600);
                // Command cells are 30 pixels wide starting at x 30. Their text is centred at x
                // 45, 75, 105 and 135.
                if (battleCommand == 0) {
                    g.fillRect(30, 201 - rowHeight * 2, 30, rowHeight);
                } else if (battleCommand == 1) {
                    g.fillRect(60, 201 - rowHeight * 2, 30, rowHeight);
                } else if (battleCommand == 2) {
                    g.fillRect(90, 201 - rowHeight * 2, 30, rowHeight);
                } else if (battleCommand == 3) {
                    g.fillRect(120, 201 - rowHeight * 2, 30, rowHeight);
                }
                g.setColor(0xFFCC00);
                g.setFont(canvas.smallFont);
                // Centres the font inside its row.
                int textOffset = rowHeight - fontHeight >> 1;
                g.drawString(GameCanvas.battleMenuItems[0], 45, 201 - rowHeight * 2 + textOffset, 17);
                g.drawString(GameCanvas.battleMenuItems[1], 75, 201 - rowHeight * 2 + textOffset, 17);
                g.drawString(GameCanvas.battleMenuItems[2], 105, 201 - rowHeight * 2 + textOffset, 17);
                g.drawString(GameCanvas.battleMenuItems[3], 135, 201 - rowHeight * 2 + textOffset, 17);
                // Centres a two-character label in a 30-pixel cell.
                int statusOffset = 30 - canvas.smallFont.charWidth('你') * 2 >> 1;
                g.drawString("HP " + hp, 30 + statusOffset, 201 - rowHeight * 1 + textOffset, 20);
                g.drawString("MP " + mp, 90 + statusOffset, 201 - rowHeight * 1 + textOffset, 20);
                return;
            }
            case 4: {
                int x = unitX[selectedUnit];
                int y = unitY[selectedUnit];
                // 255 is blue.
                g.setColor(255);
                g.setClip(0, 0, 176, 208);
                // Double outline around the 16 by 24 target.
                g.drawRect(x, y, 16, 24);
                g.drawRect(x + 1, y + 1, 14, 22);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Each sheet holds two 18-pixel frames side by side; frame 1 shifts the sheet left by 18.
     * Types 0 to 2 use the enemy sheets. Types 3 and 4 use imgNpcA and imgNpcC, which
     * loadLevelImages loads for maps 11 and 12, where those battles start.
     */
    private void drawUnit(Graphics g, int x, int y, int type, int frame) {
        // Clip heights differ by sheet: 22, 24 or 23 pixels.
        if (type == 0) {
            if (frame == 0) {
                g.setClip(x, y, 18, 22);
                g.drawImage(imgEnemyA, x, y, 20);
                return;
            }
            g.setClip(x, y, 18, 22);
            g.drawImage(imgEnemyA, x - 18, y, 20);
            return;
        }
        if (type == 1) {
            if (frame == 0) {
                g.setClip(x, y, 18, 24);
                g.drawImage(imgEnemyB, x, y, 20);
                return;
            }
            g.setClip(x, y, 18, 24);
            g.drawImage(imgEnemyB, x - 18, y, 20);
            return;
        }
        if (type == 2) {
            if (frame == 0) {
                g.setClip(x, y, 18, 23);
                g.drawImage(imgEnemyC, x, y, 20);
                return;
            }
            g.setClip(x, y, 18, 23);
            g.drawImage(imgEnemyC, x - 18, y, 20);
            return;
        }
        if (type == 3) {
            if (frame == 0) {
                g.setClip(x, y, 18, 22);
                g.drawImage(imgNpcA, x, y, 20);
                return;
            }
            g.setClip(x, y, 18, 22);
            g.drawImage(imgNpcA, x - 18, y, 20);
            return;
        }
        if (type == 4) {
            if (frame == 0) {
                g.setClip(x, y, 18, 24);
                g.drawImage(imgNpcC, x, y, 20);
                return;
            }
            g.setClip(x, y, 18, 24);
            g.drawImage(imgNpcC, x - 18, y, 20);
        }
    }

    // 仙法选择列表
    public final void drawBattleResult(Graphics g) {
        // Lists only the affordable spells, around the middle of the screen, with the highlighted
        // spell's cost text below.
        int lineHeight = canvas.smallFont.getHeight() + 2;
        int halfLine = lineHeight >> 1;
        int tier = getMpTier();

        g.setClip(0, 0, 176, 208);
        g.setColor(0);
        g.setFont(canvas.smallFont);
        g.fillRect(0, 0, 176, 208);

        if (tier > 0) {
            for (int i = 0; i < tier; i++) {
                // Rows start three lines above y 104, so at most three spells fit above the
                // centre.
                int rowY = 104 - 3 * lineHeight + i * lineHeight;
                if (i == battleMenuChoice) {
                    g.setColor(0xFF6600);
                    g.fillRect(0, rowY, 176, lineHeight);
                }
                g.setColor(0xFFCC00);
                g.drawString(GameCanvas.swordStyles[i], 88, rowY, 17);
            }

            int x = 8;
            int y = 104 + halfLine;
            // handleBattleKey keeps battleMenuChoice within 0 to tier - 1, so it indexes a listed
            // spell.
            String text = GameCanvas.styleCosts[battleMenuChoice];
            for (int i = 0; i < text.length(); i++) {
                char ch = text.charAt(i);
                g.drawChar(ch, x, y, 20);
                if ((x += canvas.smallFont.charWidth(ch)) > 160) {
                    x = 8;
                    y += lineHeight;
                }
            }
        } else {
            g.setColor(0xFFFFFF);
            g.drawString("内力不足", 88, 104, 17);
        }

        canvas.drawSoftKeys(g, -6, -7);
    }

    // 主角攻击动画
    private void drawHeroBattle(Graphics g) {
        // The targeted enemy is hidden in stage 5, which makes it blink on the hit.
        for (int i = 0; i < enemyAlive; i++) {
            boolean drawEnemy = true;
            if (moveState == 5 && selectedUnit == i) {
                drawEnemy = false;
            }
            if (drawEnemy) {
                drawUnit(g, unitX[i], unitY[i], enemyType, 0);
            }
        }

        // Stages 8, 1 and 0 show walking; stages 7 to 2 show the strike pose.
        if (moveState == 0 || moveState == 1 || moveState == 8) {
            // Walking frame, the same one drawn in the menu phases.
            g.setClip(actorX, actorY, 17, 23);
            g.drawImage(imgHeroBattle, actorX - 19, actorY - 0, 20);
        } else if (moveState == 7 || moveState == 6 || moveState == 5) {
            // Strike pose, 19 wide, drawn 8 pixels left.
            g.setClip(actorX - 8, actorY, 19, 23);
            g.drawImage(imgHeroBattle, actorX - 8 - 0, actorY, 20);
        } else if (moveState == 4) {
            g.setClip(actorX - 8, actorY, 19, 23);
            g.drawImage(imgHeroBattle, actorX - 8, actorY, 20);
            // Spell 1's sheet has three 33-pixel frames, shown in stages 4, 3 and 2 at offsets 0,
            // 33 and 66.
            if (battleMenuChoice == 1) {
                g.setClip(actorX - 16, actorY, 33, 33);
                g.drawImage(imgBigSlash, actorX - 16, actorY, 20);
            } else if (battleMenuChoice == 2) {
                // Spell 2's sheet is one 33 by 18 frame, nudged up and left by 1 in stage 3.
                g.setClip(actorX - 16, actorY, 33, 18);
                g.drawImage(imgSlash, actorX - 16, actorY, 20);
            }
        } else if (moveState == 3) {
            g.setClip(actorX - 8, actorY, 19, 23);
            g.drawImage(imgHeroBattle, actorX - 8, actorY, 20);
            if (battleMenuChoice == 1) {
                g.setClip(actorX - 16, actorY, 33, 33);
                g.drawImage(imgBigSlash, actorX - 16 - 33, actorY, 20);
            } else if (battleMenuChoice == 2) {
                g.setClip(actorX - 16 - 1, actorY - 1, 33, 18);
                g.drawImage(imgSlash, actorX - 16 - 1, actorY - 1, 20);
            }
        } else if (moveState == 2) {
            g.setClip(actorX - 8, actorY, 19, 23);
            g.drawImage(imgHeroBattle, actorX - 8, actorY, 20);
            if (battleMenuChoice == 1) {
                g.setClip(actorX - 16, actorY, 33, 33);
                g.drawImage(imgBigSlash, actorX - 16 - 66, actorY, 20);
            } else if (battleMenuChoice == 2) {
                g.setClip(actorX - 16, actorY, 33, 18);
                g.drawImage(imgSlash, actorX - 16, actorY, 20);
            }
        }

        // 伤害数字飘起
        if (moveState <= 4 & moveState >= 1) {
            // The number drifts one pixel up and right per stage, from offset 0 at stage 4 to 3 at
            // stage 1.
            g.setClip(0, 0, 176, 208);
            g.setColor(255);
            g.setFont(canvas.smallFont);
            String text = damageShown == 0 ? "0" : "-" + damageShown;
            int textX = unitX[selectedUnit] + 10;
            int textY = unitY[selectedUnit] - 8;
            g.drawString(text, textX + (4 - moveState), textY - (4 - moveState), 20);
        }
    }

    // 敌人攻击动画
    private void drawEnemyBattle(Graphics g) {
        // The hero blinks in stages 3 and 2 only when hit; on a miss he stays drawn.
        boolean drawHero = true;
        // Only stages 3 and 2 can hide the hero.
        if (moveState == 2 || moveState == 3) {
            drawHero = damageShown == 0;
        }
        if (drawHero) {
            g.setClip(homeX, homeY, 17, 23);
            g.drawImage(imgHeroBattle, homeX - 19, homeY - 0, 20);
        }
        // The enemy that is not acting stays at its slot.
        if (enemyAlive > 1) {
            int other = selectedUnit == 0 ? 1 : 0;
            drawUnit(g, unitX[other], unitY[other], enemyType, 0);
        }
        // The acting enemy is drawn at the cursor, in frame 1 during stages 4 to 2.
        if (moveState != 0 && moveState != 1 && moveState != 8) {
            if (moveState != 7 && moveState != 6 && moveState != 5) {
                if (moveState == 4 || moveState == 3 || moveState == 2) {
                    drawUnit(g, actorX, actorY, enemyType, 1);
                }
            } else {
                drawUnit(g, actorX, actorY, enemyType, 0);
            }
        } else {
            drawUnit(g, actorX, actorY, enemyType, 0);
        }
        if (moveState <= 4 & moveState >= 1) {
            g.setClip(0, 0, 176, 208);
            g.setColor(255);
            g.setFont(canvas.smallFont);
            int textX = homeX - 10;
            int textY = homeY - 10;
            g.drawString(damageShown == 0 ? "0" : "-" + damageShown, textX - (4 - moveState),
                    textY - (4 - moveState), 20);
        }
    }

    /**
     * Phase 0 is the hero's turn and phase 1 the enemies'.
     */
    private void updateBattle() {
        // Phases 2, 4 and 5 wait for keys.
        switch (battlePhase) {
            case 0:
                updateHeroTurn();
                return;
            case 1:
                updateEnemyTurn();
                break;
            default:
                break;
        }
    }

    // 主角回合：moveState 从 8 递减到 0
    private void updateHeroTurn() {
        // Stage 8 walks the hero to 36 pixels right of slot 0, on the target's row. Stage 7
        // applies the damage. Stages 6 and 5 hold. Stages 4 to 2 play the spell. Stage 1 counts
        // survivors and ends a won battle. Stage 0 walks back and hands over to the enemies.
        if (moveState == 8) {
            int nextX = unitX[0] + 36;
            // Slot 0's x serves both targets, since both slots share x 16.
            int nextY = unitY[selectedUnit];
            int dx = nextX - actorX;
            int dy = nextY - actorY;
            // Halves the step until both parts are at most 14. The walker therefore moves at most
            // 14 pixels per axis per frame and lands exactly once within range. From 100 pixels
            // away it moves 12 this frame.
            for (; canvas.abs(dx) > 14 || canvas.abs(dy) > 14; dx >>= 1, dy >>= 1) {
            }
            actorX += dx;
            actorY += dy;
            // Stage 7 starts only once the hero stands exactly on the target point.
            if (actorX == nextX & actorY == nextY) {
                moveState--;
            }
        } else if (moveState == 7) {
            // Damage is computed once here, so the floating number and the HP loss agree.
            moveState--;
            if (actionType == 0) {
                damageShown = heroAttack(selectedUnit);
            } else {
                damageShown = castSkill(battleMenuChoice, selectedUnit);
            }
        } else if (moveState == 6) {
            moveState--;
        } else if (moveState == 5) {
            // stepCounter 2 makes each spell stage last three frames: 2, 1 and 0, with -1
            // advancing it.
            moveState--;
            if (battleMenuChoice != -1) {
                // A plain attack keeps -1 here, so the spell stages pass in one frame each.
                stepCounter = 2;
            }
        } else if (moveState == 4) {
            // -1 means no spell has been chosen, so each stage passes in one frame.
            if (battleMenuChoice == -1) {
                moveState--;
            } else {
                stepCounter--;
                if (stepCounter == -1) {
                    moveState--;
                    stepCounter = 2;
                }
            }
        } else if (moveState == 3) {
            if (battleMenuChoice == -1) {
                moveState--;
            } else {
                stepCounter--;
                if (stepCounter == -1) {
                    moveState--;
                    stepCounter = 2;
                }
            }
        } else if (moveState == 2) {
            if (battleMenuChoice == -1) {
                moveState--;
            } else {
                stepCounter--;
                if (stepCounter == -1) {
                    // No reset here, since stage 1 does not use the counter.
                    moveState--;
                }
            }
        } else if (moveState == 1) {
            // Counted from HP, so the slots can be compacted next.
            moveState--;
            enemyAlive = 0;
            if (unitHp[0] > 0) {
                enemyAlive++;
            }
            if (unitHp[1] > 0) {
                enemyAlive++;
            }
            // When only slot 1 survives it moves into slot 0, because the enemy turn and the
            // drawing go through slots 0 to enemyAlive - 1.
            if (enemyAlive == 1 & unitHp[1] > 0) {
                unitX[0] = unitX[1];
                unitY[0] = unitY[1];
                unitHp[0] = unitHp[1];
                // Slot 1 is set to 0 so later recounts do not count the moved enemy twice.
                unitHp[1] = 0;
            } else if (enemyAlive == 0) {
                // 胜利
                int gold = 0;
                // Gold is 100 times (type + 1) per enemy the battle started with; two type 1
                // enemies give 400.
                String text = "击败敌人$";
                switch (enemyType) {
                    // Gold per enemy is 100 times (type + 1).
                    case 0:
                        gold = 100 * enemyCount;
                        break;
                    case 1:
                        gold = 200 * enemyCount;
                        break;
                    case 2:
                        gold = 300 * enemyCount;
                        break;
                    case 3:
                        gold = 400 * enemyCount;
                        break;
                    case 4:
                        gold = 500 * enemyCount;
                        break;
                    default:
                        break;
                }
                String result = text + "获得金钱--" + gold;
                // Money and items are granted before the fade.
                money += gold;

                // Drop chance is 10, 20 or 50 out of 100 for types 0 to 2. Types 3 and 4 always
                // give item 4.
                int roll = canvas.randomInt(100);
                switch (enemyType) {
                    case 0:
                        if (roll < 10 && addItem(0)) {
                            result = result + "$" + "获得金疮药--1";
                        }
                        break;
                    case 1:
                        if (roll < 20 && addItem(0)) {
                            result = result + "$" + "获得金疮药--1";
                        }
                        break;
                    case 2:
                        if (roll < 50 && addItem(0)) {
                            result = result + "$" + "获得金疮药--1";
                        }
                        break;
                    case 3:
                        if (addItem(4)) {
                            result = result + "$" + "获得人参--1";
                        }
                        break;
                    case 4:
                        if (addItem(4)) {
                            result = result + "$" + "获得人参--1";
                        }
                        break;
                    default:
                        break;
                }

                // Experience is column 0 of the type's row, per enemy the battle started with; two
                // type 1 enemies give 60. Level-ups are checked later, on the world.
                int expGain = unitStats[enemyType][0] * enemyCount;
                exp += expGain;
                String message = result + "$获得经验--" + expGain;
                canvas.startDialogLine(message, (byte) 0);
                // After the fade the victory dialog shows, then the world.
                returnState = 3;
                savedState = 0;
                startFade(false);
            }
        }

        // After a spell the turn passes to the enemies at once; after a plain attack the hero
        // first walks back home.
        if (moveState == 0) {
            if (actionType == 1) {
                moveState--;
                battlePhase = 1;
                selectedUnit = 0;
                actorX = unitX[selectedUnit];
                actorY = unitY[selectedUnit];
                moveState = 8;
                return;
            }
            // Walks home using the same halving step as the approach.
            int dx = homeX - actorX;
            int dy = homeY - actorY;
            for (; canvas.abs(dx) > 14 || canvas.abs(dy) > 14; dx >>= 1, dy >>= 1) {
            }
            actorX += dx;
            actorY += dy;
            if (actorX == homeX & actorY == homeY) {
                moveState--;
                battlePhase = 1;
                selectedUnit = 0;
                actorX = unitX[selectedUnit];
                actorY = unitY[selectedUnit];
                moveState = 8;
            }
        }
    }

    // 敌人回合：moveState 从 8 递减到 0
    private void updateEnemyTurn() {
        // Stage 8 rolls the damage. Stage 7 walks the enemy to 24 pixels left of the hero. Stages
        // 6 to 1 hold. Stage 0 walks the enemy back and applies the damage when it arrives. Then
        // the next surviving enemy acts, or the command menu returns.
        if (moveState == 8) {
            damageShown = enemyDamage(selectedUnit);
            moveState--;
        } else if (moveState == 7) {
            // The enemy stops 24 pixels left of the hero.
            int targetX = homeX - 24;
            int targetY = homeY;
            int dx = targetX - actorX;
            int dy = targetY - actorY;
            for (; canvas.abs(dx) > 14 || canvas.abs(dy) > 14; dx >>= 1, dy >>= 1) {
            }
            actorX += dx;
            actorY += dy;
            // On arrival it goes to stage 6 and then holds through stages 6 to 1.
            if (actorX == targetX & actorY == homeY) {
                moveState = 6;
            }
        } else if (moveState >= 3 & moveState <= 6) {
            moveState--;
        } else if (moveState == 2) {
            moveState--;
        } else if (moveState == 1) {
            moveState--;
        } else if (moveState == 0) {
            // The damage lands only once the enemy is back at its slot.
            int dx = unitX[selectedUnit] - actorX;
            int dy = unitY[selectedUnit] - actorY;
            for (; canvas.abs(dx) > 14 || canvas.abs(dy) > 14; dx >>= 1, dy >>= 1) {
            }
            actorX += dx;
            actorY += dy;
            if (actorX == unitX[selectedUnit] & actorY == unitY[selectedUnit]) {
                // On death, applyDamage has already started the fade to game over, so the turn
                // stops here.
                if (!takeDamage(damageShown)) {
                    return;
                }
                moveState--;
                // The second enemy acts next if it is alive.
                if (selectedUnit < enemyAlive - 1) {
                    battlePhase = 1;
                    selectedUnit = 1;
                    actorX = unitX[selectedUnit];
                    actorY = unitY[selectedUnit];
                    moveState = 8;
                    return;
                }
                // All enemies have acted, so the command menu returns with the first entry
                // highlighted.
                battlePhase = 2;
                battleCommand = 0;
                // The spell highlight is also reset.
                battleMenuChoice = 0;
                actorX = unitX[selectedUnit];
                actorY = unitY[selectedUnit];
                // moveState 8 again, ready for the next hero turn.
                moveState = 8;
            }
        }
    }
}
