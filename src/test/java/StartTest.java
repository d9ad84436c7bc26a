import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 1: the logos, then the menu. It has a JVM of its own, so the phone starts on the logos. */
public class StartTest {

	@Test
	public void startShowsTheLogosAndAKeySkipsToTheMenuOverItsBackground() throws Exception {
		MenuCanvas menu = (MenuCanvas) Phone.start();
		assertEquals(MenuCanvas.STATE_LOGO, Phone.get(menu, "state"));
		assertNotNull(GameMidlet.loadImage("/logo0.png"));
		assertNotNull(GameMidlet.loadImage("/logo1.png"));
		Phone.menu();
		assertTrue("the key skips the rest of the logos", (Boolean) Phone.get(menu, "skip"));
		Phone.paint(menu);
		assertEquals("main.png is drawn at 0,0", 0x14285A, Phone.pixel(0, 0));
	}
}
