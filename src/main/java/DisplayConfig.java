final class DisplayConfig {
   /**
    * These match the 800x480 screen that SpriteLayers.allocate sets.
    */
   public static int width = 800;      // Screen width in pixels
   public static int height = 480;     // Screen height in pixels
   public static int unitSize = 15;
}
