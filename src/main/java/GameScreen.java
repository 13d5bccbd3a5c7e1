import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Full-screen game canvas.
 *
 * This class handles:
 *   - Splash screens
 *   - Main menu (title screen)
 *   - Sound settings screen
 *   - Help / about screens
 *   - Dialogue panel
 *   - Scrollable text views
 *   - Transition effect
 *   - The game thread
 *
 * Gameplay itself (screen 6) is delegated to GameState.
 */
public final class GameScreen
    extends FullCanvas
    implements Runnable {

    // ======================================================================
    // Fonts
    // ======================================================================

    /** Small font used for menus and info screens. */
    public Font smallFont;

    /** Medium font used for dialogue text. */
    public Font baseFont;

    private Random random;

    /** Gameplay state and logic. */
    private static GameState state;

    /** Current screen ID; -1 while a screen is being unloaded. */
    public static byte screen;

    /** Screen most recently requested through setScreen / enterSubScreen. */
    public static byte pageType;

    /** Byte offsets of the images packed into /res.png. */
    public static final int[] imageOffsets = new int[] {
        0, 714, 1935, 2352, 2751, 3220, 3532, 3756, 4032, 4375, 5516, 6111, 6414, 7278, 7450, 7699, 7852, 8001, 8914, 9524, 10428, 11089, 11365, 11513, 11956, 12478, 12894, 13406, 15298, 16410, 16588, 16942, 17365, 17838, 19589};

    /** Byte lengths of the images packed into /res.png. */
    public static final int[] imageSizes = new int[] {
        714, 1221, 417, 399, 469, 312, 224, 276, 343, 1141, 595, 303, 864, 172, 249, 153, 149, 913, 610, 904, 661, 276, 148, 443, 522, 416, 512, 1892, 1112, 178, 354, 423, 473, 1751, 2746};

    private int logoStage;
    private int logoTimer;
    /**
     * This indexes altMenuActions or menuActions, whichever canContinue selects.
     */
    public static byte menuCursor = 0;
    private int menuX;
    private int menuY;
    public int arrowOffset;
    /** Main menu item order without the "continue" entry. */
    private static final byte[] menuActions = new byte[] {
        0, 6, 2, 3, 4, 5
    };
    /** Main menu item order with the "continue" entry first. */
    private static final byte[] altMenuActions = new byte[] {
        1, 0, 6, 2, 3, 4, 5
    };
    public byte settingIndex = 0;
    /**
     * These wrapped lines are shared by the dialogue panel and the text views, and each wrap pass
     * replaces them.
     */
    private Vector lines;
    /**
     * scrollTop is the first line of lines shown on the help, about and scrollable text views.
     */
    private byte scrollTop;
    public byte lineHeight;
    private byte visibleLines;
    private short textWidth;
    private short scrollbarHeight;
    private short textX;
    private short textY;
    private String inputText;
    private int choice;
    /**
     * dialogIndex is the row of dialogues being shown. dialogScroll is the first wrapped line on
     * screen and is always a multiple of linesPerPage.
     */
    public byte dialogIndex;
    public byte dialogScroll;
    private byte lineSpacing;
    private byte linesPerPage;
    private byte panelHeight;
    private byte blinkCounter;
    private String[][] dialogues;
    public int transitionStep;

    /** Offset table; not read in this class. */
    public static final int[] chunkOffsets = {0, 2014, 6054, 7162, 7816, 9924, 10918, 12662, 13510, 15318, 16294, 17062, 18670,
            20418, 22194, 22814};

    // ======================================================================
    // Menu labels and texts
    // ======================================================================

    /** Sound menu item: "Sound: On". */
    public static String soundOnLabel = "\u58f0\u97f3: \u5f00";
    /** Sound menu item: "Sound: Off". */
    public static String soundOffLabel = "\u58f0\u97f3: \u5173";

    /** Main menu items. */
    public static String[] menuLabels = {"\u65b0\u6e38\u620f", "\u7ee7\u7eed", "\u9009\u9879", "\u5e2e\u52a9", "\u5173\u4e8e",
            "\u9000\u51fa", "\u8bfb\u53d6\u5b58\u6863"};

    /** Empty speaker name used by single-line messages. */
    public static String blankName = "";

    /** Help screen label. */
    public static String helpLabel = "\u5e2e\u52a9";

    /** About screen label. */
    public static String aboutLabel = "\u5173\u4e8e";

    /** Quote followed by a "press any key to return" prompt. */
    public static String quoteText = "\u201c\u53ef\u6076\uff0c\u6211\u5df2\u7ecf\u52aa\u529b\u4e86\uff0c\u771f\u662f\u4e0d\u7518\u5fc3\u3002\u201d$$\u6309\u4efb\u610f\u952e\u8fd4\u56de";

    /** Game intro/backstory text. */
    public static String introText = "\u516c\u51432005\u5e74\uff0c\u4e00\u4e2a\u540d\u4e0d\u89c1\u7ecf\u4f20\u666e\u901a\u5c11\u5e74\u9f99\u98de\u88ab\u4e00\u80a1\u5947\u602a\u7684\u529b\u91cf\u5e26\u5230\u6b66\u4fa0\u4e16\u754c\uff0c\u6b66\u4fa0\u4e16\u754c\u4e2d\u5404\u6d3e\u638c\u95e8\u79bb\u5947\u6d88\u5931\uff0c\u7fa4\u9f99\u65e0\u9996\uff0c\u5371\u6025\u4e07\u5206 \uff0c\u9f99\u98de\u88ab\u8d4b\u4e88\u4e86\u5bfb\u627e\u5404\u6d3e\u638c\u95e8\u7684\u4efb\u52a1\u3002";

    /** Ending text. */
    public static String endingText = "\u795e\u79d8\u7684\u58f0\u97f3:\u9f99\u98de\uff0c\u4f60\u7ec8\u4e8e\u5b8c\u6210\u4e86\u8fd9\u4e2a\u6e38\u620f\u3002\u6211\u5982\u7ea6\u9001\u4f60\u56de\u5230\u73b0\u5b9e\u4e16\u754c\u5427\u3002\u54c7\u54c8\u54c8\u54c8\u54c8";

    /** Credits text ($ = line breaks). */
    public static String creditsText = "\u53d1\u884c\u5355\u4f4d$\u793a\u4f8b\u53d1\u884c\u5546$\u7f51\u7ad9\u5730\u5740$www.publisher.example$\u90ae\u7bb1\u5730\u5740$support@publisher.example$\u5ba2\u670d\u7535\u8bdd$000-00000000";

    /** Help text ($ = line breaks). */
    public static String helpText = "\u5267\u60c5\u7b80\u4ecb\uff1a$\u516c\u51432005\u5e74\uff0c\u4e00\u4e2a\u540d\u4e0d\u89c1\u7ecf\u4f20\u666e\u901a\u5c11\u5e74\u88ab\u4e00\u80a1\u5947\u602a\u7684\u529b\u91cf\u5e26\u5230\u6b66\u4fa0\u4e16\u754c\uff0c\u6b66\u4fa0\u4e16\u754c\u4e2d\u5404\u6d3e\u638c\u95e8\u79bb\u5947\u6d88\u5931\uff0c\u7fa4\u9f99\u65e0\u9996\uff0c\u5371\u6025\u4e07\u5206 \uff0c\u4e3b\u89d2\u88ab\u8d4b\u4e88\u4e86\u5bfb\u627e\u5404\u6d3e\u638c\u95e8\u7684\u4efb\u52a1\u3002$$\u6309\u952e\u64cd\u4f5c\uff1a$\u4e0a\u952e\u548c2\u952e\uff1a\u63a7\u5236\u4e3b\u89d2\u5411\u4e0a\u79fb\u52a8$\u4e0b\u952e\u548c8\u952e\uff1a\u63a7\u5236\u4e3b\u89d2\u5411\u4e0b\u79fb\u52a8$\u5de6\u952e\u548c4\u952e\uff1a\u63a7\u5236\u4e3b\u89d2\u5411\u5de6\u79fb\u52a8$\u53f3\u952e\u548c6\u952e\uff1a\u63a7\u5236\u4e3b\u89d2\u5411\u53f3\u79fb\u52a8$\u6570\u5b57\u952e[5]\uff1a\u786e\u5b9a$\u5de6\u529f\u80fd\u952e\uff1a\u547c\u51fa\u83dc\u5355$\u53f3\u529f\u80fd\u952e\uff1a\u53d6\u6d88\u64cd\u4f5c$$\u88c5\u5907\u7cfb\u7edf\uff1a$\u6e38\u620f\u8fc7\u7a0b\u4e2d\u4f1a\u81ea\u52a8\u88c5\u5907\u6700\u5f3a\u7684\u88c5\u5907\uff0c\u88ab\u6dd8\u6c70\u7684\u88c5\u5907\u5c06\u4e0d\u518d\u4fdd\u7559";

    /** In-game menu tabs. */
    public static String[] mainMenuLabels = {"\u83dc\u5355", "\u8d44\u6599", "\u7269\u54c1", "\u5b58\u76d8"};

    /** Medicine names. */
    public static final String[] medicineNames = {"\u91d1\u75ae\u836f", "\u9ed1\u7389\u65ad\u7eed\u818f", "\u516d\u795e\u4e38",
            "\u4e5d\u8f6c\u718a\u86c7\u4e38", "\u4eba\u53c2", "\u5343\u5e74\u4eba\u53c2",
            "\u8131\u80ce\u6362\u9aa8\u4e39", "\u6d17\u9ad3\u4e39", "\u75be\u98ce\u4e39"};
    /** Medicine descriptions. */
    public static final String[] medicineEffects = {"\u6c14\u8840\u6062\u590d200", "\u6c14\u8840\u6062\u590d1000",
            "\u5185\u529b\u6062\u590d50", "\u5185\u529b\u6062\u590d200",
            "\u6c14\u8840\u6062\u590d200  \u5185\u529b\u6062\u590d50",
            "\u6c14\u8840\u6062\u590d1000 \u5185\u529b\u6062\u590d200", "\u81c2\u529b\u6c38\u4e45\u589e\u52a01\u70b9",
            "\u6839\u9aa8\u6c38\u4e45\u589e\u52a01\u70b9", "\u673a\u654f\u6c38\u4e45\u589e\u52a01\u70b9"};

    /** Names of the first six medicines. */
    public static final String[] basicMedicineNames = {"\u91d1\u75ae\u836f", "\u9ed1\u7389\u65ad\u7eed\u818f", "\u516d\u795e\u4e38",
            "\u4e5d\u8f6c\u718a\u86c7\u4e38", "\u4eba\u53c2", "\u5343\u5e74\u4eba\u53c2"};
    /** Descriptions of the first six medicines. */
    public static final String[] basicMedicineEffects = {"\u6c14\u8840\u6062\u590d200", "\u6c14\u8840\u6062\u590d1000",
            "\u5185\u529b\u6062\u590d50", "\u5185\u529b\u6062\u590d200",
            "\u6c14\u8840\u6062\u590d200  \u5185\u529b\u6062\u590d50",
            "\u6c14\u8840\u6062\u590d1000 \u5185\u529b\u6062\u590d200"};

    /** Equipment names (swords and armour). */
    public static final String[] weaponNames = {"\u94c1\u5251", "\u767d\u9f99\u5251", "\u8d64\u5bb5\u5251",
            "\u6e5b\u5362\u5251", "\u5e03\u8863", "\u957f\u886b", "\u62a4\u5fc3\u955c", "\u91d1\u4e1d\u7532"};
    /** Names of the six equipment items with listed stats. */
    public static final String[] basicWeaponNames = {"\u94c1\u5251", "\u767d\u9f99\u5251", "\u8d64\u5bb5\u5251", "\u5e03\u8863",
            "\u957f\u886b", "\u62a4\u5fc3\u955c"};
    /** Equipment stat and price descriptions. */
    public static final String[] equipmentStats = {"\u653b\u51fb\u529b10\uff0c\u4ef7\u683c500",
            "\u653b\u51fb\u529b20\uff0c\u4ef7\u683c1000", "\u653b\u51fb\u529b30\uff0c\u4ef7\u683c3000",
            "\u9632\u5fa1\u529b10\uff0c\u4ef7\u683c500", "\u9632\u5fa1\u529b20\uff0c\u4ef7\u683c1000",
            "\u9632\u5fa1\u529b30\uff0c\u4ef7\u683c3000"};
    /** Sword style names. */
    public static final String[] swordStyleNames = {"\u4e00\u5915\u5251\u6cd5", "\u592a\u6781\u5251\u6cd5",
            "\u98de\u9f99\u5251\u6cd5"};
    /** Skill cost labels. */
    public static final String[] skillCostLabels = {"\u6d88\u8017\u5185\u529b15", "\u6d88\u8017\u5185\u529b20",
            "\u6d88\u8017\u5185\u529b25"};
    /** Battle action labels. */
    public static final String[] actionLabels = {"\u653b\u51fb", "\u5251\u6cd5", "\u7269\u54c1", "\u9003\u8dd1"};

    /** Dialogue scenes: rows of { speaker, text }. */
    public static final String[][] dialogueScene1 = {{"",
            "\u8def\u4eba\uff1a\u4fa0\u5ba2\u5c9b\u4e71\u77f3\u9635\u5185\u6697\u85cf\u7384\u673a\uff01"}};
    public static final String[][] dialogueScene2 = {{"", "\u8def\u4eba\uff1a\u522b\u60f9\u6211\uff01"}};
    public static final String[][] dialogueScene3 = {{"",
            "\u8def\u4eba\uff1a\u8fd9\u53ef\u662f\u505a\u7e41\u534e\u7684\u90fd\u57ce\uff0c\u53ef\u4ee5\u4e70\u5230\u5f88\u591a\u4e1c\u897f\u3002"}};
    public static final String[][] dialogueScene4 = {{"",
            "\u8def\u4eba\uff1a\u4e1c\u5357\u9762\u6709\u4e2a\u4fa0\u5ba2\u5c9b\uff0c\u542c\u8bf4\u53bb\u7684\u4eba\u6ca1\u4e00\u4e2a\u56de\u6765\u7684\u3002"}};
    public static final String[][] dialogueScene5 = {{"",
            "\u8def\u4eba\uff1a\u4e1c\u9762\u6709\u4e2a\u5c0f\u5c9b\u79cd\u6ee1\u4e86\u6843\u82b1\u3002"}};
    public static final String[][] dialogueScene6 = {{"",
            "\u8def\u4eba\uff1a\u897f\u5317\u65b9\u7684\u6c99\u6f20\u91cc\u6709\u4e2a\u8ff7\u5bab\u542c\u8bf4\u91cc\u9762\u85cf\u7740\u4e0d\u5c11\u597d\u4e1c\u897f\uff0c\u4e0d\u8fc7\u597d\u8c61\u4e5f\u6709\u5996\u602a\u51fa\u6ca1\u3002"}};
    public static final String[][] dialogueScene7 = {{"",
            "\u8def\u4eba\uff1a\u8fd1\u6765\u82f1\u96c4\u95e8\u52bf\u529b\u9010\u6e10\u5f3a\u5927"}};
    public static final String[][] dialogueScene9 = {{"",
            "\u836f\u5e97\u8001\u677f\uff1a\u5ba2\u5b98\uff0c\u6293\u836f\u4e48\uff1f"}};
    public static final String[][] dialogueScene10 = {{"",
            "\u6b66\u5668\u5e97\u638c\u67dc\uff1a\u5c11\u4fa0\uff0c\u9700\u8981\u79f0\u624b\u7684\u5175\u5668\u5417\uff1f"}};
    public static final String[][] dialogueScene11 = {{"",
            "\u795e\u79d8\u4eba\uff1a\u5c0f\u4f19\u5b50\uff0c\u770b\u4f60\u884c\u8272\u5306\u5306\uff0c\u8d76\u53bb\u6551\u4eba\u5427\uff1f"}, {"",
            "\u9f99\u98de\uff1a\u4f60\u662f\u4ec0\u4e48\u4eba\uff0c\u4f60\u600e\u4e48\u77e5\u9053\u6211\u7684\u76ee\u7684\uff1f"}, {"",
            "\u795e\u79d8\u4eba\uff1a\u54fc\u54fc\u3002\u6211\u662f\u8c01\u4e0d\u91cd\u8981\uff0c\u60f3\u8981\u6551\u4eba\u5c31\u53bb\u5317\u9762\u7684\u5c71\u6d1e\u3002"}};
    public static final String[][] dialogueScene12 = {{"",
            "\u795e\u79d8\u4eba\uff1a\u60f3\u8981\u6551\u4eba\u5c31\u53bb\u5317\u9762\u7684\u5c71\u6d1e\u3002"}};
    public static final String[][] dialogueScene13 = {{"",
            "\u9f99\u98de\uff1a\u8fd8\u662f\u5148\u6551\u4eba\u5427\uff01"}};
    public static final String[][] dialogueScene14 = {{"",
            "\u50e7\u4eba\uff1a\u591a\u8c22\u5c11\u4fa0\u76f8\u6551\u3002"}, {"",
            "\u9f99\u98de\uff1a\u8fd9\u4f4d\u524d\u8f88\u53ef\u662f\u5c11\u6797\u9ad8\u50e7\uff1f"}, {"",
            "\u50e7\u4eba\uff1a\u4e0d\u9519\uff0c\u5728\u4e0b\u5c11\u6797\u65b9\u4e08\uff0c\u5c11\u4fa0\u8d76\u5feb\u53bb\u6551\u5404\u6d3e\u638c\u95e8\u3002\u4ed6\u4eec\u90fd\u88ab\u795e\u79d8\u7ec4\u7ec7\u52ab\u6301\u4e86\u3002"}, {"",
            "\u9f99\u98de\uff1a\u597d\u7684\uff0c\u6211\u8fd9\u5c31\u53bb\u3002"}};
    public static final String[][] dialogueScene15 = {{"",
            "\u65b9\u4e08\uff1a\u5c11\u4fa0\u8d76\u5feb\u53bb\u6551\u5404\u6d3e\u638c\u95e8\uff01"}, {"",
            "\u9f99\u98de\uff1a\u597d\u7684\uff0c\u6211\u8fd9\u5c31\u53bb\u3002"}};
    public static final String[][] dialogueScene16 = {{"",
            "\u9f99\u98de\uff1a\u8fd8\u662f\u518d\u4ed4\u7ec6\u67e5\u770b\u4e00\u4e0b\u5427\uff01"}};
    public static final String[][] dialogueScene17 = {{"",
            "\u9f99\u98de\uff1a\u4e0d\u597d\uff0c\u6709\u654c\u4eba"}, {"",
            "\u654c\u4eba\uff1a\u53d7\u6b7b\u5427\u3002"}};
    public static final String[][] dialogueScene18 = {{"",
            "\u9f99\u98de\uff1a\u8fd9\u597d\u8c61\u662f\u5025\u4f97\u6d3e\u638c\u95e8\uff0c\u5582\uff01\u9192\u9192\u554a\u2026\u2026\u770b\u6765\u6b7b\u4e86\u3002"}};
    public static final String[][] dialogueScene19 = {{"",
            "\u5c0f\u59d1\u5a18\uff1a\u6551\u547d\u554a\uff01"}, {"", "\u4e3b\u89d2\uff1a\u4e14\u6162\uff01"}};
    public static final String[][] dialogueScene20 = {{"",
            "\u5c0f\u59d1\u5a18\uff1a\u591a\u8c22\u5c11\u4fa0\u76f8\u6551\uff0c\u6211\u5e26\u4f60\u53bb\u89c1\u638c\u95e8\u5427\u3002"}};
    public static final String[][] dialogueScene21 = {{"",
            "\u5ce8\u5d4b\u91cd\u5730\uff01\u95f2\u6742\u4eba\u7b49\uff0c\u4e0d\u5f97\u5165\u5185\uff01"}};
    public static final String[][] dialogueScene22 = {{"",
            "\u9f99\u98de\uff1a\u8fd8\u662f\u62dc\u4f1a\u4e00\u4e0b\u5ce8\u5d4b\u638c\u95e8\u5427\uff01"}};
    public static final String[][] dialogueScene23 = {{"",
            "\u638c\u95e8\uff1a\u591a\u4e8f\u8fd9\u4f4d\u82f1\u96c4\uff0c\u4e0d\u7136\uff0c\u5a25\u7709\u5c31\u8981\u60e8\u906d\u6bd2\u624b\u4e86\u3002"}, {"",
            "\u4e3b\u89d2\uff1a\u8fd9\u5c31\u597d\uff0c\u6211\u8fd8\u8981\u8d76\u53bb\u6551\u4eba\uff0c\u544a\u8f9e\u3002"}};
    public static final String[][] dialogueScene24 = {{"",
            "\u638c\u95e8\uff1a\u591a\u8c22\u82f1\u96c4\uff01"}};
    public static final String[][] dialogueScene25 = {{"",
            "\u50e7\u4eba\uff1a\u8d3c\u4eba\uff0c\u53d7\u6b7b\u5427\uff01"}, {"",
            "\u4e3b\u89d2\uff1a\u7b49\u7b49\u3002"}};
    public static final String[][] dialogueScene26 = {{"",
            "\u50e7\u4eba\uff1a\u6280\u4e0d\u5982\u4eba\uff0c\u8981\u6740\u8981\u5250\u968f\u4f60\u3002"}, {"",
            "\u9f99\u98de\uff1a\u8bef\u4f1a\u4e86\uff0c\u6211\u662f\u6765\u6551\u4eba\u7684\u3002"}, {"",
            "\u50e7\u4eba\uff1a\u662f\u5417\uff0c\u770b\u6765\u9519\u602a\u4f60\u4e86\uff0c\u4e0d\u8fc7\u6211\u4eec\u5e08\u5085\u5df2\u7ecf\u88ab\u5bb3\u4e86\uff0c\u4f60\u8fd8\u662f\u8d70\u5427\u3002"}};
    public static final String[][] dialogueScene27 = {{"",
            "\u50e7\u4eba\uff1a\u6211\u4eec\u5e08\u5085\u5df2\u7ecf\u88ab\u5bb3\u4e86\uff0c\u4f60\u8fd8\u662f\u8d70\u5427\u3002"}};
    public static final String[][] dialogueScene28 = {{"",
            "\u9f99\u98de\uff1a\u4e0d\u6653\u5f97\u5929\u9f99\u5bfa\u600e\u4e48\u6837\u4e86\uff0c\u4e0d\u80fd\u8fd9\u4e48\u4e00\u8d70\u4e86\u4e4b\uff01"}};
    public static final String[][] dialogueScene29 = {{"",
            "BOSS\uff1a\u5c0f\u5b50\uff0c\u4f60\u771f\u4f1a\u7ba1\u95f2\u4e8b\uff0c\u8b66\u544a\u4f60\uff0c\u8fd9\u4e8b\u522b\u63d2\u624b\u3002"}, {"",
            "\u9f99\u98de\uff1a\u770b\u6765\u4f60\u5c31\u662f\u51f6\u624b\u4e86\uff0c\u63a5\u62db\u3002"}, {"",
            "BOSS\uff1a\u5927\u80c6\uff01"}};
    public static final String[][] dialogueScene30 = {{"",
            "BOSS\uff1a\u554a~~\u4e2d\u539f\u6b66\u6797\u6c14\u6570\u5df2\u5c3d\u4e86\u4e48\uff1f"}, {"",
            "\u795e\u79d8\u4eba\uff1a\u54fc\u54fc\uff0c\u4f60\u4e5f\u6709\u4eca\u5929\u554a\u3002\u8fd9\u5c31\u662f\u548c\u6211\u4f5c\u5bf9\u7684\u540e\u679c\u3002\u5c0f\u5b50\u4f60\u8fd8\u771f\u884c\u3002"}, {"",
            "\u9f99\u98de\uff1a\u600e\u4e48\u56de\u4e8b\uff1f\u7cdf\u4e86\uff0c\u6211\u4e0d\u4f1a\u88ab\u5229\u7528\u4e86\u5427\u3002"}, {"",
            "BOSS\uff1a\u5c0f\u5b50\uff0c\u6211\u5feb\u4e0d\u884c\u4e86\uff0c\u4f60\u5feb\u53bb\u9ad8\u660c\u8ff7\u5bab\u642d\u6551\u5176\u4f59\u638c\u95e8\u2026\u2026\u2026\u2026"}, {"",
            "\u9f99\u98de\uff1a\u96be\u9053\uff0c\u6211\u505a\u9519\u4e86\u4e48\uff1f"}};
    public static final String[][] dialogueScene31 = {{"",
            "BOSS\uff1a\u5feb\u53bb\u9ad8\u660c\u8ff7\u5bab\u642d\u6551\u5176\u4f59\u638c\u95e8\u2026\u2026\u2026\u2026"}};
    public static final String[][] dialogueScene32 = {{"",
            "\u9f99\u98de\uff1a\u82f1\u96c4\u4eec\u611f\u89c9\u6740\u673a\u5f88\u91cd\uff0c\u8fd8\u662f\u518d\u67e5\u770b\u4e00\u4e0b\u5427\uff01"}};
    public static final String[][] dialogueScene33 = {{"",
            "\u795e\u79d8\u4eba\uff1a\u54c8\u54c8\uff0c\u8fd9\u662f\u6700\u540e\u4e00\u6b65\u4e86\uff0c\u6740\u4e86\u8fd9\u4e9b\u996d\u6876\uff0c\u5929\u4e0b\u5c31\u662f\u6211\u7684\u4e86\u3002"}, {"",
            "\u9f99\u98de\uff1a\u4f60\u8fd9\u5351\u9119\u5c0f\u4eba\u3002\u6211\u4eca\u5929\u8981\u66ff\u5929\u884c\u9053\u3002"}, {"",
            "\u795e\u79d8\u4eba\uff1a\u90a3\u8981\u770b\u4f60\u6709\u6ca1\u6709\u8fd9\u672c\u4e8b\u3002"}};
    public static final String[][] dialogueScene34 = {{"",
            "\u795e\u79d8\u4eba\uff1a\u554a\u2026\u2026\u6211\u7684\u68a6\u60f3\u5c31\u8fd9\u6837\u7834\u706d\u4e86\u5417\u2026\u2026"}};
    public static final String[][] dialogueScene35 = {{"",
            "\u9f99\u98de\uff1a\u770b\u6765\u6211\u7684\u4f7f\u547d\u5b8c\u6210\u4e86\u3002"}};
    public static final String[][] dialogueScene36 = {{"",
            "\u9f99\u98de\uff1a\u5e55\u540e\u9ed1\u624b\u5c31\u5728\u8fd9\u91cc\uff0c\u5148\u89e3\u51b3\u4e86\u4ed6\u518d\u8d70\uff01"}};

    static {
        // Built and discarded; no field keeps this scene.
        (new String[1][])[0] = new String[]{"",
                "\u524d\u51e0\u5929\u770b\u5230\u4e00\u4e2a\u8001\u548c\u5c1a\u5f80\u5317\u65b9\u96c1\u95e8\u5173\u53bb\u3002"};
    }

    // ======================================================================
    // Images
    // ======================================================================

    /** Soft key icons. */
    public static Image leftKeyIcon;
    public static Image rightKeyIcon;

    /** Splash screen images (loaded when entering the splash screen). */
    public static Image splashLogo;
    public static Image splashFrame;

    /** Main menu images (loaded when entering the main menu). */
    public static Image arrowIcon;
    public static Image menuBackground;

    /** Corner mark drawn on dialogue frames. */
    public static Image cornerIcon;

    /** Blinking "more text" arrow of the dialogue panel. */
    public static Image blinkArrowIcon;

    // ======================================================================
    // Constructor
    // ======================================================================

    public GameScreen() {
        init();
    }

    /**
     * Loads fonts and shared images, sets up the text layout,
     * creates the game state, shows the splash screen and starts the game thread.
     */
    public final void init() {
        // The arguments are Font.getFont(face, style, size) with the system face and plain style.
        // Size 0x08 is SIZE_SMALL and 0x00 is SIZE_MEDIUM.
        smallFont = Font.getFont(0x00, 0x00, 0x08);
        baseFont = Font.getFont(0x00, 0x00, 0x00);
        Font.getFont(0x00, 0x00, 0x10);

        // These are indexes into imageOffsets and imageSizes. loadSheetImage returns null on
        // failure, so any of these fields can be null.
        leftKeyIcon = this.loadSheetImage(29);
        rightKeyIcon = this.loadSheetImage(16);
        blinkArrowIcon = this.loadSheetImage(22);
        cornerIcon = this.loadSheetImage(21);

        random = new Random();

        logoStage = 0;
        logoTimer = 0;

        // Position of the selected main menu label.
        menuX = 39;
        menuY = 108;
        arrowOffset = 0;

        // Layout of the full-screen text pages.
        lineHeight = (byte) (smallFont.getHeight() + 2);
        visibleLines = (byte) (128 / lineHeight - 3);
        textWidth = 106;
        scrollbarHeight = (short) (lineHeight * visibleLines);
        // The subtraction binds tighter than >>, so this is (128 - textWidth) >> 1.
        textX = (short) (128 - textWidth >> 1);
        textY = (short) (128 - scrollbarHeight + lineHeight >> 1);

        lines = new Vector();
        inputText = "";
        choice = 0;

        // Layout of the dialogue panel.
        lineSpacing = (byte) (baseFont.getHeight() + 4);
        panelHeight = (byte) (this.lineSpacing * 2 + 16);
        blinkCounter = 0;

        // The state exists before setScreen runs, and the thread starts last, so run only begins
        // once every field above has been set.
        state = new GameState(this);

        setScreen((byte) 0);

        startGameThread();
    }

    // ======================================================================
    // Utility
    // ======================================================================

    /** Absolute value. */
    public final int abs(int a) {
        // Integer.MIN_VALUE has no positive counterpart, so it is returned unchanged and stays
        // negative.
        return a < 0 ? -a : a;
    }

    /** Minimum of two ints. */
    public final int min(int a, int b) {
        return a < b ? a : b;
    }

    /** Maximum of two ints. */
    public final int max(int a, int b) {
        return a > b ? a : b;
    }

    // ======================================================================
    // Image loading
    // ======================================================================

    /**
     * Loads "/name.png"; falls back to the placeholder image on failure.
     */
    public final Image loadImage(final String name) {
        try {
            // name is given without the leading slash or the extension, so "logo" loads
            // "/logo.png". The fallback image can itself be null.
            return Image.createImage(new StringBuffer().append("/").append(name).append(".png").toString());
        } catch (Exception ex) {
            return loadPlaceholderImage();
        }
    }

    /**
     * Loads one image packed into /res.png, located by imageOffsets and imageSizes.
     * Returns null on failure.
     */
    public final Image loadSheetImage(final int idx) {
        final InputStream is = this.getClass().getResourceAsStream("/res.png");
        try {
            // Each offset is the previous offset plus the previous size (714 = 0 + 714, 1935 = 714
            // + 1221), so entries 0..34 lie back to back in /res.png. idx must be between 0 and
            // 34. skip may pass over fewer bytes than asked, so it repeats, reading a byte whenever
            // it passes over none, and readFully reads the whole entry.
            for (long left = imageOffsets[idx]; left > 0; ) {
                final long skipped = is.skip(left);
                if (skipped > 0) {
                    left -= skipped;
                } else if (is.read() < 0) {
                    throw new EOFException();
                } else {
                    left--;
                }
            }
            final int size;
            final byte[] buf = new byte[(size = imageSizes[idx])];
            new DataInputStream(is).readFully(buf);
            is.close();
            return Image.createImage(buf, 0, size);
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * Loads the placeholder image "/zero.png", or null if it fails.
     */
    public final Image loadPlaceholderImage() {
        try {
            return Image.createImage("/zero.png");
        } catch (Exception ex) {
            return null;
        }
    }

    // ======================================================================
    // Generic utilities
    // ======================================================================

    /**
     * True if either rectangle has a corner inside the other.
     */
    public final boolean collidesRect(final int ax, final int ay, final int aw, final int ah, final int bx, final int by,
            final int bw, final int bh) {
        return this.overlapsRect(ax, ay, aw, ah, bx, by, bw, bh)
                || this.overlapsRect(bx, by, bw, bh, ax, ay, aw, ah);
    }

    /**
     * True if a corner of rectangle A lies inside rectangle B (edges inclusive).
     */
    public final boolean overlapsRect(final int ax, final int ay, final int aw, final int ah, final int bx, final int by,
            final int bw, final int bh) {
        return ((ax >= bx & ax <= bx + bw & ay >= by & ay <= by + bh) ? true : false)
                || ((ax + aw >= bx & ax + aw <= bx + bw
                        & ay >= by & ay <= by + bh) ? true : false)
                || ((ax >= bx & ax <= bx + bw & ay + ah >= by
                        & ay + ah <= by + bh) ? true : false)
                || ((ax + aw >= bx & ax + aw <= bx + bw
                        & ay + ah >= by & ay + ah <= by + bh) ? true : false);
    }

    /**
     * Random value in 0..maxInclusive.
     */
    public final int randomUpTo(final int maxInclusive) {
        // nextInt can be negative, so % alone gives -maxInclusive..maxInclusive. Adding the
        // modulus and taking % again folds the result into 0..maxInclusive. With maxInclusive 5, v
        // = -4 gives (6 - 4) % 6 = 2. maxInclusive must be at least 0, because -1 makes both %
        // operations divide by zero.
        final int v = this.random.nextInt() % (maxInclusive + 1);
        return ((maxInclusive + 1) + v) % (maxInclusive + 1);
    }

    /**
     * Draws a four-band frame with corner marks.
     */
    public final void drawFrame(final Graphics g, final int x, final int y, final int w, final int h) {
        final int C = 5251072;
        final int D = 12079104;
        final int E = 15769600;
        final int F = 16297984;

        // 1px bands inset by 4/3/2/1.
        g.setColor(C);
        g.drawRect(x + 4, y + 4, w - 8 - 1, h - 8 - 1);
        g.setColor(D);
        g.drawRect(x + 3, y + 3, w - 6 - 1, h - 6 - 1);
        g.setColor(E);
        g.drawRect(x + 2, y + 2, w - 4 - 1, h - 4 - 1);
        g.setColor(F);
        g.drawRect(x + 1, y + 1, w - 2 - 1, h - 2 - 1);

        // Each corner shows one 8x8 cell of the corner image.
        g.setClip(x, y, 8, 8);
        g.drawImage(cornerIcon, x, y, 20);
        g.setClip(x + w - 8, y, 8, 8);
        // cornerIcon holds four 8x8 cells, and each clip shows one of them. Top-right draws the
        // image 8 px further left so its right cell lands in the clip. Bottom-left draws it 8 px
        // higher to show the lower cell, and bottom-right shifts both ways.
        g.drawImage(cornerIcon, x + w - 8 - 8, y, 20);
        g.setClip(x, y + h - 8, 8, 8);
        g.drawImage(cornerIcon, x, y + h - 8 - 8, 20);
        // This last clip is still set when drawFrame returns, so callers set their own clip before
        // drawing anything else, as drawDialoguePanel does before the arrow.
        g.setClip(x + w - 8, y + h - 8, 8, 8);
        g.drawImage(cornerIcon, x + w - 8 - 8, y + h - 8 - 8, 20);
    }

    // ======================================================================
    // Dialogue system
    // ======================================================================

    /** Resets dialogue state and triggers a word-wrap pass. */
    private void resetDialogue() {
        dialogIndex = 0;
        dialogScroll = 0;
        wrapDialogue();
    }

    /**
     * Starts a dialogue.
     * @param dialogData 2D array of { speaker, text } pairs
     * @param returnToScreen game mode to return to after the dialogue ends
     */
    public final void startDialogue(final String[][] dialogData, final byte returnToScreen) {
        // The pending key is cleared so that a press made before the dialogue opened is not taken
        // as its first page turn. dialogData must hold at least one row, because wrapDialogue
        // reads row 0 at once.
        GameState.keyCode = 8888;
        GameState.keyHeld = false;
        dialogues = dialogData;
        GameState.mode = 3;
        GameState.screenTarget = returnToScreen;
        resetDialogue();
    }

    /**
     * Starts a single-line dialogue with no speaker.
     */
    public final void startMessage(final String text, final byte returnToScreen) {
        // A fresh one-row array is built on every call. The text may contain '$' to force line
        // breaks.
        GameState.keyCode = 8888;
        GameState.keyHeld = false;
        dialogues = new String[1][2];
        dialogues[0][0] = blankName;
        dialogues[0][1] = text;
        GameState.mode = 3;
        GameState.screenTarget = returnToScreen;
        resetDialogue();
    }

    /**
     * Word-wraps dialogues[dialogIndex][1] into lines using baseFont;
     * '$' forces a line break.
     */
    private void wrapDialogue() {
        // panelHeight is lineSpacing * 2 + 16, so this always comes to 2 lines per page.
        linesPerPage = (byte) ((panelHeight - 16) / lineSpacing);
        lines.removeAllElements();

        int start = 0;
        int pos = 0;
        final int textLen = dialogues[dialogIndex][1].length();

        while (pos < textLen) {
            start = pos;
            int lineWidth = 0;

            // Measure chars until we hit $ or reach 120px width
            while (lineWidth < 120 && pos < textLen && dialogues[dialogIndex][1].charAt(pos) != '$') {
                lineWidth += baseFont.charWidth(dialogues[dialogIndex][1].charAt(pos));
                pos++;
            }

            // If the line went past 104px, back up one char
            if (lineWidth > 104) {
                pos--;
            }

            lines.addElement(dialogues[dialogIndex][1].substring(start, pos));

            // Skip past $ newline marker
            if (pos < textLen && dialogues[dialogIndex][1].charAt(pos) == '$') {
                pos++;
            }
        }
    }

    /**
     * True when the last page of the last dialogue entry is shown.
     */
    public final boolean isDialogueFinished() {
        boolean done = false;
        // Both conditions are needed: the current page must reach the last wrapped line, and the
        // entry must be the last row of dialogues.
        if (dialogScroll + linesPerPage >= lines.size() && dialogIndex + 1 == dialogues.length) {
            done = true;
        }
        return done;
    }

    /**
     * Draws the dialogue panel at the bottom of the screen:
     * dark background, text, frame and blinking arrow.
     */
    public final void drawDialoguePanel(final Graphics g) {
        // Blink arrow animation
        blinkCounter++;
        // blinkCounter runs 0..9, one step per paint. The arrow is drawn while it is 5..9, so it
        // is on for half of each 10-frame cycle.
        if (blinkCounter > 9) {
            blinkCounter = 0;
        }

        // The panel covers the bottom panelHeight rows of the 128x128 screen. Text starts 10 px
        // below its top edge, inside the frame bands that drawFrame insets by 1 to 4 px.
        g.setClip(0, 128 - panelHeight, 128, panelHeight);
        g.setColor(0x000000);
        g.fillRect(0, 128 - panelHeight, 128, panelHeight);

        g.setClip(0, 128 - panelHeight, 128, panelHeight);
        g.setColor(0xFFFFFF);
        g.setFont(baseFont);

        for (int i = 0; i < linesPerPage && i + dialogScroll < lines.size(); i++) {
            final int yPos = 128 - panelHeight + 10 + i * lineSpacing;
            g.drawString((String) lines.elementAt(dialogScroll + i), 8, yPos, 20);
        }

        final int dX = 0;
        final int dY = 128 - panelHeight;
        this.drawFrame(g, dX, dY, 128, panelHeight);

        // Arrow shows while more text follows.
        if (blinkCounter > 4 && this.isDialogueFinished() == false) {
            g.setClip(0, 0, 128, 128);
            // The HCENTER|BOTTOM anchor puts the arrow's bottom edge at y 125, just inside the
            // lower border.
            g.drawImage(blinkArrowIcon, 64, 125, Graphics.HCENTER | Graphics.BOTTOM);
        }
    }

    /**
     * Handles a key in the dialogue.
     * @return true when the dialogue is finished
     */
    public final boolean handleDialogueKey(final int keyCode) {
        // The key is cleared before it is handled, so one press turns one page and holding the key
        // does not repeat.
        GameState.keyCode = 8888;
        GameState.keyHeld = false;
        if (keyCode != 8888) {
            // UP/2: previous page
            if (keyCode == 1 || keyCode == 50) {
                // Paging back stays within the current entry. dialogIndex never decreases here, so
                // earlier entries cannot be shown again.
                if (dialogScroll >= linesPerPage) {
                    dialogScroll -= linesPerPage;
                }
                return false;
            }
            // DOWN/8/5: next page or next entry
            if (keyCode == 6 || keyCode == 56 || keyCode == 53) {
                if (dialogScroll + linesPerPage < lines.size())
                // More lines on this entry
                {
                    dialogScroll += linesPerPage;
                } else {
                    // This entry is done, advance to the next one
                    if (dialogIndex + 1 < dialogues.length) {
                        dialogIndex++;
                        dialogScroll = 0;
                        wrapDialogue();
                    } else {
                        // All done
                        return true;
                    }
                }
                return false;
            }
        }
        return false;
    }

    // ======================================================================
    // Info screens (help = 4, about = 5)
    // ======================================================================

    /** Initializes state for the help/about screens. */
    public final void openInfoScreen() {
        scrollTop = 0;
        loadInfoText();
    }

    /** Processes keys on the help/about screens. */
    public final void handleInfoKey() {
        // -7 is the right soft key, 8 is FIRE and 53 is the '5' key.
        switch (GameState.keyCode) {
            case -7:
            case 8:
            case 53:
                // Back to the main menu.
                unloadScreen((byte) 4);
                setScreen((byte) 1);
                break;
            case 1:
            case 50:
                if (scrollTop > 0) {
                    scrollTop--;
                }
                break;
            case 6:
            case 56:
                // Scrolling stops once the last line is on screen. With visibleLines or fewer
                // lines, the text never scrolls.
                if (scrollTop + visibleLines < lines.size()) {
                    scrollTop++;
                }
                break;
            default:
                break;
        }
        // A held key is kept, so holding UP or DOWN scrolls one line per tick. A released key is
        // cleared here and scrolls only once.
        if (!GameState.keyHeld) {
            GameState.keyCode = 8888;
        }
    }

    /** Loads the help/about text as word-wrapped lines. */
    public final void loadInfoText() {
        lines.removeAllElements();
        String rawText = "";
        // pageType must already be 4 or 5; setScreen sets it before calling openInfoScreen. Any
        // other value gives empty text and no lines.
        switch (pageType) {
            case 4: // help
                rawText = helpText;
                break;
            case 5: // about
                rawText = creditsText;
                break;
            default:
                break;
        }

        // Word-wrap the raw text into display lines (split on $ markers)
        int lineStart = 0;
        int pos = 0;
        final int textLen = rawText.length();
        // Same wrap rule as wrapText: with textWidth 106 and 12 px chars, 9 chars reach 108 px, so
        // one is dropped and 8 (96 px) are kept. A line of exactly 106 px stays whole. "$$" gives
        // an empty row, and a trailing '$' adds no extra line.
        while (pos < textLen) {
            lineStart = pos;
            int lineWidth = 0;
            while (lineWidth < textWidth && pos < textLen && rawText.charAt(pos) != '$') {
                lineWidth += smallFont.charWidth(rawText.charAt(pos));
                pos++;
            }
            if (lineWidth > textWidth) {
                pos--;
            }
            lines.addElement(rawText.substring(lineStart, pos));
            if (pos < textLen && rawText.charAt(pos) == '$') {
                pos++;
            }
        }
    }

    /**
     * Draws the help/about screen: title, visible text lines
     * and a scrollbar when the text does not fit.
     */
    public final void drawInfoScreen(final Graphics g) {
        System.out.println("fuck");
        g.setColor(0x000000);
        g.fillRect(0, 0, 128, 128);
        g.setColor(0xFFFFFF);
        g.setFont(smallFont);

        switch (pageType) {
            case 4: // help
                // The title is centred in the band above the text. With textY 29 and a 12 px font
                // it sits at y 8. Anchor 17 is TOP|HCENTER.
                g.drawString(helpLabel, 64, (textY - smallFont.getHeight()) >> 1, 17);
                break;
            case 5: // about
                g.drawString(aboutLabel, 64, (textY - smallFont.getHeight()) >> 1, 17);
                break;
            default:
                break;
        }

        // Draw visible text lines starting from scrollTop
        for (int i = 0; i < visibleLines && i + scrollTop < lines.size(); i++) {
            g.drawString((String) lines.elementAt(scrollTop + i), textX, textY + lineHeight * i, 20);
        }

        // Example with 20 lines, 6 visible, scrollbarHeight 84 and textY 29. At scrollTop 0 the
        // thumb runs from 29 to 29 + 84 * 6 / 20 = 54. At scrollTop 14 it runs from 87 to 113.
        // Because scrollTop + visibleLines never exceeds lines.size(), the thumb stays inside the
        // bar. With textX 11 the bar sits at x 128 - 5 - 2 = 121.
        if (lines.size() > visibleLines) {
            final short totalH = scrollbarHeight;
            final int scrollBarX = 128 - (textX >> 1) - 2;
            final short viewY = textY;
            final int thumbTop = viewY + totalH * scrollTop / lines.size();
            final int thumbBottom = viewY + totalH * (scrollTop + visibleLines) / lines.size();
            final int thumbHeight = thumbBottom - thumbTop;

            g.drawRect(scrollBarX, viewY - 1, 4, totalH + 1);
            g.fillRect(scrollBarX, thumbTop, 4, thumbHeight);

            // Up arrow
            g.drawLine(scrollBarX + 2, viewY - 5, scrollBarX + 2, viewY - 5); // 1px tip
            g.drawLine(scrollBarX + 1, viewY - 4, scrollBarX + 3, viewY - 4); // 3px
            g.drawLine(scrollBarX + 0, viewY - 3, scrollBarX + 4, viewY - 3); // 5px

            // Down arrow
            final int arrowBaseY = viewY + totalH + 2;
            g.drawLine(scrollBarX + 0, arrowBaseY, scrollBarX + 4, arrowBaseY);
            g.drawLine(scrollBarX + 1, arrowBaseY + 1, scrollBarX + 3, arrowBaseY + 1);
            g.drawLine(scrollBarX + 2, arrowBaseY + 2, scrollBarX + 2, arrowBaseY + 2);
        }
        this.drawSoftKeyBar(g, 8888, -7);
    }

    // ======================================================================
    // Generic scrollable text view
    // ======================================================================

    /**
     * Sets up a scrollable text view for the given area size and wraps the text.
     */
    public final void setupTextArea(final String sheetLabel, final int areaX, final int areaY, final int areaW,
            final int areaH) {
        // These fields are the same ones init set for help and about. Nothing restores init's
        // values, so those screens use this layout afterwards. Example with a 128x128 area and
        // lineHeight 14: visibleLines 6, textWidth 106, textX 11, textY 22.
        visibleLines = (byte) (areaH / lineHeight - 3);
        textWidth = (short) (areaW - 22);
        scrollbarHeight = (short) (lineHeight * visibleLines);
        textX = (short) (areaW - textWidth >> 1);
        textY = (short) (areaH - scrollbarHeight >> 1);
        scrollTop = 0;
        wrapText(sheetLabel);
    }

    /**
     * Processes scroll keys on scrollable text views.
     */
    public final void handleScrollKey(final int keyCode) {
        switch (keyCode) {
            case 1:
            case 50:
                if (scrollTop > 0) {
                    scrollTop--;
                }
                break;
            case 6:
            case 56:
                if (scrollTop + visibleLines < lines.size()) {
                    scrollTop++;
                }
                break;
            default:
                break;
        }
        if (!GameState.keyHeld) {
            GameState.keyCode = 8888;
        }
    }

    /** Word-wraps text into lines given textWidth as max pixel width. */
    private void wrapText(final String text) {
        lines.removeAllElements();
        int lineStart = 0;
        int pos = 0;
        final int textLen = text.length();
        while (pos < textLen) {
            lineStart = pos;
            int lineWidth = 0;
            // A line stops at the first char that brings the width to textWidth or more. It drops
            // that char only if the width went past textWidth.
            while (lineWidth < textWidth && pos < textLen && text.charAt(pos) != '$') {
                lineWidth += smallFont.charWidth(text.charAt(pos));
                pos++;
            }
            if (lineWidth > textWidth) {
                pos--;
            }
            lines.addElement(text.substring(lineStart, pos));
            if (pos < textLen && text.charAt(pos) == '$') {
                pos++;
            }
        }
    }

    /**
     * Draws the scrollable text view with a scrollbar on the right when needed.
     */
    public final void drawScrollableText(final Graphics g) {
        final int areaX = 0;
        final int areaY = 0;
        g.setColor(0x000000);
        g.fillRect(areaX, areaY, 128, 128);
        g.setColor(0xFFFFFF);
        g.setFont(smallFont);

        final int areaW = 128;
        for (int i = 0; i < visibleLines && i + scrollTop < lines.size(); i++) {
            g.drawString((String) lines.elementAt(scrollTop + i), textX, textY + lineHeight * i, 20);
        }

        if (lines.size() > visibleLines) {
            final short totalH = scrollbarHeight;
            final int scrollBarX = areaX + areaW - (textX >> 1) - 2;
            final short viewY = textY;
            final int thumbTop = viewY + totalH * scrollTop / lines.size();
            final int thumbBottom = viewY + totalH * (scrollTop + visibleLines) / lines.size();
            final int thumbHeight = thumbBottom - thumbTop;

            g.drawRect(scrollBarX, viewY - 1, 4, totalH + 1);
            g.fillRect(scrollBarX, thumbTop, 4, thumbHeight);

            // Dark lines at the thumb ends, white lines just outside them.
            g.setColor(0x000000);
            g.drawLine(scrollBarX - 1, thumbTop, scrollBarX + 4 + 2, thumbTop);
            g.drawLine(scrollBarX - 1, thumbBottom, scrollBarX + 4 + 2, thumbBottom);
            g.setColor(0xFFFFFF);

            g.drawLine(scrollBarX, thumbTop - 1, scrollBarX + 4, thumbTop - 1);
            g.drawLine(scrollBarX, thumbBottom + 1, scrollBarX + 4, thumbBottom + 1);
        }
    }

    /**
     * Returns the game to GameState.screenTarget on a soft key or select key.
     */
    public final void handleBackKey(final int keyCode) {
        // The right soft key and the -6/8/53 group have the same effect; any other key leaves the
        // mode unchanged.
        switch (keyCode) {
            case -7:
                GameState.mode = GameState.screenTarget;
                GameState.keyCode = 8888;
                GameState.keyHeld = false;
                break;
            case -6:
            case 8:
            case 53:
                GameState.mode = GameState.screenTarget;
                GameState.keyCode = 8888;
                GameState.keyHeld = false;
                return;
            default:
                break;
        }
    }

    // ======================================================================
    // Yes/no prompt
    // ======================================================================

    /**
     * Draws inputText centered on a dark band, wrapping at x = 112,
     * with "yes"/"no" labels below when choice is 0.
     */
    public final void drawNameInput(final Graphics g) {
        g.setClip(0, 0, 128, 128);
        g.setFont(smallFont);
        g.setColor(0x000000);

        // Count the text lines plus two extra rows
        int numLines = 3;
        int charCount = 0;
        int curX = 8;
        for (int i = 0; i < inputText.length(); i++) {
            if (curX > 112) {
                curX = 8;
                numLines++;
            }
            char ch = inputText.charAt(i);
            curX += smallFont.charWidth(ch);
        }

        // Draw background
        g.fillRect(0, (128 - lineHeight * numLines) >> 1, 128, lineHeight * numLines);
        g.setColor(0xFFFFFF);

        // Start drawing at top of centered area
        curX = 8;
        // The first text row sits half a line below the top of the band.
        int lineY = (128 - lineHeight * numLines >> 1) + (lineHeight >> 1);
        for (int i = 0; i < inputText.length(); i++) {
            if (curX > 112) {
                curX = 8;
                lineY += lineHeight;
            }
            char ch = inputText.charAt(i);
            g.drawChar(ch, curX, lineY, 20);
            curX += smallFont.charWidth(ch);
        }

        // This moves to the row after the last text line, half a line further down and then 3 px
        // up, where the labels go.
        lineY += lineHeight + (lineHeight >> 1);
        lineY -= 3;

        if (choice == 0) {
            // Anchor 20 is TOP|LEFT at x 2, and 24 is TOP|RIGHT ending at x 125.
            g.drawString("是", 2, lineY, 20);
            g.drawString("否", 128 - 3, lineY, 24);
        }
    }

    // ======================================================================
    // Screen navigation / lifecycle
    // ======================================================================

    /**
     * Loads resources needed for the target screen and switches to it.
     */
    public final void setScreen(final byte targetScreen) {
        // pageType is set first because openInfoScreen reads it. screen is set last, so paint and
        // the game loop only switch to the new screen after its images have been loaded.
        pageType = targetScreen;

        // The pending key is cleared so the press that caused the switch is not handled again by
        // the new screen.
        GameState.keyCode = 8888;

        switch (targetScreen) {
            case 0: // splash
                splashLogo = this.loadImage("logo");
                splashFrame = this.loadSheetImage(27);
                break;

            case 1: // main menu
                arrowIcon = this.loadSheetImage(15);
                menuBackground = this.loadSheetImage(34);
                break;

            case 4: // help screen
            case 5: // about screen
                this.openInfoScreen();
                break;

            case 6: // gameplay, new game
                state.startNewGame();
                break;

            default:
                break;
        }

        screen = targetScreen;
    }

    /**
     * Unloads resources for a screen by replacing its images with the placeholder.
     */
    public final void unloadScreen(final byte targetScreen) {
        // -1 matches no case in run or paint, so no logic runs and nothing is drawn while images
        // are being replaced.
        screen = -1;
        GameState.keyCode = 8888;

        switch (targetScreen) {
            case 0: // splash
                // loadPlaceholderImage can return null. These fields are only drawn again after
                // setScreen has reloaded them.
                splashLogo = loadPlaceholderImage();
                splashFrame = loadPlaceholderImage();
                return;

            case 1: // main menu
                arrowIcon = this.loadPlaceholderImage();
                menuBackground = this.loadPlaceholderImage();
                return;

            case 6: // gameplay
                // Only leaving gameplay stops the sound. For screens 2, 4 and 5, only screen and
                // the key are reset.
                MyMIDlet.instance.stopSound();
                break;

            default:
                break;
        }
    }

    /**
     * Switches to a screen without loading its images; screen 6 continues the game.
     */
    public final void enterSubScreen(final byte subScreen) {
        pageType = subScreen;
        GameState.keyCode = 8888;

        switch (subScreen) {
            // Continues the game instead of starting a new one. screen is set only after
            // continueGame returns.
            case 6:
                state.continueGame();
                break;

            default:
                break;
        }
        screen = subScreen;
    }

    /**
     * Advances the transition effect.
     * @return true when the transition completes
     */
    public final boolean stepTransition() {
        transitionStep += 2;

        // Starting from 0, the effect ends on the 7th call (2, 4, ... 14). transitionStep is never
        // reset here, so it must be set back to 0 before the next transition.
        if (transitionStep >= 14) {
            return true;
        }
        return false;
    }

    /**
     * Draws the transition: black squares on a 24px grid that grow with
     * transitionStep around each cell's center.
     */
    public final void drawTransition(final Graphics g) {
        g.setClip(0, 0, 128, 128);
        g.setColor(0);
        final int s = 12 - transitionStep;
        for (int x = 0; x < 128; x += 24) {
            for (int y = 0; y < 128; y += 24) {
                // Each square grows about its cell's point (x + 12, y + 12). At transitionStep 4,
                // s is 8 and an 8x8 square covers x + 8 to x + 16. At 12 a 24x24 square fills its
                // cell, and at 14 neighbouring squares overlap by 2 px on each side. The last
                // column starts at 120 and the clip cuts it off at 128.
                g.fillRect(x + s, y + s, transitionStep << 1, transitionStep << 1);
            }
        }
    }

    // ======================================================================
    // Game thread
    // ======================================================================

    /**
     * Game loop: runs the current screen's logic every 100 ms and repaints.
     */
    public final void run() {
        // lastTime starts at 0, so the first pass runs a tick at once. The loop yields and polls
        // the clock instead of sleeping. A tick runs once at least 100 ms have passed since the
        // previous tick started.
        long lastTime = 0L;
        long targetFrameInterval = 100L;

        try {
            while (true) {
                Thread.yield();
                final long frameDt;
                if ((frameDt = System.currentTimeMillis() - lastTime) >= targetFrameInterval) {
                    lastTime = System.currentTimeMillis();

                    switch (screen) {
                        case 0: { // splash
                            // logoTimer < 50: logo, 50-79: second image, then the main menu.
                            logoTimer++;
                            if (logoTimer < 50) {
                                logoStage = 0;

                                this.handleSplashKey();
                            } else if (logoTimer < 80) {
                                logoStage = 1;

                                this.handleSplashKey();
                            } else {
                                unloadScreen((byte) 0);
                                setScreen((byte) 1);
                            }
                            break;
                        }
                        case 1: { // main menu
                            // arrowOffset cycles 0..3, one step per tick, pushing both arrows
                            // outward by up to 3 px.
                            arrowOffset = (arrowOffset + 1) % 4;

                            this.handleMenuKey();
                            break;
                        }
                        case 2: { // settings
                            this.handleSettingsKey();
                            break;
                        }
                        case 4: // help screen
                        case 5: { // about screen
                            this.handleInfoKey();
                            break;
                        }
                        case 6: { // gameplay
                            state.tick();
                            break;
                        }
                        default:
                            break;
                    }
                    // serviceRepaints blocks until the requested paint has run, so the next tick's
                    // logic never runs while a frame is being drawn.
                    this.repaint();
                    this.serviceRepaints();
                }
            }
        } catch (Exception ex) {
            // Any exception from a screen's logic ends the loop. The thread then finishes and
            // nothing ticks or repaints from here again.
            ex.printStackTrace();
        }
    }

    /** Starts the game thread. */
    public final void startGameThread() {
        final Thread t = new Thread(this);
        t.start();
    }

    /**
     * Stores the pressed key for the game loop: soft keys, number keys,
     * '*' and '#' as key codes, other keys as game actions.
     * Ignored while loading.
     */
    public final void keyPressed(final int keyCode) {
        // Keys are dropped while loading, so nothing pressed during a restore is handled
        // afterwards.
        if (GameState.loading) {
            return;
        }
        // Soft keys, '#', '*' and the digits keep their raw codes; the digits are 48..57. All
        // other keys become game actions: UP 1, LEFT 2, RIGHT 5, DOWN 6, FIRE 8. The two sets do
        // not overlap, so handlers can test both in one switch, for example 1 or 50 for up. 8888
        // is stored unchanged as the "no key" value.
        switch (keyCode) {
            case -7:
            case -6:
            case KEY_POUND:
            case KEY_STAR:
            case KEY_NUM0:
            case KEY_NUM1:
            case KEY_NUM2:
            case KEY_NUM3:
            case KEY_NUM4:
            case KEY_NUM5:
            case KEY_NUM6:
            case KEY_NUM7:
            case KEY_NUM8:
            case KEY_NUM9:
            case 8888:
                GameState.keyCode = keyCode;
                break;
            default:
                GameState.keyCode = getGameAction(keyCode);
                break;
        }
        // keyHeld stays true until keyReleased. Handlers that clear keyCode only when keyHeld is
        // false repeat the key on every tick while it is held.
        GameState.keyHeld = true;
    }

    public final void keyReleased(final int keyCode) {
        GameState.keyHeld = false;
    }

    /**
     * Draws the current screen:
     *   0 = splash, 1 = main menu, 2 = settings, 4-5 = info screens, 6 = gameplay.
     * While loading, only a loading message is shown.
     */
    public final void paint(final Graphics g) {
        // This check comes first, so no part of the current screen is drawn while a restore is
        // running.
        if (GameState.loading) {
            g.setColor(0x000000);
            g.fillRect(0, 0, 128, 128);
            g.setColor(0xFFFFFF);
            g.setFont(smallFont);

            final String loadTxt = "加载中…";
            g.drawString(loadTxt, 64, 56, 17);
            return;
        }
        switch (screen) {
            case 0:
                this.drawSplash(g);
                return;
            case 1:
                this.drawMainMenu(g);
                return;
            case 2:
                this.drawSettingsScreen(g);
                break;
            case 4:
            case 5:
                this.drawInfoScreen(g);
                return;
            case 6:
                state.draw(g);
                return;
            default:
                break;
        }
    }

    /**
     * Loads the dialogue images, loads the saved game and switches to screen 6.
     */
    public final void enterGameplay() {
        // These replace the images init loaded from /res.png for the same fields with images from
        // separate files.
        cornerIcon = this.loadImage("dialogcorner");
        blinkArrowIcon = this.loadImage("ard");

        state.loadSavedGame();

        // screen is set directly, and pageType keeps its previous value.
        screen = 6;
    }

    /** Called on pause: stops sound and, in most game modes, marks the game paused. */
    public final void hideNotify() {
        if (screen == 6) {
            MyMIDlet.instance.stopSound();
            // Only during gameplay; modes 11 and 2 are left unpaused.
            if (GameState.mode != 11 && GameState.mode != 2) {
                GameState.paused = true;
            }
        }
    }

    // ======================================================================
    // Splash screen
    // ======================================================================

    /**
     * Draws the current splash image on white.
     */
    public final void drawSplash(final Graphics g) {
        switch (logoStage) {
            case 0:
                g.setColor(0xFFFFFF);
                g.fillRect(0, 0, 128, 128);
                // Anchor 3 is HCENTER|VCENTER, so the image is centred on the 128x128 screen.
                g.drawImage(splashLogo, 64, 64, 3);
                break;
            case 1:
                g.setColor(0xFFFFFF);
                g.fillRect(0, 0, 128, 128);
                g.drawImage(splashFrame, 64, 64, 3);
                break;
            default:
                break;
        }
        this.drawSoftKeyBar(g, 8888, 8888);
    }

    /**
     * Any key on the splash skips to the main menu.
     */
    private void handleSplashKey() {
        final int k = GameState.keyCode;

        GameState.keyCode = 8888;
        GameState.keyHeld = false;
        // Any stored key, including a soft key, skips the splash; 8888 means no key.
        if (k != 8888) {
            unloadScreen((byte) 0);
            setScreen((byte) 1);
        }
    }

    // ======================================================================
    // Main menu
    // ======================================================================

    /**
     * Processes LEFT/RIGHT/select on the main menu.
     */
    private void handleMenuKey() {
        // The key is cleared even while held, so each press moves the cursor exactly one step.
        final int k = GameState.keyCode;
        GameState.keyCode = 8888;
        GameState.keyHeld = false;
        switch (k) {
            case -6:
            case 8:
            case 53: {
                // Select the current item
                if (GameState.canContinue) {
                    this.selectMenuItem(altMenuActions[menuCursor]);
                    return;
                }
                this.selectMenuItem(menuActions[menuCursor]);
                return;
            }
            case 2: {
                // Left: previous item
                if (GameState.canContinue) {
                    // Adding length - 1 instead of subtracting 1 keeps the value non-negative
                    // before %. With 6 items, cursor 0 goes to (0 + 5) % 6 = 5.
                    menuCursor = (byte) ((menuCursor + altMenuActions.length - 1) % altMenuActions.length);
                    return;
                }
                menuCursor = (byte) ((menuCursor + menuActions.length - 1) % menuActions.length);
                return;
            }
            case 5: {
                // Right: next item
                if (GameState.canContinue) {
                    menuCursor = (byte) ((menuCursor + 1) % altMenuActions.length);
                    return;
                }
                menuCursor = (byte) ((menuCursor + 1) % menuActions.length);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Runs a main menu item by its index into menuLabels.
     */
    private void selectMenuItem(final byte itemId) {
        switch (itemId) {
            case 0: // New game
                unloadScreen((byte) 1);
                this.setScreen((byte) 6);
                return;

            case 1: // Continue
                unloadScreen((byte) 1);
                // Show the loading message while the game is restored
                GameState.loading = true;
                this.repaint();
                this.serviceRepaints();
                this.enterSubScreen((byte) 6);
                GameState.loading = false;
                return;

            case 2: // Settings
                unloadScreen((byte) 1);
                this.setScreen((byte) 2);
                return;

            case 3: // Help
                unloadScreen((byte) 1);
                this.setScreen((byte) 4);
                return;

            case 4: // About
                unloadScreen((byte) 1);
                this.setScreen((byte) 5);
                return;

            case 5: // Exit
                MyMIDlet.shutdown();
                return;

            case 6: // Load saved game
                unloadScreen((byte) 1);
                this.enterGameplay();
                break;

            default:
                break;
        }
    }

    /**
     * Draws the main menu: background, current label and the two arrows.
     */
    public final void drawMainMenu(final Graphics layer) {
        layer.setColor(0x000000);
        layer.fillRect(0, 0, 128, 128);
        layer.drawImage(menuBackground, 0, 0, 20);
        layer.setClip(0, 0, 128, 128);
        byte menuItemId;
        if (GameState.canContinue) {
            menuItemId = altMenuActions[menuCursor];
        } else {
            menuItemId = menuActions[menuCursor];
        }
        drawMenuLabel(layer, menuItemId, menuX, menuY);

        // arrowIcon holds two 9x9 cells side by side. The left clip shows the first cell, and the
        // right arrow draws the image 9 px further left so its second cell shows. With menuX 39,
        // the left arrow sits at x 18 - arrowOffset and the right one at x 102 + arrowOffset.
        layer.setClip(menuX - 9 - 12 - arrowOffset, menuY + 3, 9, 9);
        layer.drawImage(arrowIcon, menuX - 9 - 12 - arrowOffset, menuY + 3, 20);
        layer.setClip(menuX + 50 + 13 + arrowOffset, menuY + 3, 9, 9);
        layer.drawImage(arrowIcon, menuX + 50 + 13 - 9 + arrowOffset, menuY + 3, 20);

        this.drawSoftKeyBar(layer, -6, 8888);
    }

    /**
     * Draws one menu label, horizontally centered at x = 64.
     */
    private void drawMenuLabel(final Graphics layer, final int entryId, final int cx, final int cy) {
        layer.setClip(0, 0, 128, 128);
        layer.setFont(smallFont);
        layer.setColor(0xFFFFFF);
        layer.drawString(menuLabels[entryId], 64, cy, 17);
    }

    // ======================================================================
    // Sound settings screen
    // ======================================================================

    /**
     * Processes keys on the settings screen (screen 2).
     * Right soft key returns to the main menu.
     */
    private void handleSettingsKey() {
        final int k = GameState.keyCode;

        GameState.keyCode = 8888;
        GameState.keyHeld = false;
        switch (k) {
            case -7:
                unloadScreen((byte) 2);
                this.setScreen((byte) 1);
                break;
            case -6:
            case 8:
            case 53:
                // Toggle sound and save the option.
                if (settingIndex == 0) {
                    MyMIDlet.soundEnabled = !MyMIDlet.soundEnabled;
                    MyMIDlet.saveOption();
                    return;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Draws the settings screen: sound label and selection marker.
     */
    public final void drawSettingsScreen(final Graphics g) {
        g.setColor(0x000000);
        g.fillRect(0, 0, 128, 128);
        g.setColor(0xFFFFFF);
        g.setFont(smallFont);

        if (MyMIDlet.soundEnabled) {
            g.drawString(soundOnLabel, 64, 64 - lineHeight, 17);
        } else {
            g.drawString(soundOffLabel, 64, 64 - lineHeight, 17);
        }

        // Subtraction binds tighter than >>, so this is the left edge of a 7-char line centred on
        // screen. With 12 px chars that is (128 - 84) >> 1 = 22, and 4 px further left gives 18.
        int checkboxX = 128 - smallFont.charWidth('你') * 7 >> 1;
        int checkboxY = 64 - lineHeight;
        checkboxY += lineHeight * settingIndex;
        // This centres the marker in its row. With lineHeight 14, item 0 lands at y 50 + ((14 - 4)
        // >> 1) = 55.
        checkboxY += lineHeight - 4 >> 1;
        checkboxX -= 4;

        g.setColor(0xFFFFFF);
        // Four columns of 9, 7, 5 and 3 px form a triangle pointing right.
        g.drawLine(checkboxX + 0, checkboxY - 4, checkboxX + 0, checkboxY + 4);
        g.drawLine(checkboxX + 1, checkboxY - 3, checkboxX + 1, checkboxY + 3);
        g.drawLine(checkboxX + 2, checkboxY - 2, checkboxX + 2, checkboxY + 2);
        g.drawLine(checkboxX + 3, checkboxY - 1, checkboxX + 3, checkboxY + 1);

        this.drawSoftKeyBar(g, -6, -7);
    }

    // ======================================================================
    // Shared UI drawing helpers
    // ======================================================================

    /**
     * Draws the soft key icons for two key codes (-6 left, -7 right, 8888 none).
     */
    public final void drawSoftKeyBar(final Graphics g, final int popup, final int action) {
        // Only -6 and -7 draw an icon; 8888 or any other code leaves that side empty.
        this.drawSoftKey(g, popup);
        this.drawSoftKey(g, action);
    }

    private void drawSoftKey(final Graphics g, final int keyCode) {
        switch (keyCode) {
            case -7:
                g.setClip(0, 0, 128, 128);
                // Both icons are anchored by their bottom edge at y 125: the right one ends 3 px
                // from the right edge, the left one starts 2 px from the left edge.
                g.drawImage(rightKeyIcon, 125, 125, Graphics.RIGHT | Graphics.BOTTOM);
                return;
            case -6:
                g.setClip(0, 0, 128, 128);
                g.drawImage(leftKeyIcon, 2, 125, Graphics.LEFT | Graphics.BOTTOM);
                return;
            default:
                break;
        }
    }

}
