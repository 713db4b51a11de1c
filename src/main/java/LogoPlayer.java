/*
 * Loads a length in frames for each track from a resource and keeps a position per track that
 * callers advance and compare with that length. If reading fails, one track of length 0 is left,
 * and it counts as finished at once.
 */
import java.io.DataInputStream;
import java.io.IOException;

/**
 * Steps the logo's tracks; the file holds the track count, then each track's length in frames.
 */
public final class LogoPlayer {
   private int[] lengths;
   private int[] positions;

   public LogoPlayer(String path) {
      DataInputStream input = new DataInputStream(getClass().getResourceAsStream(path));
      try {
         lengths = new int[input.readByte()];
         for (int track = 0; track < lengths.length; ++track) {
            lengths[track] = input.readShort();
         }

         input.close();
      } catch (IOException ex) {
         System.out.println("load logo err");
         lengths = new int[1];
      }

      positions = new int[lengths.length];
   }

   public void advance(int track, int step) {
      positions[track] += step;
   }

   public boolean isFinished(int track) {
      return positions[track] >= lengths[track];
   }
}
