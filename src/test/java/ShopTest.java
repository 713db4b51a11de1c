/*
 * Exercises the day menu's gift shop, coin offer, item shop and endings against PaidBilling, which
 * pays a set number of messages and logs each one. activate runs once: it installs the billing,
 * plays the first day and pages through the activation pages, leaving the game on the day menu
 * (state 25). Before each test a fresh PaidBilling replaces the service, so sent and paidMessages
 * start clean. Record stores named HT plus a fee hold one byte per message part, 1 for a part
 * already paid in a purchase that is not finished.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class ShopTest {
   private static PaidBilling billing;

   @BeforeClass
   public static void activate() {
      GameDriver.toMenu();
      billing = new PaidBilling();
      appMIDlet.smsService = billing;
      GameDriver.endFirstDay();
      GameDriver.pageToTheEnd();
      GameDriver.waitFor(25);
   }

   @Before
   public void toDayMenu() {
      billing = new PaidBilling();
      appMIDlet.smsService = billing;
      // Tests end on the day menu through BACK; otherwise the game is sent there.
      if (GameCanvas.getRequestedState(false) != 25) {
         GameCanvas.setState((byte)25, (byte)4);
         GameDriver.waitFor(25);
      }
   }

   /**
    * Waits until the page's text panel has arrived, then confirms it.
    */
   private static void closePage() {
      GameDriver.waitFor(22);
      GameDriver.waitUntil("panel", () -> GameController.popupOffset[1] <= GameController.listBounds[1]);
      GameDriver.sleep(200);
      GameDriver.press(GameDriver.CONFIRM);
   }

   private static void buyGift(int gift) {
      // Each purchase shows its gain while gainTimer runs, so the next purchase waits until it
      // reaches 0.
      GameDriver.waitUntil("gain shown", () -> GameController.gainTimer == 0);
      selectGift(gift);
      GameDriver.press(GameDriver.CONFIRM);
   }

   private static void selectGift(int gift) {
      while (GameController.selectedRow < gift) {
         GameDriver.press(GameDriver.DOWN);
      }

      while (GameController.selectedRow > gift) {
         GameDriver.press(GameDriver.UP);
      }
   }

   @Test
   public void giftsCostCoinsAddPointsAndOpenAPageOnlyWhenTheLevelChanges() {
      GameController.recipientPoints[0] = 100;
      GameController.recipientPoints[1] = 0;
      GameController.score = 10000;
      GameDriver.press(GameDriver.RIGHT);
      GameDriver.press(GameDriver.CONFIRM);
      GameDriver.waitFor(17);
      // RIGHT then CONFIRM opens the gift shop (17) for recipient 1, held in hookStats[21], with
      // eight gifts; UP on the first row stays there.
      assertEquals(1, GameController.hookStats[21]);
      assertEquals(8, GameController.giftCount);
      GameDriver.press(GameDriver.UP);
      assertEquals(0, GameController.selectedRow);

      // Gift 0 costs 300 and gives 8 points (10000 to 9700, 0 to 8), and the shop stays open
      // because the level did not change.
      buyGift(0);
      assertEquals(9700, GameController.score);
      assertEquals(8, GameController.recipientPoints[1]);
      assertEquals(17, GameCanvas.getRequestedState(false));

      selectGift(7);
      // How much of a description its panel holds depends on the host's fonts: with no CJK font a
      // Chinese character is measured half as wide, and this one fits. Repeated until it is wider
      // than all the panel's lines together, it overflows on any host.
      String text = GameController.giftTexts[14];
      // Worked case: a panel 200 wide with room for 3 lines needs text wider than 600, so the text
      // keeps doubling until it is.
      int lines = GameController.listTextBounds[3] / GameCanvas.font.getHeight();
      while (GameCanvas.font.stringWidth(text) <= GameController.listTextBounds[2] * lines) {
         text += text;
      }

      GameController.giftTexts[14] = text;
      GameDriver.waitUntil("description paged", () -> GameController.listScroll > 0);
      // Gift 7 costs 3000 and gives 55 points (8 to 63), which changes the level, so page 6 opens.
      buyGift(7);
      assertEquals(6700, GameController.score);
      assertEquals(63, GameController.recipientPoints[1]);
      assertEquals(6, GameController.shopChoice);
      closePage();
      GameDriver.waitFor(17);

      // 195 plus gift 0's 8 would be 203, but points stop at 200, and reaching it opens a page.
      GameController.recipientPoints[1] = 195;
      buyGift(0);
      assertEquals(200, GameController.recipientPoints[1]);
      closePage();
      GameDriver.waitFor(17);
      GameDriver.press(GameDriver.BACK);
      GameDriver.waitFor(25);
   }

   @Test
   public void tooFewCoinsOpenTheOfferWhichKeepsSentPartsAndAddsCoinsWhenPaid() {
      // 100 coins are short of gift 0's 300, so buying opens the coin offer (13); BACK returns to
      // the shop with nothing changed.
      GameController.score = 100;
      GameDriver.press(GameDriver.CONFIRM);
      GameDriver.waitFor(17);
      buyGift(0);
      GameDriver.waitFor(13);
      GameDriver.press(GameDriver.BACK);
      GameDriver.waitFor(17);

      buyGift(0);
      GameDriver.waitFor(13);
      while (GameController.helpSelection != 1) {
         GameDriver.press(GameDriver.DOWN);
      }

      // Option 1 is fee 100 in three parts; only the first is paid, so no coins arrive and HT100
      // marks part 1.
      billing.paidMessages = 1;
      GameDriver.press(GameDriver.CONFIRM);
      GameDriver.waitFor(17);
      assertEquals(100, GameController.score);
      assertArrayEquals(new byte[]{1, 0, 0}, GameController.accessRecordStore(true, null, "HT100"));

      // The retry sends only parts 2 and 3, because this test's billing still holds part 1; it
      // then adds 5000 and clears the marks.
      billing.paidMessages = Integer.MAX_VALUE;
      buyGift(0);
      GameDriver.waitFor(13);
      GameDriver.press(GameDriver.CONFIRM);
      GameDriver.waitFor(17);
      assertEquals(5100, GameController.score);
      assertEquals("[100:1, 100:2, 100:3]", billing.sent.toString());
      assertArrayEquals(new byte[]{0, 0, 0}, GameController.accessRecordStore(true, null, "HT100"));

      GameController.score = 100;
      buyGift(0);
      GameDriver.waitFor(13);
      // Option 0 adds 1000 coins.
      GameDriver.press(GameDriver.UP);
      assertEquals(0, GameController.helpSelection);
      GameDriver.press(GameDriver.CONFIRM);
      GameDriver.waitFor(17);
      assertEquals(1100, GameController.score);
      GameDriver.press(GameDriver.BACK);
      GameDriver.waitFor(25);
   }

   @Test
   public void itemShopListsItsItemsAndSellsThemThroughBilling() {
      GameDriver.press(GameDriver.UP);
      GameDriver.waitFor(21);
      assertEquals(9, GameController.toolNames.length);
      assertEquals("资费3元，立即获得5000金币。", GameController.toolDescriptions[0]);
      GameDriver.press(GameDriver.DOWN);
      GameDriver.press(GameDriver.DOWN);
      GameController.hookStats[15] = 0;
      // The row 2 item takes two parts, per HT102: with one paid, boost hookStats[15] stays 0, and
      // the next CONFIRM completes the purchase and sets it to 7.
      billing.paidMessages = 1;
      GameDriver.press(GameDriver.CONFIRM);
      assertArrayEquals(new byte[]{1, 0}, GameController.accessRecordStore(true, null, "HT102"));
      assertEquals(0, GameController.hookStats[15]);

      billing.paidMessages = Integer.MAX_VALUE;
      GameDriver.press(GameDriver.CONFIRM);
      assertEquals(7, GameController.hookStats[15]);
      assertArrayEquals(new byte[]{0, 0}, GameController.accessRecordStore(true, null, "HT102"));

      int score = GameController.score;
      GameDriver.press(GameDriver.UP);
      GameDriver.press(GameDriver.UP);
      GameDriver.press(GameDriver.CONFIRM);
      assertEquals(score + 5000, GameController.score);
      GameDriver.press(GameDriver.BACK);
      GameDriver.waitFor(25);
   }

   @Test
   public void endingsFollowDay28AndTheTenthWinningRound() {
      // With all three recipients at 200 on day 28, LEFT then CONFIRM shows one ending page per
      // recipient, with hookStats[21] naming it and shopChoice 21, and then the main menu.
      GameController.recipientPoints[0] = 200;
      GameController.recipientPoints[1] = 200;
      GameController.recipientPoints[2] = 200;
      GameController.currentDay = 28;
      GameDriver.press(GameDriver.LEFT);
      GameDriver.press(GameDriver.CONFIRM);
      for (int girl = 0; girl < 3; ++girl) {
         GameDriver.waitFor(22);
         assertEquals(girl, GameController.hookStats[21]);
         assertEquals(21, GameController.shopChoice);
         closePage();
      }

      GameDriver.waitFor(6);

      GameCanvas.setState((byte)25, (byte)4);
      GameDriver.waitFor(25);
      // With recipient 1 at 50, the day-28 check leads to state 26 instead and leaves its flag at
      // 0.
      GameController.recipientPoints[1] = 50;
      GameController.currentDay = 28;
      GameDriver.press(GameDriver.LEFT);
      GameDriver.press(GameDriver.CONFIRM);
      GameDriver.waitFor(26);
      assertEquals(0, GameController.recipientFlags[1]);
      GameDriver.press(GameDriver.CONFIRM);
      GameDriver.waitFor(6);

      // Nine won rounds plus this one make ten, which leads to state 18 after the result.
      GameController.roundsWon = 9;
      GameController.score = 5000;
      GameCanvas.setState((byte)1, (byte)4);
      GameDriver.waitFor(1);
      GameDriver.finishRound();
      GameDriver.waitFor(18);
      GameDriver.press(GameDriver.CONFIRM);
      GameDriver.waitFor(6);
   }
}
