import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class appMIDlet extends MIDlet {
   public static MIDlet instance = null;
   public static SmsService smsService = null;

   /**
    * Runs once per MIDlet. The billing service comes first, because the canvas asks it for the
    * activation fee's parts, and the canvas before GameController, whose class reads its sizes
    * and font.
    */
   protected void startApp() {
      if (instance == this) {
         return;
      }

      instance = this;
      smsService = new SmsService();
      GameCanvas canvas = new GameCanvas();
      Display.getDisplay(this).setCurrent(canvas);

      for (int index = 0; index < GameController.saveSlots.length; ++index) {
         GameController.loadSaveSlot(index);
      }

      GameCanvas.setState((byte)5, (byte)4);
      new Thread(new GameController(canvas)).start();
   }

   protected void pauseApp() {
   }

   protected void destroyApp(boolean unconditional) {
   }
}
