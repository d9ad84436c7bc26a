import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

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

	/** The main menu, after a key has skipped the logos; a game a test left is ended first. */
	static MenuCanvas menu() throws Exception {
		if (start() instanceof GameCanvas)
			halt((GameCanvas) current());
		if (!(current() instanceof MenuCanvas))
			GameMidlet.instance.returnToMenu(MenuCanvas.STATE_MENU);
		waitFor("the menu canvas", () -> current() instanceof MenuCanvas);
		MenuCanvas menu = (MenuCanvas) current();
		if ((Byte) get(menu, "state") == MenuCanvas.STATE_LOGO)
			menu.keyPressed(0);
		waitFor("the menu", () -> (Byte) get(menu, "state") == MenuCanvas.STATE_MENU);
		return menu;
	}

	/** Chooses 开始游戏 and stops the game loop, so the test steps the game itself. */
	static GameCanvas newGame() throws Exception {
		return play((byte) 0);
	}

	/** Chooses 继续游戏 with the stage saved, and stops the game loop. */
	static GameCanvas continueAt(int level) throws Exception {
		save(level);
		return play((byte) 1);
	}

	/** Moves the highlight down to a menu item and chooses it with FIRE. */
	static MenuCanvas choose(byte menuItem) throws Exception {
		MenuCanvas menu = menu();
		while ((Byte) get(menu, "menuItem") != menuItem)
			press(menu, Canvas.DOWN);
		press(menu, Canvas.FIRE);
		return menu;
	}

	private static GameCanvas play(byte menuItem) throws Exception {
		choose(menuItem);
		waitFor("the game canvas", () -> current() instanceof GameCanvas);
		return afresh((GameCanvas) current());
	}

	/** Leaves the record store "save" holding the stage, as saveProgress writes it; -1 leaves none. */
	static void save(int level) throws Exception {
		start();
		try {
			RecordStore.deleteRecordStore("save");
		} catch (RecordStoreNotFoundException nothingSaved) {
		}
		if (level >= 0) {
			RecordStore rs = RecordStore.openRecordStore("save", true);
			rs.addRecord(new byte[] {(byte) level}, 0, 1);
			rs.closeRecordStore();
		}
	}

	static int saved() throws Exception {
		RecordStore rs = RecordStore.openRecordStore("save", false);
		byte[] record = rs.getRecord(1);
		rs.closeRecordStore();
		assertEquals("one byte, the stage", 1, record.length);
		return record[0];
	}

	/** Stops the loop and starts the stage again, so the test steps it from a known start. */
	static GameCanvas afresh(GameCanvas gc) throws Exception {
		halt(gc);
		settle();
		gc.resetStage();
		return gc;
	}

	/** Waits until the phone has handled the events and paints queued so far. */
	static void settle() throws Exception {
		boolean[] done = {false};
		GameMidlet.display.callSerially(() -> done[0] = true);
		waitFor("the phone's pending events", () -> done[0]);
	}

	static void halt(GameCanvas gc) throws InterruptedException {
		Thread loop = gc.gameThread;
		gc.stopLoop();
		if (loop != null)
			loop.join();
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

	/**
	 * Plays as a player does: holds RIGHT, takes each step (UP) and drop (DOWN) offered, and
	 * swings (FIRE) at any archer, foe or boss in front, until done holds or the stage ends.
	 */
	static void playRight(GameCanvas gc, int maxTicks, Condition done) throws Exception {
		int level = gc.level;
		for (int t = 0; t < maxTicks && !done.holds(); t++) {
			if (state(gc) != 12 || gc.level != level)
				throw new AssertionError("the stage ended: state " + state(gc));
			if ((Boolean) get(gc, "normalMode") && (Integer) get(gc, "heroState") == 11) {
				if ((Boolean) get(gc, "canJump"))
					press(gc, Canvas.UP);
				else if ((Boolean) get(gc, "canDrop"))
					press(gc, Canvas.DOWN);
				else if (enemyInFront(gc))
					press(gc, Canvas.FIRE);
				else if ((Integer) get(gc, "move") == 0)
					press(gc, Canvas.RIGHT);
			}
			step(gc, 1);
		}
		if (!done.holds())
			throw new AssertionError("not done after " + maxTicks + " ticks");
	}

	private static boolean enemyInFront(GameCanvas gc) throws Exception {
		AnimatedSprite hero = (AnimatedSprite) get(gc, "hero");
		AnimatedSprite[] idle = (AnimatedSprite[]) get(gc, "archers"), shooting = (AnimatedSprite[]) get(gc, "archerShootSprites");
		boolean[] isIdle = (boolean[]) get(gc, "archerIdle"), isShooting = (boolean[]) get(gc, "archerShooting");
		for (int i = 0; i < 5; i++)
			if (isIdle[i] && inFront(hero, idle[i]) || isShooting[i] && inFront(hero, shooting[i]))
				return true;
		AnimatedSprite[] foes = (AnimatedSprite[]) get(gc, "foes");
		boolean[] foeIdle = (boolean[]) get(gc, "foeIdle");
		for (int i = 0; i < 3; i++)
			if (foeIdle[i] && inFront(hero, foes[i]))
				return true;
		return hero.getX() > 1480 && (gc.level != 1 || (Boolean) get(gc, "bossShown"))
				&& (inFront(hero, (AnimatedSprite) get(gc, "bossSprite")) || inFront(hero, (AnimatedSprite) get(gc, "bossAttackSprite")));
	}

	private static boolean inFront(AnimatedSprite hero, AnimatedSprite s) {
		return s != null && s.getX() + s.getFrameWidth() >= hero.getX() + 10 && s.getX() <= hero.getX() + 45
				&& s.getY() <= hero.getY() + 43 && s.getY() + s.getFrameHeight() >= hero.getY();
	}

	static int state(GameCanvas gc) throws Exception {
		return (Integer) get(gc, "gameState");
	}

	static int heroX(GameCanvas gc) throws Exception {
		return ((AnimatedSprite) get(gc, "hero")).getX();
	}

	static int heroY(GameCanvas gc) throws Exception {
		return ((AnimatedSprite) get(gc, "hero")).getY();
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
