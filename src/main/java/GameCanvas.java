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
 * Full-screen canvas that owns the 100 ms game loop, routes keys and paints the splash, menu,
 * options, text views, dialogs and fades. Play itself is handed to GameScene.
 */
public final class GameCanvas
  extends FullCanvas
  implements Runnable
{
  public Font smallFont;
  public Font baseFont;
  private Random random;
  private static GameScene scene;
  public static byte screen;
  public static byte infoType;
  /**
   * Byte offsets of each sprite inside /res.png, parallel to imageSizes. Each offset is the
   * previous offset plus the previous size: 0 + 714 = 714, then 714 + 1244 = 1958. Both arrays
   * must be edited together.
   */
  public static final int[] imageOffsets = {
    0, 714, 1958, 2375, 2774, 3243, 3555, 3693, 3969, 4312, 5368, 5963, 6266, 7130, 7302, 7551, 9007, 9617, 11290, 11951, 12394, 12916, 13332, 13844, 14956, 15310, 15733, 16206 };
  public static final int[] imageSizes = {
    714, 1244, 417, 399, 469, 312, 138, 276, 343, 1056, 595, 303, 864, 172, 249, 1456, 610, 1673, 661, 443, 522, 416, 512, 1112, 354, 423, 473, 1751 };
  private int splashPhase;
  private int splashTicks;
  public static byte menuIndex = 0;
  private int cursorX;
  private int cursorY;
  public int arrowOffset;
  /**
   * menuIndex points into this array. Each value is both an index into menuItems and an action
   * code for runMenuAction.
   */
  private static final byte[] menuOrder = {
    0, 6, 2, 3, 4, 5 };
  private static final byte[] menuOrderAlt = {
    1, 0, 6, 2, 3, 4, 5 };
  public byte selectedOption = 0;
  private Vector lines;
  private byte scrollTop;
  public byte lineHeight;
  private byte visibleLines;
  private short textWidth;
  private short listHeight;
  private short listX;
  private short listY;
  private String confirmText;
  private int dialogChoice;
  public byte dialogIndex;
  public byte lineScroll;
  private byte rowHeight;
  private byte dialogVisibleLines;
  private byte dialogHeight;
  private byte blinkTick;
  private String[][] dialogs;
  public int fadeStep;
  public static final int[] resourceOffsets = {
    0, 2014, 6054, 7162, 7816, 9924, 10918, 12662, 13510, 15318, 16294, 17062, 18670, 20418, 22194, 22814 };
  public static String soundOnText = "\u58f0\u97f3: \u5f00";
  public static String soundOffText = "\u58f0\u97f3: \u5173";
  public static String[] menuItems = {
    "\u65b0\u6e38\u620f", "\u7ee7\u7eed", "\u9009\u9879", "\u5e2e\u52a9", "\u5173\u4e8e", "\u9000\u51fa", "\u8bfb\u53d6\u5b58\u6863" };
  public static String emptySpeaker = "";
  public static String helpTitle = "\u5e2e\u52a9";
  public static String aboutTitle = "\u5173\u4e8e";
  public static String gameOverText = "\u201c\u53ef\u6076\uff0c\u6211\u5df2\u7ecf\u52aa\u529b\u4e86\uff0c\u771f\u662f\u4e0d\u7518\u5fc3\u3002\u201d$$\u6309\u4efb\u610f\u952e\u8fd4\u56de";
  public static String introText = "\u516c\u51432005\u5e74\uff0c\u4e00\u4e2a\u540d\u4e0d\u89c1\u7ecf\u4f20\u666e\u901a\u5c11\u5e74\u9f99\u98de\u88ab\u4e00\u80a1\u5947\u602a\u7684\u529b\u91cf\u5e26\u5230\u6b66\u4fa0\u4e16\u754c\uff0c\u6b66\u4fa0\u4e16\u754c\u4e2d\u5404\u6d3e\u638c\u95e8\u79bb\u5947\u6d88\u5931\uff0c\u7fa4\u9f99\u65e0\u9996\uff0c\u5371\u6025\u4e07\u5206 \uff0c\u9f99\u98de\u88ab\u8d4b\u4e88\u4e86\u5bfb\u627e\u5404\u6d3e\u638c\u95e8\u7684\u4efb\u52a1\u3002";
  public static String endingText = "\u795e\u79d8\u7684\u58f0\u97f3:\u9f99\u98de\uff0c\u4f60\u7ec8\u4e8e\u5b8c\u6210\u4e86\u8fd9\u4e2a\u6e38\u620f\u3002\u6211\u5982\u7ea6\u9001\u4f60\u56de\u5230\u73b0\u5b9e\u4e16\u754c\u5427\u3002\u54c7\u54c8\u54c8\u54c8\u54c8";
  public static String aboutText = "\u53d1\u884c\u5355\u4f4d$\u793a\u4f8b\u53d1\u884c\u5546$\u7f51\u7ad9\u5730\u5740$www.publisher.example$\u90ae\u7bb1\u5730\u5740$support@publisher.example$\u5ba2\u670d\u7535\u8bdd$000-00000000";
  public static String helpText = "\u5267\u60c5\u7b80\u4ecb\uff1a$\u516c\u51432005\u5e74\uff0c\u4e00\u4e2a\u540d\u4e0d\u89c1\u7ecf\u4f20\u666e\u901a\u5c11\u5e74\u88ab\u4e00\u80a1\u5947\u602a\u7684\u529b\u91cf\u5e26\u5230\u6b66\u4fa0\u4e16\u754c\uff0c\u6b66\u4fa0\u4e16\u754c\u4e2d\u5404\u6d3e\u638c\u95e8\u79bb\u5947\u6d88\u5931\uff0c\u7fa4\u9f99\u65e0\u9996\uff0c\u5371\u6025\u4e07\u5206 \uff0c\u4e3b\u89d2\u88ab\u8d4b\u4e88\u4e86\u5bfb\u627e\u5404\u6d3e\u638c\u95e8\u7684\u4efb\u52a1\u3002$$\u6309\u952e\u64cd\u4f5c\uff1a$\u4e0a\u952e\u548c2\u952e\uff1a\u63a7\u5236\u4e3b\u89d2\u5411\u4e0a\u79fb\u52a8$\u4e0b\u952e\u548c8\u952e\uff1a\u63a7\u5236\u4e3b\u89d2\u5411\u4e0b\u79fb\u52a8$\u5de6\u952e\u548c4\u952e\uff1a\u63a7\u5236\u4e3b\u89d2\u5411\u5de6\u79fb\u52a8$\u53f3\u952e\u548c6\u952e\uff1a\u63a7\u5236\u4e3b\u89d2\u5411\u53f3\u79fb\u52a8$\u6570\u5b57\u952e[5]\uff1a\u786e\u5b9a$\u5de6\u529f\u80fd\u952e\uff1a\u547c\u51fa\u83dc\u5355$\u53f3\u529f\u80fd\u952e\uff1a\u53d6\u6d88\u64cd\u4f5c$$\u88c5\u5907\u7cfb\u7edf\uff1a$\u6e38\u620f\u8fc7\u7a0b\u4e2d\u4f1a\u81ea\u52a8\u88c5\u5907\u6700\u5f3a\u7684\u88c5\u5907\uff0c\u88ab\u6dd8\u6c70\u7684\u88c5\u5907\u5c06\u4e0d\u518d\u4fdd\u7559";
  public static String[] mainMenuItems = {
    "\u83dc\u5355", "\u8d44\u6599", "\u7269\u54c1", "\u5b58\u76d8" };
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
  public static final String[] shopWeapons = {
    "\u94c1\u5251", "\u767d\u9f99\u5251", "\u8d64\u5bb5\u5251", "\u5e03\u8863", "\u957f\u886b", "\u62a4\u5fc3\u955c" };
  public static final String[] shopEquipmentStats = {
    "\u653b\u51fb\u529b10\uff0c\u4ef7\u683c500", "\u653b\u51fb\u529b20\uff0c\u4ef7\u683c1000", "\u653b\u51fb\u529b30\uff0c\u4ef7\u683c3000", "\u9632\u5fa1\u529b10\uff0c\u4ef7\u683c500", "\u9632\u5fa1\u529b20\uff0c\u4ef7\u683c1000", "\u9632\u5fa1\u529b30\uff0c\u4ef7\u683c3000" };
  public static final String[] swordStyles = {
    "\u4e00\u5915\u5251\u6cd5", "\u592a\u6781\u5251\u6cd5", "\u98de\u9f99\u5251\u6cd5" };
  public static final String[] styleCosts = {
    "\u6d88\u8017\u5185\u529b15", "\u6d88\u8017\u5185\u529b20", "\u6d88\u8017\u5185\u529b25" };
  public static final String[] battleMenuItems = {
    "\u653b\u51fb", "\u5251\u6cd5", "\u7269\u54c1", "\u9003\u8dd1" };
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
    initialize();
  }
  
  public final void initialize()
  {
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
    // Layout assumes a 176x208 screen. For example, a 12-pixel small font gives lineHeight 14,
    // visibleLines 208/14 - 3 = 11, listHeight 154 and listY (208 - 154 + 14) >> 1 = 34.
    lineHeight = (byte)(smallFont.getHeight() + 2);
    visibleLines = (byte)(208 / lineHeight - 3);
    textWidth = 154;
    listHeight = (short)(lineHeight * visibleLines);
    // The shift binds looser than the subtraction, so this is (176 - textWidth) / 2. With
    // textWidth 154 that gives 11, which centres the text on the 176-pixel-wide screen.
    listX = (short)(176 - textWidth >> 1);
    listY = (short)(208 - listHeight + lineHeight >> 1);
    lines = new Vector();
    confirmText = "";
    dialogChoice = 0;
    rowHeight = (byte)(baseFont.getHeight() + 4);
    // Two rows of text plus 16 pixels of frame, so layoutDialogLines always gets (dialogHeight -
    // 16) / rowHeight = 2 visible lines.
    dialogHeight = (byte)(rowHeight * 2 + 16);
    blinkTick = 0;
    // The scene must exist before setScreen and before the thread starts, because both the tick
    // loop and setScreen(6) call into it. The thread is started last so that every field is set
    // before the first tick.
    scene = new GameScene(this);
    setScreen((byte)0);
    startThread();
  }
  
  /**
   * Integer.MIN_VALUE comes back unchanged and negative, because its negation overflows.
   */
  public final int abs(int paramInt)
  {
    if (paramInt >= 0) {
      return paramInt;
    }
    return -paramInt;
  }
  
  public final int min(int paramInt1, int paramInt2)
  {
    if (paramInt1 < paramInt2) {
      return paramInt1;
    }
    return paramInt2;
  }
  
  public final int max(int paramInt1, int paramInt2)
  {
    if (paramInt1 > paramInt2) {
      return paramInt1;
    }
    return paramInt2;
  }
  
  /**
   * Loads "/<name>.png". On any failure it falls back to the blank image, which may itself be
   * null.
   */
  public final Image loadImage(String paramString)
  {
    try
    {
      StringBuffer localStringBuffer = new StringBuffer();
      localStringBuffer.append("/");
      localStringBuffer.append(paramString);
      localStringBuffer.append(".png");
      return Image.createImage(localStringBuffer.toString());
    }
    catch (Exception localException) {}
    return emptyImage();
  }
  
  /**
   * InputStream.skip may pass over fewer bytes than asked, so this repeats it, reading a byte
   * whenever it passes over none. A stream that ends first throws EOFException.
   */
  public final void skipFully(InputStream paramInputStream, int paramInt)
    throws IOException
  {
    while (paramInt > 0)
    {
      int i = (int)paramInputStream.skip(paramInt);
      if (i <= 0)
      {
        if (paramInputStream.read() < 0) {
          throw new EOFException();
        }
        i = 1;
      }
      paramInt -= i;
    }
  }
  
  /**
   * Slices sprite paramInt out of the packed /res.png by skipping to its offset and reading its
   * size in bytes. Any exception, including a missing resource or an index outside the tables,
   * prints a trace and returns null rather than a blank image.
   */
  public final Image loadImage(int paramInt)
  {
    InputStream localInputStream = getClass().getResourceAsStream("/res.png");
    try
    {
      skipFully(localInputStream, imageOffsets[paramInt]);
      int i = imageSizes[paramInt];
      byte[] arrayOfByte = new byte[i];
      new DataInputStream(localInputStream).readFully(arrayOfByte);
      localInputStream.close();
      return Image.createImage(arrayOfByte, 0, i);
    }
    catch (Exception localException)
    {
      localException.printStackTrace();
    }
    return null;
  }
  
  /**
   * Shared blank image used in place of released or missing images. Returns null if even this
   * cannot be loaded.
   */
  public final Image emptyImage()
  {
    try
    {
      return Image.createImage("/zero.png");
    }
    catch (Exception localException) {}
    return null;
  }
  
  /**
   * Runs the corner test in both directions, which catches the case where one rectangle lies
   * wholly inside the other. Arguments are x, y, width, height for each rectangle.
   */
  public final boolean rectsIntersect(int paramInt1, int paramInt2, int paramInt3, int paramInt4, int paramInt5, int paramInt6, int paramInt7, int paramInt8)
  {
    if (rectOverlap(paramInt1, paramInt2, paramInt3, paramInt4, paramInt5, paramInt6, paramInt7, paramInt8)) {
      return true;
    }
    if (rectOverlap(paramInt5, paramInt6, paramInt7, paramInt8, paramInt1, paramInt2, paramInt3, paramInt4)) {
      return true;
    }
    return false;
  }
  
  // True when any corner of the first rectangle lies inside the second one.
  public final boolean rectOverlap(int paramInt1, int paramInt2, int paramInt3, int paramInt4, int paramInt5, int paramInt6, int paramInt7, int paramInt8)
  {
    // Corner tests use inclusive edges, so rectangles that only touch count as overlapping. Only
    // corners are tested, so two rectangles that cross like a plus sign, with no corner inside the
    // other, are not reported.
    if ((paramInt1 >= paramInt5 & paramInt1 <= paramInt5 + paramInt7) & (paramInt2 >= paramInt6) & (paramInt2 <= paramInt6 + paramInt8)) {
      return true;
    }
    if ((paramInt1 + paramInt3 >= paramInt5 & paramInt1 + paramInt3 <= paramInt5 + paramInt7) & (paramInt2 >= paramInt6) & (paramInt2 <= paramInt6 + paramInt8)) {
      return true;
    }
    if ((paramInt1 >= paramInt5 & paramInt1 <= paramInt5 + paramInt7) & (paramInt2 + paramInt4 >= paramInt6) & (paramInt2 + paramInt4 <= paramInt6 + paramInt8)) {
      return true;
    }
    if ((paramInt1 + paramInt3 >= paramInt5 & paramInt1 + paramInt3 <= paramInt5 + paramInt7) & (paramInt2 + paramInt4 >= paramInt6) & (paramInt2 + paramInt4 <= paramInt6 + paramInt8)) {
      return true;
    }
    return false;
  }
  
  // Random value in the range 0..paramInt inclusive.
  public final int randomInt(int paramInt)
  {
    // nextInt() can be negative and Java's % keeps the sign, so the first remainder lies in -n..n;
    // adding n+1 and taking % again folds it into 0..n. Example with paramInt 5 and nextInt -13:
    // -13 % 6 = -1, then (-1 + 6) % 6 = 5. paramInt must be at least 0, since -1 makes the divisor
    // zero.
    return (random.nextInt() % (paramInt + 1) + (paramInt + 1)) % (paramInt + 1);
  }
  
  public final void drawFrame(Graphics paramGraphics, int paramInt1, int paramInt2, int paramInt3, int paramInt4)
  {
    // Draws four one-pixel outlines, inset 4 to 1 pixels from the edge. Each later one is drawn
    // one pixel further out.
    int i = 5251072;
    int j = 12079104;
    int k = 15769600;
    int m = 16297984;
    paramGraphics.setColor(i);
    paramGraphics.drawRect(paramInt1 + 4, paramInt2 + 4, paramInt3 - 8 - 1, paramInt4 - 8 - 1);
    paramGraphics.setColor(j);
    paramGraphics.drawRect(paramInt1 + 3, paramInt2 + 3, paramInt3 - 6 - 1, paramInt4 - 6 - 1);
    paramGraphics.setColor(k);
    paramGraphics.drawRect(paramInt1 + 2, paramInt2 + 2, paramInt3 - 4 - 1, paramInt4 - 4 - 1);
    paramGraphics.setColor(m);
    paramGraphics.drawRect(paramInt1 + 1, paramInt2 + 1, paramInt3 - 2 - 1, paramInt4 - 2 - 1);
    // cornerImage is read as a 16x16 sheet. Each 8x8 clip window shows one quadrant: drawing 8 px
    // left or up of the clip exposes the right or bottom half. The clip is left on the last
    // corner, so callers reset it before drawing more.
    paramGraphics.setClip(paramInt1, paramInt2, 8, 8);
    paramGraphics.drawImage(cornerImage, paramInt1, paramInt2, 20);
    paramGraphics.setClip(paramInt1 + paramInt3 - 8, paramInt2, 8, 8);
    paramGraphics.drawImage(cornerImage, paramInt1 + paramInt3 - 8 - 8, paramInt2, 20);
    paramGraphics.setClip(paramInt1, paramInt2 + paramInt4 - 8, 8, 8);
    paramGraphics.drawImage(cornerImage, paramInt1, paramInt2 + paramInt4 - 8 - 8, 20);
    paramGraphics.setClip(paramInt1 + paramInt3 - 8, paramInt2 + paramInt4 - 8, 8, 8);
    paramGraphics.drawImage(cornerImage, paramInt1 + paramInt3 - 8 - 8, paramInt2 + paramInt4 - 8 - 8, 20);
  }
  
  private void resetDialogScroll()
  {
    dialogIndex = 0;
    lineScroll = 0;
    layoutDialogLines();
  }
  
  /**
   * Clears any pending key so the key that opened the dialog does not also advance it. State 3
   * shows the dialog, and returnState is where play resumes when it ends.
   */
  public final void startDialogLine(String[][] paramArrayOfString, byte paramByte)
  {
    GameScene.pendingKey = GameScene.NO_KEY;
    GameScene.keyPending = false;
    dialogs = paramArrayOfString;
    GameScene.state = 3;
    GameScene.returnState = paramByte;
    resetDialogScroll();
  }
  
  /**
   * Wraps a single string as a one-entry dialog with the empty speaker.
   */
  public final void startDialogLine(String paramString, byte paramByte)
  {
    GameScene.pendingKey = GameScene.NO_KEY;
    GameScene.keyPending = false;
    dialogs = new String[1][2];
    dialogs[0][0] = emptySpeaker;
    dialogs[0][1] = paramString;
    GameScene.state = 3;
    GameScene.returnState = paramByte;
    resetDialogScroll();
  }
  
  // Wraps the current dialog text into lines; '$' forces a line break.
  private void layoutDialogLines()
  {
    dialogVisibleLines = (byte)((dialogHeight - 16) / rowHeight);
    lines.removeAllElements();
    int i = 0;
    // Each pass emits one line. A "$$" pair gives an empty line, because the loop stops on the
    // second '$' without consuming anything.
    int j = dialogs[dialogIndex][1].length();
    while (i < j)
    {
      int k = i;
      int m;
      // Adds glyph widths until the running width reaches 168, the text ends, or a '$' is hit. If
      // the last character pushed the width past 152, it is handed back to the next line. With
      // 12-pixel glyphs the loop stops at 168 after 14 characters, and 13 are kept, 156 wide.
      for (m = 0; (m < 168) && (i < j) && (dialogs[dialogIndex][1].charAt(i) != '$'); i++) {
        m += baseFont.charWidth(dialogs[dialogIndex][1].charAt(i));
      }
      if (m > 152) {
        i--;
      }
      lines.addElement(dialogs[dialogIndex][1].substring(k, i));
      if ((i < j) && (dialogs[dialogIndex][1].charAt(i) == '$')) {
        i++;
      }
    }
  }
  
  /**
   * True on the last page of the last dialog entry. The blinking down arrow is hidden then.
   */
  public final boolean isDialogFinished()
  {
    boolean bool = false;
    if ((lineScroll + dialogVisibleLines >= lines.size()) && (dialogIndex + 1 == dialogs.length)) {
      bool = true;
    }
    return bool;
  }
  
  public final void paintDialog(Graphics paramGraphics)
  {
    // blinkTick cycles from 0 to 9. The arrow shows on ticks 5 to 9, which is half of every second
    // at 10 ticks per second.
    blinkTick += 1;
    if (blinkTick > 9) {
      blinkTick = 0;
    }
    paramGraphics.setClip(0, 208 - dialogHeight, 176, dialogHeight);
    paramGraphics.setColor(0);
    paramGraphics.fillRect(0, 208 - dialogHeight, 176, dialogHeight);
    paramGraphics.setClip(0, 208 - dialogHeight, 176, dialogHeight);
    paramGraphics.setColor(16777215);
    paramGraphics.setFont(baseFont);
    for (int i = 0; (i < dialogVisibleLines) && (i + lineScroll < lines.size()); i++)
    {
      int j = 208 - dialogHeight + 10 + i * rowHeight;
      paramGraphics.drawString((String)lines.elementAt(lineScroll + i), 8, j, 20);
    }
    int k = 208 - dialogHeight;
    int m = 0;
    drawFrame(paramGraphics, m, k, 176, dialogHeight);
    if ((blinkTick > 4) && (!isDialogFinished()))
    {
      paramGraphics.setClip(0, 0, 176, 208);
      paramGraphics.drawImage(downArrowImage, 88, 205, 33);
    }
  }
  
  public final boolean handleDialogKey(int paramInt)
  {
    GameScene.pendingKey = GameScene.NO_KEY;
    GameScene.keyPending = false;
    if (paramInt == GameScene.NO_KEY) {
      return false;
    }
    switch (paramInt)
    {
    default: 
      return false;
    case 1: 
    case 50: 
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
  
  public final void openTextView()
  {
    scrollTop = 0;
    buildInfoLines();
  }
  
  public final void handleTextKey()
  {
    switch (GameScene.pendingKey)
    {
    default: 
      break;
    case -7: 
    case 8: 
    case 53: 
      leaveScreen((byte)4);
      setScreen((byte)1);
      break;
    case 1: 
    case 50: 
      if (scrollTop > 0) {
        scrollTop = ((byte)(scrollTop - 1));
      }
      break;
    case 6: 
    case 56: 
      if (scrollTop + visibleLines < lines.size()) {
        scrollTop = ((byte)(scrollTop + 1));
      }
      break;
    }
    // The key is only cleared after release, so holding up or down keeps scrolling one line per
    // tick.
    if (!GameScene.keyPending) {
      GameScene.pendingKey = GameScene.NO_KEY;
    }
  }
  
  public final void buildInfoLines()
  {
    lines.removeAllElements();
    String str = "";
    switch (infoType)
    {
    case 4: 
      str = helpText;
      break;
    case 5: 
      str = aboutText;
    }
    int i = 0;
    int j = str.length();
    while (i < j)
    {
      int k = i;
      int m;
      // Same wrap rule as the dialog, but the limit is textWidth and the font is smallFont. A
      // glyph that pushes the width past textWidth is pushed to the next line.
      for (m = 0; (m < textWidth) && (i < j) && (str.charAt(i) != '$'); i++) {
        m += smallFont.charWidth(str.charAt(i));
      }
      if (m > textWidth) {
        i--;
      }
      lines.addElement(str.substring(k, i));
      if ((i < j) && (str.charAt(i) == '$')) {
        i++;
      }
    }
  }
  
  public final void paintInfoView(Graphics paramGraphics)
  {
    paramGraphics.setColor(0);
    paramGraphics.fillRect(0, 0, 176, 208);
    paramGraphics.setColor(16777215);
    paramGraphics.setFont(smallFont);
    switch (infoType)
    {
    case 4: 
      paramGraphics.drawString(helpTitle, 88, listY - smallFont.getHeight() >> 1, 17);
      break;
    case 5: 
      paramGraphics.drawString(aboutTitle, 88, listY - smallFont.getHeight() >> 1, 17);
      break;
    }
    for (int i = 0; (i < visibleLines) && (i + scrollTop < lines.size()); i++) {
      paramGraphics.drawString((String)lines.elementAt(scrollTop + i), listX, listY + lineHeight * i, 20);
    }
    if (lines.size() > visibleLines)
    {
      short s1 = listHeight;
      int j = 176 - (listX >> 1) - 2;
      short s2 = listY;
      // The thumb's position and length are proportional to scrollTop and to the visible share.
      // Example with 30 lines, 11 visible, scrollTop 5 and listHeight 154: the thumb starts
      // 154*5/30 = 25 px down and is 154*16/30 - 25 = 57 px long, using integer division.
      int k = s2 + s1 * scrollTop / lines.size();
      int m = s2 + s1 * (visibleLines + scrollTop) / lines.size() - k;
      paramGraphics.drawRect(j, s2 - 1, 4, s1 + 1);
      paramGraphics.fillRect(j, k, 4, m);
      paramGraphics.drawLine(j + 2, s2 - 5, j + 2, s2 - 5);
      paramGraphics.drawLine(j + 1, s2 - 4, j + 3, s2 - 4);
      paramGraphics.drawLine(j + 0, s2 - 3, j + 4, s2 - 3);
      paramGraphics.drawLine(j + 0, s2 + s1 + 2, j + 4, s2 + s1 + 2);
      paramGraphics.drawLine(j + 1, s2 + s1 + 3, j + 3, s2 + s1 + 3);
      paramGraphics.drawLine(j + 2, s2 + s1 + 4, j + 2, s2 + s1 + 4);
    }
    drawSoftKeys(paramGraphics, GameScene.NO_KEY, -7);
  }
  
  public final void setupTextList(String paramString, int paramInt1, int paramInt2, int paramInt3, int paramInt4)
  {
    // Re-derives the layout for a panel of width paramInt3 and height paramInt4. Unlike
    // initialize, listY has no extra lineHeight term. This overwrites the fields the help and
    // about view also uses.
    visibleLines = ((byte)(paramInt4 / lineHeight - 3));
    textWidth = ((short)(paramInt3 - 22));
    listHeight = ((short)(lineHeight * visibleLines));
    listX = ((short)(paramInt3 - textWidth >> 1));
    listY = ((short)(paramInt4 - listHeight >> 1));
    scrollTop = 0;
    splitTextLines(paramString);
  }
  
  public final void handleListKey(int paramInt)
  {
    switch (paramInt)
    {
    default: 
      break;
    case 1: 
    case 50: 
      if (scrollTop > 0) {
        scrollTop = ((byte)(scrollTop - 1));
      }
      break;
    case 6: 
    case 56: 
      if (scrollTop + visibleLines < lines.size()) {
        scrollTop = ((byte)(scrollTop + 1));
      }
      break;
    }
    if (!GameScene.keyPending) {
      GameScene.pendingKey = GameScene.NO_KEY;
    }
  }
  
  private void splitTextLines(String paramString)
  {
    lines.removeAllElements();
    int i = 0;
    int j = paramString.length();
    while (i < j)
    {
      int k = i;
      int m;
      for (m = 0; (m < textWidth) && (i < j) && (paramString.charAt(i) != '$'); i++) {
        m += smallFont.charWidth(paramString.charAt(i));
      }
      if (m > textWidth) {
        i--;
      }
      lines.addElement(paramString.substring(k, i));
      if ((i < j) && (paramString.charAt(i) == '$')) {
        i++;
      }
    }
  }
  
  public final void drawTextList(Graphics paramGraphics)
  {
    paramGraphics.setColor(0);
    paramGraphics.fillRect(0, 0, 176, 208);
    paramGraphics.setColor(16777215);
    paramGraphics.setFont(smallFont);
    for (int i = 0; (i < visibleLines) && (i + scrollTop < lines.size()); i++) {
      paramGraphics.drawString((String)lines.elementAt(scrollTop + i), listX, listY + lineHeight * i, 20);
    }
    if (lines.size() > visibleLines)
    {
      short s1 = listHeight;
      int j = 176 - (listX >> 1) - 2;
      short s2 = listY;
      int k = s2 + s1 * scrollTop / lines.size();
      int m = s2 + s1 * (visibleLines + scrollTop) / lines.size() - k;
      paramGraphics.drawRect(j, s2 - 1, 4, s1 + 1);
      paramGraphics.fillRect(j, k, 4, m);
      paramGraphics.setColor(0);
      paramGraphics.drawLine(j - 1, k, j + 4 + 2, k);
      paramGraphics.drawLine(j - 1, k + m, j + 4 + 2, k + m);
      paramGraphics.setColor(16777215);
      paramGraphics.drawLine(j, k - 1, j + 4, k - 1);
      paramGraphics.drawLine(j, k + m + 1, j + 4, k + m + 1);
    }
  }
  
  /**
   * The right soft key, the left soft key, FIRE and '5' all return to returnState and clear the
   * pending key.
   */
  public final void handleBackKey(int paramInt)
  {
    switch (paramInt)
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
  
  public final void paintConfirmBox(Graphics paramGraphics)
  {
    paramGraphics.setClip(0, 0, 176, 208);
    paramGraphics.setFont(smallFont);
    paramGraphics.setColor(0);
    int i = 3;
    int j = 0;
    int k = 8;
    // Counts wrapped rows before drawing, starting from 3 rows so the box has room for the choice
    // row. A row breaks once the x position passes 160, checked before each character is placed.
    for (int m = 0; m < confirmText.length(); m++){
      if (k > 160)
      {
        k = 8;
        i++;
      }
      char c = confirmText.charAt(m);
      k += smallFont.charWidth(c);
    }
    paramGraphics.fillRect(0, 208 - lineHeight * i >> 1, 176, lineHeight * i);
    paramGraphics.setColor(16777215);
    k = 8;
    int n = (208 - lineHeight * i >> 1) + (lineHeight >> 1);
    for (int i1 = 0; i1 < confirmText.length(); i1++)
    {
      if (k > 160)
      {
        k = 8;
        n += lineHeight;
      }
      char c1 = confirmText.charAt(i1);
      paramGraphics.drawChar(c1, k, n, 20);
      k += smallFont.charWidth(c1);
    }
    int i2 = n + lineHeight + (lineHeight >> 1) - 3;
    if (dialogChoice == 0)
    {
      paramGraphics.drawString("\u662f", 2, i2, 20);
      paramGraphics.drawString("\u5426", 173, i2, 24);
    }
  }
  
  public final void setScreen(byte paramByte)
  {
    // infoType is written before the switch because openTextView reads it to choose the help or
    // about text.
    infoType = paramByte;
    GameScene.pendingKey = GameScene.NO_KEY;
    // Loads the images the target screen paints. leaveScreen swaps them back to the blank image.
    // Case 6 falls through into empty cases.
    switch (paramByte)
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
    screen = paramByte;
  }
  
  public final void leaveScreen(byte paramByte)
  {
    // Marks no active screen, so the tick loop and paint skip all screen work until setScreen or
    // enterScreen sets a new one.
    screen = -1;
    GameScene.pendingKey = GameScene.NO_KEY;
    switch (paramByte)
    {
    case 0: 
      logoImage = emptyImage();
      splashSubImage = emptyImage();
      break;
    case 1: 
      arrowsImage = emptyImage();
      titleImage = emptyImage();
      break;
    // Leaving the game screen stops sound. The fall-through into the empty cases has no effect.
    case 6: 
      MyMIDlet.instance.stopSound();
    case 2: 
    case 3: 
    case 4: 
    case 5: 
    }
  }
  
  /**
   * Differs from setScreen for screen 6: this path calls startGame, while setScreen(6) calls
   * resetState.
   */
  public final void enterScreen(byte paramByte)
  {
    infoType = paramByte;
    GameScene.pendingKey = GameScene.NO_KEY;
    switch (paramByte)
    {
    case 6: 
      scene.startGame();
    case 2: 
    case 3: 
    case 4: 
    case 5: 
    }
    screen = paramByte;
  }
  
  /**
   * Steps by 2 and reports completion once fadeStep reaches 14, so a run starting from 0 takes 7
   * calls. fadeStep is never reset here.
   */
  public final boolean advanceFade()
  {
    boolean bool = false;
    fadeStep += 2;
    if (fadeStep >= 14) {
      bool = true;
    }
    return bool;
  }
  
  public final void paintFadeTiles(Graphics paramGraphics)
  {
    paramGraphics.setClip(0, 0, 176, 208);
    paramGraphics.setColor(0);
    // Each 24x24 cell gets a black square growing from its centre. At fadeStep 12 the offset is 0
    // and the square is 24 wide, covering the cell. At 14 the squares overlap by 2 px on each
    // side.
    int i = 12 - fadeStep;
    for (int j = 0; j < 176; j += 24) {
      for (int k = 0; k < 208; k += 24) {
        paramGraphics.fillRect(j + i, k + i, fadeStep << 1, fadeStep << 1);
      }
    }
  }
  
  /**
   * Fixed 100 ms tick, about 10 updates per second. l1 starts at 0, so the first tick runs at
   * once. Any exception ends the loop, and with it all updates and repaints.
   */
  public final void run()
  {
    int i = 100;
    long l1 = 0L;
    try
    {
      for (;;)
      {
        Thread.yield();
        long l2 = System.currentTimeMillis() - l1;
        if (l2 >= i)
        {
          l1 = System.currentTimeMillis();
          switch (screen)
          {
          default: 
            break;
          case 0: 
            // The first 50 ticks (about 5 s) show the logo, ticks 50 to 79 (about 3 s) show the
            // second splash, and then the menu opens. Any key skips straight to the menu.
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
          repaint();
          serviceRepaints();
        }
      }
    }
    catch (Exception localException)
    {
      localException.printStackTrace();
    }
  }
  
  public final void startThread()
  {
    Thread localThread = new Thread(this);
    localThread.start();
  }
  
  /**
   * Soft keys (-6, -7), digits 0 to 9 (48 to 57), '*' (42) and '#' (35) are kept as raw codes.
   * Every other key becomes a MIDP game action: UP 1, LEFT 2, RIGHT 5, DOWN 6, FIRE 8. 8888 is the
   * "no key" sentinel and matches none of these.
   */
  public final void keyPressed(int paramInt)
  {
    if (GameScene.loading) {
      return;
    }
    switch (paramInt)
    {
    default: 
      GameScene.pendingKey = getGameAction(paramInt);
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
      GameScene.pendingKey = paramInt;
    }
    // Stays true until release. Handlers that clear pendingKey only when this is false make held
    // keys repeat once per tick.
    GameScene.keyPending = true;
  }
  
  public final void keyReleased(int paramInt)
  {
    GameScene.keyPending = false;
  }
  
  public final void paint(Graphics paramGraphics)
  {
    if (GameScene.loading)
    {
      paramGraphics.setColor(0);
      paramGraphics.fillRect(0, 0, 176, 208);
      paramGraphics.drawImage(loadingImage, 88, 104, 3);
      return;
    }
    switch (screen)
    {
    default: 
      break;
    case 0: 
      paintSplash(paramGraphics);
      break;
    case 1: 
      paintMenu(paramGraphics);
      break;
    case 2: 
      paintOptions(paramGraphics);
      break;
    case 6: 
      scene.paint(paramGraphics);
      break;
    case 4: 
    case 5: 
      paintInfoView(paramGraphics);
    }
  }
  
  /**
   * Swaps in the in-game dialog corner and arrow art. It sets screen directly, so neither
   * resetState nor startGame runs and infoType is left as it was.
   */
  public final void startGameScene()
  {
    cornerImage = loadImage("dialogcorner");
    downArrowImage = loadImage("ard");
    scene.openLoadScreen();
    screen = 6;
  }
  
  /**
   * Called when the canvas is hidden. During play it stops sound and pauses, except in scene
   * states 11 and 2.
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
  
  public final void paintSplash(Graphics paramGraphics)
  {
    switch (splashPhase)
    {
    case 0: 
      paramGraphics.setColor(16777215);
      paramGraphics.fillRect(0, 0, 176, 208);
      paramGraphics.drawImage(logoImage, 88, 104, 3);
      break;
    case 1: 
      paramGraphics.setColor(16777215);
      paramGraphics.fillRect(0, 0, 176, 208);
      paramGraphics.drawImage(splashSubImage, 88, 104, 3);
    case 2: 
    }
    drawSoftKeys(paramGraphics, GameScene.NO_KEY, GameScene.NO_KEY);
  }
  
  private void handleSplashKey()
  {
    int i = GameScene.pendingKey;
    GameScene.pendingKey = GameScene.NO_KEY;
    GameScene.keyPending = false;
    if (i != GameScene.NO_KEY)
    {
      leaveScreen((byte)0);
      setScreen((byte)1);
    }
  }
  
  private void handleMenuKey()
  {
    int i = GameScene.pendingKey;
    GameScene.pendingKey = GameScene.NO_KEY;
    GameScene.keyPending = false;
    switch (i)
    {
    case 1: 
    case 3: 
    case 4: 
    case 7: 
    default: 
      break;
    case 2: 
      if (GameScene.gameEnded) {
        // Adding length - 1 before the modulo keeps the left move non-negative: from index 0 with
        // 6 entries it wraps to 5. After the game has ended, the longer order is used, which adds
        // action 1.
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
  
  private void runMenuAction(byte paramByte)
  {
    switch (paramByte)
    {
    case 0: 
      leaveScreen((byte)1);
      setScreen((byte)6);
      break;
    case 1: 
      leaveScreen((byte)1);
      // The loading flag makes paint draw only the loading image and makes keyPressed drop keys.
      // The forced repaint shows that image before the blocking enterScreen call runs.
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
  
  public final void paintMenu(Graphics paramGraphics)
  {
    paramGraphics.setColor(0);
    paramGraphics.fillRect(0, 0, 176, 208);
    paramGraphics.drawImage(titleImage, 0, 0, 20);
    paramGraphics.setClip(0, 0, 176, 208);
    int i = 0;
    int j;
    if (GameScene.gameEnded) {
      j = menuOrderAlt[menuIndex];
    } else {
      j = menuOrder[menuIndex];
    }
    drawMenuTitle(paramGraphics, j, cursorX, cursorY);
    paramGraphics.setClip(cursorX - 9 - 12 - arrowOffset, cursorY + 3, 9, 9);
    paramGraphics.drawImage(arrowsImage, cursorX - 9 - 12 - arrowOffset, cursorY + 3, 20);
    paramGraphics.setClip(cursorX + 50 + 13 + arrowOffset, cursorY + 3, 9, 9);
    paramGraphics.drawImage(arrowsImage, cursorX + 50 + 13 - 9 + arrowOffset, cursorY + 3, 20);
    drawSoftKeys(paramGraphics, -6, GameScene.NO_KEY);
  }
  
  private void drawMenuTitle(Graphics paramGraphics, int paramInt1, int paramInt2, int paramInt3)
  {
    paramGraphics.setClip(0, 0, 176, 208);
    paramGraphics.setFont(smallFont);
    paramGraphics.setColor(16777215);
    paramGraphics.drawString(menuItems[paramInt1], 88, paramInt3, 17);
  }
  
  private void handleOptionKey()
  {
    int i = GameScene.pendingKey;
    GameScene.pendingKey = GameScene.NO_KEY;
    GameScene.keyPending = false;
    switch (i)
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
  
  public final void paintOptions(Graphics paramGraphics)
  {
    paramGraphics.setColor(0);
    paramGraphics.fillRect(0, 0, 176, 208);
    paramGraphics.setColor(16777215);
    paramGraphics.setFont(smallFont);
    if (MyMIDlet.soundOn) {
      paramGraphics.drawString(soundOnText, 88, 104 - lineHeight, 17);
    } else {
      paramGraphics.drawString(soundOffText, 88, 104 - lineHeight, 17);
    }
    // The cursor sits 4 px left of a seven-glyph-wide block centred on the screen. Its row follows
    // selectedOption.
    int i = 176 - smallFont.charWidth('\u4f60') * 7 >> 1;
    int j = 104 - lineHeight + lineHeight * selectedOption + (lineHeight - 4 >> 1);
    i -= 4;
    paramGraphics.setColor(16777215);
    paramGraphics.drawLine(i + 0, j - 4, i + 0, j + 4);
    paramGraphics.drawLine(i + 1, j - 3, i + 1, j + 3);
    paramGraphics.drawLine(i + 2, j - 2, i + 2, j + 2);
    paramGraphics.drawLine(i + 3, j - 1, i + 3, j + 1);
    drawSoftKeys(paramGraphics, -6, -7);
  }
  
  public final void drawSoftKeys(Graphics paramGraphics, int paramInt1, int paramInt2)
  {
    drawSoftKeyIcon(paramGraphics, paramInt1);
    drawSoftKeyIcon(paramGraphics, paramInt2);
  }
  
  /**
   * -6 draws the OK icon bottom-left and -7 draws the back icon bottom-right. Any other code, such
   * as 8888, draws nothing.
   */
  private void drawSoftKeyIcon(Graphics paramGraphics, int paramInt)
  {
    if ((paramInt == -6) || (paramInt == -6) || (paramInt == -6))
    {
      paramGraphics.setClip(0, 0, 176, 208);
      paramGraphics.drawImage(okIcon, 2, 205, 36);
      return;
    }
    if (paramInt == -7)
    {
      paramGraphics.setClip(0, 0, 176, 208);
      paramGraphics.drawImage(backIcon, 173, 205, 40);
    }
  }
}
