/**
 * Fixed point numbers in longs with 16 fraction bits.
 */
public final class TrigMath {
   public static final long PI = toFixed(Math.PI);

   public static long toFixed(long value) {
      return value << 16;
   }

   public static long toInt(long fixed) {
      return fixed >> 16;
   }

   /**
    * Sine of an angle in fixed-point radians.
    */
   public static long sin(long angle) {
      return toFixed(Math.sin(toDouble(angle)));
   }

   public static long cos(long angle) {
      return toFixed(Math.cos(toDouble(angle)));
   }

   private static long toFixed(double value) {
      return (long)(value * 65536.0);
   }

   private static double toDouble(long fixed) {
      return fixed / 65536.0;
   }
}
