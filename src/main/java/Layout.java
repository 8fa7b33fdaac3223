/**
 * Interface fields are layout values set at class init from a 240x320 screen, e.g.
 * canvasHalfWidth 120, menuTop 230, rowY 265.
 */
public interface Layout {
   int screenWidth = ScreenConstants.screenWidth;
   int screenHeight = ScreenConstants.screenHeight;
   int panelWidth = screenWidth;
   int panelHeight = screenHeight;
   int canvasWidth = panelWidth;
   int canvasHeight = panelHeight;
   /**
    * A right shift by one halves the width, rounding down for odd widths.
    */
   int canvasHalfWidth = canvasWidth >> 1;
   int canvasHalfHeight = canvasHeight >> 1;
   int menuTop = canvasHeight - 90;
   int pageWidth = screenWidth;
   int menuBottom = screenHeight - 45;
   /**
    * Shift binds looser than minus, so this is (screenWidth - 180) >> 1, the left edge that
    * centres a 180-wide block: 30 on a 240 screen.
    */
   int leftMargin = screenWidth - 180 >> 1;
   int topMargin = screenHeight - 210 >> 1;
   int innerLeft = screenWidth - 240 >> 1;
   int innerTop = screenHeight - 60 >> 1;
   int bottomRowY = (screenHeight >> 1) + 60;
   int buttonRightX = screenWidth - 20;
   int iconRightX = screenWidth - 20;
   int labelRightX = screenWidth - 20;
   int footerY = screenHeight - 32;
   int centerX = canvasWidth / 2;
   /**
    * Division comes first and truncates: 320 / 6 is 53, and only then is it multiplied by five.
    */
   int rowY = screenHeight / 6 * 5;
   int gridWidth = screenWidth;
   int gridOffsetX = screenWidth;
   int gridHeight = screenHeight;
   int barWidth = GameCanvas.layoutSize >> 2;
   int halfUnit = ScreenConstants.unitSize >> 1;
   int twoUnits = 2 * ScreenConstants.unitSize;
   int twoUnitsAlt = 2 * ScreenConstants.unitSize;
   int twoUnitsThird = 2 * ScreenConstants.unitSize;
   int fiveUnits = 5 * ScreenConstants.unitSize;
   int[] offsets = new int[]{-100, -50, 50, 100};
   /**
    * Integer division gives 66 for a unit of 15, not 66.67; Config multiplies frame-difference
    * properties by this value.
    */
   int msPerUnit = 1000 / ScreenConstants.unitSize;
}
