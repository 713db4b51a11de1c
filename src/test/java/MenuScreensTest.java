/*
 * Drives the menu screens with GameDriver key presses and checks GameController's static fields
 * after each step: help scrolling, the music setting, pausing a round with Back and resuming it,
 * and a saved game surviving a restart. toMenu brings a running game back to the main menu, so
 * each test starts there whatever the previous one left.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.Test;

public class MenuScreensTest {
   @Test
   public void helpScrollsALineAtATimeStopsAtTheEndAndGoesBack() {
      GameDriver.openMenuItem(3);
      GameDriver.waitFor(10);
      int line = GameCanvas.font.getHeight();
      int top = GameController.helpScrollThumb[1];
      // UP at the top is ignored, so the scroll stays at 0.
      GameDriver.press(GameDriver.UP);
      assertEquals(0, GameController.helpScrollY);
      GameDriver.press(GameDriver.DOWN);
      assertEquals(line, GameController.helpScrollY);
      assertEquals(top + GameController.helpScrollStep, GameController.helpScrollThumb[1]);

      int steps = 1;
      // steps counts every DOWN press, the first one included, up to the press that no longer
      // moves; pressing UP as many times therefore also pushes once against the top.
      for (int last = -1; last != GameController.helpScrollY; ++steps) {
         last = GameController.helpScrollY;
         GameDriver.press(GameDriver.DOWN);
      }

      // The last view must reach the image's bottom edge without overshooting it by a full line.
      int end = GameController.helpScrollY + GameController.helpTextRect[3];
      assertTrue(end >= GameController.helpImage.getHeight());
      assertTrue(end - line < GameController.helpImage.getHeight());
      for (; steps > 0; --steps) {
         GameDriver.press(GameDriver.UP);
      }

      assertEquals(0, GameController.helpScrollY);
      assertEquals(top, GameController.helpScrollThumb[1]);
      GameDriver.press(GameDriver.BACK);
      GameDriver.waitFor(6);
   }

   @Test
   public void settingsFlipMusicBackRestoresConfirmCommits() {
      GameDriver.openMenuItem(2);
      GameDriver.waitFor(11);
      // LEFT and RIGHT both flip the setting, which starts off here; BACK throws the flipped value
      // away, and CONFIRM keeps it.
      GameDriver.press(GameDriver.LEFT);
      assertTrue(GameController.musicEnabled);
      GameDriver.press(GameDriver.BACK);
      GameDriver.waitFor(6);
      assertFalse(GameController.musicEnabled);

      GameDriver.openMenuItem(2);
      GameDriver.waitFor(11);
      GameDriver.press(GameDriver.RIGHT);
      GameDriver.press(GameDriver.CONFIRM);
      GameDriver.waitFor(6);
      assertTrue(GameController.musicSaved);
      assertEquals(Player.STARTED, GameController.musicPlayer.getState());

      GameDriver.openMenuItem(2);
      GameDriver.waitFor(11);
      GameDriver.press(GameDriver.LEFT);
      GameDriver.press(GameDriver.CONFIRM);
      GameDriver.waitFor(6);
      assertFalse(GameController.musicSaved);
      // Turning music off by confirming also drops the player.
      assertNull(GameController.musicPlayer);
   }

   @Test
   public void backAtRestPausesTheRoundAndContinueResumesIt() {
      GameDriver.toMenu();
      GameCanvas.setState((byte)1, (byte)4);
      GameDriver.waitFor(1);
      GameController.score = 700;
      GameController.levelTargets[0] = 42;
      // The press is made with the hook at rest, hookStats[2] at 0, which is the case this test
      // covers.
      GameDriver.waitUntil("hook at rest", () -> GameController.hookStats[2] == 0);
      GameDriver.press(GameDriver.BACK);
      GameDriver.waitFor(6);
      // Menu index 1 comes preselected once a round is paused.
      assertEquals(1, GameController.menuIndex);
      int[] fishY = new int[9];
      for (int slot = 0; slot < 9; ++slot) {
         fishY[slot] = GameController.fishData[slot][1];
      }

      GameDriver.press(GameDriver.CONFIRM);
      GameDriver.waitFor(1);
      assertEquals(700, GameController.score);
      // The delta of 1 lets the round clock tick once between setting and reading.
      assertEquals(42, GameController.levelTargets[0], 1);
      for (int slot = 0; slot < 6; ++slot) {
         assertEquals(fishY[slot], GameController.fishData[slot][1]);
      }
   }

   @Test
   public void aSavedGameIsOfferedAndRestoredAfterARestart() {
      GameDriver.toMenu();
      GameCanvas.setState((byte)1, (byte)4);
      GameDriver.waitFor(1);
      GameController.score = 1234;
      GameController.currentDay = 5;
      GameController.weekdayIndex = 0;
      GameController.recipientPoints[2] = 30;
      GameDriver.waitUntil("hook at rest", () -> GameController.hookStats[2] == 0);
      GameDriver.press(GameDriver.BACK);
      GameDriver.waitFor(6);

      // restart clears the fields a new process would not have, so the values checked afterwards
      // come back from the saved record.
      GameDriver.restart();
      assertEquals(1, GameController.menuIndex);
      assertEquals(1234, GameController.score);
      assertEquals(5, GameController.currentDay);
      assertEquals(0, GameController.weekdayIndex);
      assertEquals(30, GameController.recipientPoints[2]);
      GameDriver.press(GameDriver.CONFIRM);
      GameDriver.waitFor(1);
      assertEquals(1234, GameController.score);
   }
}
