/*
 * Drives the game's frame loop and screen state machine. run() calls processFrame once per frame
 * and sleeps out the rest of frameDelay. processFrame does one of three things: it enters a
 * pending state through enterState, it advances the loading bar until loadDone, or it calls
 * drawState, which renders the current screen and then hands input to updateState. A screen is
 * left by calling leaveState to release its images and then GameCanvas.setState; transitions that
 * need new images pass 4 as the second argument, and processFrame handles a state of 4 by calling
 * enterState. All state is static and shared across screens: bounds arrays hold x, y, width and
 * height, hookStats holds the hook and its boosts, and fishData holds one row per fish slot.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

public final class GameController implements Runnable {
   /**
    * Names for the four positions of the bounds arrays below: 0 is x, 1 is y, 2 is width and 3 is
    * height. This matches how enterState fills the arrays from image sizes and how drawState
    * passes them to drawSprite.
    */
   public static int slotCount = 4;
   public static int idxX = 0;
   public static int idxY = 1;
   public static int idxWidth = 2;
   public static int idxHeight = 3;
   /**
    * Created on first use by loadMusic. It is kept until the settings screen turns music off,
    * which stops it and drops the reference.
    */
   public static Player musicPlayer = null;
   /**
    * musicEnabled is the value the settings screen shows and toggles, and musicSaved holds the
    * last confirmed choice. Confirming copies musicEnabled into musicSaved and backing out copies
    * it back, so a toggle that is not confirmed is undone.
    */
   public static boolean musicSaved = false;
   public static boolean musicEnabled = false;
   public static byte[] recordBuffer = new byte[16];
   /**
    * monthLabel, currentDay and dayLabel are joined into dateText when the day screen (state 24)
    * is entered. currentDay starts at 1 and advanceDay raises it by one per day.
    */
   public static String monthLabel = "2月";
   public static int currentDay = 1;
   /**
    * Index into weekdayNames, advanced together with currentDay and wrapped from 6 back to 0. A
    * new game resets it to 3.
    */
   public static int weekdayIndex = 3;
   public static String dayLabel = "日";
   public static String dateText = null;
   public static String[] weekdayNames = new String[]{
      "星期一", "星期二", "星期三", "星期四", "星期五", "星期六", "星期日"
   };
   /**
    * Affection points per recipient, indexed by hookStats[idxRecipient] (0 to 2). buyGift adds to
    * them and caps them at 200, levelForPoints turns them into a level, and enterState turns them
    * into a portrait tier.
    */
   public static int[] recipientPoints = new int[3];
   /**
    * Set to 1 for each recipient whose points reached 200 when a day past 28 ends, otherwise to 0.
    * The end-of-month flow in states 22 and 25 reads them to decide which recipient's ending comes
    * next.
    */
   public static int[] recipientFlags = new int[3];
   public static String[] giftMessages;

   static {
      // Options of the day menu (state 25): entries 0 to 2 pick a gift recipient and open the gift
      // shop, and entry 3 ends the day. The array's length also sets where menuSelection wraps.
      giftMessages = new String[]{"给莫里卡送礼物", "给玲子送礼物", "给璐娜送礼物", "养精蓄锐，准备出海"};
   }

   /**
    * Layout rectangles, each holding x, y, width and height. enterState fills them for the screen
    * being entered and drawState reads them back, so their values only hold for the current
    * screen.
    */
   public static int[] dateBounds = new int[4];
   public static int[] weekdayBounds = new int[4];
   public static int[] slotPositionsA = new int[4];
   public static int[] slotPositionsB = new int[4];
   public static int[] slotPositionsC = new int[4];
   public static int[] slotSizes = new int[4];
   public static int[] frameBounds = new int[4];
   public static int[] panelBounds = new int[4];
   /**
    * Horizontal distance between the three recipient panels in state 25, which is one third of the
    * screen width.
    */
   public static int panelGap = 0;
   public static int[] buttonBounds = new int[4];
   public static int buttonGap = 0;
   public static int[] coinBounds = new int[4];
   /**
    * Highlighted entry of the day menu, 0 to 3, reset to 0 each time state 25 is entered.
    */
   public static int menuSelection = 0;
   /**
    * Level of the current recipient when the gift shop was opened or a popup was last shown. A
    * purchase that moves levelForPoints away from this value opens the level-up popup (state 22).
    */
   public static int lastLevel = 0;
   /**
    * Points added by the last gift, shown beside a rising coin while gainTimer counts down from
    * gainTimerMax frames. A new purchase is refused while the timer is above zero.
    */
   public static int lastGain = 0;
   public static int gainTimer = 0;
   public static int gainTimerMax = 6;
   /**
    * Image sheet of the current recipient's portrait: 22 + recipient * 3 + tier. The tier is 0
    * below 99 points, 1 below 200 and 2 otherwise. leaveState disposes the sheet named by this
    * value when states 17 or 22 end.
    */
   public static int pageId = 1;
   /**
    * Used by the level-up popup (state 22). popupBounds[3] is the height of the portrait area,
    * which grows by 8 per frame. popupOffset[1] is the top of the text panel as it slides up from
    * the bottom of the screen.
    */
   public static int[] popupBounds = new int[4];
   public static int[] popupOffset = new int[4];
   /**
    * Texts of the coin offer (state 13). The constructor rebuilds entries 1 and 2 with the prices
    * appMIDlet.smsService gives for ids 101 and 100.
    */
   public static String[] shopPrompts = new String[]{"您金币不够:", "只需一元马上获得1000金币", "三元立刻获得5000金币"};
   /**
    * offerBounds is the offer panel at the bottom of the screen, six font lines tall.
    * offerIconBounds only holds the width of sheet 36, which indents the option text.
    */
   public static int[] offerBounds = new int[4];
   public static int[] offerIconBounds = new int[4];
   /**
    * Selected option of the coin offer, 0 or 1, wrapping in both directions. Option 0 requests fee
    * id 2 and adds 1000 coins; option 1 requests fee id 1 and adds 5000.
    */
   public static int helpSelection = 1;
   /**
    * Loading bar state. loadProgress runs from 0 towards loadTotal. enterState adds fixed steps
    * while it loads, then sets loadStep to a fifth of what is left and sets loadReady. From then
    * on each drawLoadingBar call adds loadStep until less than a step is left, and then loadDone
    * is set.
    */
   public static int loadProgress = 0;
   public static int loadTotal = 100;
   public static int loadStep = 0;
   public static boolean loadDone = false;
   public static boolean loadReady = false;
   /**
    * Pixels the slider moves per unit of loadProgress: the bar image width divided by loadTotal,
    * using integer division.
    */
   public static int progressUnit = 0;
   public static int[] barBounds = new int[4];
   public static int[] sliderBounds = new int[4];
   /**
    * Help and story layout. In state 10, helpImage holds the whole help text rendered once,
    * helpScrollY is how far that image is shifted up, and helpScrollThumb is the scrollbar thumb,
    * which moves by helpScrollStep per line scrolled. State 23 reuses helpPanelBounds,
    * helpTextRect and helpImage for the scrolling story.
    */
   public static int[] helpPanelBounds = new int[4];
   public static int[] helpTextRect = new int[4];
   public static int[] helpScrollBounds = new int[4];
   public static int helpScrollY = 0;
   public static Image helpImage = null;
   public static int[] helpScrollThumb = new int[4];
   public static int helpScrollStep = 0;
   public static String helpText = null;
   /**
    * The main menu image (sheet 3) holds menuItemCount entries stacked vertically. menuIndex
    * selects which entry shows through the one-entry clip in menuBounds.
    */
   public static int menuItemCount = 5;
   public static int[] menuBounds = new int[4];
   public static int[] menuTitleBounds = new int[4];
   public static int menuIndex = 0;
   /**
    * hookStats holds playerStatCount ints, and the idx constants below name its slots. Slots up to
    * idxReelSpeed describe the boat and line geometry. idxHookRest is the line length at rest and
    * idxStunTimer counts the frames of a stun. idxPowerUp to idxShortEscapeStun and idxSlow hold
    * boosts bought in the tool shop, and idxRecipient selects the current gift recipient.
    */
   public static int playerStatCount = 24;
   public static byte idxBoatX = 0;
   public static byte idxBoatY = 1;
   /**
    * Hook state: 0 rests and swings, 1 drops, 2 reels in, 4 is the stun after a catch and 5 the
    * stun after a fish escaped. The line and hook are not drawn in states 4 and 5.
    */
   public static byte idxHookState = 2;
   public static byte idxLineX1 = 3;
   public static byte idxLineY1 = 4;
   public static byte idxHookX = 5;
   public static byte idxHookY = 6;
   public static byte idxHookW = 7;
   public static byte idxHookH = 8;
   public static byte idxSwing = 9;
   public static byte idxLineLen = 10;
   public static byte idxDropSpeed = 11;
   public static byte idxReelSpeed = 12;
   public static byte idxHookRest = 13;
   public static byte idxStunTimer = 14;
   public static byte idxPowerUp = 15;
   public static byte idxSpeedUp = 16;
   public static byte idxStrength = 17;
   public static byte idxGoldRod = 18;
   public static byte idxLuck = 19;
   public static byte idxShortEscapeStun = 20;
   public static byte idxRecipient = 21;
   public static byte idxSlow = 23;
   /**
    * Line length at which a drop stops and reeling starts. It is read from GameCanvas.screenHeight
    * once, when the class is initialised.
    */
   public static int hookDepthLimit = GameCanvas.screenHeight;
   /**
    * Direction of the resting swing: true while idxSwing counts up towards 28, false while it
    * counts down towards 10.
    */
   public static boolean swingForward = false;
   public static int[] hookStats = new int[playerStatCount];
   /**
    * Sprite of the player's boat, loaded from /hero.dat for state 1. Frame 0 shows at rest, frame
    * 1 when a fish escapes, and frame 2 during the stun after a catch.
    */
   public static Sprite hookSprite = null;
   /**
    * When true, entering state 1 rebuilds fish sprites from the existing fishData and leaves
    * hookStats alone instead of reading a new level; the flag is cleared once used. resumeScreen
    * is the state that the main menu's continue item loads.
    */
   public static boolean resumeSavedGame = false;
   public static byte resumeScreen = 6;
   /**
    * After a save is loaded, this picks the default main menu item: 1 if set, 0 otherwise.
    */
   public static boolean tutorialSeen = false;
   public static int[] giftBounds = new int[4];
   public static int[] boatBounds = new int[4];
   public static int[] hookBounds = new int[4];
   /**
    * Rounds whose score reached the target in levelTargets[1]. The value is passed to loadLevel
    * when a round starts.
    */
   public static int roundsWon = 0;
   /**
    * Milliseconds counted towards the next one-second tick of the round timer. Each frame adds
    * frameDelay, not the measured time.
    */
   public static int fishTick = 0;
   /**
    * Set when the round timer reaches zero; drawState then ends the round and switches to state 8.
    */
   public static boolean levelComplete = false;
   /**
    * score is the player's coin total. pendingScore holds caught value not yet added: drawState
    * moves it into score 10 per frame so the counter visibly counts up, and adds the rest at once
    * when the round ends.
    */
   public static int score = 0;
   public static int pendingScore = 0;
   /**
    * Table read by loadLevel. Entry 0 is replaced by 60 and counts the round's remaining seconds,
    * entry 1 is the target score, and entries 2 to 10 tell whether fish slots 0 to 8 take part in
    * the round (a positive value creates that slot's sprite).
    */
   public static int[] levelTargets = new int[11];
   /**
    * Each fishData row is one fish slot, and the fishIdx constants name its columns. The columns
    * are x, y, width and height for placement, then direction (0 moves left, 1 moves right, 2
    * stays put), speed, mode (0 free, 1 hooked), a frame counter, and a flag that hides the fish
    * while positive.
    */
   public static int fishSlotCount = 9;
   public static Sprite[] fishSprites = null;
   public static int fishFieldCount = 9;
   public static byte fishIdxX = 0;
   public static byte fishIdxY = 1;
   public static byte fishIdxSize = 2;
   public static byte fishIdxSizeY = 3;
   public static byte fishIdxDir = 4;
   public static byte fishIdxSpeed = 5;
   public static byte fishIdxMode = 6;
   public static byte fishIdxTimer = 7;
   public static byte fishIdxCaught = 8;
   public static int[][] fishData = new int[fishSlotCount][fishFieldCount];
   /**
    * Slot of the fish on the hook, or -1 when none. Collision tests only run while it is -1.
    */
   public static int hookedFish = -1;
   public static int scoreX = 0;
   public static int scoreY = 0;
   public static int timerX = 0;
   public static int timerY = 0;
   public static int highlightColor = 65280;
   /**
    * Round-end messages: entry 0 shows when the timer ran out, entry 1 when the round ended with
    * time left.
    */
   public static String[] timeMessages = new String[]{"时间到了!", "你胜利了!"};
   /**
    * Measured when the class is initialised, so GameCanvas.font has to be set before this class is
    * first used.
    */
   public static int[] messageWidths = new int[]{
      GameCanvas.font.stringWidth(timeMessages[0]), GameCanvas.font.stringWidth(timeMessages[1])
   };
   /**
    * Four values per fish slot, read from /fish.bin: [0] is the score for a catch, [1] the stun
    * length after the catch, [2] the stun length after an escape, and [3] a weight that sets reel
    * speed when divided by 10. Both stun lengths are multiplied by 10 to give frames.
    */
   public static int[] fishValues = new int[4 * fishSlotCount];
   public static String[] fishNames = null;
   /**
    * Eight values per tool, read from /tool.bin. Only value 0, the fee id passed to
    * requestPurchase, is read in this class.
    */
   public static int toolCount = 9;
   public static int[] toolLevels = new int[8 * toolCount];
   public static String[] toolNames = null;
   public static String[] toolDescriptions = null;
   /**
    * Gift shop data from /tooln.bin. giftTexts holds two strings per gift: the description at 2 *
    * i and the name at 2 * i + 1. giftValues holds four per gift: the price at 4 * i and the
    * points for recipients 0, 1 and 2 at 4 * i + 1 to 4 * i + 3.
    */
   public static int giftCount = 0;
   public static String[] giftTexts = null;
   public static int[] giftValues = null;
   /**
    * Lines of the level-up popup for the current recipient, read from /gc<recipient>.bin.
    * shopChoice indexes them with either a level from levelForPoints (0 to 20) or 21 for the
    * end-of-month text.
    */
   public static String[] shopLines = null;
   public static int shopChoice = 0;
   /**
    * Places the rising coin of the last purchase. Its y is reset to just above the list whenever
    * the animation ends or a gift is bought.
    */
   public static int[] gainBounds = new int[4];
   /**
    * Shared shop layout for states 17, 21 and 22: a header image, a row panel whose list sits
    * inside listViewBounds, and a text panel below whose description sits inside listTextBounds.
    * Each inner rectangle is inset 6 pixels from its panel.
    */
   public static int[] headerBounds = new int[4];
   public static int[] rowPanelBounds = new int[4];
   public static int[] listBounds = new int[4];
   public static int[] listViewBounds = new int[4];
   public static int[] listTextBounds = new int[4];
   public static String[] buyLabels = new String[]{"可购买", "不可购买"};

   /**
    * List scrolling state. listScroll is the character where the description starts drawing,
    * listTick counts frames before the description pages on, and listHighlight is the index
    * drawWrappedText last returned. visibleRows is how many rows fit, scrollOffset is the first
    * row shown, and selectedRow is the highlighted row.
    */
   public static int listScroll = 0;
   public static int listTick = 0;
   public static int listHighlight = 0;
   public static int visibleRows = 0;
   public static int scrollOffset = 0;
   public static int selectedRow = 0;
   /**
    * Player of the logo animation in state 5. loaded becomes true once it has finished; after
    * that, a key press leaves the logo.
    */
   public static LogoPlayer logoScreen;
   public static boolean loaded = false;
   /**
    * Cell size of digit sheet 8 for drawNumberString and drawAutoFormatString: fontCharWidth is
    * the sheet's width divided by 11, and fontHeight is its height.
    */
   public static int fontCharWidth = 0;
   public static int fontHeight = 0;
   /**
    * Placement of the two bottom icons from sheet 18, set by loadIcons. iconX and iconY place the
    * left icon; iconCenterX and iconDrawY place the right one.
    */
   public static int iconX = 0;
   public static int iconY = 0;
   public static int iconCenterX = 0;
   public static int iconDrawY = 0;
   public static int iconHalfWidth = 0;
   public static int iconHeight = 0;
   /**
    * Set by the constructor. It is used to repaint and as the class whose getResourceAsStream
    * loads the data files.
    */
   public static GameCanvas canvas = null;
   /**
    * Target length of one frame in milliseconds. run sleeps out the rest of it, and the round
    * timer counts it as elapsed time.
    */
   public static long frameDelay = 100L;
   /**
    * One entry per fee index (fee id - 1), holding a byte per SMS part that becomes positive once
    * that part is sent. Each entry is stored in a record store named HT followed by 100 + index. A
    * completed purchase sets the entry back to zeros.
    */
   public static byte[][] saveSlots = new byte[12][];
   /**
    * Settings of the first screen (states 81 and 83), read from /first.bin by loadFirstScreen: the
    * text and label colours, the text's position and line height, and the outline colour of the
    * continue label.
    */
   public static String[] firstMenuItems;
   public static int textR;
   public static int textG;
   public static int textB;
   public static int menuX;
   public static int menuY;
   public static int menuLineHeight;
   public static int continueR;
   public static int continueG;
   public static int continueB;
   public static int shadowR;
   public static int shadowG;
   public static int shadowB;
   private static Font menuFont;
   /**
    * Pixel width of the character '一' in menuFont; indented lines shift right by twice this width.
    */
   private static int menuCharWidth;
   /**
    * Paging of the first screen. pageEnds gives the last line of each page relative to
    * firstMenuItems, where a negative value means the page runs to the last line. indentedLines
    * lists the lines drawn indented, and menuStart is the first line of the current page.
    */
   private static int menuPage = 0;
   private static int[] pageEnds;
   private static int[] indentedLines;
   private static int menuStart = 0;
   /**
    * Background image of the first screen. It is set to null when the first screen is left through
    * state 82 or 83.
    */
   public static Image menuBackground;

   // state 4 means a new state is waiting to be loaded
   private static int processFrame(byte state) {
      if (state == 4) {
         enterState(GameCanvas.getRequestedState(true));
      } else if (loadDone) {
         drawState(GameCanvas.getRequestedState(false));
      } else {
         drawLoadingBar();
      }

      return 0;
   }

   /**
    * Loads the digit sheet and derives its cell size. Example: a sheet 110 pixels wide gives
    * 10-pixel cells.
    */
   private static void loadDigits() {
      ImageBank.loadSheet(8);
      fontCharWidth = ImageBank.getImageWidth((byte)8) / 11;
      fontHeight = ImageBank.getImageHeight((byte)8);
   }

   private static void disposeDigits() {
      ImageBank.disposeImage(8);
   }

   /**
    * Sheet 18 holds two icons side by side, each iconHalfWidth wide. The left icon goes in the
    * bottom-left corner and the right one in the bottom-right corner, both resting on the bottom
    * edge.
    */
   private static void loadIcons() {
      ImageBank.loadSheet(18);
      iconHalfWidth = ImageBank.getImage((byte)18).getWidth() / 2;
      iconHeight = ImageBank.getImage((byte)18).getHeight();
      iconX = 0;
      iconY = GameCanvas.screenHeight - iconHeight;
      iconCenterX = GameCanvas.screenWidth - iconHalfWidth;
      iconDrawY = iconY;
   }

   private static void disposeIcons() {
      ImageBank.disposeImage(18);
   }

   /**
    * Each icon is shown by drawing the whole sheet and clipping to one half. For the right icon,
    * the sheet is drawn iconHalfWidth to the left of the clip so its right half lands inside it.
    * Example: screen width 240 and sheet width 60 give iconCenterX 210; the sheet is drawn at x
    * 180, and the clip from 210 to 240 shows its right 30 pixels.
    */
   private static void drawIcons(boolean showLeft, boolean showRight) {
      if (showLeft) {
         drawSpriteClipped((byte)18, iconX, iconY, iconX, iconY, iconHalfWidth, iconHeight);
      }

      if (showRight) {
         drawSpriteClipped((byte)18, iconCenterX - iconHalfWidth, iconDrawY, iconCenterX, iconDrawY, iconHalfWidth, iconHeight);
      }
   }

   /**
    * Only the coin's width and height are set here; the screen that shows the coin sets its
    * position.
    */
   private static void loadCoinIcon() {
      ImageBank.loadSheet(38);
      coinBounds[2] = ImageBank.getImageWidth((byte)38);
      coinBounds[3] = ImageBank.getImageHeight((byte)38);
   }

   private static void disposeCoinIcon() {
      ImageBank.disposeImage(38);
   }

   /**
    * Loads what the state needs and redraws the loading bar between steps; keys pressed before the
    * load are dropped first. loadReady stays false until the end, so these intermediate draws do
    * not add loadStep, and the fixed += 2 steps move the slider instead. After the switch,
    * loadStep splits what is left of loadTotal into five parts, and GameCanvas.onStateLoaded is
    * called.
    */
   private static void enterState(byte state) {
      GameCanvas.clearKeys();
      loadProgress = 0;
      loadDone = false;
      loadReady = false;
      loadProgressBar();
      ++loadProgress;
      drawLoadingBar();
      switch (state) {
         case 1:
            // Fishing round. The boat image (sheet 6) sits at the top and sheet 7 directly below
            // it, so hookBounds[1] equals the boat image's height.
            ImageBank.loadSheet(6);
            boatBounds[0] = 0;
            boatBounds[1] = 0;
            boatBounds[2] = ImageBank.getImageWidth((byte)6);
            boatBounds[3] = ImageBank.getImageHeight((byte)6);
            loadProgress += 2;
            drawLoadingBar();
            ImageBank.loadSheet(7);
            hookBounds[0] = 0;
            hookBounds[1] = boatBounds[1] + boatBounds[3];
            hookBounds[2] = ImageBank.getImageWidth((byte)7);
            hookBounds[3] = ImageBank.getImageHeight((byte)7);
            loadProgress += 2;
            drawLoadingBar();
            // The boat sprite is recreated on every entry, but its position and the line geometry
            // are set below only for a fresh round; otherwise hookStats is left as it is.
            hookSprite = new Sprite("/hero.dat");
            hookSprite.setFrame(0, true);
            if (!resumeSavedGame) {
               // Fresh round: the boat stands 6 pixels from the right edge and 80 pixels below the
               // top of sheet 7. The line pivot is 25 pixels left of and 19 pixels above the
               // sprite's anchor, and the hook hangs 30 pixels below the pivot until updateHook
               // recomputes it. The swing starts at step 30 and the line at its rest length of 20.
               hookStats[idxBoatX] = GameCanvas.screenWidth - 6;
               hookStats[idxBoatY] = hookBounds[1] + 80;
               hookStats[idxHookState] = 0;
               hookStats[idxLineX1] = hookStats[idxBoatX] - 25;
               hookStats[idxLineY1] = hookStats[idxBoatY] - 19;
               hookStats[idxHookX] = hookStats[idxLineX1];
               hookStats[idxHookY] = hookStats[idxLineY1] + 30;
               hookStats[idxHookW] = 5;
               hookStats[idxHookH] = 5;
               loadProgress += 2;
               hookStats[idxSwing] = 30;
               hookStats[idxHookRest] = 20;
               hookStats[idxLineLen] = hookStats[idxHookRest];
               hookStats[idxDropSpeed] = 10;
               hookStats[idxReelSpeed] = 10;
            }

            drawLoadingBar();
            levelComplete = false;
            hookedFish = -1;
            if (resumeSavedGame) {
               // Resumed round: fishData is kept, and only slots whose levelTargets entry is
               // positive get a sprite again. The frame follows the direction column as in
               // initFish: 0 uses frame 2, 1 uses frame 0, and stationary fish keep the sprite's
               // own frame.
               fishSprites = new Sprite[fishSlotCount];

               for (int slot = 2; slot < 11; ++slot) {
                  if (levelTargets[slot] > 0) {
                     fishSprites[slot - 2] = new Sprite("/fish" + (slot - 2) + ".dat");
                     if (fishData[slot - 2][4] == 0) {
                        fishSprites[slot - 2].setFrame(2, true);
                     } else if (fishData[slot - 2][4] == 1) {
                        fishSprites[slot - 2].setFrame(0, true);
                     }
                  }
               }
            } else {
               loadLevel(roundsWon);
            }

            // Cleared here so that the next entry reads a new level unless the flag is set again.
            resumeSavedGame = false;
            // The fish table is reloaded on each entry because leaveState drops fishNames when the
            // round ends.
            loadFishData();
            loadProgress += 2;
            drawLoadingBar();
            loadDigits();
            // The score is drawn 20 pixels from the left and the timer 27 pixels from the right,
            // both centred vertically on the boat image.
            scoreX = 20;
            scoreY = boatBounds[1] + boatBounds[3] / 2 - fontHeight / 2;
            timerX = GameCanvas.screenWidth - 27;
            timerY = scoreY;
            loadProgress += 2;
            drawLoadingBar();
            loadIcons();
            loadProgress += 2;
            drawLoadingBar();
            break;
         case 5:
            // Logo screen: sheet 0 is drawn as the background and the animation comes from
            // /logo.bin.
            ImageBank.loadSheet(0);
            logoScreen = new LogoPlayer("/logo.bin");
            break;
         case 6:
            // Main menu. Sheet 3 holds menuItemCount entries stacked vertically, so one entry's
            // height is the sheet height divided by that count.
            ImageBank.loadSheet(0);
            loadProgress += 2;
            drawLoadingBar();
            ImageBank.loadSheet(3);
            loadProgress += 2;
            drawLoadingBar();
            ImageBank.loadSheet(4);
            loadProgress += 2;
            drawLoadingBar();
            menuBounds[2] = ImageBank.getImageWidth((byte)3);
            menuBounds[3] = ImageBank.getImageHeight((byte)3) / menuItemCount;
            menuTitleBounds[2] = ImageBank.getImageWidth((byte)4);
            menuTitleBounds[3] = ImageBank.getImageHeight((byte)4);
            // The title image is centred horizontally with its centre at three quarters of the
            // screen height, and the one-entry menu window is centred on the title. Example:
            // screen height 320 with halfHeight 160 puts the title's centre at y 240.
            menuTitleBounds[0] = GameCanvas.halfWidth - menuTitleBounds[2] / 2;
            menuTitleBounds[1] = GameCanvas.screenHeight - GameCanvas.halfHeight / 2 - menuTitleBounds[3] / 2;
            menuBounds[0] = menuTitleBounds[0] + menuTitleBounds[2] / 2 - menuBounds[2] / 2;
            menuBounds[1] = menuTitleBounds[1] + menuTitleBounds[3] / 2 - menuBounds[3] / 2;
            ImageBank.loadGame();
            if (tutorialSeen) {
               menuIndex = 1;
               break;
            }

            menuIndex = 0;
            break;
         case 10:
            // Help screen: sheet 33 is the panel, centred in the area above the bottom icons.
            ImageBank.loadSheet(33);
            loadProgress += 2;
            drawLoadingBar();
            loadIcons();
            loadProgress += 2;
            drawLoadingBar();
            helpText = loadHelpText("/help.txt");
            loadProgress += 2;
            drawLoadingBar();
            helpPanelBounds[2] = ImageBank.getImageWidth((byte)33);
            helpPanelBounds[3] = ImageBank.getImageHeight((byte)33);
            helpPanelBounds[0] = GameCanvas.halfWidth - helpPanelBounds[2] / 2;
            helpPanelBounds[1] = (GameCanvas.screenHeight - iconHeight) / 2 - helpPanelBounds[3] / 2;
            // A scroll track 3 pixels wide runs down the panel's right side with a 6-pixel margin;
            // the text area fills the rest of the panel inside the same margin.
            helpScrollBounds[2] = 3;
            helpScrollBounds[3] = helpPanelBounds[3] - 12;
            helpScrollBounds[0] = helpPanelBounds[0] + helpPanelBounds[2] - helpScrollBounds[2] - 6;
            helpScrollBounds[1] = helpPanelBounds[1] + 6;
            helpScrollThumb[0] = helpScrollBounds[0];
            helpScrollThumb[1] = helpScrollBounds[1];
            helpScrollThumb[2] = helpScrollBounds[2];
            helpTextRect[2] = helpPanelBounds[2] - 12 - helpScrollBounds[2];
            helpTextRect[3] = helpPanelBounds[3] - 12;
            helpTextRect[0] = helpPanelBounds[0] + 6;
            helpTextRect[1] = helpPanelBounds[1] + 6;
            // The whole help text is rendered once into an image as wide as the text area, so
            // scrolling only moves where that image is drawn.
            helpImage = wrapTextImage(helpText, GameCanvas.font, helpTextRect[2], 3158064, highlightColor);
            // The thumb's height is the track height divided by the number of track-sized pages in
            // the image, rounded up. helpScrollStep spreads the remaining track over the number of
            // one-line scrolls needed to reach the bottom. Example: an image 500 tall, a track 200
            // tall and a font 20 tall give 3 pages and a 66-pixel thumb; (500 - 200) / 20 = 15
            // scrolls give a step of (200 - 66) / 15 = 8.
            int pageCount = helpImage.getHeight() / helpScrollBounds[3];
            if (helpImage.getHeight() % helpScrollBounds[3] != 0) {
               ++pageCount;
            }

            helpScrollThumb[3] = helpScrollBounds[3] / pageCount;
            int stepCount = (helpImage.getHeight() - helpScrollBounds[3]) / GameCanvas.font.getHeight();
            if ((helpImage.getHeight() - helpScrollBounds[3]) % GameCanvas.font.getHeight() != 0) {
               ++stepCount;
            }

            helpScrollStep = (helpScrollBounds[3] - helpScrollThumb[3]) / stepCount;
            helpScrollY = 0;
            loadProgress += 2;
            drawLoadingBar();
            break;
         case 11:
            // The settings screen only needs the bottom icons.
            loadIcons();
            break;
         case 17:
         case 22:
            // The gift shop (17) and the level-up popup (22) share this loading. The portrait tier
            // follows the current recipient's points. Example: recipient 1 with 150 points is in
            // tier 1 and gets sheet 22 + 3 + 1 = 26.
            if (recipientPoints[hookStats[idxRecipient]] < 99) {
               pageId = 0;
            } else if (recipientPoints[hookStats[idxRecipient]] < 200) {
               pageId = 1;
            } else {
               pageId = 2;
            }

            pageId = 22 + hookStats[idxRecipient] * 3 + pageId;
            ImageBank.loadSheet(pageId);
            loadProgress += 2;
            drawLoadingBar();
            loadIcons();
            loadProgress += 2;
            drawLoadingBar();
            ImageBank.loadSheet(19);
            loadProgress += 2;
            drawLoadingBar();
            ImageBank.loadSheet(20);
            loadProgress += 2;
            drawLoadingBar();
            ImageBank.loadSheet(21);
            loadProgress += 2;
            drawLoadingBar();
            // The header, row panel and text panel images are stacked from the top of the screen
            // in that order, each starting where the previous one ends.
            headerBounds[2] = ImageBank.getImageWidth((byte)19);
            headerBounds[3] = ImageBank.getImageHeight((byte)19);
            headerBounds[0] = 0;
            headerBounds[1] = 0;
            rowPanelBounds[2] = ImageBank.getImageWidth((byte)20);
            rowPanelBounds[3] = ImageBank.getImageHeight((byte)20);
            rowPanelBounds[0] = 0;
            rowPanelBounds[1] = headerBounds[1] + headerBounds[3];
            listBounds[2] = ImageBank.getImageWidth((byte)21);
            listBounds[3] = ImageBank.getImageHeight((byte)21);
            listBounds[0] = 0;
            listBounds[1] = rowPanelBounds[1] + rowPanelBounds[3];
            loadProgress += 2;
            drawLoadingBar();
            // Gift data is read before visibleRows is computed. The rows that fit are the inner
            // list height divided by the font height.
            loadGifts();
            loadProgress += 2;
            drawLoadingBar();
            listViewBounds[0] = rowPanelBounds[0] + 6;
            listViewBounds[1] = rowPanelBounds[1] + 6;
            listViewBounds[2] = rowPanelBounds[2] - 12;
            listViewBounds[3] = rowPanelBounds[3] - 12;
            visibleRows = listViewBounds[3] / GameCanvas.font.getHeight();
            listTextBounds[0] = listBounds[0] + 6;
            listTextBounds[1] = listBounds[1] + 6;
            listTextBounds[2] = listBounds[2] - 12;
            listTextBounds[3] = listBounds[3] - 12;
            // Each entry into the shop starts at the first row with the description unscrolled.
            listScroll = 0;
            scrollOffset = 0;
            selectedRow = 0;
            loadCoinIcon();
            loadDigits();
            // The coin offer (13) is drawn over the shop: a title, two offers of two lines each and
            // its label, at the bottom of the screen.
            ImageBank.loadSheet(36);
            ImageBank.loadSheet(37);
            offerIconBounds[2] = ImageBank.getImageWidth((byte)36);
            offerBounds[2] = GameCanvas.screenWidth;
            offerBounds[3] = GameCanvas.font.getHeight() * 6;
            offerBounds[1] = GameCanvas.screenHeight - offerBounds[3];
            // The coin sits in the top-right corner, leaving room for three digit cells after it
            // where the recipient's points are drawn.
            coinBounds[0] = GameCanvas.screenWidth - fontCharWidth * 3 - coinBounds[2];
            coinBounds[1] = 0;
            // The popup starts with a portrait area as tall as the header and its text panel just
            // below the screen; drawState grows and slides them.
            popupBounds[2] = GameCanvas.screenWidth;
            popupBounds[3] = headerBounds[3];
            // The rising gain coin starts centred horizontally, just above the list area.
            gainBounds[0] = GameCanvas.halfWidth - coinBounds[2] / 2 - fontCharWidth / 2;
            gainBounds[1] = listViewBounds[1] - coinBounds[3];
            popupOffset[0] = 0;
            popupOffset[1] = GameCanvas.screenHeight;
            // The popup lines depend on the recipient; for example, recipient 2 reads /gc2.bin.
            loadShopText("/gc" + hookStats[idxRecipient] + ".bin");
            // Clearing the gain timer here lets the first purchase go through without waiting.
            gainTimer = 0;
            lastGain = 0;
            break;
         case 18:
            // Sheet 32 centred on the screen, shown once ten rounds have been won; only the left
            // icon is drawn with it.
            ImageBank.loadSheet(32);
            giftBounds[2] = ImageBank.getImageWidth((byte)32);
            giftBounds[3] = ImageBank.getImageHeight((byte)32);
            giftBounds[0] = GameCanvas.halfWidth - giftBounds[2] / 2;
            giftBounds[1] = GameCanvas.halfHeight - giftBounds[3] / 2;
            loadProgress += 2;
            drawLoadingBar();
            loadIcons();
            loadProgress += 2;
            drawLoadingBar();
            break;
         case 21:
            // Tool shop: the same three stacked panels as the gift shop, filled from /tool.bin.
            ImageBank.loadSheet(19);
            loadProgress += 2;
            drawLoadingBar();
            ImageBank.loadSheet(20);
            loadProgress += 2;
            drawLoadingBar();
            ImageBank.loadSheet(21);
            loadProgress += 2;
            drawLoadingBar();
            headerBounds[2] = ImageBank.getImageWidth((byte)19);
            headerBounds[3] = ImageBank.getImageHeight((byte)19);
            headerBounds[0] = 0;
            headerBounds[1] = 0;
            rowPanelBounds[2] = ImageBank.getImageWidth((byte)20);
            rowPanelBounds[3] = ImageBank.getImageHeight((byte)20);
            rowPanelBounds[0] = 0;
            rowPanelBounds[1] = headerBounds[1] + headerBounds[3];
            listBounds[2] = ImageBank.getImageWidth((byte)21);
            listBounds[3] = ImageBank.getImageHeight((byte)21);
            listBounds[0] = 0;
            listBounds[1] = rowPanelBounds[1] + rowPanelBounds[3];
            loadProgress += 2;
            drawLoadingBar();
            loadTools();
            loadProgress += 2;
            drawLoadingBar();
            listViewBounds[0] = rowPanelBounds[0] + 6;
            listViewBounds[1] = rowPanelBounds[1] + 6;
            listViewBounds[2] = rowPanelBounds[2] - 12;
            listViewBounds[3] = rowPanelBounds[3] - 12;
            // visibleRows is capped at the number of tools so that the row loop in drawState stays
            // within toolNames.
            visibleRows = listViewBounds[3] / GameCanvas.font.getHeight();
            if (visibleRows > toolNames.length) {
               visibleRows = toolNames.length;
            }

            listTextBounds[0] = listBounds[0] + 6;
            listTextBounds[1] = listBounds[1] + 6;
            listTextBounds[2] = listBounds[2] - 12;
            listTextBounds[3] = listBounds[3] - 12;
            listScroll = 0;
            scrollOffset = 0;
            selectedRow = 0;
            loadDigits();
            break;
         case 23:
            // Story screen: sheet 34 fills the top and sheet 35 is tiled across at half height.
            // The text image starts with its top at the bottom edge of the screen so that it
            // scrolls up into the area below the tiles.
            ImageBank.loadSheet(34);
            ImageBank.loadSheet(35);
            helpPanelBounds[2] = ImageBank.getImageWidth((byte)35);
            helpPanelBounds[3] = ImageBank.getImageHeight((byte)35);
            helpPanelBounds[0] = 0;
            helpPanelBounds[1] = GameCanvas.halfHeight;
            helpTextRect[2] = GameCanvas.screenWidth;
            helpTextRect[3] = GameCanvas.halfHeight - helpPanelBounds[3];
            helpTextRect[0] = 0;
            helpTextRect[1] = GameCanvas.screenHeight;
            loadProgress += 2;
            drawLoadingBar();
            loadIcons();
            loadProgress += 2;
            drawLoadingBar();
            helpText = loadHelpText("/story.txt");
            loadProgress += 2;
            drawLoadingBar();
            // The story is rendered once as an image the full screen width.
            helpImage = wrapTextImage(helpText, GameCanvas.font, GameCanvas.screenWidth, 0, highlightColor);
            loadProgress += 2;
            drawLoadingBar();
            break;
         case 24:
            loadIcons();
            loadDigits();
            // Day screen: the date is centred above the icons, with the weekday line directly
            // below it.
            dateText = monthLabel + currentDay + dayLabel;
            dateBounds[2] = GameCanvas.font.stringWidth(dateText);
            dateBounds[3] = GameCanvas.font.getHeight();
            dateBounds[0] = GameCanvas.halfWidth - dateBounds[2] / 2;
            dateBounds[1] = GameCanvas.halfHeight - GameCanvas.font.getHeight() - iconHeight;
            weekdayBounds[2] = GameCanvas.font.stringWidth(weekdayNames[weekdayIndex]);
            weekdayBounds[3] = GameCanvas.font.getHeight();
            weekdayBounds[0] = dateBounds[0];
            weekdayBounds[1] = dateBounds[1] + dateBounds[3];
            // The three slot positions are centred in the thirds of the screen, above the bottom
            // icons, a row of digits and one text line.
            int columnWidth = GameCanvas.screenWidth / 3;
            slotPositionsA[0] = columnWidth / 2 - slotSizes[2] / 2;
            slotPositionsA[1] = GameCanvas.screenHeight - iconHeight - fontHeight - slotSizes[3] - GameCanvas.font.getHeight();
            slotPositionsB[0] = slotPositionsA[0] + columnWidth;
            slotPositionsB[1] = slotPositionsA[1];
            slotPositionsC[0] = slotPositionsB[0] + columnWidth;
            slotPositionsC[1] = slotPositionsA[1];
            loadCoinIcon();
            break;
         case 25:
            // Day menu. Sheet 39 holds five equal frames side by side, and frameBounds is one
            // frame.
            ImageBank.loadSheet(39);
            ImageBank.loadSheet(21);
            listBounds[2] = ImageBank.getImageWidth((byte)21);
            listBounds[3] = ImageBank.getImageHeight((byte)21);
            listBounds[0] = 0;
            listBounds[1] = GameCanvas.screenHeight - listBounds[3];
            frameBounds[2] = ImageBank.getImageWidth((byte)39) / 5;
            frameBounds[3] = ImageBank.getImageHeight((byte)39);
            frameBounds[0] = GameCanvas.halfWidth - frameBounds[2] / 2;
            frameBounds[1] = GameCanvas.halfHeight - frameBounds[3] * giftMessages.length / 2;
            panelBounds[2] = frameBounds[2];
            panelBounds[3] = frameBounds[3];
            // The three recipient panels are centred in the thirds of the screen, in the upper
            // half of the area above the text panel. The fourth option sits in the lower half,
            // centred at three quarters of the width. Example: a 240 by 320 screen with an
            // 80-pixel text panel gives halfArea 120, panels centred at y 60, and a button whose
            // bottom edge is at y 180.
            panelGap = GameCanvas.screenWidth / 3;
            panelBounds[0] = panelGap / 2 - panelBounds[2] / 2;
            int halfArea = (GameCanvas.screenHeight - listBounds[3]) / 2;
            panelBounds[1] = halfArea / 2 - panelBounds[3] / 2;
            buttonBounds[2] = panelBounds[2];
            buttonBounds[3] = panelBounds[3];
            buttonBounds[0] = GameCanvas.halfWidth / 2 - buttonBounds[2] / 2;
            buttonBounds[1] = panelBounds[1] + halfArea - buttonBounds[3] / 2;
            buttonGap = GameCanvas.halfWidth;
            menuSelection = 0;
            break;
         case 26:
            // Sheet 40 centred on the screen, shown when the month ends without an ending for any
            // recipient.
            ImageBank.loadSheet(40);
            giftBounds[2] = ImageBank.getImageWidth((byte)40);
            giftBounds[3] = ImageBank.getImageHeight((byte)40);
            giftBounds[0] = GameCanvas.halfWidth - giftBounds[2] / 2;
            giftBounds[1] = GameCanvas.halfHeight - giftBounds[3] / 2;
            loadProgress += 2;
            drawLoadingBar();
            loadIcons();
            loadProgress += 2;
            drawLoadingBar();
            break;
         default:
            break;
      }

      // Example: progress 15 at this point gives loadStep (100 - 15) / 5 = 17.
      loadStep = remainingStep(5);
      loadReady = true;
      GameCanvas.onStateLoaded();
   }

   /**
    * Releases what enterState loaded for the same state, so the two switches have to name the same
    * images. States 17 and 22 free the same set. Fish images are freed per slot as sheet 9 + slot.
    */
   private static void leaveState(byte state) {
      switch (state) {
         case 1:
            hookSprite = null;
            ImageBank.disposeImage(5);
            ImageBank.disposeImage(6);
            ImageBank.disposeImage(7);
            if (fishSprites != null) {
               for (int slot = 0; slot < fishSlotCount; ++slot) {
                  if (fishSprites[slot] != null) {
                     fishSprites[slot] = null;
                     ImageBank.disposeImage(9 + slot);
                  }
               }
            }

            fishSprites = null;
            fishNames = null;
            disposeDigits();
            disposeIcons();
            break;
         case 5:
            ImageBank.disposeImage(0);
            logoScreen = null;
            break;
         case 6:
            ImageBank.disposeImage(0);
            ImageBank.disposeImage(3);
            ImageBank.disposeImage(4);
            break;
         case 10:
            helpImage = null;
            helpText = null;
            ImageBank.disposeImage(33);
            disposeIcons();
            break;
         case 11:
            disposeIcons();
            break;
         case 17:
            ImageBank.disposeImage(19);
            ImageBank.disposeImage(20);
            ImageBank.disposeImage(21);
            ImageBank.disposeImage(pageId);
            disposeIcons();
            disposeDigits();
            disposeCoinIcon();
            ImageBank.disposeImage(36);
            ImageBank.disposeImage(37);
            giftTexts = null;
            giftValues = null;
            shopLines = null;
            break;
         case 21:
            ImageBank.disposeImage(19);
            ImageBank.disposeImage(20);
            ImageBank.disposeImage(21);
            toolNames = null;
            toolDescriptions = null;
            disposeDigits();
            break;
         case 22:
            ImageBank.disposeImage(19);
            ImageBank.disposeImage(20);
            ImageBank.disposeImage(21);
            ImageBank.disposeImage(pageId);
            disposeIcons();
            disposeDigits();
            disposeCoinIcon();
            ImageBank.disposeImage(36);
            ImageBank.disposeImage(37);
            giftTexts = null;
            giftValues = null;
            shopLines = null;
            break;
         case 23:
            helpImage = null;
            helpText = null;
            ImageBank.disposeImage(34);
            ImageBank.disposeImage(35);
            disposeIcons();
            break;
         case 24:
            disposeCoinIcon();
            disposeIcons();
            break;
         case 25:
            ImageBank.disposeImage(39);
            ImageBank.disposeImage(21);
            break;
         case 26:
            ImageBank.disposeImage(40);
            break;
         default:
            break;
      }

      // Requests a collection after the images are dropped, before the next state starts loading.
      System.gc();
   }

   private static void drawState(byte state) {
      // State 13 is drawn over the shop, so the screen is not cleared for it.
      if (state != 13) {
         GameCanvas.clearScreen(GameCanvas.graphics, 0);
      }

      switch (state) {
         case 1:
            // Draw order: the backgrounds and boat, then the line and hook, then the fish. The hit
            // test runs before the fish move this frame, and updateHook then moves the hook for
            // the next frame.
            drawSprite((byte)6, boatBounds[0], boatBounds[1]);
            drawSprite((byte)7, hookBounds[0], hookBounds[1]);
            hookSprite.drawFrame(GameCanvas.graphics, hookStats[idxBoatX], hookStats[idxBoatY]);
            // The line runs from the pivot to the hook point, and the hook is an arc hanging from
            // that point, starting at 90 degrees and sweeping 200.
            if (hookStats[idxHookState] != 4 && hookStats[idxHookState] != 5) {
               GameCanvas.graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
               GameCanvas.graphics.setColor(16777215);
               GameCanvas.graphics.drawLine(hookStats[idxLineX1], hookStats[idxLineY1], hookStats[idxHookX], hookStats[idxHookY]);
               GameCanvas.graphics.drawArc(hookStats[idxHookX] - hookStats[idxHookW] / 2, hookStats[idxHookY], hookStats[idxHookW], hookStats[idxHookH], 90, 200);
            }

            if (hookedFish == -1) {
               tryHookFish(hookStats[idxHookX], hookStats[idxHookY], hookStats[idxHookW], hookStats[idxHookH]);
            }

            drawFish(GameCanvas.graphics);
            updateHook(hookStats[idxHookState]);
            // Caught value moves into score 10 at a time, so a catch worth 250 counts up over 25
            // frames.
            if (pendingScore > 0) {
               pendingScore -= 10;
               score += 10;
            }

            // With frameDelay at 100, ten frames make one tick, and each tick takes one from the
            // seconds left in levelTargets[0]. At zero the round ends and any pending value is
            // added at once.
            fishTick = (int)(fishTick + frameDelay);
            if (fishTick >= 1000) {
               levelTargets[0]--;
               if (levelTargets[0] <= 0) {
                  levelComplete = true;
                  levelTargets[0] = 0;
                  score += pendingScore;
                  pendingScore = 0;
               }

               fishTick = 0;
            }

            ImageBank.drawNumberString(
               ImageBank.getImage((byte)8),
               GameCanvas.graphics,
               score + "",
               scoreX,
               scoreY,
               fontCharWidth,
               fontHeight
            );
            ImageBank.drawAutoFormatString(
               ImageBank.getImage((byte)8),
               GameCanvas.graphics,
               levelTargets[0] + "",
               timerX,
               timerY,
               fontCharWidth,
               fontHeight,
               2,
               true
            );
            // End of round: the round's images are released and the state becomes 8 through the
            // one-argument setState. The message is drawn straight onto this frame and pushed out
            // with serviceRepaints. Returning here skips updateState for this frame.
            if (levelComplete) {
               drawIcons(true, false);
               leaveState(GameCanvas.getRequestedState(false));
               GameCanvas.setState((byte)8);
               int messageX;
               int messageY;
               String message;
               // levelTargets[0] is 0 when the timer ran out; any other value means levelComplete
               // was set while time was left.
               if (levelTargets[0] == 0) {
                  messageX = GameCanvas.halfWidth - messageWidths[0] / 2;
                  messageY = GameCanvas.halfHeight - GameCanvas.font.getHeight() / 2;
                  message = timeMessages[0];
               } else {
                  messageX = GameCanvas.halfWidth - messageWidths[1] / 2;
                  messageY = GameCanvas.halfHeight - GameCanvas.font.getHeight() / 2;
                  message = timeMessages[1];
               }

               GameCanvas.graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.fullHeight);
               GameCanvas.graphics.setColor(highlightColor);
               GameCanvas.graphics.drawString(message, messageX, messageY, 0);
               canvas.repaint();
               canvas.serviceRepaints();
               return;
            }

            // The right icon only shows while the hook is resting.
            if (hookStats[idxHookState] == 0) {
               drawIcons(false, true);
            }

            canvas.repaint();
            break;
         case 5:
            drawSprite((byte)0, 0, 0);
            canvas.repaint();
            break;
         case 6:
            drawSprite((byte)0, 0, 0);
            // The menu sheet is drawn shifted up by menuIndex entries and clipped to one entry, so
            // only the selected item shows. Example: with 30-pixel entries and menuIndex 2, the
            // sheet is drawn 60 pixels higher.
            drawSprite((byte)4, menuTitleBounds[0], menuTitleBounds[1]);
            drawSpriteClipped(
               (byte)3,
               menuBounds[0],
               menuBounds[1] - menuBounds[3] * menuIndex,
               menuBounds[0],
               menuBounds[1],
               menuBounds[2],
               menuBounds[3]
            );
            canvas.repaint();
            break;
         case 10:
            drawSprite((byte)33, helpPanelBounds[0], helpPanelBounds[1]);
            // The clip covers the text area plus the width of the scroll track. The text image is
            // drawn helpScrollY pixels higher, so the clip shows the scrolled window.
            GameCanvas.graphics.setClip(
               helpTextRect[0], helpTextRect[1], helpTextRect[2] + helpScrollBounds[2], helpTextRect[3]
            );
            GameCanvas.graphics.drawImage(helpImage, helpTextRect[0], helpTextRect[1] - helpScrollY, 0);
            GameCanvas.graphics.setColor(255);
            GameCanvas.graphics.fillRect(helpScrollBounds[0], helpScrollBounds[1], helpScrollBounds[2], helpScrollBounds[3]);
            GameCanvas.graphics.setColor(65535);
            GameCanvas.graphics
               .fillRect(helpScrollThumb[0], helpScrollThumb[1], helpScrollThumb[2], helpScrollThumb[3]);
            drawIcons(false, true);
            canvas.repaint();
            break;
         case 11:
            // The music line shows on or off from musicEnabled, the toggle value that has not been
            // confirmed yet.
            GameCanvas.graphics.setColor(16777215);
            String title = "游戏设置";
            GameCanvas.graphics.drawString(title, GameCanvas.halfWidth - GameCanvas.font.stringWidth(title) / 2, 10, 0);
            String musicLine = "音乐     " + (musicEnabled ? "开" : "关");
            GameCanvas.graphics.drawString(
               musicLine,
               GameCanvas.halfWidth - GameCanvas.font.stringWidth(musicLine) / 2,
               GameCanvas.halfHeight - GameCanvas.font.getHeight() / 2,
               0
            );
            drawIcons(true, true);
            canvas.repaint();
            break;
         case 13:
            // Coin offer panel: a title line, then two options, each two lines tall beside icon 36
            // with icon 37 drawn over the selected one, and the action label on the last line of
            // the screen. The clip is set again before each sprite because drawWrappedText changes
            // it.
            GameCanvas.graphics.setClip(offerBounds[0], offerBounds[1], offerBounds[2], offerBounds[3]);
            GameCanvas.graphics.setColor(3355443);
            GameCanvas.graphics.fillRect(offerBounds[0], offerBounds[1], offerBounds[2], offerBounds[3]);
            int rowY = offerBounds[1];
            GameCanvas.graphics.setColor(16777215);
            GameCanvas.graphics.drawString(shopPrompts[0], 0, rowY, 0);
            rowY += GameCanvas.font.getHeight();

            for (int option = 0; option < 2; ++option) {
               GameCanvas.graphics.setClip(offerBounds[0], offerBounds[1], offerBounds[2], offerBounds[3]);
               drawSprite((byte)36, 0, rowY);
               drawWrappedText(
                  GameCanvas.graphics,
                  shopPrompts[option + 1],
                  0,
                  offerIconBounds[2],
                  rowY,
                  GameCanvas.screenWidth - offerIconBounds[2],
                  GameCanvas.font.getHeight() * 2 + 1,
                  16777215
               );
               if (helpSelection == option) {
                  GameCanvas.graphics.setClip(offerBounds[0], offerBounds[1], offerBounds[2], offerBounds[3]);
                  drawSprite((byte)37, 0, rowY);
               }

               rowY += GameCanvas.font.getHeight() * 2;
            }

            GameCanvas.graphics.setClip(offerBounds[0], offerBounds[1], offerBounds[2], offerBounds[3]);
            GameCanvas.graphics.drawString("立即获取", 0, GameCanvas.screenHeight - GameCanvas.font.getHeight(), 0);
            canvas.repaint();
            break;
         case 17:
            // Gift shop frame: the portrait, the list rows with the selected row highlighted, the
            // selected gift's description, the score in the top-left corner and the recipient's
            // points beside the coin.
            drawSprite((byte)pageId, 0, 0);
            drawSprite((byte)20, rowPanelBounds[0], rowPanelBounds[1]);
            drawSprite((byte)21, listBounds[0], listBounds[1]);
            GameCanvas.graphics.setClip(listViewBounds[0], listViewBounds[1], listViewBounds[2], listViewBounds[3]);

            for (int row = 0; row < visibleRows; ++row) {
               GameCanvas.graphics.setClip(listViewBounds[0], listViewBounds[1], listViewBounds[2], listViewBounds[3]);
               // selectedRow - scrollOffset is the selected row's position on screen. Each row
               // shows the gift's name, with its price starting five digit cells from the right
               // edge.
               if (selectedRow - scrollOffset == row) {
                  GameCanvas.graphics.setColor(255);
                  GameCanvas.graphics.fillRect(
                     listViewBounds[0],
                     listViewBounds[1] + row * GameCanvas.font.getHeight(),
                     listViewBounds[2],
                     GameCanvas.font.getHeight()
                  );
               }

               GameCanvas.graphics.setColor(65535);
               GameCanvas.graphics
                  .drawString(giftTexts[(row + scrollOffset) * 2 + 1], listViewBounds[0], listViewBounds[1] + row * GameCanvas.font.getHeight(), 0);
               ImageBank.drawAutoFormatString(
                  ImageBank.getImage((byte)8),
                  GameCanvas.graphics,
                  giftValues[(row + scrollOffset) * 4 + 0] + "",
                  GameCanvas.screenWidth - fontCharWidth * 5,
                  listViewBounds[1] + row * GameCanvas.font.getHeight(),
                  fontCharWidth,
                  fontHeight,
                  4,
                  false
               );
            }

            // After 30 frames the description pages on: it restarts at the first character
            // drawWrappedText could not fit on the last frame, or at 0 when all of it fitted.
            // Example: if 40 of 100 characters fit, drawing starts at character 40 on the 31st
            // frame.
            ++listTick;
            if (listTick > 30) {
               if (listHighlight != -1) {
                  listScroll = listHighlight;
               } else {
                  listScroll = 0;
               }

               listTick = 0;
            }

            listHighlight = drawWrappedText(
               GameCanvas.graphics,
               giftTexts[selectedRow * 2 + 0],
               listScroll,
               listTextBounds[0],
               listTextBounds[1],
               listTextBounds[2],
               listTextBounds[3],
               65535
            );
            ImageBank.drawNumberString(
               ImageBank.getImage((byte)8),
               GameCanvas.graphics,
               score + "",
               0,
               0,
               fontCharWidth,
               fontHeight
            );
            drawSpriteClipped(
               (byte)38,
               coinBounds[0],
               coinBounds[1],
               coinBounds[0],
               coinBounds[1],
               coinBounds[2],
               coinBounds[3]
            );
            ImageBank.drawAutoFormatString(
               ImageBank.getImage((byte)8),
               GameCanvas.graphics,
               recipientPoints[hookStats[idxRecipient]] + "",
               coinBounds[0] + coinBounds[2],
               coinBounds[1] + coinBounds[3] / 2 - fontHeight / 2,
               fontCharWidth,
               fontHeight,
               3,
               false
            );
            // Purchase animation: while gainTimer runs, the coin and the gained points move up one
            // pixel per frame. Afterwards the start position is restored for the next purchase.
            if (gainTimer > 0) {
               --gainTimer;
               --gainBounds[1];
               drawSpriteClipped(
                  (byte)38,
                  gainBounds[0],
                  gainBounds[1],
                  gainBounds[0],
                  gainBounds[1],
                  coinBounds[2],
                  coinBounds[3]
               );
               ImageBank.drawNumberString(
                  ImageBank.getImage((byte)8),
                  GameCanvas.graphics,
                  lastGain + "",
                  gainBounds[0] + coinBounds[2],
                  gainBounds[1] + coinBounds[3] / 2 - fontHeight / 2,
                  fontCharWidth,
                  fontHeight
               );
            } else {
               gainBounds[1] = listViewBounds[1] - coinBounds[3];
            }

            canvas.repaint();
            break;
         case 18:
            drawSprite((byte)32, giftBounds[0], giftBounds[1]);
            drawIcons(true, false);
            canvas.repaint();
            break;
         case 21:
            drawSprite((byte)19, headerBounds[0], headerBounds[1]);
            drawSprite((byte)20, rowPanelBounds[0], rowPanelBounds[1]);
            drawSprite((byte)21, listBounds[0], listBounds[1]);
            GameCanvas.graphics.setClip(listViewBounds[0], listViewBounds[1], listViewBounds[2], listViewBounds[3]);

            for (int row = 0; row < visibleRows; ++row) {
               if (selectedRow - scrollOffset == row) {
                  GameCanvas.graphics.setColor(255);
                  GameCanvas.graphics.fillRect(
                     listViewBounds[0],
                     listViewBounds[1] + row * GameCanvas.font.getHeight(),
                     listViewBounds[2],
                     GameCanvas.font.getHeight()
                  );
               }

               GameCanvas.graphics.setColor(65535);
               GameCanvas.graphics
                  .drawString(toolNames[row + scrollOffset], listViewBounds[0], listViewBounds[1] + row * GameCanvas.font.getHeight(), 0);
            }

            ++listTick;
            if (listTick > 30) {
               if (listHighlight != -1) {
                  listScroll = listHighlight;
               } else {
                  listScroll = 0;
               }

               listTick = 0;
            }

            listHighlight = drawWrappedText(
               GameCanvas.graphics,
               toolDescriptions[selectedRow],
               listScroll,
               listTextBounds[0],
               listTextBounds[1],
               listTextBounds[2],
               listTextBounds[3],
               65535
            );
            ImageBank.drawNumberString(
               ImageBank.getImage((byte)8),
               GameCanvas.graphics,
               score + "",
               0,
               0,
               fontCharWidth,
               fontHeight
            );
            canvas.repaint();
            break;
         case 22:
            // Drawing is clipped to the growing popup area, so the portrait is revealed from the
            // top.
            GameCanvas.graphics.setClip(popupBounds[0], popupBounds[1], popupBounds[2], popupBounds[3]);
            drawSprite((byte)pageId, 0, 0);
            drawSpriteClipped((byte)38, coinBounds[0], coinBounds[1], coinBounds[0], coinBounds[1], coinBounds[2], coinBounds[3]);
            ImageBank.drawAutoFormatString(
               ImageBank.getImage((byte)8),
               GameCanvas.graphics,
               recipientPoints[hookStats[idxRecipient]] + "",
               coinBounds[0] + coinBounds[2],
               coinBounds[1] + coinBounds[3] / 2 - fontHeight / 2,
               fontCharWidth,
               fontHeight,
               3,
               false
            );
            // The portrait area grows 8 pixels per frame until it reaches the screen height. Then
            // the text panel slides up 4 pixels per frame until it reaches listBounds[1], and only
            // then is shopLines[shopChoice] drawn, starting at listScroll.
            if (popupBounds[3] >= GameCanvas.screenHeight) {
               if (popupOffset[1] <= listBounds[1]) {
                  popupOffset[1] = listBounds[1];
                  drawSpriteClipped(
                     (byte)21,
                     0,
                     popupOffset[1],
                     0,
                     popupOffset[1],
                     listBounds[2],
                     listBounds[3]
                  );
                  listHighlight = drawWrappedText(
                     GameCanvas.graphics,
                     shopLines[shopChoice],
                     listScroll,
                     listTextBounds[0],
                     listTextBounds[1],
                     listTextBounds[2],
                     listTextBounds[3],
                     16777215
                  );
               } else {
                  popupOffset[1] -= 4;
                  drawSpriteClipped(
                     (byte)21,
                     0,
                     popupOffset[1],
                     0,
                     popupOffset[1],
                     listBounds[2],
                     listBounds[3]
                  );
               }
            } else {
               popupBounds[3] += 8;
            }

            canvas.repaint();
            break;
         case 23:
            drawSprite((byte)34, 0, 0);

            // The panel tile repeats screenWidth / width times across the screen, using integer
            // division.
            for (int tile = 0; tile < GameCanvas.screenWidth / helpPanelBounds[2]; ++tile) {
               drawSprite((byte)35, helpPanelBounds[0] + tile * helpPanelBounds[2], helpPanelBounds[1]);
            }

            // The area below the tiles is filled and clipped, and the story image is drawn at
            // helpTextRect[1], which moves up one pixel per frame. When the image's bottom reaches
            // the top of that area, the story ends, the day screen loads and updateState is
            // skipped.
            GameCanvas.graphics.setColor(0);
            GameCanvas.graphics
               .fillRect(0, GameCanvas.halfHeight + helpPanelBounds[3], GameCanvas.screenWidth, GameCanvas.halfHeight - helpPanelBounds[3]);
            GameCanvas.graphics.setClip(0, GameCanvas.halfHeight + helpPanelBounds[3], GameCanvas.screenWidth, GameCanvas.halfHeight - helpPanelBounds[3]);
            GameCanvas.graphics.drawImage(helpImage, 0, helpTextRect[1], 0);
            --helpTextRect[1];
            if (helpTextRect[1] + helpImage.getHeight() <= GameCanvas.halfHeight + helpPanelBounds[3]) {
               leaveState(GameCanvas.getRequestedState(false));
               GameCanvas.setState((byte)24, (byte)4);
               return;
            }

            canvas.repaint();
            break;
         case 24:
            GameCanvas.graphics.setColor(16777215);
            GameCanvas.graphics.drawString(dateText, dateBounds[0], dateBounds[1], 0);
            GameCanvas.graphics.drawString(weekdayNames[weekdayIndex], weekdayBounds[0], weekdayBounds[1], 0);
            drawIcons(true, false);
            canvas.repaint();
            break;
         case 25:
            // Each recipient panel shows its own frame of sheet 39: the sheet is drawn that many
            // frame widths left of the clip, so frame n lands in panel n. The selected option gets
            // a rounded outline.
            for (int option = 0; option < 3; ++option) {
               drawSpriteClipped(
                  (byte)39,
                  panelBounds[0] + option * panelGap - option * panelBounds[2],
                  panelBounds[1],
                  panelBounds[0] + option * panelGap,
                  panelBounds[1],
                  panelBounds[2],
                  panelBounds[3]
               );
               if (option == menuSelection) {
                  GameCanvas.graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                  GameCanvas.graphics.setColor(16777215);
                  GameCanvas.graphics.drawRoundRect(
                     panelBounds[0] + option * panelGap, panelBounds[1], panelBounds[2], panelBounds[3], 10, 5
                  );
               }
            }

            // The fourth option is drawn once at buttonBounds shifted right by buttonGap, with the
            // sheet moved four frame widths left so frame 4 shows in the clip.
            for (int option = 3; option < 4; ++option) {
               drawSpriteClipped(
                  (byte)39,
                  buttonBounds[0] + 1 * buttonGap - 4 * buttonBounds[2],
                  buttonBounds[1],
                  buttonBounds[0] + 1 * buttonGap,
                  buttonBounds[1],
                  buttonBounds[2],
                  buttonBounds[3]
               );
               if (3 == menuSelection) {
                  GameCanvas.graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                  GameCanvas.graphics.setColor(16777215);
                  GameCanvas.graphics.drawRoundRect(
                     buttonBounds[0] + 1 * buttonGap, buttonBounds[1], buttonBounds[2], buttonBounds[3], 10, 5
                  );
               }
            }

            // The caption of the highlighted option goes into the text panel at the bottom, 6
            // pixels in from its corner.
            GameCanvas.graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            drawSprite((byte)21, listBounds[0], listBounds[1]);
            GameCanvas.graphics.setColor(highlightColor);
            GameCanvas.graphics.drawString(giftMessages[menuSelection], listBounds[0] + 6, listBounds[1] + 6, 0);
            canvas.repaint();
            break;
         case 26:
            drawSprite((byte)40, giftBounds[0], giftBounds[1]);
            drawIcons(true, false);
            canvas.repaint();
            break;
         // States 81 and 83 share the paged first screen; state 82 is the quit prompt.
         case 81:
         case 83:
            drawFirstScreen(GameCanvas.graphics);
            canvas.repaint();
            break;
         case 82:
            drawQuitPrompt(GameCanvas.graphics);
            canvas.repaint();
            break;
         default:
            break;
      }

      // Input is handled after drawing, so a state change made here only shows from the next frame
      // on.
      updateState(state);
   }

   /**
    * Reads input for the current state and decides transitions. In conditions joined by ||, the
    * second flag is only read when the first is not set.
    */
   private static void updateState(byte state) {
      switch (state) {
         case 1:
            // Flag 16 starts a drop only while the hook is resting, so it cannot restart a drop or
            // a reel that is under way.
            if (GameCanvas.getFlag(16, true) && hookStats[idxHookState] == 0) {
               hookStats[idxHookState] = 1;
            }

            // The round can only be left while the hook rests. resumeSavedGame is set before
            // ImageBank.saveGame, and enterState(1) checks it to rebuild the fish from fishData
            // rather than read a new level.
            if (GameCanvas.getFlag(64, true) && hookStats[idxHookState] == 0) {
               leaveState(GameCanvas.getRequestedState(false));
               resumeSavedGame = true;
               ImageBank.saveGame();
               GameCanvas.setState((byte)6, (byte)4);
               return;
            }
            break;
         case 5:
            if (loaded) {
               // While the runtime reports more than 6 × 1024 × 1024 bytes of total memory, keys
               // are not checked and the logo stays on screen.
               if (Runtime.getRuntime().totalMemory() > 6291456L) {
                  return;
               }

               if (GameCanvas.keyState != 0) {
                  GameCanvas.clearKeys();
                  leaveState(GameCanvas.getRequestedState(false));
                  GameCanvas.setState((byte)6, (byte)4);
                  return;
               }
               break;
            }

            // Until loaded is set, each frame advances the logo animation by one step; once it
            // reports finished, later frames wait for a key.
            logoScreen.advance(0, 1);
            if (logoScreen.isFinished(0)) {
               loaded = true;
               return;
            }
            break;
         case 6:
            // Menu selection wraps in both directions over menuItemCount entries; for example,
            // moving back from 0 with five items gives 4.
            if (GameCanvas.getFlag(4, true)) {
               menuIndex--;
               if (menuIndex < 0) {
                  menuIndex = menuItemCount - 1;
               }
            }

            if (GameCanvas.getFlag(8, true)) {
               menuIndex++;
               menuIndex %= menuItemCount;
            }

            if (!GameCanvas.getFlag(16, true) && !GameCanvas.getFlag(32, true)) {
               break;
            }

            switch (menuIndex) {
               case 0:
                  // New game. Payments are reloaded first. If payment is required and fewer than
                  // requiredPayments have been made, the paged first screen (81) opens at page 0
                  // instead.
                  GameCanvas.loadPayments();
                  leaveState(GameCanvas.getRequestedState(false));
                  if (GameCanvas.paymentRequired && GameCanvas.paidCount < GameCanvas.requiredPayments) {
                     loadFirstScreen();
                     menuPage = 0;
                     menuStart = 0;
                     GameCanvas.setState((byte)81, (byte)4);
                     return;
                  }

                  // A new game also clears the multi-round boosts and saves with resumeSavedGame
                  // false. It then resets the score, rounds, calendar and all recipient progress,
                  // and starts with the story (23).
                  resetStats(true);
                  resumeSavedGame = false;
                  ImageBank.saveGame();
                  score = 0;
                  pendingScore = 0;
                  roundsWon = 0;
                  fishTick = 0;
                  currentDay = 1;
                  weekdayIndex = 3;
                  recipientPoints[0] = 0;
                  recipientPoints[1] = 0;
                  recipientPoints[2] = 0;
                  recipientFlags[0] = 0;
                  recipientFlags[1] = 0;
                  recipientFlags[2] = 0;
                  GameCanvas.setState((byte)23, (byte)4);
                  return;
               case 1:
                  // Continue: the same payment gate applies, then the save is loaded. The game
                  // moves on to resumeScreen only when tutorialSeen is set; otherwise the menu
                  // stays.
                  GameCanvas.loadPayments();
                  if (GameCanvas.paymentRequired && GameCanvas.paidCount < GameCanvas.requiredPayments) {
                     loadFirstScreen();
                     menuPage = 0;
                     menuStart = 0;
                     GameCanvas.setState((byte)81, (byte)4);
                     System.out.println("shang");
                     return;
                  }

                  ImageBank.loadGame();
                  if (tutorialSeen) {
                     leaveState(GameCanvas.getRequestedState(false));
                     GameCanvas.setState(resumeScreen, (byte)4);
                     return;
                  }
                  return;
               case 2:
                  leaveState(GameCanvas.getRequestedState(false));
                  GameCanvas.setState((byte)11, (byte)4);
                  return;
               case 3:
                  leaveState(GameCanvas.getRequestedState(false));
                  GameCanvas.setState((byte)10, (byte)4);
                  return;
               case 4:
                  leaveState(GameCanvas.getRequestedState(false));
                  // State 3 ends the loop in run, which then destroys the MIDlet.
                  GameCanvas.setState((byte)3);
                  break;
               default:
                  break;
            }
            return;
         case 8:
            if (!GameCanvas.getFlag(16, true) && !GameCanvas.getFlag(32, true)) {
               break;
            }

            // A confirmed round end counts down the multi-round boosts and clears the single-round
            // ones.
            resetStats(false);
            // roundsWon counts rounds that reached the target. The tenth such round ends at state
            // 18.
            if (score >= levelTargets[1]) {
               roundsWon++;
               if (roundsWon >= 10) {
                  GameCanvas.setState((byte)18, (byte)4);
                  return;
               }
            }

            // On day 1 the game is saved and marked as requiring payment, and the first screen is
            // shown before the day menu unless enough payments exist. Any other day goes straight
            // to the day menu.
            if (currentDay == 1) {
               ImageBank.saveGame();
               GameCanvas.loadPayments();
               GameCanvas.paymentRequired = true;
               GameCanvas.savePayments();
               if (GameCanvas.paidCount < GameCanvas.requiredPayments) {
                  loadFirstScreen();
                  menuPage = 0;
                  menuStart = 0;
                  GameCanvas.setState((byte)81, (byte)4);
                  return;
               }

               GameCanvas.setState((byte)25, (byte)4);
               return;
            }

            GameCanvas.setState((byte)25, (byte)4);
            return;
         case 10:
            // Scrolling moves the help image by one font line and the thumb by helpScrollStep.
            // Scrolling up stops at 0; scrolling down is allowed while the bottom of the visible
            // area is above the bottom of the image.
            if (GameCanvas.getFlag(1, true) && helpScrollY > 0) {
               helpScrollY -= GameCanvas.font.getHeight();
               helpScrollThumb[1] -= helpScrollStep;
               if (helpScrollY < 0) {
                  helpScrollY = 0;
                  helpScrollThumb[1] = 0;
               }
            }

            if (GameCanvas.getFlag(2, true) && helpScrollY + helpTextRect[3] < helpImage.getHeight()) {
               helpScrollY += GameCanvas.font.getHeight();
               helpScrollThumb[1] += helpScrollStep;
            }

            // Back returns to the main menu.
            if (GameCanvas.getFlag(64, true)) {
               leaveState(GameCanvas.getRequestedState(false));
               GameCanvas.setState((byte)6, (byte)4);
               return;
            }
            break;
         case 11:
            // Backing out restores the confirmed music choice and calls ImageBank.stopTheme.
            if (GameCanvas.getFlag(64, true)) {
               musicEnabled = musicSaved;
               leaveState(GameCanvas.getRequestedState(false));
               GameCanvas.setState((byte)6, (byte)4);
               ImageBank.stopTheme();
            }

            // Confirming stores the toggle. When it is on, the player is created if needed and
            // started; when it is off, the player is stopped and released.
            if (GameCanvas.getFlag(32, true)) {
               musicSaved = musicEnabled;
               if (musicSaved) {
                  loadMusic();
                  playMusic();
               } else if (musicPlayer != null) {
                  try {
                     musicPlayer.stop();
                  } catch (Exception ex) {
                  }

                  musicPlayer = null;
                  System.gc();
               }

               leaveState(GameCanvas.getRequestedState(false));
               GameCanvas.setState((byte)6, (byte)4);
            }

            // Flags 4 and 8 are read here without the second argument and cleared afterwards with
            // clearKeys; either one flips musicEnabled.
            if (!GameCanvas.getFlag(4) && !GameCanvas.getFlag(8)) {
               break;
            }

            GameCanvas.clearKeys();
            musicEnabled = !musicEnabled;
            return;
         case 13:
            if (GameCanvas.getFlag(1, true)) {
               helpSelection--;
               if (helpSelection < 0) {
                  helpSelection = 1;
               }
            }

            if (GameCanvas.getFlag(2, true)) {
               helpSelection++;
               if (helpSelection > 1) {
                  helpSelection = 0;
               }
            }

            // Confirming requests the fee for the chosen option. On success the coins are added,
            // and the fee's save slot is zeroed and stored so the offer can be bought again. On
            // failure the parts already sent are stored so a later attempt picks up from them.
            // Either way, state 17 is set through the one-argument setState.
            if (GameCanvas.getFlag(16, true) || GameCanvas.getFlag(32, true)) {
               // Example: option 0 uses fee id 2, which means save slot 1 and SMS id 101, and adds
               // 1000 coins.
               int feeId = helpSelection == 0 ? 2 : 1;
               if (requestPurchase(feeId)) {
                  leaveState(GameCanvas.getRequestedState(false));
                  if (helpSelection == 1) {
                     score += 5000;
                  } else {
                     score += 1000;
                  }

                  GameCanvas.setState((byte)17);
                  fillSaveSlot(feeId - 1, 0);
                  saveSlot(feeId - 1);
               } else {
                  leaveState(GameCanvas.getRequestedState(false));
                  GameCanvas.setState((byte)17);
                  saveSlot(feeId - 1);
               }
            }

            // Back returns to the shop, whose images stayed loaded under the overlay.
            if (GameCanvas.getFlag(64, true)) {
               GameCanvas.setState((byte)17);
               return;
            }
            break;
         case 17:
            // Row navigation stops at both ends without wrapping and scrolls the window by one row
            // when the selection leaves it. Any move restarts the description from its first
            // character.
            if (GameCanvas.getFlag(1, true)) {
               selectedRow--;
               if (selectedRow < 0) {
                  selectedRow = 0;
               }

               if (scrollOffset > selectedRow) {
                  scrollOffset--;
               }

               listScroll = 0;
               listTick = 0;
            }

            if (GameCanvas.getFlag(2, true)) {
               selectedRow++;
               if (selectedRow >= giftCount) {
                  selectedRow = giftCount - 1;
               }

               if (selectedRow - scrollOffset >= visibleRows) {
                  scrollOffset++;
               }

               listScroll = 0;
               listTick = 0;
            }

            // A purchase is ignored while the previous gain animation runs. With enough coins the
            // gift is bought, and if the recipient's level changes, the popup (22) opens over the
            // shop with that level's line. Without enough coins the coin offer (13) opens.
            if (GameCanvas.getFlag(16, true) || GameCanvas.getFlag(32, true)) {
               if (gainTimer > 0) {
                  return;
               }

               if (score >= giftValues[selectedRow * 4 + 0]) {
                  buyGift(selectedRow);
                  if (levelForPoints(recipientPoints[hookStats[idxRecipient]]) != lastLevel) {
                     lastLevel = levelForPoints(recipientPoints[hookStats[idxRecipient]]);
                     shopChoice = levelForPoints(recipientPoints[hookStats[idxRecipient]]);
                     GameCanvas.setState((byte)22);
                  }
               } else {
                  GameCanvas.setState((byte)13);
               }
            }

            if (GameCanvas.getFlag(64, true)) {
               leaveState(GameCanvas.getRequestedState(false));
               GameCanvas.setState((byte)25, (byte)4);
               return;
            }
            break;
         case 18:
            if (!GameCanvas.getFlag(16, true) && !GameCanvas.getFlag(32, true)) {
               break;
            }

            // The save is written with resumeSavedGame false, so the next round entered reads a
            // fresh level.
            resumeSavedGame = false;
            ImageBank.saveGame();
            GameCanvas.setState((byte)6, (byte)4);
            return;
         case 21:
            if (GameCanvas.getFlag(1, true)) {
               selectedRow--;
               if (selectedRow < 0) {
                  selectedRow = 0;
               }

               if (scrollOffset > selectedRow) {
                  scrollOffset--;
               }

               listScroll = 0;
               listTick = 0;
            }

            if (GameCanvas.getFlag(2, true)) {
               selectedRow++;
               if (selectedRow >= toolCount) {
                  selectedRow = toolCount - 1;
               }

               if (selectedRow - scrollOffset >= visibleRows) {
                  scrollOffset++;
               }

               listScroll = 0;
               listTick = 0;
            }

            // Each confirm starts a purchase of the selected tool and saves the game afterwards.
            if (GameCanvas.getFlag(16, true) || GameCanvas.getFlag(32, true)) {
               buyTool(selectedRow);
               ImageBank.saveGame();
            }

            if (GameCanvas.getFlag(64, true)) {
               leaveState(GameCanvas.getRequestedState(false));
               GameCanvas.setState((byte)25, (byte)4);
               return;
            }
            break;
         case 22:
            if (!GameCanvas.getFlag(16, true) && !GameCanvas.getFlag(32, true)) {
               break;
            }

            // Confirm does nothing while the panel is still sliding in. If the text did not fit,
            // confirm pages on to the next part; the popup is only left once all of the text has
            // been shown.
            if (popupOffset[1] > listBounds[1]) {
               return;
            }

            if (listHighlight != -1) {
               listScroll = listHighlight;
               return;
            }

            leaveState(GameCanvas.getRequestedState(false));
            if (currentDay > 28) {
               if (hookStats[idxRecipient] == 0) {
                  if (recipientFlags[1] > 0) {
                     hookStats[idxRecipient] = 1;
                  } else {
                     if (recipientFlags[2] <= 0) {
                        GameCanvas.setState((byte)18, (byte)4);
                        return;
                     }

                     hookStats[idxRecipient] = 2;
                  }

                  shopChoice = 21;
                  GameCanvas.setState((byte)22, (byte)4);
                  return;
               }

               if (hookStats[idxRecipient] == 1) {
                  if (recipientFlags[2] > 0) {
                     hookStats[idxRecipient] = 2;
                     shopChoice = 21;
                     GameCanvas.setState((byte)22, (byte)4);
                     return;
                  }

                  GameCanvas.setState((byte)18, (byte)4);
                  return;
               }

               GameCanvas.setState((byte)6, (byte)4);
               ImageBank.stopTheme();
               return;
            }

            // Before the month ends, the popup closes back into a reloaded gift shop.
            GameCanvas.setState((byte)17, (byte)4);
            return;
         case 23:
            if (!GameCanvas.getFlag(16, true) && !GameCanvas.getFlag(32, true)) {
               break;
            }

            leaveState(GameCanvas.getRequestedState(false));
            GameCanvas.setState((byte)24, (byte)4);
            return;
         case 24:
            if (!GameCanvas.getFlag(16, true) && !GameCanvas.getFlag(32, true)) {
               break;
            }

            leaveState(GameCanvas.getRequestedState(false));
            GameCanvas.setState((byte)1, (byte)4);
            return;
         case 25:
            // The day menu selection wraps over the four options, and flag 1 opens the tool shop.
            if (GameCanvas.getFlag(4, true)) {
               menuSelection--;
               if (menuSelection < 0) {
                  menuSelection = giftMessages.length - 1;
               }
            }

            if (GameCanvas.getFlag(8, true)) {
               menuSelection++;
               menuSelection %= giftMessages.length;
            }

            if (GameCanvas.getFlag(1, true)) {
               leaveState(GameCanvas.getRequestedState(false));
               GameCanvas.setState((byte)21, (byte)4);
               return;
            }

            if (GameCanvas.getFlag(16, true) || GameCanvas.getFlag(32, true)) {
               switch (menuSelection) {
                  case 0:
                  case 1:
                  case 2:
                     // Picking a recipient records their current level so that a later purchase
                     // can detect a level change.
                     hookStats[idxRecipient] = menuSelection;
                     lastLevel = levelForPoints(recipientPoints[hookStats[idxRecipient]]);
                     leaveState(GameCanvas.getRequestedState(false));
                     GameCanvas.setState((byte)17, (byte)4);
                     break;
                  case 3:
                     leaveState(GameCanvas.getRequestedState(false));
                     advanceDay();
                     if (currentDay > 28) {
                        if (currentDay >= 28) {
                           if (recipientPoints[1] >= 200) {
                              recipientFlags[1] = 1;
                           } else {
                              recipientFlags[1] = 0;
                           }
                        }

                        if (currentDay >= 28) {
                           if (recipientPoints[0] >= 200) {
                              recipientFlags[0] = 1;
                           } else {
                              recipientFlags[0] = 0;
                           }
                        }

                        if (currentDay >= 28) {
                           if (recipientPoints[2] >= 200) {
                              recipientFlags[2] = 1;
                           } else {
                              recipientFlags[2] = 0;
                           }
                        }

                        if (recipientFlags[0] != 0 && recipientFlags[1] != 0 && recipientFlags[2] != 0) {
                           if (recipientFlags[0] > 0) {
                              hookStats[idxRecipient] = 0;
                           } else if (recipientFlags[1] > 0) {
                              hookStats[idxRecipient] = 1;
                           } else if (recipientFlags[2] > 0) {
                              hookStats[idxRecipient] = 2;
                           }

                           shopChoice = 21;
                           GameCanvas.setState((byte)22, (byte)4);
                           break;
                        }

                        GameCanvas.setState((byte)26, (byte)4);
                        break;
                     }

                     GameCanvas.setState((byte)24, (byte)4);
                     break;
                  default:
                     break;
               }
            }

            if (GameCanvas.getFlag(64, true)) {
               // Back saves the game before returning to the main menu.
               ImageBank.saveGame();
               leaveState(GameCanvas.getRequestedState(false));
               GameCanvas.setState((byte)6, (byte)4);
               return;
            }
            break;
         case 26:
            if (!GameCanvas.getFlag(16, true) && !GameCanvas.getFlag(32, true)) {
               break;
            }

            leaveState(GameCanvas.getRequestedState(false));
            // After the month-end picture the theme stops and the main menu loads.
            ImageBank.stopTheme();
            GameCanvas.setState((byte)6, (byte)4);
            break;
         case 81:
            // Flag 32 shows the next page, starting one line after the current page's end; on the
            // last page it moves to state 83. Flag 64 opens the quit prompt.
            if (GameCanvas.getFlag(32, true)) {
               if (menuPage < pageEnds.length - 1) {
                  menuStart = pageEnds[menuPage] + 1;
                  menuPage++;
               } else {
                  GameCanvas.setState((byte)83);
               }
            }

            if (GameCanvas.getFlag(64, true)) {
               GameCanvas.setState((byte)82);
               return;
            }
            break;
         case 82:
            // Flag 32 accepts the quit: the background is dropped and the main menu loads. Flag 64
            // goes back to the first page.
            if (GameCanvas.getFlag(32, true)) {
               menuBackground = null;
               GameCanvas.setState((byte)6, (byte)4);
            }

            if (GameCanvas.getFlag(64, true)) {
               menuPage = 0;
               menuStart = 0;
               GameCanvas.setState((byte)81);
               return;
            }
            break;
         case 83:
            try {
               // Sends one SMS part with id 109 for each payment still due, numbered from
               // paidCount + 1, and stores paidCount after each success so that progress survives
               // a failure. A failed send, whether returned or thrown, stops the loop and shows
               // the quit prompt.
               while (GameCanvas.paidCount < GameCanvas.requiredPayments) {
                  boolean sent = appMIDlet.smsService.sendMessage(109, GameCanvas.paidCount + 1, true);
                  if (!sent) {
                     throw new Exception();
                  }

                  GameCanvas.paidCount++;
                  GameCanvas.savePayments();
               }
            } catch (Exception ex) {
               GameCanvas.setState((byte)82);
            }

            // Once everything is paid, the calendar restarts at day 1, leaveState(1) frees the
            // round's images and the day menu loads.
            if (GameCanvas.paidCount >= GameCanvas.requiredPayments) {
               menuBackground = null;
               currentDay = 1;
               leaveState((byte)1);
               GameCanvas.setState((byte)25, (byte)4);
               return;
            }

            GameCanvas.setState((byte)82);
            return;
         default:
            break;
      }
   }

   // maps affection points to a level from 0 to 20
   private static int levelForPoints(int points) {
      // Levels step every ten points from 11 on: 0 to 10 give 0, 11 to 20 give 1, and so on up to
      // 181 to 190, which give 18; 191 to 199 give 19, and 200 or more give 20. Example: 150
      // points fail every test up to < 151 and give 14.
      if (points >= 200) {
         return 20;
      } else if (points < 11) {
         return 0;
      } else if (points < 21) {
         return 1;
      } else if (points < 31) {
         return 2;
      } else if (points < 41) {
         return 3;
      } else if (points < 51) {
         return 4;
      } else if (points < 61) {
         return 5;
      } else if (points < 71) {
         return 6;
      } else if (points < 81) {
         return 7;
      } else if (points < 91) {
         return 8;
      } else if (points < 101) {
         return 9;
      } else if (points < 111) {
         return 10;
      } else if (points < 121) {
         return 11;
      } else if (points < 131) {
         return 12;
      } else if (points < 141) {
         return 13;
      } else if (points < 151) {
         return 14;
      } else if (points < 161) {
         return 15;
      } else if (points < 171) {
         return 16;
      } else if (points < 181) {
         return 17;
      } else if (points < 191) {
         return 18;
      } else {
         return points < 200 ? 19 : 20;
      }
   }

   private static void advanceDay() {
      // The day count is not wrapped here; callers compare it with 28 to detect the end of the
      // month. Example: weekdayIndex 6 becomes 0.
      ++currentDay;
      ++weekdayIndex;
      if (weekdayIndex >= 7) {
         weekdayIndex = 0;
      }
   }

   /**
    * Advances the hook's state machine by one frame, then places the hook at the end of the line
    * using the pivot, the line length and the swing step.
    */
   private static void updateHook(int hookState) {
      switch (hookState) {
         case 0:
            // At rest the swing step bounces between 10 and 28, reversing when it reaches 28 while
            // rising and 10 while falling. Example: rising from 27, it reaches 28 and turns, then
            // goes 27, 26 and so on.
            if (swingForward) {
               ++hookStats[idxSwing];
               if (hookStats[idxSwing] >= 28) {
                  swingForward = false;
               }
            } else {
               --hookStats[idxSwing];
               if (hookStats[idxSwing] <= 10) {
                  swingForward = true;
               }
            }
            break;
         case 1:
            // Drops the line by the drop speed per frame. Once it reaches hookDepthLimit, the state
            // switches to reeling in.
            hookStats[idxLineLen] += hookStats[idxDropSpeed];
            if (hookStats[idxLineLen] >= hookDepthLimit) {
               hookStats[idxHookState] = 2;
            }
            break;
         case 2:
            if (hookedFish > -1) {
               // Reel-in speed with a fish is its weight field / 10, and the two speed boosts each
               // add 10 % in integer steps. Example: weight 250 gives 25, then 25 + 2 = 27, then
               // 27 + 2 = 29.
               int pull = fishValues[hookedFish * 4 + 3] / 10;
               if (pull != 0) {
                  if (hookStats[idxPowerUp] > 0) {
                     pull += pull * 10 / 100;
                  }

                  if (hookStats[idxSpeedUp] > 0) {
                     pull += pull * 10 / 100;
                  }
               }

               hookStats[idxLineLen] -= pull;
            } else {
               // Without a fish, the line comes back at the reel speed.
               hookStats[idxLineLen] -= hookStats[idxReelSpeed];
            }

            // The catch resolves only when the line is back at rest length. The clamp keeps the
            // line from ending shorter than the rest length.
            if (hookStats[idxLineLen] <= hookStats[idxHookRest]) {
               hookStats[idxLineLen] = hookStats[idxHookRest];
               hookStats[idxHookState] = 0;
               if (hookedFish != -1) {
                  // The catch's value goes into pendingScore, which drawState adds to score over
                  // the following frames.
                  int value = fishValues[hookedFish * 4 + 0];
                  // Slot 8 scores a flat 900 with the gold rod, whatever its table value.
                  if (hookedFish == 8 && hookStats[idxGoldRod] > 0) {
                     value = 900;
                  }

                  pendingScore += value;
                  // A positive stun field freezes the hook in state 4 for field * 10 frames,
                  // halved by hookStats[idxLuck]. Example: 3 gives 30 frames, or 15.
                  if (fishValues[hookedFish * 4 + 1] > 0) {
                     hookStats[idxStunTimer] = fishValues[hookedFish * 4 + 1] * 10;
                     if (hookStats[idxLuck] > 0) {
                        hookStats[idxStunTimer] /= 2;
                     }

                     hookStats[idxHookState] = 4;
                  }

                  // A caught fish respawns in its slot, except slot 7, which stays hidden for the
                  // rest of the round.
                  if (hookedFish != 7) {
                     initFish(hookedFish);
                  } else {
                     fishData[hookedFish][8] = 1;
                  }

                  hookedFish = -1;
                  if (checkBonus()) {
                     levelComplete = true;
                     score += pendingScore;
                     pendingScore = 0;
                  }
               }
            }
            break;
         case 4:
            // Stun after a catch: the timer counts down by one per frame while sprite frame 2
            // shows, and at zero the hook rests again on frame 0.
            hookStats[idxStunTimer]--;
            if (hookStats[idxStunTimer] <= 0) {
               hookStats[idxStunTimer] = 0;
               hookStats[idxHookState] = 0;
               hookSprite.switchFrame(0, true);
               break;
            }

            hookSprite.switchFrame(2, true);
            break;
         case 5:
            // Stun after an escape: drawFish has already set sprite frame 1, so this case only
            // counts down and restores frame 0 at zero.
            hookStats[idxStunTimer]--;
            if (hookStats[idxStunTimer] <= 0) {
               hookStats[idxStunTimer] = 0;
               hookStats[idxHookState] = 0;
               hookSprite.switchFrame(0, true);
            }
            break;
         default:
            break;
      }

      // hook sits at the end of the line; the swing angle moves in steps of 2*PI/60
      hookStats[idxHookX] = (int)TrigMath.toInt(
         TrigMath.toFixed(hookStats[idxLineX1])
            + hookStats[idxLineLen] * TrigMath.cos(hookStats[idxSwing] * (TrigMath.toFixed(2L) * TrigMath.PI / TrigMath.toFixed(60L)))
      );
      // Angles 10..28 of 60 steps cover 60° to 168°. With y growing downward, step 15 (90°) points
      // straight down and sin is positive, so the tip always hangs below the pivot at
      // the line pivot.
      hookStats[idxHookY] = (int)TrigMath.toInt(
         TrigMath.toFixed(hookStats[idxLineY1])
            + hookStats[idxLineLen] * TrigMath.sin(hookStats[idxSwing] * (TrigMath.toFixed(2L) * TrigMath.PI / TrigMath.toFixed(60L)))
      );
   }

   /**
    * hookStats[idxPowerUp] and [idxSlow] last several rounds and count down here. [idxSpeedUp]
    * to [idxShortEscapeStun] last a single round.
    */
   private static void resetStats(boolean fullReset) {
      // A full reset (new game) clears the multi-round boosts, while a round end takes one round
      // off each. Example: a power-up bought at 7 is gone after seven round ends.
      if (fullReset) {
         hookStats[idxPowerUp] = 0;
         hookStats[idxSlow] = 0;
      } else {
         if (hookStats[idxPowerUp] > 0) {
            --hookStats[idxPowerUp];
         }

         if (hookStats[idxSlow] > 0) {
            --hookStats[idxSlow];
         }
      }

      hookStats[idxStrength] = 0;
      hookStats[idxGoldRod] = 0;
      hookStats[idxSpeedUp] = 0;
      hookStats[idxLuck] = 0;
      hookStats[idxShortEscapeStun] = 0;
   }

   /**
    * Buys the tool at index through the fee id stored as the first value of its table row. A
    * failed or partial purchase only stores the parts sent so far. A completed one applies the
    * effect, then zeroes and stores the save slot so the tool can be bought again.
    */
   private static void buyTool(int index) {
      System.out.println("select:" + index);
      if (!requestPurchase(toolLevels[index * 8 + 0])) {
         saveSlot(toolLevels[index * 8 + 0] - 1);
      } else {
         // Indexes 0 and 1 add 5000 and 1000 coins, 2 and 3 set boosts that last 7 rounds, and 4
         // to 8 set one-round boosts.
         switch (index) {
            case 0:
               score += 5000;
               break;
            case 1:
               score += 1000;
               break;
            case 2:
               hookStats[idxPowerUp] = 7;
               break;
            case 3:
               hookStats[idxSlow] = 7;
               break;
            case 4:
               hookStats[idxSpeedUp] = 1;
               break;
            case 5:
               hookStats[idxStrength] = 1;
               break;
            case 6:
               hookStats[idxGoldRod] = 1;
               break;
            case 7:
               hookStats[idxLuck] = 1;
               break;
            case 8:
               hookStats[idxShortEscapeStun] = 1;
               break;
            default:
               break;
         }

         fillSaveSlot(toolLevels[index * 8 + 0] - 1, 0);
         saveSlot(toolLevels[index * 8 + 0] - 1);
      }
   }

   /**
    * Takes the price from score and adds the current recipient's column of the gift's values,
    * capped at 200 points, then starts the gain animation. The caller checks that score covers the
    * price. Example: values [300, 5, 10, 15] for recipient 2 cost 300 coins and add 15 points.
    */
   private static void buyGift(int index) {
      score -= giftValues[index * 4 + 0];
      recipientPoints[hookStats[idxRecipient]] += giftValues[index * 4 + hookStats[idxRecipient] + 1];
      lastGain = giftValues[index * 4 + hookStats[idxRecipient] + 1];
      gainBounds[1] = listViewBounds[1] - coinBounds[3];
      gainTimer = gainTimerMax;
      if (recipientPoints[hookStats[idxRecipient]] > 200) {
         recipientPoints[hookStats[idxRecipient]] = 200;
      }
   }

   private static boolean checkBonus() {
      return false;
   }

   /**
    * Loads the bar (sheet 1) and the slider (sheet 2). The bar is centred horizontally with its
    * top two bar heights above the bottom edge. Example: a 150-pixel bar with loadTotal 100 gives
    * progressUnit 1, so the slider moves one pixel per unit.
    */
   private static void loadProgressBar() {
      ImageBank.loadSheet(1);
      ImageBank.loadSheet(2);
      barBounds[2] = ImageBank.getImageWidth((byte)1);
      barBounds[3] = ImageBank.getImageHeight((byte)1);
      barBounds[0] = GameCanvas.halfWidth - barBounds[2] / 2;
      barBounds[1] = GameCanvas.screenHeight - barBounds[3] * 2;
      sliderBounds[2] = ImageBank.getImageWidth((byte)2);
      sliderBounds[3] = ImageBank.getImageHeight((byte)2);
      sliderBounds[0] = barBounds[0];
      sliderBounds[1] = barBounds[1];
      progressUnit = barBounds[2] / loadTotal;
   }

   private static void disposeProgressBar() {
      ImageBank.disposeImage(1);
      ImageBank.disposeImage(2);
   }

   /**
    * Splits what remains of loadTotal into parts whole steps; drawLoadingBar stops adding once
    * less than one step is left.
    */
   private static int remainingStep(int parts) {
      return (loadTotal - loadProgress) / parts;
   }

   /**
    * Draws the bar with the slider at loadProgress and forces it to the screen at once, because
    * loading runs on this thread between frames. Once loadReady is set, each call adds loadStep
    * until less than a step is left, then clears keys, sets loadDone and frees the bar images.
    * Example: progress 15 with step 17 goes to 32, 49, 66 and 83, and the fifth call finishes.
    */
   private static void drawLoadingBar() {
      GameCanvas.clearScreen(GameCanvas.graphics, 0);
      drawSprite((byte)1, barBounds[0], barBounds[1]);
      drawSprite((byte)2, sliderBounds[0] + loadProgress * progressUnit, sliderBounds[1]);
      canvas.repaint();
      canvas.serviceRepaints();
      if (loadReady) {
         if (loadProgress < loadTotal - loadStep) {
            loadProgress += loadStep;
         } else {
            GameCanvas.clearKeys();
            loadDone = true;
            disposeProgressBar();
         }
      }
   }

   /**
    * Moves, animates and draws each active fish slot; slots with no sprite or with a positive hide
    * column are skipped. Mode 0 swims or waits in place, and mode 1 follows the hook.
    */
   private static void drawFish(Graphics graphics) {
      if (fishSprites != null) {
         for (int slot = 0; slot < fishSlotCount; ++slot) {
            if (fishSprites[slot] != null && fishData[slot][8] <= 0) {
               switch (fishData[slot][6]) {
                  case 0:
                     switch (fishData[slot][4]) {
                        case 0:
                           // A fish moving left respawns at a new start point once it is fully
                           // past the left edge; a fish moving right respawns once it is more than
                           // its width past the right edge.
                           fishData[slot][0] -= fishData[slot][5];
                           if (fishData[slot][0] < 0 - fishData[slot][2]) {
                              fishData[slot][0] = randomFishX(fishData[slot][4], fishData[slot][2]);
                           }
                           break;
                        case 1:
                           fishData[slot][0] += fishData[slot][5];
                           if (fishData[slot][0] > GameCanvas.screenWidth + fishData[slot][2]) {
                              fishData[slot][0] = randomFishX(fishData[slot][4], fishData[slot][2]);
                           }
                           break;
                        case 2:
                           // Slot 6 runs a 200-frame cycle. It shows frame 0 for the first 100
                           // frames; at frame 100 there is a chance to place slot 8 at slot 6's
                           // position; frame 1 shows after that; and at 200 the counter restarts
                           // and slot 8 is hidden again.
                           if (slot == 6) {
                              fishData[slot][7]++;
                              if (fishData[slot][7] < 100) {
                                 fishSprites[slot].switchFrame(0, true);
                              }

                              if (fishData[slot][7] == 100) {
                                 int chance = 60;
                                 if (hookStats[idxStrength] > 0) {
                                    chance = 80;
                                 }

                                 // 60 % chance, raised to 80 % by the strength boost, that slot
                                 // 8 appears on this cycle.
                                 if (ImageBank.generateRandom(0, 100) < chance) {
                                    fishData[8][0] = fishData[6][0];
                                    fishData[8][1] = fishData[6][1];
                                    fishData[8][8] = 0;
                                    fishData[8][6] = 0;
                                 }
                              }

                              if (fishData[slot][7] > 100) {
                                 fishSprites[slot].switchFrame(1, true);
                                 if (fishData[slot][7] >= 200) {
                                    fishData[slot][7] = 0;
                                    fishData[8][8] = 1;
                                    if (checkBonus()) {
                                       levelComplete = true;
                                       score += pendingScore;
                                       pendingScore = 0;
                                    }
                                 }
                              }
                           }
                           break;
                        default:
                           break;
                     }
                     break;
                  case 1:
                     if (fishData[slot][4] == 0) {
                        fishSprites[slot].switchFrame(3, true);
                     } else {
                        fishSprites[slot].switchFrame(1, true);
                     }

                     // A hooked fish is drawn at the hook point each frame, facing according to
                     // its direction (frame 3 or frame 1).
                     fishData[slot][0] = hookStats[idxHookX];
                     fishData[slot][1] = hookStats[idxHookY];
                     // Slot 5 breaks free 6 frames after being hooked. It swims on, the hook is
                     // stunned in state 5 for the fish's escape value times 10 frames (halved by
                     // the short-escape boost), and the line snaps back to its rest length.
                     // Example: an escape value of 2 gives 20 frames, or 10 with the boost.
                     if (slot == 5) {
                        fishData[slot][7]++;
                        if (fishData[slot][7] > 5) {
                           fishData[slot][6] = 0;
                           if (fishData[slot][4] == 0) {
                              fishSprites[slot].switchFrame(2, true);
                           } else {
                              fishSprites[slot].switchFrame(0, true);
                           }

                           fishData[slot][7] = 0;
                           hookStats[idxHookState] = 5;
                           hookSprite.switchFrame(1, false);
                           hookStats[idxStunTimer] = fishValues[hookedFish * 4 + 2] * 10;
                           if (hookStats[idxShortEscapeStun] > 0) {
                              hookStats[idxStunTimer] /= 2;
                           }

                           hookStats[idxLineLen] = hookStats[idxHookRest];
                           hookedFish = -1;
                        }
                     }
                     break;
                  default:
                     break;
               }

               fishSprites[slot].drawFrame(graphics, fishData[slot][0], fishData[slot][1]);
            }
         }
      }
   }

   /**
    * Tests the hook's box against an 8 by 8 box at each active fish, skipping slot 6, and hooks
    * the first hit in slot order. For fish whose direction is not 0, the box is shifted 8 pixels
    * left. A hit puts the fish in mode 1 and sends the hook straight into reeling (state 2), even
    * in the middle of a drop. Returns the slot, or -1 when nothing was hit.
    */
   private static int tryHookFish(int hookX, int hookY, int hookWidth, int hookHeight) {
      int offset = 0;

      for (int slot = 0; slot < fishSlotCount; ++slot) {
         if (slot != 6 && fishSprites[slot] != null && fishData[slot][8] <= 0) {
            if (fishData[slot][4] == 0) {
               offset = 0;
            } else {
               offset = 8;
            }

            if (ImageBank.intersects(
               hookX, hookY, hookWidth, hookHeight, fishData[slot][0] - offset, fishData[slot][1], 8, 8
            )) {
               fishData[slot][6] = 1;
               hookedFish = slot;
               hookStats[idxHookState] = 2;
               // Hooking slot 8 restarts slot 6's cycle at 0.
               if (slot == 8) {
                  fishData[6][7] = 0;
               }

               return slot;
            }
         }
      }

      return -1;
   }

   /**
    * Reads eleven little-endian unsigned 16-bit values from /level0.lve into levelTargets. For
    * each slot with a positive entry it creates and places a fish and advances the loading bar by
    * one. The first value is then overwritten with 60 seconds. A read error is printed and leaves
    * the values read so far in place.
    */
   private static void loadLevel(int level) {
      InputStream input = canvas.getClass().getResourceAsStream("/level0.lve");
      DataInputStream stream = new DataInputStream(input);

      try {
         fishSprites = new Sprite[fishSlotCount];

         for (int index = 0; index < levelTargets.length; ++index) {
            int low = stream.readByte();
            int high = stream.readByte();
            // readByte is signed, so adding 256 to negative values gives 0 to 255 before the bytes
            // are combined. Example: bytes 0x2C and 0x01 give 44 | 1 << 8 = 300.
            if (low < 0) {
               low += 256;
            }

            if (high < 0) {
               high += 256;
            }

            levelTargets[index] = low | high << 8;
            if (index >= 2 && levelTargets[index] > 0) {
               fishSprites[index - 2] = new Sprite("/fish" + (index - 2) + ".dat");
               initFish(index - 2);
               ++loadProgress;
               drawLoadingBar();
            }
         }

         levelTargets[0] = 60;
         stream.close();
      } catch (Exception ex) {
         System.out.println("load level err");
      }
   }

   /**
    * Resets the slot's mode, counter and hide flag, then gives it a size, speed and vertical band
    * by slot. Slots 0 to 4 and 7 use 48 % to 86 % of the screen height, slot 5 uses 48 % to 68 %,
    * and slots 6 and 8 use the bottom tenth. Example: a screen height of 320 gives slots 0 to 4 a
    * y drawn by generateRandom from 153 to 274.
    */
   private static void initFish(int slot) {
      int minY = 0;
      int maxY = 0;
      fishData[slot][8] = 0;
      fishData[slot][7] = 0;
      fishData[slot][6] = 0;
      switch (slot) {
         case 0:
         case 1:
         case 2:
         case 3:
         case 4: {
            fishData[slot][5] = ImageBank.generateRandom(1, 5);
            fishData[slot][2] = 20;
            fishData[slot][3] = 20;
            int range = GameCanvas.screenHeight * 38 / 100;
            minY = GameCanvas.screenHeight * 48 / 100;
            maxY = minY + range;
            break;
         }
         case 5: {
            fishData[slot][5] = ImageBank.generateRandom(2, 5);
            fishData[slot][2] = 35;
            fishData[slot][3] = 20;
            int range = GameCanvas.screenHeight * 20 / 100;
            minY = GameCanvas.screenHeight * 48 / 100;
            maxY = minY + range;
            break;
         }
         case 6: {
            fishData[slot][2] = 20;
            fishData[slot][3] = 20;
            int range = GameCanvas.screenHeight * 10 / 100;
            minY = GameCanvas.screenHeight - range;
            maxY = GameCanvas.screenHeight - fishData[slot][3];
            // Slot 6 starts its cycle at a random count drawn from 0 to 100.
            fishData[slot][7] = ImageBank.generateRandom(0, 100);
            break;
         }
         case 7: {
            fishData[slot][2] = 8;
            fishData[slot][3] = 8;
            int range = GameCanvas.screenHeight * 38 / 100;
            minY = GameCanvas.screenHeight * 48 / 100;
            maxY = minY + range;
            break;
         }
         case 8: {
            fishData[slot][2] = 8;
            fishData[slot][3] = 8;
            int range = GameCanvas.screenHeight * 10 / 100;
            minY = GameCanvas.screenHeight - range;
            maxY = GameCanvas.screenHeight;
            // Slot 8 starts hidden; only slot 6's cycle brings it out.
            fishData[slot][8] = 1;
            break;
         }
         default:
            break;
      }

      fishData[slot][1] = ImageBank.generateRandom(minY, maxY);
      // Slots 6 and 7 never move (direction 2). The others pick 0 or 1 at random, which decides
      // their starting side and their facing frame.
      if (slot != 7 && slot != 6) {
         fishData[slot][4] = ImageBank.generateRandom(0, 2);
      } else {
         fishData[slot][4] = 2;
      }

      fishData[slot][0] = randomFishX(fishData[slot][4], fishData[slot][2]);
      if (fishData[slot][4] == 0) {
         fishSprites[slot].setFrame(2, true);
      } else if (fishData[slot][4] == 1) {
         fishSprites[slot].setFrame(0, true);
      }
   }

   /**
    * Start x by direction. A fish moving left starts right of the screen, its size plus up to half
    * the screen width beyond the edge. A fish moving right starts up to half a screen width left
    * of 0. A stationary fish is placed between its size and half the screen width. Example: width
    * 240 and size 20 put a left-moving fish between 260 and 380.
    */
   private static int randomFishX(int direction, int size) {
      return direction != 0
         ? (direction != 1
            ? ImageBank.generateRandom(size, GameCanvas.halfWidth)
            : 0 - ImageBank.generateRandom(0, GameCanvas.halfWidth))
         : GameCanvas.screenWidth + size + ImageBank.generateRandom(0, GameCanvas.halfWidth);
   }

   /**
    * Reads /fish.bin: a count byte, then each name as a length byte followed by that many 16-bit
    * characters, then fishValues.length little-endian unsigned 16-bit values. The number of values
    * is fixed by fishSlotCount, not by the number of names.
    */
   private static void loadFishData() {
      DataInputStream stream = new DataInputStream(canvas.getClass().getResourceAsStream("/fish.bin"));

      try {
         fishNames = new String[stream.readByte()];

         for (int index = 0; index < fishNames.length; ++index) {
            StringBuffer buffer = new StringBuffer();
            int length = stream.readByte();

            for (int pos = 0; pos < length; ++pos) {
               buffer.append((char)stream.readShort());
            }

            fishNames[index] = buffer.toString();
         }

         for (int index = 0; index < fishValues.length; ++index) {
            int low = stream.readByte();
            int high = stream.readByte();
            if (low < 0) {
               low += 256;
            }

            if (high < 0) {
               high += 256;
            }

            fishValues[index] = low | high << 8;
         }

         stream.close();
         System.gc();
      } catch (Exception ex) {
         System.out.println("load fish.bin err");
      }
   }

   /**
    * Reads /tool.bin in the same layout as fish.bin, with a name and a description per tool,
    * followed by toolLevels.length values. Each description is prefixed with the fee label and the
    * price the SMS service gives for id 100 + index.
    */
   private static void loadTools() {
      DataInputStream stream = new DataInputStream(canvas.getClass().getResourceAsStream("/tool.bin"));

      try {
         String feeLabel = "资费";
         toolNames = new String[stream.readByte()];
         toolDescriptions = new String[toolNames.length];

         for (int index = 0; index < toolNames.length; ++index) {
            StringBuffer buffer = new StringBuffer();
            int nameLength = stream.readByte();

            for (int pos = 0; pos < nameLength; ++pos) {
               buffer.append((char)stream.readShort());
            }

            toolNames[index] = buffer.toString();
            // Clears the buffer so the description can reuse it.
            buffer.delete(0, nameLength);
            int textLength = stream.readByte();

            for (int pos = 0; pos < textLength; ++pos) {
               buffer.append((char)stream.readShort());
            }

            toolDescriptions[index] = feeLabel + appMIDlet.smsService.getPrice(100 + index) + buffer.toString();
         }

         for (int index = 0; index < toolLevels.length; ++index) {
            int low = stream.readByte();
            int high = stream.readByte();
            if (low < 0) {
               low += 256;
            }

            if (high < 0) {
               high += 256;
            }

            toolLevels[index] = low | high << 8;
         }

         stream.close();
         System.gc();
      } catch (Exception ex) {
         System.out.println("load tool.bin err");
      }
   }

   /**
    * Reads /tooln.bin: a count byte, then for each gift its name, its description and four values
    * (the price and the points for the three recipients), filling giftTexts and giftValues.
    */
   private static void loadGifts() {
      DataInputStream stream = new DataInputStream(canvas.getClass().getResourceAsStream("/tooln.bin"));

      try {
         giftCount = stream.readByte();
         giftTexts = new String[giftCount * 2];
         giftValues = new int[giftCount * 4];

         for (int index = 0; index < giftCount; ++index) {
            StringBuffer nameBuffer = new StringBuffer();
            int nameLength = stream.readByte();

            for (int pos = 0; pos < nameLength; ++pos) {
               nameBuffer.append((char)stream.readShort());
            }

            giftTexts[1 + index * 2] = nameBuffer.toString();
            StringBuffer textBuffer = new StringBuffer();
            int textLength = stream.readByte();

            for (int pos = 0; pos < textLength; ++pos) {
               textBuffer.append((char)stream.readShort());
            }

            giftTexts[0 + index * 2] = textBuffer.toString();

            for (int field = 0; field < 4; ++field) {
               int low = stream.readByte();
               int high = stream.readByte();
               if (low < 0) {
                  low += 256;
               }

               if (high < 0) {
                  high += 256;
               }

               giftValues[index * 4 + field] = low | high << 8;
            }
         }

         stream.close();
         System.gc();
      } catch (Exception ex) {
         System.out.println("load tool.bin err");
      }
   }

   /**
    * Reads a count byte and that many length-prefixed 16-bit strings into shopLines.
    */
   private static void loadShopText(String path) {
      DataInputStream stream = new DataInputStream(canvas.getClass().getResourceAsStream(path));

      try {
         shopLines = new String[stream.readByte()];

         for (int index = 0; index < shopLines.length; ++index) {
            StringBuffer buffer = new StringBuffer();
            int length = stream.readByte();

            for (int pos = 0; pos < length; ++pos) {
               buffer.append((char)stream.readShort());
            }

            shopLines[index] = buffer.toString();
         }

         stream.close();
         System.gc();
      } catch (Exception ex) {
         System.out.println("load tool.bin err");
      }
   }

   /**
    * Shows the SMS notice for a fee index when its fee takes more than one message. The count
    * shown leaves out parts already marked sent in saveSlots[index], which must already hold an
    * array with at least that many parts. The text is laid out one character at a time with a
    * fixed advance of the first character's width plus 2, wrapping to x 5 near the right edge.
    * Returns false and draws nothing for single-message fees.
    */
   private static boolean showPurchasePrompt(int index) {
      int count = appMIDlet.smsService.getMessageCount(100 + index);
      if (count <= 1) {
         return false;
      } else {
         GameCanvas.clearScreen(GameCanvas.graphics, 0);

         for (int part = 0; part < count; ++part) {
            if (saveSlots[index][part] > 0) {
               --count;
            }
         }

         String text = "系统将" + count + "次发送文字短信，请连续确定即可，获得超值游戏币或功能！";
         int length = text.length();
         int x = 20;
         int step = GameCanvas.font.charWidth(text.charAt(0)) + 2;
         int y = 10;
         GameCanvas.graphics.setColor(16777215);

         for (int pos = 0; pos < length; ++pos) {
            if ((x += step) >= GameCanvas.screenWidth - 22) {
               x = 5;
               y += GameCanvas.font.getHeight();
            }

            GameCanvas.graphics.drawChar(text.charAt(pos), x, y, 0);
         }

         System.gc();
         return true;
      }
   }

   /**
    * Sends the fee's messages and reports success. A single-message fee sends part 1 and returns
    * the result. Otherwise each unsent part is sent in order, numbered from 1, and marked 1 once
    * sent; the first failure stops the loop, and success means the last part is marked. Example:
    * with 3 parts and the first already sent, parts 2 and 3 are sent next.
    */
   private static boolean checkPurchase(int index) {
      int count = appMIDlet.smsService.getMessageCount(100 + index);
      if (count == 1) {
         return appMIDlet.smsService.sendMessage(100 + index, 1, true);
      } else {
         for (int part = 0; part < count; ++part) {
            if (saveSlots[index][part] <= 0) {
               boolean sent = appMIDlet.smsService.sendMessage(100 + index, part + 1, true);
               if (!sent) {
                  break;
               }

               saveSlots[index][part] = 1;
            }
         }

         if (saveSlots[index][count - 1] > 0) {
            return true;
         } else {
            return false;
         }
      }
   }

   /**
    * feeId counts from 1: the save slot is feeId - 1 and the SMS id is 100 + feeId - 1. The notice
    * is pushed to the screen before sending because checkPurchase runs within the current frame.
    */
   private static boolean requestPurchase(int feeId) {
      if (showPurchasePrompt(feeId - 1)) {
         canvas.repaint();
         canvas.serviceRepaints();
      }

      return checkPurchase(feeId - 1);
   }

   // '#' starts a new line
   private static Image wrapTextImage(String text, Font font, int width, int background, int color) {
      // Lays out the text in two passes: the first only measures how many lines it needs, and the
      // second draws into an image of exactly that height. A character wraps when it would reach
      // the width, so one that would end exactly at the edge starts a new line. Example: a width
      // of 100 with 12-pixel characters fits 8 per line.
      int x = 0;
      int y = 0;
      int length = text.length();

      for (int pos = 0; pos < length; ++pos) {
         char ch;
         if ((ch = text.charAt(pos)) == '#') {
            x = 0;
            y += font.getHeight();
         } else {
            int charWidth = font.charWidth(ch);
            if (x + charWidth >= width) {
               x = 0;
               y += font.getHeight();
            }

            x += charWidth;
         }
      }

      // The height adds the last line, which y does not include yet.
      int imageHeight = y + font.getHeight();
      Image image = Image.createImage(width, imageHeight);
      Graphics graphics = image.getGraphics();
      graphics.setFont(font);
      graphics.setClip(0, 0, width, imageHeight);
      graphics.setColor(background);
      graphics.fillRect(0, 0, width, imageHeight);
      graphics.setColor(color);
      x = 0;
      y = 0;

      for (int pos = 0; pos < length; ++pos) {
         char ch;
         if ((ch = text.charAt(pos)) == '#') {
            x = 0;
            y += font.getHeight();
         } else {
            int charWidth = font.charWidth(ch);
            if (x + charWidth >= width) {
               x = 0;
               y += font.getHeight();
            }

            graphics.drawChar(ch, x, y, 0);
            x += charWidth;
         }
      }

      return image;
   }

   // reads little-endian UTF-16 text after a two-byte marker
   private static String loadHelpText(String path) {
      // Each byte pair becomes one character until read returns -1; any exception is printed and
      // null is returned.
      DataInputStream stream = new DataInputStream(canvas.getClass().getResourceAsStream(path));

      try {
         StringBuffer buffer = new StringBuffer();
         stream.read();
         stream.read();
         int low;

         while ((low = stream.read()) >= 0) {
            buffer.append((char)(low | stream.read() << 8));
         }

         stream.close();
         return buffer.toString();
      } catch (Exception ex) {
         System.out.println("loadHelp:" + ex);
         return null;
      }
   }

   // returns the index of the first character that did not fit, or -1
   private static int drawWrappedText(
      Graphics graphics, String text, int start, int x, int y, int width, int height, int color
   ) {
      // Draws text from index start inside the box, clipped to it. Before a character that would
      // reach the right edge, drawing moves to the next line, and if that line would reach the
      // bottom it stops. Callers pass the returned index back as start to show the next part.
      // Example: a box that fits 40 characters of a 100-character text returns 40.
      int cursorX = x;
      int cursorY = y;
      graphics.setClip(x, y, width, height);
      graphics.setColor(color);
      int length = text.length();

      for (int pos = start; pos < length; ++pos) {
         char ch = text.charAt(pos);
         int charWidth = GameCanvas.font.charWidth(ch);
         if (cursorX + charWidth >= x + width) {
            cursorX = x;
            cursorY += GameCanvas.font.getHeight();
            if (cursorY + GameCanvas.font.getHeight() >= y + height) {
               return pos;
            }
         }

         graphics.drawChar(ch, cursorX, cursorY, 0);
         cursorX += charWidth;
      }

      return -1;
   }

   /**
    * Creates the MIDI player once from /sound.mid, waits until it is realized and then prefetched,
    * and sets it to loop without end. Errors are printed and not rethrown.
    */
   private static void loadMusic() {
      try {
         if (musicPlayer == null) {
            InputStream input = "a".getClass().getResourceAsStream("/sound.mid");
            musicPlayer = Manager.createPlayer(input, "audio/midi");
            musicPlayer.realize();

            while (musicPlayer.getState() != Player.REALIZED) {
            }

            musicPlayer.prefetch();

            while (musicPlayer.getState() != Player.PREFETCHED) {
            }

            musicPlayer.setLoopCount(-1);
            System.gc();
         }
      } catch (Exception ex) {
         System.out.println("loadMusic::Exception Error");
      }
   }

   /**
    * A player that is already playing is stopped before start is called again.
    */
   private static void playMusic() {
      try {
         if (musicPlayer.getState() == Player.STARTED) {
            musicPlayer.stop();
         }

         musicPlayer.start();
      } catch (Exception ex) {
         ex.printStackTrace();
         System.out.println("playMusic()::Failed to start player!");
      }
   }

   /**
    * drawSprite keeps the current clip, so callers set the clip first when an earlier draw has
    * narrowed it; drawSpriteClipped sets the clip itself.
    */
   private static void drawSprite(byte id, int x, int y) {
      drawSpriteOn(id, GameCanvas.graphics, x, y, false, 0, 0, 0, 0);
   }

   private static void drawSpriteClipped(byte id, int x, int y, int clipX, int clipY, int clipWidth, int clipHeight) {
      drawSpriteOn(id, GameCanvas.graphics, x, y, true, clipX, clipY, clipWidth, clipHeight);
   }

   private static void drawSpriteOn(byte id, Graphics graphics, int x, int y, boolean clip, int clipX, int clipY, int clipWidth, int clipHeight) {
      if (clip) {
         graphics.setClip(clipX, clipY, clipWidth, clipHeight);
      }

      ImageBank.drawSprite(id, graphics, x, y);
   }

   /**
    * Stores the canvas used for resources and repaints, and fills the coin offer prompts with the
    * prices for ids 101 (1000 coins) and 100 (5000 coins).
    */
   public GameController(GameCanvas gameCanvas) {
      canvas = gameCanvas;
      shopPrompts[1] = "只需" + appMIDlet.smsService.getPrice(101) + "元马上获得1000金币";
      shopPrompts[2] = "只需" + appMIDlet.smsService.getPrice(100) + "元立刻获得5000金币";
   }

   /**
    * If the slot is null, creates it with one byte per SMS part of id 100 + index, then sets each
    * part to value.
    */
   private static void fillSaveSlot(int index, int value) {
      if (saveSlots[index] == null) {
         saveSlots[index] = new byte[appMIDlet.smsService.getMessageCount(100 + index)];
      }

      for (int part = 0; part < saveSlots[index].length; ++part) {
         saveSlots[index][part] = (byte)value;
      }
   }

   /**
    * Loads a fee index's sent parts from the record store named HT followed by 100 + index (HT100
    * for index 0). When nothing is stored, it starts from a zeroed array sized to the fee's part
    * count.
    */
   public static void loadSaveSlot(int index) {
      String name = "HT" + (100 + index);
      saveSlots[index] = accessRecordStore(true, null, name);
      if (saveSlots[index] == null) {
         saveSlots[index] = new byte[appMIDlet.smsService.getMessageCount(100 + index)];
      }
   }

   /**
    * Writes the slot back to its record store; a null slot writes nothing.
    */
   private static void saveSlot(int index) {
      String name = "HT" + (100 + index);
      accessRecordStore(false, saveSlots[index], name);
   }

   /**
    * Loads or saves a byte array as record 1 of the named store. A save first deletes the store so
    * it is recreated with the data as its only record; the setRecord branch is only reached if
    * that deletion did not happen. A load returns null when the store is empty, and any
    * record-store error is ignored, which also gives null.
    */
   static byte[] accessRecordStore(boolean load, byte[] data, String name) {
      byte[] result = null;
      if (data == null && !load) {
         return null;
      } else {
         if (!load) {
            try {
               RecordStore.deleteRecordStore(name);
            } catch (Exception ex) {
            }
         }

         try {
            RecordStore store = RecordStore.openRecordStore(name, true);
            if (store.getNumRecords() == 0) {
               if (!load) {
                  store.addRecord(data, 0, data.length);
               }
            } else if (load) {
               result = store.getRecord(1);
            } else {
               store.setRecord(1, data, 0, data.length);
            }

            store.closeRecordStore();
         } catch (Exception ex) {
         }

         return result;
      }
   }

   /**
    * Frame loop that runs on its own thread until the requested state is 3. Each frame is timed
    * and the rest of frameDelay is slept away; frames that take longer are not made up. Example: a
    * 30 ms frame sleeps for 70 ms. When the loop ends, the MIDlet is told it has been destroyed.
    */
   public final void run() {
      while (GameCanvas.getRequestedState(false) != 3) {
         long start = System.currentTimeMillis();
         processFrame(GameCanvas.getRequestedState(false));
         long elapsed;
         if ((elapsed = System.currentTimeMillis() - start) < frameDelay) {
            try {
               synchronized (this) {
                  Thread.sleep(frameDelay - elapsed);
               }
            } catch (InterruptedException ex) {
            }
         }
      }

      appMIDlet.instance.notifyDestroyed();
   }

   /**
    * Fills the screen and draws the two-line question, offset left from the centre by three
    * promptFont characters. The yes and no labels go in the bottom corners, and GameCanvas.font is
    * restored at the end.
    */
   private static void drawQuitPrompt(Graphics graphics) {
      graphics.setColor(0);
      graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
      graphics.setFont(GameCanvas.promptFont);
      graphics.setColor(16777215);
      graphics.drawString("您是否放弃游", GameCanvas.screenWidth / 2 - GameCanvas.promptCharWidth * 3, GameCanvas.screenHeight / 2 - 10, 0);
      graphics.drawString("戏使用权？", GameCanvas.screenWidth / 2 - GameCanvas.promptCharWidth * 3, GameCanvas.screenHeight / 2 + 10, 0);
      graphics.drawString("是", 0, GameCanvas.screenHeight - GameCanvas.promptLineHeight, 0);
      graphics.drawString("否", GameCanvas.screenWidth - GameCanvas.promptCharWidth, GameCanvas.screenHeight - GameCanvas.promptLineHeight, 0);
      graphics.setFont(GameCanvas.font);
   }

   /**
    * Draws the background, then the lines of the current page in menuFont, with indented lines two
    * characters to the right. A negative page end means the page runs to the last line. The
    * continue label gets a one-pixel outline when all three outline components are at most 255;
    * otherwise it is drawn plain.
    */
   private static void drawFirstScreen(Graphics graphics) {
      graphics.setColor(0);
      graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
      graphics.drawImage(menuBackground, 0, 0, 0);
      graphics.setFont(menuFont);
      graphics.setColor(textR, textG, textB);
      int end;
      if (pageEnds[menuPage] < 0) {
         end = firstMenuItems.length;
      } else {
         end = pageEnds[menuPage] + 1;
      }

      for (int line = menuStart; line < end; ++line) {
         if (isIndented(line)) {
            graphics.drawString(firstMenuItems[line], menuX + menuCharWidth * 2, menuY + menuLineHeight * (line - menuStart), 0);
         } else {
            graphics.drawString(firstMenuItems[line], menuX, menuY + menuLineHeight * (line - menuStart), 0);
         }
      }

      if (shadowR <= 255 && shadowG <= 255 && shadowB <= 255) {
         drawOutlinedString(graphics, "继续", 0, GameCanvas.screenHeight, Graphics.BOTTOM | Graphics.LEFT, continueR, continueG, continueB, shadowR, shadowG, shadowB);
      } else {
         graphics.setColor(continueR, continueG, continueB);
         graphics.drawString("继续", 0, GameCanvas.screenHeight, Graphics.BOTTOM | Graphics.LEFT);
      }

      graphics.setFont(GameCanvas.font);
   }

   /**
    * Loads the background image and /first.bin, a single UTF string that splitFirstText splits.
    * Fields 0 to 12 hold the colours, the position, the line height and a font size code (2 is
    * medium, 3 is large, anything else is small); the remaining fields are the page lines. An
    * IOException is printed and leaves earlier values in place.
    */
   private static void loadFirstScreen() {
      try {
         menuBackground = Image.createImage("/first.png");
      } catch (IOException ex) {
         ex.printStackTrace();
      }

      DataInputStream stream = new DataInputStream(canvas.getClass().getResourceAsStream("/first.bin"));

      try {
         String raw = stream.readUTF();
         String[] parts = splitFirstText(raw);
         textR = Integer.parseInt(parts[0]);
         textG = Integer.parseInt(parts[1]);
         textB = Integer.parseInt(parts[2]);
         menuX = Integer.parseInt(parts[3]);
         menuY = Integer.parseInt(parts[4]);
         menuLineHeight = Integer.parseInt(parts[5]);
         int fontSize = Integer.parseInt(parts[6]);
         continueR = Integer.parseInt(parts[7]);
         continueG = Integer.parseInt(parts[8]);
         continueB = Integer.parseInt(parts[9]);
         shadowR = Integer.parseInt(parts[10]);
         shadowG = Integer.parseInt(parts[11]);
         shadowB = Integer.parseInt(parts[12]);
         switch (fontSize) {
            case 2:
               menuFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
               break;
            case 3:
               menuFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
               break;
            default:
               menuFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
         }

         menuCharWidth = menuFont.stringWidth("一");
         firstMenuItems = new String[parts.length - 13];

         for (int index = 0; index < firstMenuItems.length; ++index) {
            firstMenuItems[index] = parts[index + 13];
         }

         stream.close();
      } catch (IOException ex) {
         ex.printStackTrace();
      }
   }

   // '|' separates fields, '&' ends a page, '@' marks an indented line
   private static String[] splitFirstText(String text) {
      // Splits on '|' and records page and indent marks as indexes into the field list, then
      // shifts them by 13 so they index firstMenuItems. A '&' marks the field completed last as a
      // page end, so it belongs after that field's '|'. A '@' marks the field being read. Each
      // mark array holds 10 entries.
      int[] pageMarks = new int[10];
      int[] indentMarks = new int[10];
      int pageCount = 0;
      int indentCount = 0;
      Vector parts = new Vector();
      StringBuffer buffer = new StringBuffer();

      for (int pos = 0; pos < text.length(); ++pos) {
         if (text.charAt(pos) == '|') {
            parts.addElement(buffer.toString());
            buffer.delete(0, buffer.toString().length());
         } else if (text.charAt(pos) == '&') {
            pageMarks[pageCount] = parts.size() - 1;
            ++pageCount;
         } else if (text.charAt(pos) == '@') {
            indentMarks[indentCount] = parts.size();
            ++indentCount;
         } else {
            buffer.append(text.charAt(pos));
         }
      }

      parts.addElement(buffer.toString());
      String[] result = new String[parts.size()];
      parts.copyInto(result);
      pageEnds = new int[pageCount + 1];

      for (int index = 0; index < pageEnds.length; ++index) {
         pageEnds[index] = pageMarks[index] - 13;
      }

      indentedLines = new int[indentCount];

      for (int index = 0; index < indentedLines.length; ++index) {
         indentedLines[index] = indentMarks[index] - 13;
      }

      return result;
   }

   /**
    * Draws the text four times in the outline colour, offset one pixel left, up, right and down,
    * then once in the main colour on top.
    */
   private static void drawOutlinedString(
      Graphics graphics, String text, int x, int y, int anchor, int red, int green, int blue, int outlineRed, int outlineGreen, int outlineBlue
   ) {
      graphics.setColor(outlineRed, outlineGreen, outlineBlue);
      graphics.drawString(text, x - 1, y, anchor);
      graphics.drawString(text, x, y - 1, anchor);
      graphics.drawString(text, x + 1, y, anchor);
      graphics.drawString(text, x, y + 1, anchor);
      graphics.setColor(red, green, blue);
      graphics.drawString(text, x, y, anchor);
   }

   /**
    * Searches indentedLines one entry at a time for the line index.
    */
   private static boolean isIndented(int line) {
      for (int index = 0; index < indentedLines.length; ++index) {
         if (line == indentedLines[index]) {
            return true;
         }
      }

      return false;
   }
}
