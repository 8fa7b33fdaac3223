/**
 * Holds timing, palette and size constants scaled by the unit size, and loads pointer coordinates
 * from application properties. loadProperties reads the keys px/py, then pX/pY, Px/Py and PX/PY,
 * so a later key that is present overrides an earlier one. readIntProperty accepts "n *
 * BASIC_FRAME_DIFFER", scaled by msPerUnit: "4 * BASIC_FRAME_DIFFER" gives 4 * 66 = 264. It also
 * accepts "n << FIXED_PRECISION", shifted left by 8 ("3 << ..." gives 768), or a plain integer. A
 * marker must come after the number, since indexOf must be above zero. If the lookup yields null,
 * trim throws, and the catch returns the fallback, as any parse failure does.
 */
public final class Config implements Layout {
   public static final int unitOne = 1 * ScreenConstants.unitSize;
   public static final int unitThree = 3 * ScreenConstants.unitSize;
   public static final int fifteenUnitsMs = 15 * msPerUnit;
   public static final int[] frameTimes = new int[]{0, 0, 0, 0, 0, 0, 0, 5, 5, 10, 10, 10, 20, 25, 40, 60, 100, 100, 100, 100, 100, 100};
   static final int[] palette = new int[]{85, 110, 100, 84, 86, 115, 130};
   public static final int unitSix = 6 * ScreenConstants.unitSize;
   public static int bufferSize = 5120;
   public static final int baseHeight = 2 * ScreenConstants.unitSize;
   public static final int menuHeight = baseHeight + 65;
   public static final int titleY = baseHeight + 120;
   public static int titleYMutable = baseHeight + 120;
   public static final int padUnits = 2 * ScreenConstants.unitSize;
   public static final int padUnitsAlt = 2 * ScreenConstants.unitSize;
   public static int pointerX = -1;
   public static int pointerY = -1;

   public static void loadProperties() {
      try {
         pointerX = readIntProperty("px", pointerX);
         pointerY = readIntProperty("py", pointerY);
         pointerX = readIntProperty("pX", pointerX);
         pointerY = readIntProperty("pY", pointerY);
         pointerX = readIntProperty("Px", pointerX);
         pointerY = readIntProperty("Py", pointerY);
         pointerX = readIntProperty("PX", pointerX);
         pointerY = readIntProperty("PY", pointerY);
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   // Reads a JAD property; values may be given as "n * BASIC_FRAME_DIFFER" or "n << FIXED_PRECISION"
   private static int readIntProperty(String name, int fallback) {
      try {
         String value;
         if((value = GloftPP10.instance.getAppProperty(name).trim()) == "null") {
            return fallback;
         } else {
            int result;
            if(value.indexOf("BASIC_FRAME_DIFFER") > 0) {
               result = Integer.parseInt(value.substring(0, value.indexOf("*")).trim());
               result *= msPerUnit;
            } else if(value.indexOf("FIXED_PRECISION") > 0) {
               result = Integer.parseInt(value.substring(0, value.indexOf("<<")).trim());
               result <<= 8;
            } else {
               result = Integer.parseInt(value);
            }

            if(result != fallback) {
               new StringBuffer().append("loaded:").append(name).append(" : ").append(fallback).append("->").append(result);
            }

            return result;
         }
      } catch (Exception e) {
         return fallback;
      }
   }
}
