import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageBank {
   private static Image[] images = new Image[41];
   private static Random random = new Random();

   /**
    * Sheet id is read from /id.png.
    */
   public static void loadSheet(int id) {
      try {
         images[id] = Image.createImage("/" + id + ".png");
      } catch (IOException ex) {
         System.out.println("load sheet err " + id);
      }
   }

   public static Image getImage(byte id) {
      return images[id];
   }

   public static int getImageWidth(byte id) {
      return images[id].getWidth();
   }

   public static int getImageHeight(byte id) {
      return images[id].getHeight();
   }

   public static void disposeImage(int id) {
      images[id] = null;
   }

   public static void drawSprite(byte id, Graphics graphics, int x, int y) {
      graphics.drawImage(images[id], x, y, Graphics.TOP | Graphics.LEFT);
   }

   /**
    * Each digit is drawn through a clip one glyph wide, with the sheet shifted left by the digit
    * times the glyph width. Any other character takes the eleventh glyph.
    */
   public static void drawNumberString(Image digits, Graphics graphics, String text, int x, int y, int digitWidth, int digitHeight) {
      for (int pos = 0; pos < text.length(); ++pos) {
         int glyph = text.charAt(pos) - '0';
         if (glyph < 0 || glyph > 9) {
            glyph = 10;
         }

         int left = x + pos * digitWidth;
         graphics.setClip(left, y, digitWidth, digitHeight);
         graphics.drawImage(digits, left - glyph * digitWidth, y, Graphics.TOP | Graphics.LEFT);
      }
   }

   /**
    * Pads text to width digits: with leading zeros when zeros is set, else by moving it right.
    */
   public static void drawAutoFormatString(
      Image digits, Graphics graphics, String text, int x, int y, int digitWidth, int digitHeight, int width, boolean zeros
   ) {
      int padding = width - text.length();
      if (zeros) {
         for (; padding > 0; --padding) {
            text = "0" + text;
         }
      } else if (padding > 0) {
         x += padding * digitWidth;
      }

      drawNumberString(digits, graphics, text, x, y, digitWidth, digitHeight);
   }

   /**
    * A number from min up to, but not including, max.
    */
   public static int generateRandom(int min, int max) {
      return min + random.nextInt(max - min);
   }

   public static boolean intersects(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
      return x1 < x2 + w2 && x2 < x1 + w1 && y1 < y2 + h2 && y2 < y1 + h1;
   }

   /**
    * Saves the game, with the current state as the screen that Continue returns to. A save at a
    * round's result (8) returns to the day menu (25), where the result leads.
    */
   public static void saveGame() {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream output = new DataOutputStream(bytes);
      try {
         output.writeInt(GameController.score);
         output.writeInt(GameController.currentDay);
         output.writeInt(GameController.weekdayIndex);
         output.writeInt(GameController.roundsWon);
         writeInts(output, GameController.recipientPoints);
         writeInts(output, GameController.recipientFlags);
         writeInts(output, GameController.hookStats);
         output.writeByte(GameCanvas.getRequestedState(false) == 8 ? 25 : GameCanvas.getRequestedState(false));
      } catch (IOException ex) {
      }

      GameController.accessRecordStore(false, bytes.toByteArray(), "save");
   }

   /**
    * Reads the save back when there is one; Continue is then offered.
    */
   public static void loadGame() {
      DataInputStream input = readRecord("save");
      if (input != null) {
         try {
            GameController.score = input.readInt();
            GameController.currentDay = input.readInt();
            GameController.weekdayIndex = input.readInt();
            GameController.roundsWon = input.readInt();
            readInts(input, GameController.recipientPoints);
            readInts(input, GameController.recipientFlags);
            readInts(input, GameController.hookStats);
            GameController.resumeScreen = input.readByte();
            GameController.tutorialSeen = true;
         } catch (IOException ex) {
         }
      }
   }

   public static void stopTheme() {
      if (GameController.musicPlayer != null && !GameController.musicEnabled) {
         try {
            GameController.musicPlayer.stop();
         } catch (Exception ex) {
         }
      }
   }

   private static void writeInts(DataOutputStream output, int[] values) throws IOException {
      for (int index = 0; index < values.length; ++index) {
         output.writeInt(values[index]);
      }
   }

   private static void readInts(DataInputStream input, int[] values) throws IOException {
      for (int index = 0; index < values.length; ++index) {
         values[index] = input.readInt();
      }
   }

   /**
    * Record 1 of the named store, or null when there is none.
    */
   static DataInputStream readRecord(String name) {
      byte[] data = GameController.accessRecordStore(true, null, name);
      return data == null ? null : new DataInputStream(new ByteArrayInputStream(data));
   }
}
