/*
 * Plays level 0 pass by pass with the loop stopped: each Phone.step runs one tick and then one
 * paint, and keys go straight to keyPressed and keyReleased. The tests check exact hero and flier
 * positions after walking, stepping up, dropping down, flying into a wall and landing, and the
 * stance then swing that FIRE gives. flyFrom is shared with RulesTest and reaches a fly marker by
 * letting Phone.playRight walk and fight along the stage.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Jobs 4 to 7: walking, stepping up and dropping down, flying and fighting on level 0. */
public class PlayTest {

	/** Holds a key for n passes of the loop, then lets it go. */
	static void hold(GameCanvas gc, int action, int n) {
		Phone.press(gc, action);
		Phone.step(gc, n);
		gc.keyReleased(gc.getKeyCode(action));
		// One more pass after the release lets the release take effect before callers read
		// positions.
		Phone.step(gc, 1);
	}

	static AnimatedSprite flier(GameCanvas gc) throws Exception {
		return (AnimatedSprite) Phone.get(gc, "flySprite");
	}

	/** Walks (and fights) from the start of level 0 to the fly marker at x, and touches it with UP. */
	static GameCanvas flyFrom(int x) throws Exception {
		return flyFrom(Phone.newGame(), x);
	}

	static GameCanvas flyFrom(GameCanvas gc, int x) throws Exception {
		// Walks until the hero is at or past x in walking state 11, then lets go of RIGHT; x must
		// lie on a fly marker, or the onFly assertion fails.
		Phone.playRight(gc, 3000, () -> Phone.heroX(gc) >= x && (Integer) Phone.get(gc, "heroState") == 11);
		gc.keyReleased(gc.getKeyCode(Canvas.RIGHT));
		Phone.step(gc, 1);
		assertTrue("on the marker", (Boolean) Phone.get(gc, "onFly"));
		Phone.press(gc, Canvas.UP);
		// Six passes are allowed for the take-off before flying state 14 is required.
		Phone.step(gc, 6);
		assertEquals("flying", 14, Phone.get(gc, "heroState"));
		return gc;
	}

	@Test
	public void walkMovesScrollsAndStopsAtTheEdges() throws Exception {
		GameCanvas gc = Phone.newGame();
		hold(gc, Canvas.LEFT, 5);
		// Five held passes from x 10 leave him at x 3.
		assertEquals(3, Phone.heroX(gc));
		Phone.press(gc, Canvas.RIGHT);
		Phone.step(gc, 20);
		// From x 3, twenty passes reach 83, which is 4 px a pass, and the view has not scrolled
		// yet.
		assertEquals(83, Phone.heroX(gc));
		assertEquals("no scroll before mid-view", 0, Phone.get(gc, "scrollX"));
		Phone.step(gc, 5);
		assertTrue("the view scrolls past mid-view", (Integer) Phone.get(gc, "scrollX") < 0);
		gc.keyReleased(gc.getKeyCode(Canvas.RIGHT));
		int x = Phone.heroX(gc);
		Phone.step(gc, 5);
		assertEquals("release stops him", x, Phone.heroX(gc));

		((AnimatedSprite) Phone.get(gc, "hero")).setX(1640);
		// Placed near the right end at 1640, six passes stop him at 1650 with move back at 0.
		Phone.press(gc, Canvas.RIGHT);
		Phone.step(gc, 6);
		assertEquals(1650, Phone.heroX(gc));
		assertEquals(0, Phone.get(gc, "move"));
	}

	@Test
	public void upStepsOntoAStepAndDownDropsFromADrop() throws Exception {
		GameCanvas gc = Phone.newGame();
		Phone.playRight(gc, 1000, () -> (Boolean) Phone.get(gc, "canJump"));
		// 17 * 24 - 25 = 383: the step is at column 17 of 24 px tiles, and he stops 25 px before
		// it.
		assertEquals("stopped before the step", 17 * 24 - 25, Phone.heroX(gc));
		Phone.press(gc, Canvas.RIGHT);
		// Pressing RIGHT clears canJump at once, and one pass later it is offered again.
		assertFalse("walking on cancels the offer", (Boolean) Phone.get(gc, "canJump"));
		Phone.step(gc, 1);
		assertTrue((Boolean) Phone.get(gc, "canJump"));
		Phone.press(gc, Canvas.UP);
		Phone.step(gc, 3);
		// UP takes three passes to put him at x 408 and y 254, which is 24 px, one tile, above the
		// ground at y 278.
		assertEquals(17 * 24, Phone.heroX(gc));
		assertEquals(254, Phone.heroY(gc));
		assertEquals(11, Phone.get(gc, "heroState"));

		Phone.playRight(gc, 1000, () -> (Boolean) Phone.get(gc, "canDrop"));
		// 42 * 24 - 29 = 979; DOWN then puts him at 1007, back on the ground at y 278.
		assertEquals(42 * 24 - 29, Phone.heroX(gc));
		Phone.press(gc, Canvas.DOWN);
		Phone.step(gc, 3);
		assertEquals(42 * 24 - 1, Phone.heroX(gc));
		assertEquals(278, Phone.heroY(gc));
	}

	@Test
	public void aFlierMovesIsStoppedByAWallAndLandsToWalk() throws Exception {
		GameCanvas gc = flyFrom(855);
		hold(gc, Canvas.UP, 10);
		// Ten held passes of UP, plus one after the release, raise the flier 40 px from y 254.
		assertEquals(254 - 40, flier(gc).getY());
		hold(gc, Canvas.RIGHT, 20);
		// 40 * 24 - 25 = 935, which is 25 px before the left edge of the wall tile.
		assertEquals("the wall at column 40 stops him", 40 * 24 - 25, flier(gc).getX());
		hold(gc, Canvas.LEFT, 12);
		hold(gc, Canvas.DOWN, 30);
		assertTrue("landed", (Boolean) Phone.get(gc, "onLedge"));
		AnimatedSprite landed = flier(gc);
		// DOWN on a ledge turns the flier back into the walker, at the flier's x and 4 px lower.
		Phone.press(gc, Canvas.DOWN);
		Phone.step(gc, 1);
		assertEquals("walking again", 11, Phone.get(gc, "heroState"));
		assertEquals(landed.getX(), Phone.heroX(gc));
		assertEquals(landed.getY() + 4, Phone.heroY(gc));
	}

	@Test
	public void fireGivesTheStanceThenOneSwing() throws Exception {
		GameCanvas gc = Phone.newGame();
		Phone.press(gc, Canvas.RIGHT);
		Phone.step(gc, 12);
		assertTrue("the archer ahead shoots", ((boolean[]) Phone.get(gc, "archerShooting"))[0]);
		// FIRE with the archer shooting gives state 16 at once, 17 on the next pass, and walking
		// 11 four passes later; archerHits at 1 shows that the swing struck.
		Phone.press(gc, Canvas.FIRE);
		assertEquals("shield stance", 16, Phone.get(gc, "heroState"));
		Phone.step(gc, 1);
		assertEquals("the swing", 17, Phone.get(gc, "heroState"));
		Phone.step(gc, 4);
		assertEquals("walking again after one swing", 11, Phone.get(gc, "heroState"));
		assertEquals("the swing hit the archer", (byte) 1, Phone.get(gc, "archerHits"));
	}
}
