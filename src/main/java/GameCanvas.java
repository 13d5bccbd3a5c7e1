/*
 * Runs a 176x208 full-screen canvas. A thread started at the end of initialize wakes every 100 ms,
 * updates whichever screen the static screen byte names, then repaints and waits for the paint to
 * finish. The screens are splash, title menu, sound option, help or about text, and the game
 * scene. keyPressed only records the key in GameScene.pendingKey and keyPending, and each screen's
 * handler reads and clears it on the next tick, so input is polled rather than acted on in the
 * callback. A screen change calls leaveScreen, which frees the old screen's images and sets screen
 * to -1, then setScreen or enterScreen, which load the new screen's assets. The class also holds
 * the game's text tables and shared drawing helpers: a scrolling text list, a paged dialog box
 * with '$' line breaks, a framed border, a confirm box and a tile fade.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * FullCanvas covers the whole display with no command bar, so the two soft keys arrive as raw key
 * codes -6 and -7, and drawSoftKeys paints their icons by hand.
 */
public final class GameCanvas
  extends FullCanvas
  implements Runnable
{
  /**
   * Small system font, used for the menu, the option line, text lists and the confirm box;
   * baseFont (medium size) is used only by the dialog box.
   */
  public Font smallFont;
  public Font baseFont;
  private Random random;
  /**
   * Created once in initialize and shared by every instance; all updating and painting on screen 6
   * is handed to it.
   */
  private static GameScene scene;
  /**
   * Screen id read by both run and paint; leaveScreen sets it to -1 so that, until the next screen
   * is set, neither the tick loop nor paint does anything.
   */
  public static byte screen;
  /**
   * Takes every id passed to setScreen or enterScreen, but buildInfoLines and paintInfoView only
   * react to 4 and 5.
   */
  public static byte infoType;
  /**
   * Offsets of the images packed in /res.png: each entry equals the previous offset plus the
   * previous size in imageSizes, for example 714 + 1244 = 1958, so the 28 slices sit back to back.
   */
  public static final int[] imageOffsets = {
    0, 714, 1958, 2375, 2774, 3243, 3555, 3693, 3969, 4312, 5368, 5963, 6266, 7130, 7302, 7551, 9007, 9617, 11290, 11951, 12394, 12916, 13332, 13844, 14956, 15310, 15733, 16206 };
  public static final int[] imageSizes = {
    714, 1244, 417, 399, 469, 312, 138, 276, 343, 1056, 595, 303, 864, 172, 249, 1456, 610, 1673, 661, 443, 522, 416, 512, 1112, 354, 423, 473, 1751 };
  /**
   * 0 or 1, chosen by run from splashTicks, and picks which splash image paintSplash draws.
   */
  private int splashPhase;
  private int splashTicks;
  /**
   * Position within menuOrder or menuOrderAlt, not an action id; paintMenu and handleMenuKey turn
   * it into an action through whichever table GameScene.gameEnded selects.
   */
  public static byte menuIndex = 0;
  /**
   * Fixed by initialize at 63, 177; paintMenu places the item text and both arrows from it.
   */
  private int cursorX;
  private int cursorY;
  /**
   * Cycles 0..3, one step per tick on the menu screen, shifting each menu arrow outward by that
   * many pixels.
   */
  public int arrowOffset;
  /**
   * Maps menu position to an action id, which runMenuAction handles and which also indexes
   * menuItems; action 1 is left out here.
   */
  private static final byte[] menuOrder = {
    0, 6, 2, 3, 4, 5 };
  /**
   * Used once GameScene.gameEnded is set; it is the same list with action 1 added first, so it has
   * seven positions instead of six.
   */
  private static final byte[] menuOrderAlt = {
    1, 0, 6, 2, 3, 4, 5 };
  /**
   * Row of the option screen; only row 0, the sound toggle, is drawn or acted on.
   */
  public byte selectedOption = 0;
  /**
   * One list shared by the dialog box, the help and about view and the text list; each layout
   * routine clears it first, so only one of them holds its lines at a time.
   */
  private Vector lines;
  private byte scrollTop;
  public byte lineHeight;
  private byte visibleLines;
  private short textWidth;
  private short listHeight;
  private short listX;
  private short listY;
  private String confirmText;
  /**
   * paintConfirmBox draws the two choice labels only while this is 0.
   */
  private int dialogChoice;
  public byte dialogIndex;
  public byte lineScroll;
  private byte rowHeight;
  /**
   * Rows of text that fit inside the dialog frame, set in layoutDialogLines.
   */
  private byte dialogVisibleLines;
  private byte dialogHeight;
  /**
   * Counts 0..9 on each paintDialog call; the more-text arrow shows for the upper half of the
   * cycle.
   */
  private byte blinkTick;
  /**
   * Each row holds {speaker, text}; the code here reads only column 1, one row at a time, chosen
   * by dialogIndex.
   */
  private String[][] dialogs;
  /**
   * Step of the tile fade; advanceFade raises it and paintFadeTiles turns it into the size of each
   * square.
   */
  public int fadeStep;
  public static final int[] resourceOffsets = {
    0, 2014, 6054, 7162, 7816, 9924, 10918, 12662, 13510, 15318, 16294, 17062, 18670, 20418, 22194, 22814 };
  public static String soundOnText = "\u58f0\u97f3: \u5f00";
  public static String soundOffText = "\u58f0\u97f3: \u5173";
  /**
   * Indexed by action id, not menu position, so menuOrder[menuIndex] selects the label.
   */
  public static String[] menuItems = {
    "\u65b0\u6e38\u620f", "\u7ee7\u7eed", "\u9009\u9879", "\u5e2e\u52a9", "\u5173\u4e8e", "\u9000\u51fa", "\u8bfb\u53d6\u5b58\u6863" };
  public static String emptySpeaker = "";
  public static String helpTitle = "\u5e2e\u52a9";
  public static String aboutTitle = "\u5173\u4e8e";
  /**
   * In these strings '$' marks a forced line break when wrapped, and "$$" produces an empty line
   * between paragraphs.
   */
  public static String gameOverText = "\u201c\u53ef\u6076\uff0c\u6211\u5df2\u7ecf\u52aa\u529b\u4e86\uff0c\u771f\u662f\u4e0d\u7518\u5fc3\u3002\u201d$$\u6309\u4efb\u610f\u952e\u8fd4\u56de";
  public static String introText = "\u516c\u51432005\u5e74\uff0c\u4e00\u4e2a\u540d\u4e0d\u89c1\u7ecf\u4f20\u666e\u901a\u5c11\u5e74\u9f99\u98de\u88ab\u4e00\u80a1\u5947\u602a\u7684\u529b\u91cf\u5e26\u5230\u6b66\u4fa0\u4e16\u754c\uff0c\u6b66\u4fa0\u4e16\u754c\u4e2d\u5404\u6d3e\u638c\u95e8\u79bb\u5947\u6d88\u5931\uff0c\u7fa4\u9f99\u65e0\u9996\uff0c\u5371\u6025\u4e07\u5206 \uff0c\u9f99\u98de\u88ab\u8d4b\u4e88\u4e86\u5bfb\u627e\u5404\u6d3e\u638c\u95e8\u7684\u4efb\u52a1\u3002";
  public static String endingText = "\u795e\u79d8\u7684\u58f0\u97f3:\u9f99\u98de\uff0c\u4f60\u7ec8\u4e8e\u5b8c\u6210\u4e86\u8fd9\u4e2a\u6e38\u620f\u3002\u6211\u5982\u7ea6\u9001\u4f60\u56de\u5230\u73b0\u5b9e\u4e16\u754c\u5427\u3002\u54c7\u54c8\u54c8\u54c8\u54c8";
  public static String aboutText = "\u53d1\u884c\u5355\u4f4d$\u793a\u4f8b\u53d1\u884c\u5546$\u7f51\u7ad9\u5730\u5740$www.publisher.example$\u90ae\u7bb1\u5730\u5740$support@publisher.example$\u5ba2\u670d\u7535\u8bdd$000-00000000";
  public static String helpText = "\u5267\u60c5\u7b80\u4ecb\uff1a$\u516c\u51432005\u5e74\uff0c\u4e00\u4e2a\u540d\u4e0d\u89c1\u7ecf\u4f20\u666e\u901a\u5c11\u5e74\u88ab\u4e00\u80a1\u5947\u602a\u7684\u529b\u91cf\u5e26\u5230\u6b66\u4fa0\u4e16\u754c\uff0c\u6b66\u4fa0\u4e16\u754c\u4e2d\u5404\u6d3e\u638c\u95e8\u79bb\u5947\u6d88\u5931\uff0c\u7fa4\u9f99\u65e0\u9996\uff0c\u5371\u6025\u4e07\u5206 \uff0c\u4e3b\u89d2\u88ab\u8d4b\u4e88\u4e86\u5bfb\u627e\u5404\u6d3e\u638c\u95e8\u7684\u4efb\u52a1\u3002$$\u6309\u952e\u64cd\u4f5c\uff1a$\u4e0a\u952e\u548c2\u952e\uff1a\u63a7\u5236\u4e3b\u89d2\u5411\u4e0a\u79fb\u52a8$\u4e0b\u952e\u548c8\u952e\uff1a\u63a7\u5236\u4e3b\u89d2\u5411\u4e0b\u79fb\u52a8$\u5de6\u952e\u548c4\u952e\uff1a\u63a7\u5236\u4e3b\u89d2\u5411\u5de6\u79fb\u52a8$\u53f3\u952e\u548c6\u952e\uff1a\u63a7\u5236\u4e3b\u89d2\u5411\u53f3\u79fb\u52a8$\u6570\u5b57\u952e[5]\uff1a\u786e\u5b9a$\u5de6\u529f\u80fd\u952e\uff1a\u547c\u51fa\u83dc\u5355$\u53f3\u529f\u80fd\u952e\uff1a\u53d6\u6d88\u64cd\u4f5c$$\u88c5\u5907\u7cfb\u7edf\uff1a$\u6e38\u620f\u8fc7\u7a0b\u4e2d\u4f1a\u81ea\u52a8\u88c5\u5907\u6700\u5f3a\u7684\u88c5\u5907\uff0c\u88ab\u6dd8\u6c70\u7684\u88c5\u5907\u5c06\u4e0d\u518d\u4fdd\u7559";
  public static String[] mainMenuItems = {
    "\u83dc\u5355", "\u8d44\u6599", "\u7269\u54c1", "\u5b58\u76d8" };
  /**
   * Parallel to medicineEffects index by index; shopMedicine and shopMedicineEffects repeat the
   * first six entries of each.
   */
  public static final String[] medicineNames = {
    "\u91d1\u75ae\u836f", "\u9ed1\u7389\u65ad\u7eed\u818f", "\u516d\u795e\u4e38", "\u4e5d\u8f6c\u718a\u86c7\u4e38", "\u4eba\u53c2", "\u5343\u5e74\u4eba\u53c2", "\u8131\u80ce\u6362\u9aa8\u4e39", "\u6d17\u9ad3\u4e39", "\u75be\u98ce\u4e39" };
  public static final String[] medicineEffects = {
    "\u6c14\u8840\u6062\u590d200", "\u6c14\u8840\u6062\u590d1000", "\u5185\u529b\u6062\u590d50", "\u5185\u529b\u6062\u590d200", "\u6c14\u8840\u6062\u590d200  \u5185\u529b\u6062\u590d50", "\u6c14\u8840\u6062\u590d1000 \u5185\u529b\u6062\u590d200", "\u81c2\u529b\u6c38\u4e45\u589e\u52a01\u70b9", "\u6839\u9aa8\u6c38\u4e45\u589e\u52a01\u70b9", "\u673a\u654f\u6c38\u4e45\u589e\u52a01\u70b9" };
  public static final String[] shopMedicine = {
    "\u91d1\u75ae\u836f", "\u9ed1\u7389\u65ad\u7eed\u818f", "\u516d\u795e\u4e38", "\u4e5d\u8f6c\u718a\u86c7\u4e38", "\u4eba\u53c2", "\u5343\u5e74\u4eba\u53c2" };
  public static final String[] shopMedicineEffects = {
    "\u6c14\u8840\u6062\u590d200", "\u6c14\u8840\u6062\u590d1000", "\u5185\u529b\u6062\u590d50", "\u5185\u529b\u6062\u590d200", "\u6c14\u8840\u6062\u590d200  \u5185\u529b\u6062\u590d50", "\u6c14\u8840\u6062\u590d1000 \u5185\u529b\u6062\u590d200" };
  public static final String[] weaponNames = {
    "\u94c1\u5251", "\u767d\u9f99\u5251", "\u8d64\u5bb5\u5251", "\u6e5b\u5362\u5251", "\u5e03\u8863", "\u957f\u886b", "\u62a4\u5fc3\u955c", "\u91d1\u4e1d\u7532" };
  /**
   * The entries at positions 0, 1, 2, 4, 5 and 6 of weaponNames; shopEquipmentStats holds one
   * stats string for each, in the same order.
   */
  public static final String[] shopWeapons = {
    "\u94c1\u5251", "\u767d\u9f99\u5251", "\u8d64\u5bb5\u5251", "\u5e03\u8863", "\u957f\u886b", "\u62a4\u5fc3\u955c" };
  public static final String[] shopEquipmentStats = {
    "\u653b\u51fb\u529b10\uff0c\u4ef7\u683c500", "\u653b\u51fb\u529b20\uff0c\u4ef7\u683c1000", "\u653b\u51fb\u529b30\uff0c\u4ef7\u683c3000", "\u9632\u5fa1\u529b10\uff0c\u4ef7\u683c500", "\u9632\u5fa1\u529b20\uff0c\u4ef7\u683c1000", "\u9632\u5fa1\u529b30\uff0c\u4ef7\u683c3000" };
  /**
   * Parallel to styleCosts, three entries each.
   */
  public static final String[] swordStyles = {
    "\u4e00\u5915\u5251\u6cd5", "\u592a\u6781\u5251\u6cd5", "\u98de\u9f99\u5251\u6cd5" };
  public static final String[] styleCosts = {
    "\u6d88\u8017\u5185\u529b15", "\u6d88\u8017\u5185\u529b20", "\u6d88\u8017\u5185\u529b25" };
  public static final String[] battleMenuItems = {
    "\u653b\u51fb", "\u5251\u6cd5", "\u7269\u54c1", "\u9003\u8dd1" };
  /**
   * Every dialog table below uses the {speaker, text} row format with an empty speaker;
   * startDialogLine shows the rows in order and pages through each row's wrapped text.
   */
  public static final String[][] firstPasserbyDialog = {
    { "", "\u8def\u4eba\uff1a\u4fa0\u5ba2\u5c9b\u4e71\u77f3\u9635\u5185\u6697\u85cf\u7384\u673a\uff01" } };
  public static final String[][] passerbyRefuseDialog = {
    { "", "\u8def\u4eba\uff1a\u522b\u60f9\u6211\uff01" } };
  public static final String[][] cityMerchantDialog = {
    { "", "\u8def\u4eba\uff1a\u8fd9\u53ef\u662f\u505a\u7e41\u534e\u7684\u90fd\u57ce\uff0c\u53ef\u4ee5\u4e70\u5230\u5f88\u591a\u4e1c\u897f\u3002" } };
  public static final String[][] southIslandDialog = {
    { "", "\u8def\u4eba\uff1a\u4e1c\u5357\u9762\u6709\u4e2a\u4fa0\u5ba2\u5c9b\uff0c\u542c\u8bf4\u53bb\u7684\u4eba\u6ca1\u4e00\u4e2a\u56de\u6765\u7684\u3002" } };
  public static final String[][] eastIslandDialog = {
    { "", "\u8def\u4eba\uff1a\u4e1c\u9762\u6709\u4e2a\u5c0f\u5c9b\u79cd\u6ee1\u4e86\u6843\u82b1\u3002" } };
  public static final String[][] desertMazeDialog = {
    { "", "\u8def\u4eba\uff1a\u897f\u5317\u65b9\u7684\u6c99\u6f20\u91cc\u6709\u4e2a\u8ff7\u5bab\u542c\u8bf4\u91cc\u9762\u85cf\u7740\u4e0d\u5c11\u597d\u4e1c\u897f\uff0c\u4e0d\u8fc7\u597d\u8c61\u4e5f\u6709\u5996\u602a\u51fa\u6ca1\u3002" } };
  public static final String[][] heroesGateDialog = {
    { "", "\u8def\u4eba\uff1a\u8fd1\u6765\u82f1\u96c4\u95e8\u52bf\u529b\u9010\u6e10\u5f3a\u5927" } };
  public static final String[][] pharmacyDialog = {
    { "", "\u836f\u5e97\u8001\u677f\uff1a\u5ba2\u5b98\uff0c\u6293\u836f\u4e48\uff1f" } };
  public static final String[][] weaponShopDialog = {
    { "", "\u6b66\u5668\u5e97\u638c\u67dc\uff1a\u5c11\u4fa0\uff0c\u9700\u8981\u79f0\u624b\u7684\u5175\u5668\u5417\uff1f" } };
  public static final String[][] mysteriousManDialog = {
    { "", "\u795e\u79d8\u4eba\uff1a\u5c0f\u4f19\u5b50\uff0c\u770b\u4f60\u884c\u8272\u5306\u5306\uff0c\u8d76\u53bb\u6551\u4eba\u5427\uff1f" }, { "", "\u9f99\u98de\uff1a\u4f60\u662f\u4ec0\u4e48\u4eba\uff0c\u4f60\u600e\u4e48\u77e5\u9053\u6211\u7684\u76ee\u7684\uff1f" }, { "", "\u795e\u79d8\u4eba\uff1a\u54fc\u54fc\u3002\u6211\u662f\u8c01\u4e0d\u91cd\u8981\uff0c\u60f3\u8981\u6551\u4eba\u5c31\u53bb\u5317\u9762\u7684\u5c71\u6d1e\u3002" } };
  public static final String[][] mysteriousManHintDialog = {
    { "", "\u795e\u79d8\u4eba\uff1a\u60f3\u8981\u6551\u4eba\u5c31\u53bb\u5317\u9762\u7684\u5c71\u6d1e\u3002" } };
  public static final String[][] longFeiHelpDialog = {
    { "", "\u9f99\u98de\uff1a\u8fd8\u662f\u5148\u6551\u4eba\u5427\uff01" } };
  public static final String[][] rescueDialog = {
    { "", "\u50e7\u4eba\uff1a\u591a\u8c22\u5c11\u4fa0\u76f8\u6551\u3002" }, { "", "\u9f99\u98de\uff1a\u8fd9\u4f4d\u524d\u8f88\u53ef\u662f\u5c11\u6797\u9ad8\u50e7\uff1f" }, { "", "\u50e7\u4eba\uff1a\u4e0d\u9519\uff0c\u5728\u4e0b\u5c11\u6797\u65b9\u4e08\uff0c\u5c11\u4fa0\u8d76\u5feb\u53bb\u6551\u5404\u6d3e\u638c\u95e8\u3002\u4ed6\u4eec\u90fd\u88ab\u795e\u79d8\u7ec4\u7ec7\u52ab\u6301\u4e86\u3002" }, { "", "\u9f99\u98de\uff1a\u597d\u7684\uff0c\u6211\u8fd9\u5c31\u53bb\u3002" } };
  public static final String[][] sectLeaderDialog = {
    { "", "\u65b9\u4e08\uff1a\u5c11\u4fa0\u8d76\u5feb\u53bb\u6551\u5404\u6d3e\u638c\u95e8\uff01" }, { "", "\u9f99\u98de\uff1a\u597d\u7684\uff0c\u6211\u8fd9\u5c31\u53bb\u3002" } };
  public static final String[][] longFeiCarefulDialog = {
    { "", "\u9f99\u98de\uff1a\u8fd8\u662f\u518d\u4ed4\u7ec6\u67e5\u770b\u4e00\u4e0b\u5427\uff01" } };
  public static final String[][] enemyDialog = {
    { "", "\u9f99\u98de\uff1a\u4e0d\u597d\uff0c\u6709\u654c\u4eba" }, { "", "\u654c\u4eba\uff1a\u53d7\u6b7b\u5427\u3002" } };
  public static final String[][] deadCultDialog = {
    { "", "\u9f99\u98de\uff1a\u8fd9\u597d\u8c61\u662f\u5025\u4f97\u6d3e\u638c\u95e8\uff0c\u5582\uff01\u9192\u9192\u554a\u2026\u2026\u770b\u6765\u6b7b\u4e86\u3002" } };
  public static final String[][] girlDialog = {
    { "", "\u5c0f\u59d1\u5a18\uff1a\u6551\u547d\u554a\uff01" }, { "", "\u4e3b\u89d2\uff1a\u4e14\u6162\uff01" } };
  public static final String[][] girlThanksDialog = {
    { "", "\u5c0f\u59d1\u5a18\uff1a\u591a\u8c22\u5c11\u4fa0\u76f8\u6551\uff0c\u6211\u5e26\u4f60\u53bb\u89c1\u638c\u95e8\u5427\u3002" } };
  public static final String[][] gateDialog = {
    { "", "\u5ce8\u5d4b\u91cd\u5730\uff01\u95f2\u6742\u4eba\u7b49\uff0c\u4e0d\u5f97\u5165\u5185\uff01" } };
  public static final String[][] gateLeaderDialog = {
    { "", "\u9f99\u98de\uff1a\u8fd8\u662f\u62dc\u4f1a\u4e00\u4e0b\u5ce8\u5d4b\u638c\u95e8\u5427\uff01" } };
  public static final String[][] gateMasterDialog = {
    { "", "\u638c\u95e8\uff1a\u591a\u4e8f\u8fd9\u4f4d\u82f1\u96c4\uff0c\u4e0d\u7136\uff0c\u5a25\u7709\u5c31\u8981\u60e8\u906d\u6bd2\u624b\u4e86\u3002" }, { "", "\u4e3b\u89d2\uff1a\u8fd9\u5c31\u597d\uff0c\u6211\u8fd8\u8981\u8d76\u53bb\u6551\u4eba\uff0c\u544a\u8f9e\u3002" } };
  public static final String[][] gateThanksDialog = {
    { "", "\u638c\u95e8\uff1a\u591a\u8c22\u82f1\u96c4\uff01" } };
  public static final String[][] banditDialog = {
    { "", "\u50e7\u4eba\uff1a\u8d3c\u4eba\uff0c\u53d7\u6b7b\u5427\uff01" }, { "", "\u4e3b\u89d2\uff1a\u7b49\u7b49\u3002" } };
  public static final String[][] banditLeaderDialog = {
    { "", "\u50e7\u4eba\uff1a\u6280\u4e0d\u5982\u4eba\uff0c\u8981\u6740\u8981\u5250\u968f\u4f60\u3002" }, { "", "\u9f99\u98de\uff1a\u8bef\u4f1a\u4e86\uff0c\u6211\u662f\u6765\u6551\u4eba\u7684\u3002" }, { "", "\u50e7\u4eba\uff1a\u662f\u5417\uff0c\u770b\u6765\u9519\u602a\u4f60\u4e86\uff0c\u4e0d\u8fc7\u6211\u4eec\u5e08\u5085\u5df2\u7ecf\u88ab\u5bb3\u4e86\uff0c\u4f60\u8fd8\u662f\u8d70\u5427\u3002" } };
  public static final String[][] banditFinalDialog = {
    { "", "\u50e7\u4eba\uff1a\u6211\u4eec\u5e08\u5085\u5df2\u7ecf\u88ab\u5bb3\u4e86\uff0c\u4f60\u8fd8\u662f\u8d70\u5427\u3002" } };
  public static final String[][] templeDialog = {
    { "", "\u9f99\u98de\uff1a\u4e0d\u6653\u5f97\u5929\u9f99\u5bfa\u600e\u4e48\u6837\u4e86\uff0c\u4e0d\u80fd\u8fd9\u4e48\u4e00\u8d70\u4e86\u4e4b\uff01" } };
  public static final String[][] bossDialog = {
    { "", "BOSS\uff1a\u5c0f\u5b50\uff0c\u4f60\u771f\u4f1a\u7ba1\u95f2\u4e8b\uff0c\u8b66\u544a\u4f60\uff0c\u8fd9\u4e8b\u522b\u63d2\u624b\u3002" }, { "", "\u9f99\u98de\uff1a\u770b\u6765\u4f60\u5c31\u662f\u51f6\u624b\u4e86\uff0c\u63a5\u62db\u3002" }, { "", "BOSS\uff1a\u5927\u80c6\uff01" } };
  public static final String[][] bossFinalDialog = {
    { "", "BOSS\uff1a\u554a~~\u4e2d\u539f\u6b66\u6797\u6c14\u6570\u5df2\u5c3d\u4e86\u4e48\uff1f" }, { "", "\u795e\u79d8\u4eba\uff1a\u54fc\u54fc\uff0c\u4f60\u4e5f\u6709\u4eca\u5929\u554a\u3002\u8fd9\u5c31\u662f\u548c\u6211\u4f5c\u5bf9\u7684\u540e\u679c\u3002\u5c0f\u5b50\u4f60\u8fd8\u771f\u884c\u3002" }, { "", "\u9f99\u98de\uff1a\u600e\u4e48\u56de\u4e8b\uff1f\u7cdf\u4e86\uff0c\u6211\u4e0d\u4f1a\u88ab\u5229\u7528\u4e86\u5427\u3002" }, { "", "BOSS\uff1a\u5c0f\u5b50\uff0c\u6211\u5feb\u4e0d\u884c\u4e86\uff0c\u4f60\u5feb\u53bb\u9ad8\u660c\u8ff7\u5bab\u642d\u6551\u5176\u4f59\u638c\u95e8\u2026\u2026\u2026\u2026" }, { "", "\u9f99\u98de\uff1a\u96be\u9053\uff0c\u6211\u505a\u9519\u4e86\u4e48\uff1f" } };
  public static final String[][] bossLastDialog = {
    { "", "BOSS\uff1a\u5feb\u53bb\u9ad8\u660c\u8ff7\u5bab\u642d\u6551\u5176\u4f59\u638c\u95e8\u2026\u2026\u2026\u2026" } };
  public static final String[][] killingIntentDialog = {
    { "", "\u9f99\u98de\uff1a\u82f1\u96c4\u4eec\u611f\u89c9\u6740\u673a\u5f88\u91cd\uff0c\u8fd8\u662f\u518d\u67e5\u770b\u4e00\u4e0b\u5427\uff01" } };
  public static final String[][] villainDialog = {
    { "", "\u795e\u79d8\u4eba\uff1a\u54c8\u54c8\uff0c\u8fd9\u662f\u6700\u540e\u4e00\u6b65\u4e86\uff0c\u6740\u4e86\u8fd9\u4e9b\u996d\u6876\uff0c\u5929\u4e0b\u5c31\u662f\u6211\u7684\u4e86\u3002" }, { "", "\u9f99\u98de\uff1a\u4f60\u8fd9\u5351\u9119\u5c0f\u4eba\u3002\u6211\u4eca\u5929\u8981\u66ff\u5929\u884c\u9053\u3002" }, { "", "\u795e\u79d8\u4eba\uff1a\u90a3\u8981\u770b\u4f60\u6709\u6ca1\u6709\u8fd9\u672c\u4e8b\u3002" } };
  public static final String[][] dreamDialog = {
    { "", "\u795e\u79d8\u4eba\uff1a\u554a\u2026\u2026\u6211\u7684\u68a6\u60f3\u5c31\u8fd9\u6837\u7834\u706d\u4e86\u5417\u2026\u2026" } };
  public static final String[][] armorMeetDialog = {
    { "", "\u82f1\u96c4\u95e8\u4e3b\uff1a\u6765\u8005\u4f55\u4eba\uff0c\u7adf\u6562\u64c5\u95ef\u82f1\u96c4\u95e8\uff01" }, { "", "\u9f99\u98de\uff1a\u5728\u4e0b\u9f99\u98de\uff0c\u7279\u6765\u5bfb\u627e\u5931\u8e2a\u7684\u5404\u6d3e\u638c\u95e8\u3002" }, { "", "\u82f1\u96c4\u95e8\u4e3b\uff1a\u65e2\u7136\u8ba9\u4f60\u77e5\u9053\u4e86\uff0c\u5c31\u522b\u60f3\u6d3b\u7740\u51fa\u53bb\uff01" } };
  public static final String[][] armorAgainDialog = {
    { "", "\u82f1\u96c4\u95e8\u4e3b\uff1a\u6280\u4e0d\u5982\u4eba\uff0c\u6211\u65e0\u8bdd\u53ef\u8bf4\uff0c\u4f60\u8d70\u5427\u3002" } };
  public static final String[][] villainDefeatDialog = {
    { "", "\u795e\u79d8\u4eba\uff1a\u4e0d\u53ef\u80fd\u2026\u2026\u6211\u600e\u4e48\u4f1a\u8d25\u5728\u4f60\u8fd9\u5c0f\u5b50\u624b\u91cc\u2026\u2026" }, { "", "\u9f99\u98de\uff1a\u90aa\u4e0d\u80dc\u6b63\uff0c\u4f60\u7684\u9634\u8c0b\u5230\u6b64\u4e3a\u6b62\u4e86\uff01" } };
  public static final String[][] missionDoneDialog = {
    { "", "\u9f99\u98de\uff1a\u770b\u6765\u6211\u7684\u4f7f\u547d\u5b8c\u6210\u4e86\u3002" } };
  public static final String[][] blackHandDialog = {
    { "", "\u9f99\u98de\uff1a\u5e55\u540e\u9ed1\u624b\u5c31\u5728\u8fd9\u91cc\uff0c\u5148\u89e3\u51b3\u4e86\u4ed6\u518d\u8d70\uff01" } };
  /**
   * okIcon, backIcon and loadingImage are loaded once in initialize; the others are loaded and
   * released as screens change.
   */
  public static Image okIcon;
  public static Image backIcon;
  public static Image loadingImage;
  public static Image splashSubImage;
  public static Image logoImage;
  public static Image arrowsImage;
  public static Image titleImage;
  public static Image cornerImage;
  public static Image downArrowImage;
  
  public GameCanvas()
  {
    // All setup, including the image loads and the start of the tick thread, happens in
    // initialize, so a new instance is live as soon as the constructor returns.
    initialize();
  }
  
  public final void initialize()
  {
    // In MIDP, face 0 is the system face and style 0 is plain; size 8 is small and size 0 is
    // medium.
    smallFont = Font.getFont(0, 0, 8);
    baseFont = Font.getFont(0, 0, 0);
    Font.getFont(0, 0, 16);
    okIcon = loadImage("ok");
    backIcon = loadImage("back");
    loadingImage = loadImage("loading");
    downArrowImage = loadImage("down");
    cornerImage = loadImage("dialog");
    random = new Random();
    splashPhase = 0;
    splashTicks = 0;
    cursorX = 63;
    cursorY = 177;
    arrowOffset = 0;
    // With a small font 12 px high: lineHeight 14, visibleLines = 208 / 14 - 3 = 11, listHeight =
    // 154.
    lineHeight = (byte)(smallFont.getHeight() + 2);
    visibleLines = (byte)(208 / lineHeight - 3);
    textWidth = 154;
    listHeight = (short)(lineHeight * visibleLines);
    // Subtraction binds tighter than the shift, so this is (176 - 154) / 2 = 11, which centers the
    // 154 px text column.
    listX = (short)(176 - textWidth >> 1);
    // Centers the list with a half-line bias downward; with the numbers above, (208 - 154 + 14) >>
    // 1 = 34.
    listY = (short)(208 - listHeight + lineHeight >> 1);
    lines = new Vector();
    confirmText = "";
    dialogChoice = 0;
    rowHeight = (byte)(baseFont.getHeight() + 4);
    // Two text rows plus 16 px of frame padding, which makes layoutDialogLines compute two visible
    // dialog lines.
    dialogHeight = (byte)(rowHeight * 2 + 16);
    blinkTick = 0;
    // The scene must exist before setScreen, because later setScreen(6) and enterScreen(6) call
    // into it.
    scene = new GameScene(this);
    setScreen((byte)0);
    // Started last, so the tick thread never sees the layout fields or the scene unset.
    startThread();
  }
  
  public final int abs(int value)
  {
    if (value >= 0) {
      return value;
    }
    return -value;
  }
  
  public final int min(int a, int b)
  {
    if (a < b) {
      return a;
    }
    return b;
  }
  
  public final int max(int a, int b)
  {
    if (a > b) {
      return a;
    }
    return b;
  }
  
  /**
   * Loads "/<name>.png" from the jar; on any failure it falls back to emptyImage, which can itself
   * return null.
   */
  public final Image loadImage(String name)
  {
    try
    {
      return Image.createImage("/" + name + ".png");
    }
    catch (Exception e) {}
    return emptyImage();
  }
  
  /**
   * InputStream.skip may pass over fewer bytes than asked, so this repeats it, reading a byte
   * whenever it passes over none. A stream that ends first throws EOFException.
   */
  public final void skipFully(InputStream in, int count)
    throws IOException
  {
    while (count > 0)
    {
      int skipped = (int)in.skip(count);
      if (skipped <= 0)
      {
        if (in.read() < 0) {
          throw new EOFException();
        }
        skipped = 1;
      }
      count -= skipped;
    }
  }
  
  /**
   * Slices sprite index out of the packed /res.png by skipping to its offset and reading its
   * size in bytes. Any exception, including a missing resource or an index outside the tables,
   * prints a trace and returns null rather than a blank image.
   */
  public final Image loadImage(int index)
  {
    InputStream in = getClass().getResourceAsStream("/res.png");
    try
    {
      skipFully(in, imageOffsets[index]);
      int size = imageSizes[index];
      byte[] data = new byte[size];
      new DataInputStream(in).readFully(data);
      in.close();
      return Image.createImage(data, 0, size);
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    return null;
  }
  
  public final Image emptyImage()
  {
    try
    {
      return Image.createImage("/zero.png");
    }
    catch (Exception e) {}
    return null;
  }
  
  /**
   * Tests corners both ways, because when one rectangle lies wholly inside the other no corner of
   * the outer one is inside the inner one. Example: a 0,0 100x100 box and a 10,10 5x5 box fail the
   * first check but pass the second. Edges use <=, so rectangles that only touch count as
   * overlapping.
   */
  public final boolean rectsIntersect(int ax, int ay, int aw, int ah, int bx, int by, int bw, int bh)
  {
    if (rectOverlap(ax, ay, aw, ah, bx, by, bw, bh)) {
      return true;
    }
    if (rectOverlap(bx, by, bw, bh, ax, ay, aw, ah)) {
      return true;
    }
    return false;
  }
  
  // True when any corner of the first rectangle lies inside the second one.
  public final boolean rectOverlap(int ax, int ay, int aw, int ah, int bx, int by, int bw, int bh)
  {
    if ((ax >= bx & ax <= bx + bw) & (ay >= by) & (ay <= by + bh)) {
      return true;
    }
    if ((ax + aw >= bx & ax + aw <= bx + bw) & (ay >= by) & (ay <= by + bh)) {
      return true;
    }
    if ((ax >= bx & ax <= bx + bw) & (ay + ah >= by) & (ay + ah <= by + bh)) {
      return true;
    }
    if ((ax + aw >= bx & ax + aw <= bx + bw) & (ay + ah >= by) & (ay + ah <= by + bh)) {
      return true;
    }
    return false;
  }
  
  // Random value in the range 0..max inclusive.
  public final int randomInt(int max)
  {
    // nextInt() can be negative and Java's % keeps the sign, so the first remainder lies in -n..n;
    // adding n+1 and taking % again folds it into 0..n. Example with max 5 and nextInt -13:
    // -13 % 6 = -1, then (-1 + 6) % 6 = 5. max must be at least 0, since -1 makes the divisor
    // zero.
    return (random.nextInt() % (max + 1) + (max + 1)) % (max + 1);
  }
  
  /**
   * Draws four nested 1 px rectangles inset 1 to 4 px, each in its own color, then one 8x8 corner
   * piece at each corner.
   */
  public final void drawFrame(Graphics g, int x, int y, int width, int height)
  {
    g.setColor(5251072);
    g.drawRect(x + 4, y + 4, width - 8 - 1, height - 8 - 1);
    g.setColor(12079104);
    g.drawRect(x + 3, y + 3, width - 6 - 1, height - 6 - 1);
    g.setColor(15769600);
    g.drawRect(x + 2, y + 2, width - 4 - 1, height - 4 - 1);
    g.setColor(16297984);
    g.drawRect(x + 1, y + 1, width - 2 - 1, height - 2 - 1);
    // Each corner gets an 8x8 clip. The right corners draw the image 8 px further left and the
    // bottom corners 8 px higher, so they show the cell 8 px to the right or below in cornerImage.
    // The clip is left set to the last corner, so callers reset it before drawing more.
    g.setClip(x, y, 8, 8);
    g.drawImage(cornerImage, x, y, 20);
    g.setClip(x + width - 8, y, 8, 8);
    g.drawImage(cornerImage, x + width - 8 - 8, y, 20);
    g.setClip(x, y + height - 8, 8, 8);
    g.drawImage(cornerImage, x, y + height - 8 - 8, 20);
    g.setClip(x + width - 8, y + height - 8, 8, 8);
    g.drawImage(cornerImage, x + width - 8 - 8, y + height - 8 - 8, 20);
  }
  
  /**
   * Returns to the first row and first page and wraps that row's text.
   */
  private void resetDialogScroll()
  {
    dialogIndex = 0;
    lineScroll = 0;
    layoutDialogLines();
  }
  
  /**
   * Clears the pending key so the press that opened the dialog does not also page it, switches
   * GameScene to state 3, and stores returnTo for handleBackKey or the scene to restore later.
   */
  public final void startDialogLine(String[][] dialog, byte returnTo)
  {
    GameScene.pendingKey = GameScene.NO_KEY;
    GameScene.keyPending = false;
    dialogs = dialog;
    GameScene.state = 3;
    GameScene.returnState = returnTo;
    resetDialogScroll();
  }
  
  /**
   * Same as the table form, but wraps a single string in a one-row table with an empty speaker.
   */
  public final void startDialogLine(String text, byte returnTo)
  {
    GameScene.pendingKey = GameScene.NO_KEY;
    GameScene.keyPending = false;
    dialogs = new String[1][2];
    dialogs[0][0] = emptySpeaker;
    dialogs[0][1] = text;
    GameScene.state = 3;
    GameScene.returnState = returnTo;
    resetDialogScroll();
  }
  
  // Wraps the current dialog text into lines; '$' forces a line break.
  private void layoutDialogLines()
  {
    // (dialogHeight - 16) / rowHeight; with dialogHeight = 2 * rowHeight + 16 this is 2.
    dialogVisibleLines = (byte)((dialogHeight - 16) / rowHeight);
    lines.removeAllElements();
    int i = 0;
    int end = dialogs[dialogIndex][1].length();
    while (i < end)
    {
      int start = i;
      int width;
      // Adds character widths until the total reaches 168, the text ends, or a '$' is found; the
      // '$' itself is never added to a line.
      for (width = 0; (width < 168) && (i < end) && (dialogs[dialogIndex][1].charAt(i) != '$'); i++) {
        width += baseFont.charWidth(dialogs[dialogIndex][1].charAt(i));
      }
      // Steps back one character when the line is wider than 152. Example with 12 px characters:
      // 14 characters reach 168 and stop the loop, 168 > 152, so the line keeps 13.
      if (width > 152) {
        i--;
      }
      lines.addElement(dialogs[dialogIndex][1].substring(start, i));
      // Moves past the '$' so the next line starts after it; two '$' in a row give an empty line.
      if ((i < end) && (dialogs[dialogIndex][1].charAt(i) == '$')) {
        i++;
      }
    }
  }
  
  public final boolean isDialogFinished()
  {
    // True only when the last page of the last row is on screen; paintDialog hides the more arrow
    // then.
    return (lineScroll + dialogVisibleLines >= lines.size()) && (dialogIndex + 1 == dialogs.length);
  }
  
  public final void paintDialog(Graphics g)
  {
    // Moves the blink counter once per paint; with one repaint per 100 ms tick, the arrow is on
    // about half of each second.
    blinkTick += 1;
    if (blinkTick > 9) {
      blinkTick = 0;
    }
    // The box sits flush with the bottom of the screen, full width, dialogHeight tall, cleared to
    // black before the text.
    g.setClip(0, 208 - dialogHeight, 176, dialogHeight);
    g.setColor(0);
    g.fillRect(0, 208 - dialogHeight, 176, dialogHeight);
    g.setClip(0, 208 - dialogHeight, 176, dialogHeight);
    g.setColor(16777215);
    g.setFont(baseFont);
    for (int i = 0; (i < dialogVisibleLines) && (i + lineScroll < lines.size()); i++)
    {
      // The text starts 10 px below the box top, one rowHeight per line, offset by lineScroll
      // within the wrapped lines.
      int y = 208 - dialogHeight + 10 + i * rowHeight;
      g.drawString((String)lines.elementAt(lineScroll + i), 8, y, 20);
    }
    drawFrame(g, 0, 208 - dialogHeight, 176, dialogHeight);
    if ((blinkTick > 4) && (!isDialogFinished()))
    {
      g.setClip(0, 0, 176, 208);
      // Anchor 33 is BOTTOM|HCENTER, so the arrow sits centered with its bottom 3 px above the
      // screen edge.
      g.drawImage(downArrowImage, 88, 205, 33);
    }
  }
  
  /**
   * Pages back on up or '2' and forward on down, '8' or '5'. Paging forward past the last page of
   * a row moves to the next row, and past the last row it returns true; any other key, including
   * no key, returns false.
   */
  public final boolean handleDialogKey(int key)
  {
    GameScene.pendingKey = GameScene.NO_KEY;
    GameScene.keyPending = false;
    if (key == GameScene.NO_KEY) {
      return false;
    }
    switch (key)
    {
    default: 
      return false;
    case 1: 
    case 50: 
      // Steps back a whole page only when one exists; from lineScroll 1 with two lines per page it
      // stays put.
      if (lineScroll >= dialogVisibleLines) {
        lineScroll -= dialogVisibleLines;
      }
      return false;
    case 6: 
    case 56: 
    case 53: 
      if (lineScroll + dialogVisibleLines < lines.size())
      {
        lineScroll += dialogVisibleLines;
        return false;
      }
      if (dialogIndex + 1 < dialogs.length)
      {
        dialogIndex += 1;
        lineScroll = 0;
        layoutDialogLines();
        return false;
      }
      return true;
    }
  }
  
  /**
   * Resets scrolling and rewraps the help or about text chosen by infoType.
   */
  public final void openTextView()
  {
    scrollTop = 0;
    buildInfoLines();
  }
  
  /**
   * Right soft key, fire or '5' returns to the menu, and up or '2' and down or '8' scroll one
   * line.
   */
  public final void handleTextKey()
  {
    switch (GameScene.pendingKey)
    {
    default: 
      break;
    case -7: 
    case 8: 
    case 53: 
      // Leaving as screen 4 releases nothing for either text screen, since leaveScreen does
      // nothing for 4 or 5 beyond setting screen to -1.
      leaveScreen((byte)4);
      setScreen((byte)1);
      break;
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
    }
    // The key is cleared only after release, so holding up or down scrolls one line on every 100
    // ms tick.
    if (!GameScene.keyPending) {
      GameScene.pendingKey = GameScene.NO_KEY;
    }
  }
  
  public final void buildInfoLines()
  {
    lines.removeAllElements();
    String text = "";
    // Any infoType besides 4 or 5 leaves the text empty, and with it the line list.
    switch (infoType)
    {
    case 4: 
      text = helpText;
      break;
    case 5: 
      text = aboutText;
    }
    int i = 0;
    int end = text.length();
    while (i < end)
    {
      int start = i;
      int width;
      // Same wrap as the dialog, but against textWidth with smallFont; a line that passes
      // textWidth drops its last character, while one exactly equal to textWidth keeps it.
      for (width = 0; (width < textWidth) && (i < end) && (text.charAt(i) != '$'); i++) {
        width += smallFont.charWidth(text.charAt(i));
      }
      if (width > textWidth) {
        i--;
      }
      lines.addElement(text.substring(start, i));
      if ((i < end) && (text.charAt(i) == '$')) {
        i++;
      }
    }
  }
  
  public final void paintInfoView(Graphics g)
  {
    g.setColor(0);
    g.fillRect(0, 0, 176, 208);
    g.setColor(16777215);
    g.setFont(smallFont);
    switch (infoType)
    {
    case 4: 
      // (listY - fontHeight) >> 1 centers the title in the gap above the list; with listY 34 and a
      // 12 px font it is 11. Anchor 17 is TOP|HCENTER about x = 88.
      g.drawString(helpTitle, 88, listY - smallFont.getHeight() >> 1, 17);
      break;
    case 5: 
      g.drawString(aboutTitle, 88, listY - smallFont.getHeight() >> 1, 17);
      break;
    }
    for (int i = 0; (i < visibleLines) && (i + scrollTop < lines.size()); i++) {
      g.drawString((String)lines.elementAt(scrollTop + i), listX, listY + lineHeight * i, 20);
    }
    // The bar appears only when lines overflow. Example: 20 lines, 11 visible, listHeight 154,
    // listY 34, scrollTop 3 gives thumbY = 34 + 462 / 20 = 57 and a thumb ending at 34 + 2156 / 20
    // = 141, so its height is 84.
    if (lines.size() > visibleLines)
    {
      // Centers the 4 px bar in the right margin: with listX 11 the bar starts at 176 - 5 - 2 =
      // 169.
      int barX = 176 - (listX >> 1) - 2;
      int thumbY = listY + listHeight * scrollTop / lines.size();
      int thumbHeight = listY + listHeight * (visibleLines + scrollTop) / lines.size() - thumbY;
      g.drawRect(barX, listY - 1, 4, listHeight + 1);
      g.fillRect(barX, thumbY, 4, thumbHeight);
      // Three stacked lines of width 1, 3 and 5 form an up triangle above the bar; the three lines
      // after them form a down triangle below it.
      g.drawLine(barX + 2, listY - 5, barX + 2, listY - 5);
      g.drawLine(barX + 1, listY - 4, barX + 3, listY - 4);
      g.drawLine(barX + 0, listY - 3, barX + 4, listY - 3);
      g.drawLine(barX + 0, listY + listHeight + 2, barX + 4, listY + listHeight + 2);
      g.drawLine(barX + 1, listY + listHeight + 3, barX + 3, listY + listHeight + 3);
      g.drawLine(barX + 2, listY + listHeight + 4, barX + 2, listY + listHeight + 4);
    }
    // Only the back icon is drawn; GameScene.NO_KEY matches neither soft-key case in
    // drawSoftKeyIcon.
    drawSoftKeys(g, GameScene.NO_KEY, -7);
  }
  
  public final void setupTextList(String text, int x, int y, int width, int height)
  {
    // Re-derives the layout for a panel of the given width and height. Unlike
    // initialize, listY has no extra lineHeight term. This overwrites the fields the help and
    // about view also uses.
    visibleLines = ((byte)(height / lineHeight - 3));
    textWidth = ((short)(width - 22));
    listHeight = ((short)(lineHeight * visibleLines));
    listX = ((short)(width - textWidth >> 1));
    listY = ((short)(height - listHeight >> 1));
    scrollTop = 0;
    splitTextLines(text);
  }
  
  /**
   * Scrolls one line for the given key, keeping the same hold-to-repeat rule as handleTextKey, but
   * never leaves the screen.
   */
  public final void handleListKey(int key)
  {
    switch (key)
    {
    default: 
      break;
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
    }
    if (!GameScene.keyPending) {
      GameScene.pendingKey = GameScene.NO_KEY;
    }
  }
  
  /**
   * Same wrap rule as buildInfoLines, applied to the text passed to setupTextList, using the
   * textWidth that setupTextList just set.
   */
  private void splitTextLines(String text)
  {
    lines.removeAllElements();
    int i = 0;
    int end = text.length();
    while (i < end)
    {
      int start = i;
      int width;
      for (width = 0; (width < textWidth) && (i < end) && (text.charAt(i) != '$'); i++) {
        width += smallFont.charWidth(text.charAt(i));
      }
      if (width > textWidth) {
        i--;
      }
      lines.addElement(text.substring(start, i));
      if ((i < end) && (text.charAt(i) == '$')) {
        i++;
      }
    }
  }
  
  /**
   * Same body and scrollbar as paintInfoView, but without a title, end arrows or soft-key icons.
   */
  public final void drawTextList(Graphics g)
  {
    g.setColor(0);
    g.fillRect(0, 0, 176, 208);
    g.setColor(16777215);
    g.setFont(smallFont);
    for (int i = 0; (i < visibleLines) && (i + scrollTop < lines.size()); i++) {
      g.drawString((String)lines.elementAt(scrollTop + i), listX, listY + lineHeight * i, 20);
    }
    if (lines.size() > visibleLines)
    {
      int barX = 176 - (listX >> 1) - 2;
      int thumbY = listY + listHeight * scrollTop / lines.size();
      int thumbHeight = listY + listHeight * (visibleLines + scrollTop) / lines.size() - thumbY;
      g.drawRect(barX, listY - 1, 4, listHeight + 1);
      g.fillRect(barX, thumbY, 4, thumbHeight);
      // Black lines across the thumb ends and white lines just outside them split the thumb from
      // the rest of the filled bar.
      g.setColor(0);
      g.drawLine(barX - 1, thumbY, barX + 4 + 2, thumbY);
      g.drawLine(barX - 1, thumbY + thumbHeight, barX + 4 + 2, thumbY + thumbHeight);
      g.setColor(16777215);
      g.drawLine(barX, thumbY - 1, barX + 4, thumbY - 1);
      g.drawLine(barX, thumbY + thumbHeight + 1, barX + 4, thumbY + thumbHeight + 1);
    }
  }
  
  /**
   * Right soft key, left soft key, fire and '5' all do the same thing: restore GameScene.state
   * from returnState and drop the pending key.
   */
  public final void handleBackKey(int key)
  {
    switch (key)
    {
    default: 
      break;
    case -7: 
      GameScene.state = GameScene.returnState;
      GameScene.pendingKey = GameScene.NO_KEY;
      GameScene.keyPending = false;
      break;
    case -6: 
    case 8: 
    case 53: 
      GameScene.state = GameScene.returnState;
      GameScene.pendingKey = GameScene.NO_KEY;
      GameScene.keyPending = false;
    }
  }
  
  /**
   * Measures the wrapped text first to size a black band centered on screen, then draws it
   * character by character with the same wrap.
   */
  public final void paintConfirmBox(Graphics g)
  {
    g.setClip(0, 0, 176, 208);
    g.setFont(smallFont);
    g.setColor(0);
    // Starts at 3 rather than 1, leaving room for the margins and the choice row; each wrap past x
    // 160 adds one more.
    int rows = 3;
    int x = 8;
    for (int i = 0; i < confirmText.length(); i++){
      if (x > 160)
      {
        x = 8;
        rows++;
      }
      char ch = confirmText.charAt(i);
      x += smallFont.charWidth(ch);
    }
    // Band of lineHeight * rows, vertically centered; with lineHeight 14 and 4 rows it runs from y
    // 76 to y 132.
    g.fillRect(0, 208 - lineHeight * rows >> 1, 176, lineHeight * rows);
    g.setColor(16777215);
    x = 8;
    int y = (208 - lineHeight * rows >> 1) + (lineHeight >> 1);
    for (int i = 0; i < confirmText.length(); i++)
    {
      if (x > 160)
      {
        x = 8;
        y += lineHeight;
      }
      char ch = confirmText.charAt(i);
      g.drawChar(ch, x, y, 20);
      x += smallFont.charWidth(ch);
    }
    // One and a half lines below the last text line; the labels are anchored TOP|LEFT at x 2 and
    // TOP|RIGHT at x 173, one near each soft key.
    int choiceY = y + lineHeight + (lineHeight >> 1) - 3;
    if (dialogChoice == 0)
    {
      g.drawString("\u662f", 2, choiceY, 20);
      g.drawString("\u5426", 173, choiceY, 24);
    }
  }
  
  /**
   * Loads what the new screen needs before making it current. Text screens rewrap their text;
   * screen 6 resets the scene, which enterScreen does not. The pending key is dropped so the press
   * that chose the screen does not act on it too.
   */
  public final void setScreen(byte id)
  {
    infoType = id;
    GameScene.pendingKey = GameScene.NO_KEY;
    switch (id)
    {
    case 0: 
      logoImage = loadImage("logo");
      splashSubImage = loadImage("logosp");
      break;
    case 1: 
      arrowsImage = loadImage("arrows");
      titleImage = loadImage("title");
      break;
    case 4: 
    case 5: 
      openTextView();
      break;
    case 6: 
      scene.resetState();
    case 2: 
    case 3: 
    }
    screen = id;
  }
  
  public final void leaveScreen(byte id)
  {
    screen = -1;
    GameScene.pendingKey = GameScene.NO_KEY;
    switch (id)
    {
    case 0: 
      logoImage = emptyImage();
      splashSubImage = emptyImage();
      break;
    case 1: 
      arrowsImage = emptyImage();
      titleImage = emptyImage();
      break;
    case 6: 
      MyMIDlet.instance.stopSound();
    case 2: 
    case 3: 
    case 4: 
    case 5: 
    }
  }
  
  /**
   * Sets the screen like setScreen but, for screen 6, calls scene.startGame instead of resetState
   * and loads no images.
   */
  public final void enterScreen(byte id)
  {
    infoType = id;
    GameScene.pendingKey = GameScene.NO_KEY;
    switch (id)
    {
    case 6: 
      scene.startGame();
    case 2: 
    case 3: 
    case 4: 
    case 5: 
    }
    screen = id;
  }
  
  /**
   * Starting from 0 it returns true on the seventh call, when fadeStep reaches 14.
   */
  public final boolean advanceFade()
  {
    fadeStep += 2;
    return fadeStep >= 14;
  }
  
  public final void paintFadeTiles(Graphics g)
  {
    g.setClip(0, 0, 176, 208);
    g.setColor(0);
    // Each square is centered in its 24 px cell with side 2 * fadeStep. Example: fadeStep 6 gives
    // a 12x12 square at 6, 6 inside the cell. From 12 up the squares are 24 px or wider and cover
    // the screen.
    int offset = 12 - fadeStep;
    for (int x = 0; x < 176; x += 24) {
      for (int y = 0; y < 208; y += 24) {
        g.fillRect(x + offset, y + offset, fadeStep << 1, fadeStep << 1);
      }
    }
  }
  
  /**
   * Fixed 100 ms tick, about 10 updates per second. lastTick starts at 0, so the first tick runs
   * at once. Any exception ends the loop, and with it all updates and repaints.
   */
  public final void run()
  {
    long lastTick = 0L;
    try
    {
      for (;;)
      {
        Thread.yield();
        // The time check sits inside a loop that only yields, so the thread polls the clock
        // between ticks.
        if (System.currentTimeMillis() - lastTick >= 100)
        {
          lastTick = System.currentTimeMillis();
          switch (screen)
          {
          default: 
            break;
          case 0: 
            // At one tick per 100 ms, phase 0 shows for about 5 s and phase 1 for about 3 s before
            // the menu; any key skips straight to it.
            splashTicks += 1;
            if (splashTicks < 50)
            {
              splashPhase = 0;
              handleSplashKey();
            }
            else if (splashTicks < 80)
            {
              splashPhase = 1;
              handleSplashKey();
            }
            else
            {
              leaveScreen((byte)0);
              setScreen((byte)1);
            }
            break;
          case 1: 
            // Keeps the arrow animation in 0..3 on every menu tick.
            arrowOffset = ((arrowOffset + 1) % 4);
            handleMenuKey();
            break;
          case 2: 
            handleOptionKey();
            break;
          case 6: 
            scene.updateGame();
            break;
          case 4: 
          case 5: 
            handleTextKey();
          }
          // serviceRepaints blocks until paint has run, so each tick's update and paint finish
          // before the next tick.
          repaint();
          serviceRepaints();
        }
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }
  
  public final void startThread()
  {
    new Thread(this).start();
  }
  
  /**
   * Ignores all keys while GameScene.loading is set. The listed codes, which are the soft keys,
   * digits, '*' and '#', are kept raw; every other key is turned into a game action. Handlers
   * therefore test for both kinds, such as up as 1 and '2' as 50.
   */
  public final void keyPressed(int keyCode)
  {
    if (GameScene.loading) {
      return;
    }
    switch (keyCode)
    {
    default: 
      // Canvas game actions: up 1, left 2, right 5, down 6, fire 8.
      GameScene.pendingKey = getGameAction(keyCode);
      break;
    case -7: 
    case -6: 
    case 35: 
    case 42: 
    case 48: 
    case 49: 
    case 50: 
    case 51: 
    case 52: 
    case 53: 
    case 54: 
    case 55: 
    case 56: 
    case 57: 
    case GameScene.NO_KEY: 
      GameScene.pendingKey = keyCode;
    }
    // Marks the key as held until keyReleased; handleTextKey and handleListKey depend on this to
    // repeat while a key is held.
    GameScene.keyPending = true;
  }
  
  /**
   * Only the held flag is cleared; a key not yet handled stays in pendingKey for the next tick.
   */
  public final void keyReleased(int keyCode)
  {
    GameScene.keyPending = false;
  }
  
  public final void paint(Graphics g)
  {
    // While loading, every screen is replaced by the loading image centered on black (anchor 3 is
    // HCENTER|VCENTER).
    if (GameScene.loading)
    {
      g.setColor(0);
      g.fillRect(0, 0, 176, 208);
      g.drawImage(loadingImage, 88, 104, 3);
      return;
    }
    switch (screen)
    {
    default: 
      break;
    case 0: 
      paintSplash(g);
      break;
    case 1: 
      paintMenu(g);
      break;
    case 2: 
      paintOptions(g);
      break;
    case 6: 
      scene.paint(g);
      break;
    case 4: 
    case 5: 
      paintInfoView(g);
    }
  }
  
  /**
   * Swaps in the game's own dialog corner and arrow images, then opens the scene's load screen. It
   * sets screen to 6 directly, so neither resetState nor startGame runs here and infoType is left
   * as it was.
   */
  public final void startGameScene()
  {
    cornerImage = loadImage("dialogcorner");
    downArrowImage = loadImage("ard");
    scene.openLoadScreen();
    screen = 6;
  }
  
  /**
   * Called by MIDP when the canvas leaves the display. In the game it stops sound and pauses the
   * scene, unless GameScene.state is 11 or 2.
   */
  public final void hideNotify()
  {
    if (screen == 6)
    {
      MyMIDlet.instance.stopSound();
      if ((GameScene.state != 11) & (GameScene.state != 2)) {
        GameScene.paused = true;
      }
    }
  }
  
  /**
   * Phase 0 draws the logo and phase 1 the second splash image, each centered on white; any other
   * phase draws nothing. No soft-key icon is shown.
   */
  public final void paintSplash(Graphics g)
  {
    switch (splashPhase)
    {
    case 0: 
      g.setColor(16777215);
      g.fillRect(0, 0, 176, 208);
      g.drawImage(logoImage, 88, 104, 3);
      break;
    case 1: 
      g.setColor(16777215);
      g.fillRect(0, 0, 176, 208);
      g.drawImage(splashSubImage, 88, 104, 3);
    case 2: 
    }
    drawSoftKeys(g, GameScene.NO_KEY, GameScene.NO_KEY);
  }
  
  /**
   * Any key on the splash screen ends it at once.
   */
  private void handleSplashKey()
  {
    int key = GameScene.pendingKey;
    GameScene.pendingKey = GameScene.NO_KEY;
    GameScene.keyPending = false;
    if (key != GameScene.NO_KEY)
    {
      leaveScreen((byte)0);
      setScreen((byte)1);
    }
  }
  
  /**
   * Left and right move through the active menu table with wraparound. The left soft key, fire or
   * '5' runs the selected action, and other keys are dropped.
   */
  private void handleMenuKey()
  {
    int key = GameScene.pendingKey;
    GameScene.pendingKey = GameScene.NO_KEY;
    GameScene.keyPending = false;
    switch (key)
    {
    case 1: 
    case 3: 
    case 4: 
    case 7: 
    default: 
      break;
    case 2: 
      if (GameScene.gameEnded) {
        // Adding length - 1 instead of subtracting 1 keeps the value nonnegative before the %.
        // Example with six items: from 0, (0 + 5) % 6 = 5, the last item.
        menuIndex = ((byte)((menuIndex + menuOrderAlt.length - 1) % menuOrderAlt.length));
      } else {
        menuIndex = ((byte)((menuIndex + menuOrder.length - 1) % menuOrder.length));
      }
      break;
    case 5: 
      if (GameScene.gameEnded) {
        menuIndex = ((byte)((menuIndex + 1) % menuOrderAlt.length));
      } else {
        menuIndex = ((byte)((menuIndex + 1) % menuOrder.length));
      }
      break;
    case -6: 
    case 8: 
    case 53: 
      if (GameScene.gameEnded) {
        runMenuAction(menuOrderAlt[menuIndex]);
      } else {
        runMenuAction(menuOrder[menuIndex]);
      }
      break;
    }
  }
  
  /**
   * Action 0 sets screen 6 through setScreen, which resets the scene. Action 1 enters it through
   * enterScreen, which calls startGame. Action 6 goes through startGameScene. Actions 2, 3 and 4
   * open the option, help and about screens, and action 5 calls MyMIDlet.shutdown.
   */
  private void runMenuAction(byte action)
  {
    switch (action)
    {
    case 0: 
      leaveScreen((byte)1);
      setScreen((byte)6);
      break;
    case 1: 
      leaveScreen((byte)1);
      // The loading flag with a blocking repaint puts the loading image on screen before startGame
      // runs on this thread; keys are ignored until the flag is cleared.
      GameScene.loading = true;
      repaint();
      serviceRepaints();
      enterScreen((byte)6);
      GameScene.loading = false;
      break;
    case 2: 
      leaveScreen((byte)1);
      setScreen((byte)2);
      break;
    case 3: 
      leaveScreen((byte)1);
      setScreen((byte)4);
      break;
    case 4: 
      leaveScreen((byte)1);
      setScreen((byte)5);
      break;
    case 5: 
      MyMIDlet.shutdown();
      break;
    case 6: 
      leaveScreen((byte)1);
      startGameScene();
    }
  }
  
  /**
   * Draws the title image, the label of the current item centered at cursorY, and two 9x9 arrows
   * that move outward by arrowOffset.
   */
  public final void paintMenu(Graphics g)
  {
    g.setColor(0);
    g.fillRect(0, 0, 176, 208);
    g.drawImage(titleImage, 0, 0, 20);
    g.setClip(0, 0, 176, 208);
    int item;
    if (GameScene.gameEnded) {
      item = menuOrderAlt[menuIndex];
    } else {
      item = menuOrder[menuIndex];
    }
    drawMenuTitle(g, item, cursorX, cursorY);
    // The left arrow's clip starts at cursorX - 21 - arrowOffset (42 - offset with cursorX 63) and
    // shows the first 9 px cell of arrowsImage.
    g.setClip(cursorX - 9 - 12 - arrowOffset, cursorY + 3, 9, 9);
    g.drawImage(arrowsImage, cursorX - 9 - 12 - arrowOffset, cursorY + 3, 20);
    // The right clip starts at cursorX + 63 + offset (126 + offset), but the image is drawn 9 px
    // further left, so the cell 9 px into arrowsImage shows through.
    g.setClip(cursorX + 50 + 13 + arrowOffset, cursorY + 3, 9, 9);
    g.drawImage(arrowsImage, cursorX + 50 + 13 - 9 + arrowOffset, cursorY + 3, 20);
    drawSoftKeys(g, -6, GameScene.NO_KEY);
  }
  
  private void drawMenuTitle(Graphics g, int item, int x, int y)
  {
    g.setClip(0, 0, 176, 208);
    g.setFont(smallFont);
    g.setColor(16777215);
    g.drawString(menuItems[item], 88, y, 17);
  }
  
  /**
   * The right soft key returns to the menu. The left soft key, fire or '5' on row 0 flips
   * MyMIDlet.soundOn and saves the option at once.
   */
  private void handleOptionKey()
  {
    int key = GameScene.pendingKey;
    GameScene.pendingKey = GameScene.NO_KEY;
    GameScene.keyPending = false;
    switch (key)
    {
    default: 
      break;
    case -7: 
      leaveScreen((byte)2);
      setScreen((byte)1);
      break;
    case -6: 
    case 8: 
    case 53: 
      if (selectedOption == 0)
      {
        MyMIDlet.soundOn = !MyMIDlet.soundOn;
        MyMIDlet.saveOption();
      }
      break;
    }
  }
  
  public final void paintOptions(Graphics g)
  {
    g.setColor(0);
    g.fillRect(0, 0, 176, 208);
    g.setColor(16777215);
    g.setFont(smallFont);
    if (MyMIDlet.soundOn) {
      g.drawString(soundOnText, 88, 104 - lineHeight, 17);
    } else {
      g.drawString(soundOffText, 88, 104 - lineHeight, 17);
    }
    // Left edge of a seven-character-wide field centered on screen; with 12 px characters, (176 -
    // 84) >> 1 = 46, then 4 px further left for the marker.
    int x = 176 - smallFont.charWidth('\u4f60') * 7 >> 1;
    // The marker sits beside the option's row. The option line is drawn at 104 - lineHeight, and
    // the marker is lowered by (lineHeight - 4) / 2, or 5 px with lineHeight 14.
    int y = 104 - lineHeight + lineHeight * selectedOption + (lineHeight - 4 >> 1);
    x -= 4;
    g.setColor(16777215);
    // Four vertical lines of heights 9, 7, 5 and 3 form a small right-pointing triangle.
    g.drawLine(x + 0, y - 4, x + 0, y + 4);
    g.drawLine(x + 1, y - 3, x + 1, y + 3);
    g.drawLine(x + 2, y - 2, x + 2, y + 2);
    g.drawLine(x + 3, y - 1, x + 3, y + 1);
    drawSoftKeys(g, -6, -7);
  }
  
  public final void drawSoftKeys(Graphics g, int leftKey, int rightKey)
  {
    drawSoftKeyIcon(g, leftKey);
    drawSoftKeyIcon(g, rightKey);
  }
  
  /**
   * Only -6 and -7 draw anything: the ok icon anchored BOTTOM|LEFT at the lower left and the back
   * icon anchored BOTTOM|RIGHT at the lower right. The clip is reset first because earlier drawing
   * may have left it narrowed.
   */
  private void drawSoftKeyIcon(Graphics g, int key)
  {
    if (key == -6)
    {
      g.setClip(0, 0, 176, 208);
      g.drawImage(okIcon, 2, 205, 36);
      return;
    }
    if (key == -7)
    {
      g.setClip(0, 0, 176, 208);
      g.drawImage(backIcon, 173, 205, 40);
    }
  }
}
