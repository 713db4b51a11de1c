/*
 * Drives the game from launch through the logo and opens the main menu with a key press. It then
 * checks that the menu index wraps both ways and quits from the last entry, which ends the game
 * loop and destroys the MIDlet.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class StartAndMenuTest {
   @Test
   public void logoPlaysOutThenAnyKeyOpensMenuWithNewGameSelected() {
      GameDriver.start();
      assertFalse(GameController.loaded);
      GameDriver.waitUntil("logo played out", () -> GameController.loaded);
      GameDriver.sleep(300);
      assertEquals(5, GameCanvas.getRequestedState(false));
      GameDriver.press(GameDriver.UP);
      GameDriver.waitFor(6);
      assertEquals(0, GameController.menuIndex);
      assertEquals(240, GameCanvas.screenWidth);
      assertEquals(320, GameCanvas.screenHeight);

      // The menu index wraps: LEFT from 0 gives 4, and RIGHT twice then goes 4, 0, 1.
      GameDriver.press(GameDriver.LEFT);
      assertEquals(4, GameController.menuIndex);
      GameDriver.press(GameDriver.RIGHT);
      GameDriver.press(GameDriver.RIGHT);
      assertEquals(1, GameController.menuIndex);

      GameDriver.press(GameDriver.LEFT);
      // Two LEFTs from 1 pass 0 and land on 4, and confirming that entry ends the loop.
      GameDriver.press(GameDriver.LEFT);
      GameDriver.press(GameDriver.CONFIRM);
      GameDriver.waitUntil("game loop ended", () -> GameCanvas.getRequestedState(false) == 3);
      GameDriver.waitUntil("MIDlet destroyed", () -> MIDletBridge.getCurrentMIDlet() != appMIDlet.instance);
   }
}
