import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * An animated sprite on one sheet. The .dat file holds the sheet id, the frame width (frames
 * stand side by side at the sheet's height), the anchor point inside a frame, then the
 * animations, each a count and its frame numbers.
 */
public final class Sprite {
   private byte sheet;
   private int frameWidth;
   private int anchorX;
   private int anchorY;
   private byte[][] animations;
   private int animation = 0;
   private int frame = 0;
   private boolean loop = true;

   public Sprite(String path) {
      DataInputStream input = new DataInputStream(getClass().getResourceAsStream(path));
      try {
         sheet = input.readByte();
         frameWidth = input.readShort();
         anchorX = input.readShort();
         anchorY = input.readShort();
         animations = new byte[input.readByte()][];
         for (int index = 0; index < animations.length; ++index) {
            animations[index] = new byte[input.readByte()];
            input.readFully(animations[index]);
         }

         input.close();
      } catch (IOException ex) {
         System.out.println("load sprite err " + path);
      }

      ImageBank.loadSheet(sheet);
   }

   public void setFrame(int newAnimation, boolean newLoop) {
      animation = newAnimation;
      loop = newLoop;
      frame = 0;
   }

   /**
    * Starts the animation only when another one is showing.
    */
   public void switchFrame(int newAnimation, boolean newLoop) {
      if (animation != newAnimation) {
         setFrame(newAnimation, newLoop);
      }
   }

   /**
    * Draws the current frame with its anchor at x, y, then steps it: wrapping when looping, else
    * holding the last frame.
    */
   public void drawFrame(Graphics graphics, int x, int y) {
      int left = x - anchorX;
      int top = y - anchorY;
      graphics.setClip(left, top, frameWidth, ImageBank.getImageHeight(sheet));
      ImageBank.drawSprite(sheet, graphics, left - animations[animation][frame] * frameWidth, top);
      if (frame < animations[animation].length - 1) {
         ++frame;
      } else if (loop) {
         frame = 0;
      }
   }
}
