import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 1: the logos, then the menu. It has a JVM of its own, so the phone starts on the logos. */
public class StartTest {

	@Test
	public void startShowsTheLogosAndAKeySkipsToTheMenuOverItsBackground() throws Exception {
		MenuCanvas menu = (MenuCanvas) Phone.start();
		assertEquals(MenuCanvas.STATE_LOGO, Phone.get(menu, "state"));
		long pressed = System.currentTimeMillis();
		Phone.menu();
		assertTrue("the key skips the 1.5 s waits", System.currentTimeMillis() - pressed < 1500);
		Phone.paint(menu);
		assertEquals("main.png is drawn at 0,0", 0x14285A, Phone.pixel(0, 0));
	}
}
