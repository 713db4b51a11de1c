/*
 * Checks the activation wall that follows the first day in two runs: once with the SmsService
 * stub, whose sends all fail, and once with a billing object that records each send. Unpaid, the
 * wall comes back from the menu and after a restart. Paid, the fee parts are logged, progress is
 * saved, and a restart resumes it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class WallTest {
   @Test
   public void refusedActivationLeadsToTheQuitPromptAndTheWallStays() {
      GameDriver.toMenu();
      appMIDlet.smsService = new SmsService();
      GameDriver.endFirstDay();
      GameDriver.waitFor(81);
      assertTrue(GameCanvas.paymentRequired);
      GameDriver.pageToTheEnd();
      GameDriver.waitFor(82);
      assertEquals(0, GameCanvas.paidCount);
      // Backing out and paging through again reaches the same prompt, so a refused wall can be
      // retried before quitting to the menu.
      GameDriver.press(GameDriver.BACK);
      GameDriver.pageToTheEnd();
      GameDriver.waitFor(82);
      GameDriver.press(GameDriver.CONFIRM);
      GameDriver.waitFor(6);

      GameDriver.press(GameDriver.CONFIRM);
      GameDriver.waitFor(81);
      GameDriver.press(GameDriver.BACK);
      GameDriver.waitFor(82);
      GameDriver.press(GameDriver.CONFIRM);
      GameDriver.waitFor(6);
      GameDriver.press(GameDriver.LEFT);
      assertEquals(0, GameController.menuIndex);
      // Confirming from index 0 leads back to the wall, and after the restart below a bare CONFIRM
      // does too, so a refused send is not remembered as paid.
      GameDriver.press(GameDriver.CONFIRM);
      GameDriver.waitFor(81);

      GameDriver.restart();
      GameDriver.press(GameDriver.CONFIRM);
      GameDriver.waitFor(81);
   }

   @Test
   public void paidActivationIsSavedAndOpensTheDayMenu() {
      GameDriver.toMenu();
      PaidBilling billing = new PaidBilling();
      appMIDlet.smsService = billing;
      GameDriver.endFirstDay();
      GameDriver.pageToTheEnd();
      GameDriver.waitFor(25);
      // Fee 109 goes out as parts 1 to 4, the same four messages that SmsService's price table
      // gives that fee.
      assertEquals("[109:1, 109:2, 109:3, 109:4]", billing.sent.toString());
      assertEquals(4, GameCanvas.paidCount);
      assertEquals(1, GameController.currentDay);
      // The day's result saved the game; after a restart Continue resumes where the result led.
      int roundsWon = GameController.roundsWon;
      GameDriver.restart();
      GameDriver.press(GameDriver.CONFIRM);
      GameDriver.waitFor(25);
      assertEquals(roundsWon, GameController.roundsWon);

      // The day menu wraps as well: LEFT from 0 gives 3, and RIGHT twice then goes 3, 0, 1.
      GameDriver.press(GameDriver.LEFT);
      assertEquals(3, GameController.menuSelection);
      GameDriver.press(GameDriver.RIGHT);
      GameDriver.press(GameDriver.RIGHT);
      assertEquals(1, GameController.menuSelection);
      GameDriver.press(GameDriver.LEFT);
      GameDriver.press(GameDriver.LEFT);
      // Seeding weekdayIndex with 6 fixes which weekday name the next date screen is checked
      // against.
      GameController.weekdayIndex = 6;
      GameDriver.press(GameDriver.CONFIRM);
      GameDriver.waitFor(24);
      assertEquals("2月2日", GameController.dateText);
      assertEquals("星期一", GameController.weekdayNames[GameController.weekdayIndex]);
      GameDriver.press(GameDriver.CONFIRM);
      GameDriver.waitFor(1);
      GameDriver.finishRound();
      GameDriver.waitFor(25);
      GameDriver.press(GameDriver.BACK);
      GameDriver.waitFor(6);

      GameDriver.restart();
      // After this second restart, LEFT before CONFIRM picks another menu entry, which opens state
      // 23 rather than 25.
      GameDriver.press(GameDriver.LEFT);
      GameDriver.press(GameDriver.CONFIRM);
      GameDriver.waitFor(23);
   }
}
