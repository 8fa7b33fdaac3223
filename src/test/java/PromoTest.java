import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 12: the promotion item opens the stand-in screen, marks it visited, and back returns. */
public class PromoTest {

	@Test
	public void promotionItemOpensTheStandInAndBackReturns() throws Exception {
		Emu.mainMenu(Emu.LSK);
		Emu.key(Emu.DOWN);
		Emu.key(Emu.DOWN);
		Emu.key(Emu.FIRE);
		Emu.until("screenState", 7, 2000);
		assertEquals(1, ((byte[]) Emu.get("saveBuffer"))[0]); // the "new" badge goes
		// The stand-in paints white text on black where the menu had its background.
		assertEquals(0, Emu.screenshot("promo.png").getRGB(2, 2) & 0xffffff);
		Emu.key(Emu.RSK);
		Emu.until("screenState", 2, 2000);
		assertEquals(2, Emu.get("menuCursor"));
		Emu.screenshot("promo-back.png");
	}
}
