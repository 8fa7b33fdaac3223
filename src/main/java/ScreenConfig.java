/**
 * Holds mutable static screen width, height and default flag values.
 */
final class ScreenConfig {
    public static int screenWidth = 400;

    public static int screenHeight = 240;

    public static int defaultFlags = 15;

}
