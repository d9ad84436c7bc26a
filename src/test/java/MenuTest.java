/*
 * Checks the main menu's highlight, a new game on level 0, and the help list with one topic's text
 * and its two back commands, reading private fields through Phone.get and sending keys to the
 * canvases.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

import org.junit.Test;

/** Jobs 2, 3 and 15: the main menu, a new game and the help list. */
public class MenuTest {

	@Test
	public void upAndDownMoveTheHighlightAndWrap() throws Exception {
		MenuCanvas menu = Phone.menu();
		// Moves the highlight to item 0 first, because the shared menu keeps the highlight a
		// previous test left.
		while ((Byte) Phone.get(menu, "menuItem") != 0)
			Phone.press(menu, Canvas.DOWN);
		// There are four items, 0 to 3: UP from 0 wraps to 3, and DOWN from 3 wraps back to 0.
		Phone.press(menu, Canvas.UP);
		assertEquals("up from the first goes to the last", (byte) 3, Phone.get(menu, "menuItem"));
		Phone.press(menu, Canvas.DOWN);
		assertEquals((byte) 0, Phone.get(menu, "menuItem"));
		Phone.press(menu, Canvas.DOWN);
		assertEquals((byte) 1, Phone.get(menu, "menuItem"));
	}

	@Test
	public void newGameShowsLevelZeroWithTheHeroAtTheStart() throws Exception {
		GameCanvas gc = Phone.newGame();
		assertEquals(0, gc.level);
		AnimatedSprite hero = (AnimatedSprite) Phone.get(gc, "hero");
		// The hero starts at x 10, y 278, and map row 13, column 0 is ground under him.
		assertEquals(10, hero.getX());
		assertEquals(278, hero.getY());
		assertEquals("the health bar is full", (byte) 12, Phone.get(gc, "health"));
		byte[][] map = (byte[][]) Phone.get(gc, "map");
		assertTrue("0.txt is read: ground under the hero", map[13][0] != 0);
		// Returns to the menu so the next test finds it; newGame has already stopped the loop.
		GameMidlet.instance.returnToMenu((byte) 1);
	}

	@Test
	public void helpListsFourTopicsShowsTheTextAndGoesBack() throws Exception {
		MenuCanvas menu = Phone.choose((byte) 2);
		Phone.waitFor("the help list", () -> Phone.current() instanceof GameHelpList);
		GameHelpList help = (GameHelpList) Phone.current();
		assertEquals(4, help.size());
		assertEquals("操作方法", help.getString(2));

		// Selecting index 2 and sending SELECT_COMMAND chooses the topic as the phone would.
		help.setSelectedIndex(2, true);
		help.commandAction(List.SELECT_COMMAND, help);
		Phone.waitFor("the topic's text", () -> Phone.current() instanceof Form);
		Form detail = (Form) Phone.current();
		assertEquals("操作方法", detail.getTitle());
		assertTrue(((StringItem) detail.get(0)).getText().startsWith("2键/上键:向上"));

		// The back commands are private fields, read by reflection; back to the list is sent with
		// the detail Form as its source.
		help.commandAction((javax.microedition.lcdui.Command) Phone.get(help, "backToListCommand"), detail);
		Phone.waitFor("the list again", () -> Phone.current() == help);
		help.commandAction((javax.microedition.lcdui.Command) Phone.get(help, "backToMainCommand"), help);
		Phone.waitFor("the menu again", () -> Phone.current() == menu);
		// Phone.menu must find this same canvas, not a new one.
		assertSame(menu, Phone.menu());
	}
}
