import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartAndMenuTest {
   @Test
   public void logoPlaysOutThenAnyKeyOpensMenuWithNewGameSelected() {
      GameDriver.start();
      assertFalse(GameController.loaded);
      while (!GameController.loaded) {
         GameDriver.sleep(50);
      }

      GameDriver.sleep(300);
      assertEquals(5, GameCanvas.getRequestedState(false));
      GameDriver.press(GameDriver.UP);
      GameDriver.waitFor(6);
      assertEquals(0, GameController.menuIndex);
      assertEquals(240, GameCanvas.screenWidth);
      assertEquals(320, GameCanvas.screenHeight);

      GameDriver.press(GameDriver.LEFT);
      assertEquals(4, GameController.menuIndex);
      GameDriver.press(GameDriver.RIGHT);
      GameDriver.press(GameDriver.RIGHT);
      assertEquals(1, GameController.menuIndex);

      GameDriver.press(GameDriver.LEFT);
      GameDriver.press(GameDriver.LEFT);
      GameDriver.press(GameDriver.CONFIRM);
      long end = System.currentTimeMillis() + 10000;
      while (GameCanvas.getRequestedState(false) != 3 && System.currentTimeMillis() < end) {
         GameDriver.sleep(50);
      }

      assertEquals(3, GameCanvas.getRequestedState(false));
      GameDriver.sleep(500);
      assertTrue(org.microemu.MIDletBridge.getCurrentMIDlet() != appMIDlet.instance);
   }
}
