/**
 * Mutable base screen and unit sizes that layout values derive from.
 */
final class ScreenConstants {
   public static int screenWidth = 240;
   public static int screenHeight = 320;
   public static int unitSize = 15; // 0xf
}
