/*
 * Plays through death, the level 0 boss, the level 1 countdown and the end of level 2, checking
 * the game state after each, and what the left soft key, UP and the save record do next. It also
 * paints into Phone's offscreen screen and reads pixels: a two-colour image put in place of the
 * recoil frames shows which half the left-facing recoil draws, and the victory screen's corner
 * pixel is checked.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/** Jobs 8 to 11: death, the boss and the stage clear, the level 1 countdown and the victory. */
public class StageTest {

	@Test
	public void losingAllHealthShowsTheFallAndTheLeftSoftKeySavesAndLeaves() throws Exception {
		GameCanvas gc = Phone.newGame();
		// man5.png, the recoil pose: its upper half red, its lower half, the left-facing pose, green
		Image recoil = Image.createImage(28, 92);
		Graphics g = recoil.getGraphics();
		g.setColor(0xFF0000);
		g.fillRect(0, 0, 28, 46);
		g.setColor(0x00FF00);
		g.fillRect(0, 46, 28, 46);
		gc.heroImages[5] = recoil;
		Phone.press(gc, Canvas.RIGHT);
		// Walks right until a recoil happens at x 290 or beyond.
		for (int i = 0; i < 200 && ((Integer) Phone.get(gc, "heroState") != 15 || Phone.heroX(gc) < 290); i++)
			Phone.step(gc, 1);
		// One pass of LEFT turns him to face left, and he then stands in the foe's way without
		// fighting.
		PlayTest.hold(gc, Canvas.LEFT, 1);
		boolean red = false, green = false;
		for (int i = 0; i < 2000 && !(Boolean) Phone.get(gc, "heroDead"); i++) {
			Phone.step(gc, 1);
			if ((Integer) Phone.get(gc, "heroState") == 15 && (Integer) Phone.get(gc, "facing") == -1) {
				AnimatedSprite hit = (AnimatedSprite) Phone.get(gc, "hitSprite");
				for (int x = 0; x < 28; x++) {
					// Sprite positions are in map coordinates, so scrollX and scrollY are added to
					// find the screen pixel; the frame's top row is sampled across its 28 px.
					int colour = Phone.pixel(hit.getX() + x + (Integer) Phone.get(gc, "scrollX"), hit.getY() + (Integer) Phone.get(gc, "scrollY"));
					red |= colour == 0xFF0000;
					green |= colour == 0x00FF00;
				}
			}
		}
		assertTrue("standing in the foe's way without a fight kills him", (Boolean) Phone.get(gc, "heroDead"));
		assertTrue("the left-facing recoil shows the lower half of man5 only", green && !red);
		assertNotNull("the fallen pose", Phone.get(gc, "fallenSprite"));
		// Six passes after the fall reach state 13.
		Phone.step(gc, 6);
		assertEquals("你挂了！", 13, Phone.state(gc));
		// The save is cleared first, so the 0 read back afterwards was written by leaving level 0
		// with the left soft key.
		Phone.save(-1);
		Phone.key(gc, Phone.LEFT_SOFT);
		Phone.waitFor("the menu", () -> Phone.current() instanceof MenuCanvas);
		assertEquals(0, Phone.saved());
	}

	@Test
	public void twentyBossDefeatsClearLevelZeroAndAKeyLoadsLevelOne() throws Exception {
		GameCanvas gc = Phone.newGame();
		Phone.playRight(gc, 5000, () -> Phone.state(gc) == 11);
		// The stage clear needs 20 boss defeats.
		assertEquals("恭喜过关！", (byte) 20, Phone.get(gc, "bossDefeats"));
		Phone.press(gc, Canvas.UP);
		assertEquals(12, Phone.state(gc));
		assertEquals(1, gc.level);
		assertEquals(10, Phone.heroX(gc));
		// Level 1 starts at x 10, y 198 with countdown 300, and the value 2 at map_backtg[10][14]
		// shows that its map was loaded.
		assertEquals(198, Phone.heroY(gc));
		assertEquals("the countdown", 300, Phone.get(gc, "countdown"));
		assertEquals("1.txt is read", 2, ((byte[][]) Phone.get(gc, "map_backtg"))[10][14]);
		// RIGHT held and released must stop him within three passes, so the swing that cleared
		// level 0 no longer moves him.
		PlayTest.hold(gc, Canvas.RIGHT, 3);
		int x = Phone.heroX(gc);
		Phone.step(gc, 3);
		assertEquals("the swing that cleared level 0 is over: a release stops him", x, Phone.heroX(gc));
	}

	@Test
	public void theLevelOneCountdownFailsTheStageWhenItRunsOut() throws Exception {
		GameCanvas gc = Phone.continueAt(1);
		int ticks = 0;
		// Steps until the state leaves 12, giving up after 2000 passes.
		while (Phone.state(gc) == 12 && ticks < 2000) {
			Phone.step(gc, 1);
			ticks++;
		}
		assertEquals("你没能完成任务！", 17, Phone.state(gc));
		assertEquals("it fails below 0", -1, Phone.get(gc, "countdown"));
		// The countdown drops by one every 6 passes, so going from 300 to -1 takes between 1795
		// and 1806 passes.
		assertTrue("one down every 6 ticks from 300: " + ticks, ticks > 300 * 6 - 6 && ticks <= 301 * 6);
		Phone.key(gc, Phone.LEFT_SOFT);
		Phone.waitFor("the menu", () -> Phone.current() instanceof MenuCanvas);
	}

	@Test
	public void clearingLevelsOneAndTwoShowsTheVictoryAndAKeyGoesToTheMenu() throws Exception {
		GameCanvas gc = Phone.continueAt(1);
		Phone.playRight(gc, 5000, () -> Phone.state(gc) == 11);
		// Level 1 must clear before the countdown goes below 0.
		assertTrue("inside the countdown", (Integer) Phone.get(gc, "countdown") >= 0);
		Phone.press(gc, Canvas.UP);
		assertEquals(2, gc.level);
		Phone.playRight(gc, 5000, () -> Phone.state(gc) == 11);
		// One more pass after level 2 clears gives victory state 14, and the painted top-left
		// pixel is white.
		Phone.step(gc, 1);
		assertEquals("the victory screen", 14, Phone.state(gc));
		assertEquals("drawn white", 0xFFFFFF, Phone.pixel(0, 0));
		Phone.press(gc, Canvas.UP);
		Phone.waitFor("the menu", () -> Phone.current() instanceof MenuCanvas);
	}
}
