/*
 * Plays single rounds by writing into GameController's static arrays from the test thread while
 * the game loop runs, then waits for the loop to react. freshRound gives each test a round with
 * every fish hidden, no boosts and the hook at rest. hookFish then reveals one slot and keeps
 * moving it onto the hook tip until the loop reports it hooked. Points are compared through total,
 * score plus pendingScore, so a catch counts at once while the display is still counting it into
 * score.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RoundTest {
   /**
    * Opens a round, hides every fish, clears the boosts and waits for the hook to rest.
    */
   private static void freshRound() {
      // A round that is already showing (state 1) is reused instead of a new one being opened from
      // the menu.
      if (GameCanvas.getRequestedState(false) != 1) {
         GameDriver.toMenu();
         GameCanvas.setState((byte)1, (byte)4);
         GameDriver.waitFor(1);
      }

      // Resets the round clock in levelTargets[0], which ends the round when it reaches 0.
      GameController.levelTargets[0] = 60;
      for (int slot = 0; slot < 9; ++slot) {
         GameController.fishData[slot][8] = 1;
      }

      for (int boost = 15; boost <= 20; ++boost) {
         GameController.hookStats[boost] = 0;
      }

      GameDriver.waitUntil("hook at rest", () -> GameController.hookStats[2] == 0 && GameController.hookedFish == -1);
   }

   /**
    * Drops the hook, then shows slot, still, and keeps it on the hook tip until the hook takes it.
    * A long line keeps the fish on the hook for several frames.
    */
   private static void hookFish(int slot) {
      GameDriver.press(GameDriver.FIRE);
      GameDriver.waitUntil("long line", () -> GameController.hookStats[10] >= 200);
      int[] fish = GameController.fishData[slot];
      fish[5] = 0;
      fish[6] = 0;
      fish[8] = 0;
      GameDriver.waitUntil("fish " + slot + " hooked", () -> {
         // The lambda runs on every poll, about once a millisecond, so the fish follows the tip;
         // it sits 8 further right when fish[4] is non-zero.
         fish[0] = GameController.hookStats[5] + (fish[4] == 0 ? 0 : 8);
         fish[1] = GameController.hookStats[6];
         return GameController.hookedFish == slot;
      });
   }

   private static int total() {
      return GameController.score + GameController.pendingScore;
   }

   @Test
   public void newGameShowsStoryThenDayCardThenRound() {
      GameDriver.toMenu();
      assertEquals(0, GameController.menuIndex);
      GameDriver.press(GameDriver.CONFIRM);
      GameDriver.waitFor(23);
      int storyTop = GameController.helpTextRect[1];
      GameDriver.sleep(300);
      assertTrue(GameController.helpTextRect[1] < storyTop);
      GameDriver.press(GameDriver.CONFIRM);
      GameDriver.waitFor(24);
      assertEquals("2月1日", GameController.dateText);
      assertEquals("星期四", GameController.weekdayNames[GameController.weekdayIndex]);
      GameDriver.press(GameDriver.FIRE);
      GameDriver.waitFor(1);
      assertEquals(0, GameController.score);
      assertEquals(1000, GameController.levelTargets[1]);
   }

   @Test
   public void hookDropsReelsBackCatchesAndTheClockEndsTheRound() {
      freshRound();
      GameDriver.press(GameDriver.FIRE);
      GameDriver.waitUntil("reeling in", () -> GameController.hookStats[2] == 2);
      // Reeling begins once the line length in hookStats[10] reaches hookDepthLimit; at rest the
      // line is back to 20.
      assertTrue(GameController.hookStats[10] >= GameController.hookDepthLimit);
      GameDriver.waitUntil("back at rest", () -> GameController.hookStats[2] == 0);
      assertEquals(20, GameController.hookStats[10]);

      int before = total();
      GameController.fishData[0][4] = 0;
      hookFish(0);
      GameDriver.waitUntil("catch", () -> GameController.hookedFish == -1);
      int x = GameController.fishData[0][0];
      // A caught fish respawns left of x 10 or beyond the screen's right edge, and this one is
      // worth 100.
      assertTrue("respawned off screen at " + x, x < 10 || x > GameCanvas.screenWidth);
      assertEquals(0, GameController.fishData[0][6]);
      assertEquals(before + 100, total());
      GameDriver.waitUntil("score counted up", () -> GameController.pendingScore == 0);

      // With the clock at 1, the next tick takes it to 0 and moves the game to the result state 8.
      GameController.levelTargets[0] = 1;
      GameDriver.waitUntil("round over", () -> GameCanvas.getRequestedState(false) == 8);
      assertEquals(0, GameController.levelTargets[0]);
   }

   @Test
   public void sharkSlipsOffAndStunsTheHook() {
      freshRound();
      int before = total();
      // Slot 5 with fish[4] set slips off instead of being caught: phase 5, line back to 20, a
      // stun in hookStats[14] above 15, and no points.
      GameController.fishData[5][4] = 1;
      hookFish(5);
      GameDriver.waitUntil("slipped", () -> GameController.hookStats[2] == 5);
      assertEquals(-1, GameController.hookedFish);
      assertEquals(0, GameController.fishData[5][6]);
      assertEquals(20, GameController.hookStats[10]);
      assertTrue(GameController.hookStats[14] > 15);
      GameDriver.waitUntil("stun over", () -> GameController.hookStats[2] == 0);
      assertEquals(before, total());
   }

   @Test
   public void clamExposesThePearlAndHidesItAtTheEndOfItsCycle() {
      freshRound();
      GameController.fishData[6][8] = 0;
      // The clam's counter fish[7] is pushed to 98 every 400 ms until the pearl in slot 8 shows,
      // for at most 40 tries, 16 s in all.
      for (int cycle = 0; cycle < 40 && GameController.fishData[8][8] > 0; ++cycle) {
         GameController.fishData[6][7] = 98;
         GameDriver.sleep(400);
      }

      assertEquals(0, GameController.fishData[8][8]);
      assertEquals(GameController.fishData[6][0], GameController.fishData[8][0]);
      assertEquals(GameController.fishData[6][1], GameController.fishData[8][1]);
      // At 198 the counter is near the end of its cycle, so the pearl hides again.
      GameController.fishData[6][7] = 198;
      GameDriver.waitUntil("pearl hidden", () -> GameController.fishData[8][8] == 1);
   }

   @Test
   public void chestIsCaughtOnceStunsTheHookAndStaysHidden() {
      freshRound();
      int before = total();
      // Slot 7 adds 500, stuns for more than 10 and stays hidden afterwards instead of respawning.
      hookFish(7);
      GameDriver.waitUntil("stunned", () -> GameController.hookStats[2] == 4);
      assertTrue(GameController.hookStats[14] > 10);
      assertEquals(before + 500, total());
      assertEquals(1, GameController.fishData[7][8]);
      GameDriver.waitUntil("stun over", () -> GameController.hookStats[2] == 0);
      assertEquals(1, GameController.fishData[7][8]);
   }

   @Test
   public void boostsSpeedTheReelAndHalveTheStuns() {
      freshRound();
      GameController.hookStats[15] = 1;
      GameController.hookStats[16] = 1;
      GameController.hookStats[18] = 1;
      int before = total();
      hookFish(8);
      // Two changes of the line length are awaited so the check spans one whole reel step: the
      // second value minus the third must be 14.
      int first = GameController.hookStats[10];
      GameDriver.waitUntil("reel step", () -> GameController.hookStats[10] != first);
      int second = GameController.hookStats[10];
      GameDriver.waitUntil("reel step", () -> GameController.hookStats[10] != second);
      assertEquals(14, second - GameController.hookStats[10]);
      GameDriver.waitUntil("catch", () -> GameController.hookedFish == -1);
      // With these boosts the pearl in slot 8 is worth 900.
      assertEquals(before + 900, total());

      // Boost 19 keeps the chest's stun at 10 or less, where it is above 10 without the boost.
      GameController.hookStats[19] = 1;
      GameDriver.waitUntil("hook at rest", () -> GameController.hookStats[2] == 0);
      hookFish(7);
      GameDriver.waitUntil("stunned", () -> GameController.hookStats[2] == 4);
      assertTrue(GameController.hookStats[14] <= 10);

      // Boost 20 does the same for the slip: 15 or less against more than 15.
      GameController.hookStats[20] = 1;
      GameDriver.waitUntil("hook at rest", () -> GameController.hookStats[2] == 0);
      GameController.fishData[5][4] = 1;
      hookFish(5);
      GameDriver.waitUntil("slipped", () -> GameController.hookStats[2] == 5);
      assertTrue(GameController.hookStats[14] <= 15);
   }
}
