import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Test helper: runs GameMidlet in MicroEmulator's in-process headless phone and drives it the way
 * the phone does, through the displayables' key handlers.
 */
final class Phone {
	static final int LEFT_SOFT = -6, RIGHT_SOFT = -7;

	interface Condition {
		boolean holds() throws Exception;
	}

	/** The offscreen screen that the tests paint into; made after the phone starts. */
	static Image screen;

	/** Launches the MIDlet once per JVM and returns the current displayable. */
	static synchronized Displayable start() throws Exception {
		if (GameMidlet.instance == null)
			org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "GameMidlet"});
		waitFor("a displayable", () -> GameMidlet.display != null && GameMidlet.display.getCurrent() != null);
		return GameMidlet.display.getCurrent();
	}

	/** The main menu, after a key has skipped the logos. */
	static MenuCanvas menu() throws Exception {
		start();
		waitFor("the menu canvas", () -> current() instanceof MenuCanvas);
		MenuCanvas menu = (MenuCanvas) current();
		if ((Byte) get(menu, "state") == MenuCanvas.STATE_LOGO)
			menu.keyPressed(0);
		waitFor("the menu", () -> (Byte) get(menu, "state") == MenuCanvas.STATE_MENU);
		return menu;
	}

	/** Chooses 开始游戏 and stops the game loop, so the test steps the game itself. */
	static GameCanvas newGame() throws Exception {
		MenuCanvas menu = menu();
		press(menu, Canvas.FIRE);
		waitFor("the game canvas", () -> current() instanceof GameCanvas);
		return halt((GameCanvas) current());
	}

	static GameCanvas halt(GameCanvas gc) throws InterruptedException {
		Thread loop = gc.gameThread;
		gc.stopLoop();
		if (loop != null)
			loop.join();
		return gc;
	}

	/** n passes of the game loop: a tick, then a paint, where the sprites take their steps. */
	static void step(GameCanvas gc, int n) {
		for (int i = 0; i < n; i++) {
			gc.tick();
			paint(gc);
		}
	}

	static void paint(Canvas c) {
		if (screen == null)
			screen = Image.createImage(176, 220);
		Graphics g = screen.getGraphics();
		if (c instanceof GameCanvas)
			((GameCanvas) c).paint(g);
		else
			((MenuCanvas) c).paint(g);
	}

	/** The painted colour at (x, y) of the screen, as 0xRRGGBB. */
	static int pixel(int x, int y) {
		int[] rgb = new int[1];
		screen.getRGB(rgb, 0, 1, x, y, 1, 1);
		return rgb[0] & 0xFFFFFF;
	}

	static void press(Canvas c, int gameAction) {
		key(c, c.getKeyCode(gameAction));
	}

	static void key(Canvas c, int keyCode) {
		if (c instanceof GameCanvas)
			((GameCanvas) c).keyPressed(keyCode);
		else
			((MenuCanvas) c).keyPressed(keyCode);
	}

	static Displayable current() {
		return GameMidlet.display.getCurrent();
	}

	static Object get(Object o, String name) throws Exception {
		return field(o, name).get(o);
	}

	static void set(Object o, String name, Object value) throws Exception {
		field(o, name).set(o, value);
	}

	private static Field field(Object o, String name) throws NoSuchFieldException {
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	static void waitFor(String what, Condition c) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (!c.holds()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting for " + what);
			Thread.sleep(10);
		}
	}
}
