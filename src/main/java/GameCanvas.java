/*
 * Sets up a full-screen canvas whose sizes, fonts and off-screen image sit in static fields, so
 * other classes draw through graphics and paint only copies the finished image. Key presses OR
 * bits into keyState; keyPressed never clears one, so a reader takes them out with getFlag(flag,
 * true) or clearKeys. States switch in two steps: setState with a loading state parks the target,
 * and onStateLoaded makes it current. The paid flag and count live in the "pay" record, written
 * and read in the same order.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas {
   public static int screenWidth = 0;
   public static int screenHeight = 0;
   public static int halfWidth = 0;
   public static int halfHeight = 0;
   public static int fullHeight = 0;
   public static Font font = null;
   public static Font promptFont = null;
   public static int promptCharWidth = 0;
   public static int promptLineHeight = 0;
   /**
    * Draws into the off-screen image that paint copies to the screen.
    */
   public static Graphics graphics = null;
   private static Image screenImage = null;
   /**
    * Bits: 1 up, 2 down, 4 left, 8 right, 16 fire, 32 left soft key, 64 right soft key.
    */
   public static int keyState = 0;
   public static boolean paymentRequired = false;
   public static int paidCount = 0;
   public static int requiredPayments = 0;
   private static byte currentState = 0;
   private static byte requestedState = 0;

   public GameCanvas() {
      // Full-screen mode is set before getWidth and getHeight so the measured sizes take in the
      // whole display.
      setFullScreenMode(true);
      screenWidth = getWidth();
      screenHeight = getHeight();
      fullHeight = getHeight();
      halfWidth = screenWidth / 2;
      halfHeight = screenHeight / 2;
      font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
      promptFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
      // Measured on one CJK ideograph in the bold prompt font.
      promptCharWidth = promptFont.charWidth('一');
      promptLineHeight = promptFont.getHeight();
      screenImage = Image.createImage(screenWidth, fullHeight);
      graphics = screenImage.getGraphics();
      graphics.setFont(font);
      // This reads appMIDlet.smsService, so the service must exist before the canvas is built; the
      // count is the number of message parts for fee 109.
      requiredPayments = appMIDlet.smsService.getMessageCount(109);
   }

   protected void paint(Graphics g) {
      g.drawImage(screenImage, 0, 0, Graphics.TOP | Graphics.LEFT);
   }

   protected void keyPressed(int keyCode) {
      // Codes -6 and -7 are tested as raw codes before getGameAction, so the soft keys set only
      // their own bits and never a game action.
      if (keyCode == -6) {
         keyState |= 32;
      } else if (keyCode == -7) {
         keyState |= 64;
      } else {
         switch (getGameAction(keyCode)) {
            case UP:
               keyState |= 1;
               break;
            case DOWN:
               keyState |= 2;
               break;
            case LEFT:
               keyState |= 4;
               break;
            case RIGHT:
               keyState |= 8;
               break;
            case FIRE:
               keyState |= 16;
               break;
            default:
               break;
         }
      }
   }

   public static boolean getFlag(int flag) {
      return (keyState & flag) != 0;
   }

   /**
    * Tests the flag and, when clear is set, takes it out of keyState.
    */
   public static boolean getFlag(int flag, boolean clear) {
      // The flag is read before clearing so the caller still gets the old value: with keyState 17,
      // getFlag(16, true) returns true and leaves 1.
      boolean set = getFlag(flag);
      if (clear) {
         keyState &= ~flag;
      }

      return set;
   }

   public static void clearKeys() {
      keyState = 0;
   }

   public static void setState(byte state) {
      currentState = state;
   }

   /**
    * Asks for state through the loading state: the frame loop loads it, then onStateLoaded makes
    * it current.
    */
   public static void setState(byte state, byte loadingState) {
      requestedState = state;
      // With setState(5, 4), as at start-up, current is 4 and requested is 5 until onStateLoaded
      // makes current 5.
      currentState = loadingState;
   }

   public static byte getRequestedState(boolean loading) {
      // With false this returns the current state, which the tests use to tell which screen is
      // showing.
      return loading ? requestedState : currentState;
   }

   public static void onStateLoaded() {
      currentState = requestedState;
   }

   public static void clearScreen(Graphics g, int colour) {
      // The clip is reset first because digit and sprite drawing leave a narrow clip behind.
      g.setClip(0, 0, screenWidth, fullHeight);
      g.setColor(colour);
      g.fillRect(0, 0, screenWidth, fullHeight);
   }

   public static void loadPayments() {
      // With no record, both fields keep their values.
      DataInputStream input = ImageBank.readRecord("pay");
      if (input != null) {
         try {
            paymentRequired = input.readBoolean();
            paidCount = input.readInt();
         } catch (IOException ex) {
         }
      }
   }

   public static void savePayments() {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream output = new DataOutputStream(bytes);
      try {
         output.writeBoolean(paymentRequired);
         output.writeInt(paidCount);
      } catch (IOException ex) {
      }

      // Passing false writes the bytes; readRecord passes true to read them back.
      GameController.accessRecordStore(false, bytes.toByteArray(), "pay");
   }
}
