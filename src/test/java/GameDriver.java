import static org.junit.Assert.assertEquals;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Starts the game the way MicroEmulator starts it, in this JVM, and drives it with key codes.
 */
public final class GameDriver {
   public static final int UP = -1;
   public static final int DOWN = -2;
   public static final int LEFT = -3;
   public static final int RIGHT = -4;
   public static final int FIRE = -5;
   public static final int CONFIRM = -6;
   public static final int BACK = -7;

   private GameDriver() {
   }

   /**
    * Starts MicroEmulator with appMIDlet the first time, then a fresh appMIDlet on the same record
    * stores, as a restart of the game does.
    */
   public static void start() {
      if (appMIDlet.instance == null) {
         Headless.main(new String[]{"--resizableDevice", "240", "320", "--appclassloader", "system", "appMIDlet"});
      } else {
         ((Common)MIDletBridge.getMicroEmulator()).initMIDlet(true);
      }

      waitFor(5);
   }

   /**
    * Starts the game unless it runs, then opens the main menu.
    */
   public static void toMenu() {
      if (appMIDlet.instance == null) {
         startToMenu();
      } else {
         GameCanvas.setState((byte)6, (byte)4);
         waitFor(6);
      }
   }

   private static void startToMenu() {
      start();
      waitUntil("logo", () -> GameController.loaded);
      press(FIRE);
      waitFor(6);
   }

   /**
    * Ends the running game, clears what a new process would not have, and starts appMIDlet again
    * on the same record stores.
    */
   public static void restart() {
      GameCanvas.setState((byte)3);
      waitUntil("game destroyed", () -> MIDletBridge.getCurrentMIDlet() != appMIDlet.instance);
      GameController.loaded = false;
      GameController.tutorialSeen = false;
      GameController.resumeSavedGame = false;
      GameController.score = 0;
      GameController.currentDay = 1;
      GameController.weekdayIndex = 3;
      GameController.roundsWon = 0;
      for (int index = 0; index < 3; ++index) {
         GameController.recipientPoints[index] = 0;
         GameController.recipientFlags[index] = 0;
      }

      GameCanvas.paymentRequired = false;
      GameCanvas.paidCount = 0;
      startToMenu();
   }

   /**
    * Plays a first day's round to its end and confirms the result, which leads to the activation
    * pages while the game is not activated.
    */
   public static void endFirstDay() {
      toMenu();
      GameCanvas.setState((byte)1, (byte)4);
      waitFor(1);
      GameController.currentDay = 1;
      finishRound();
   }

   /**
    * Lets the running round reach its target at once and confirms the result.
    */
   public static void finishRound() {
      GameController.levelTargets[0] = 1;
      waitUntil("round over", () -> GameCanvas.getRequestedState(false) == 8);
      press(CONFIRM);
   }

   /**
    * first.bin has two pages: confirm shows the second, and confirm on the last sends the fee.
    */
   public static void pageToTheEnd() {
      waitFor(81);
      press(CONFIRM);
      assertEquals(81, GameCanvas.getRequestedState(false));
      press(CONFIRM);
   }

   /**
    * Moves the main menu to item and opens it.
    */
   public static void openMenuItem(int item) {
      toMenu();
      while (GameController.menuIndex != item) {
         press(RIGHT);
      }

      press(CONFIRM);
   }

   public static void press(int keyCode) {
      MIDletBridge.getMIDletAccess(appMIDlet.instance).getDisplayAccess().keyPressed(keyCode);
      sleep(300);
   }

   /**
    * Waits until state is current and loaded.
    */
   public static void waitFor(int state) {
      long end = System.currentTimeMillis() + 30000;
      while (System.currentTimeMillis() < end) {
         if (GameCanvas.getRequestedState(false) == state && GameController.loadDone) {
            return;
         }

         sleep(20);
      }

      assertEquals("state", state, GameCanvas.getRequestedState(false));
   }

   public interface Check {
      boolean holds();
   }

   /**
    * Polls check every millisecond for up to 20 s and fails when it never holds.
    */
   public static void waitUntil(String what, Check check) {
      long end = System.currentTimeMillis() + 20000;
      while (!check.holds()) {
         if (System.currentTimeMillis() > end) {
            throw new AssertionError("timed out waiting for " + what);
         }

         sleep(1);
      }
   }

   public static void sleep(long millis) {
      try {
         Thread.sleep(millis);
      } catch (InterruptedException ex) {
      }
   }
}
