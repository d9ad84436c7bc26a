/*
 * Checks the combat and hazard rules in exact numbers: five hits on a walker cost one of 12 health
 * cells, an arrow costs a flier five and a foe ten, three counted swing hits remove an archer or a
 * foe, and hazards, spikes, a health item and a ceiling act on the flier. Arrows are placed by
 * adding int arrays of x, y, direction and remove flag to the game's arrows Vector, and foes by
 * moving them onto the flier, so each hit falls on a known pass. One test ticks on a thread of its
 * own while keys arrive.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** The rules the jobs rest on: hits and health, removing enemies, and what a flier meets. */
public class RulesTest {

	static byte health(GameCanvas gc) throws Exception {
		return (Byte) Phone.get(gc, "health");
	}

	@Test
	public void everyFifthHitOnTheWalkingHeroCostsOneHealthCell() throws Exception {
		GameCanvas gc = Phone.newGame();
		Phone.press(gc, Canvas.RIGHT);
		byte hits = 0;
		// hits holds the count read before the pass that cost the cell, so 5 means five hits were
		// counted before health dropped.
		for (int i = 0; i < 2000 && health(gc) == 12; i++) {
			hits = (Byte) Phone.get(gc, "hitCount");
			Phone.step(gc, 1);
		}
		assertEquals("five hits counted", 5, hits);
		assertEquals("cost one cell", 11, health(gc));
		// At most 1, because a new hit may already be counted in the pass that cost the cell.
		assertTrue("the count starts again", (Byte) Phone.get(gc, "hitCount") <= 1);
	}

	/** An archer's arrow (x, y, direction, remove flag) that meets the still flier on the next tick. */
	static void arrowAtTheFlier(GameCanvas gc) throws Exception {
		// The arrow starts 8 px right of the flier's x and 10 px below its y, with direction -1
		// and remove flag 0, so the next pass finds it on the flier.
		AnimatedSprite flier = PlayTest.flier(gc);
		((java.util.Vector) Phone.get(gc, "arrows")).addElement(new int[] {flier.getX() + 8, flier.getY() + 10, -1, 0});
		Phone.step(gc, 1);
	}

	@Test
	public void aFlierLosesFiveToAnArrowAndTenToAFoeAtOnce() throws Exception {
		GameCanvas gc = PlayTest.flyFrom(855);
		arrowAtTheFlier(gc);
		// 12 - 5 = 7.
		assertEquals("an arrow", 7, health(gc));
		Phone.step(gc, 5);
		assertEquals("flying again after the recoil", 14, Phone.get(gc, "heroState"));
		AnimatedSprite flier = PlayTest.flier(gc);
		AnimatedSprite foe = ((AnimatedSprite[]) Phone.get(gc, "foes"))[1];
		// Foe 1 placed 10 px above the flier hits him on the next pass for ten: 7 - 10 = -3, taken
		// at once and not held at zero.
		foe.setPosition(flier.getX(), flier.getY() - 10);
		Phone.step(gc, 1);
		assertEquals("a foe", -3, health(gc));
		// The fall needs two more passes before heroDead is set.
		Phone.step(gc, 2);
		assertTrue("and he falls", (Boolean) Phone.get(gc, "heroDead"));
	}

	@Test
	public void aHitInFlightIsForgottenOnLandingSoAFoeStrikesAWalker() throws Exception {
		GameCanvas gc = PlayTest.flyFrom(855);
		arrowAtTheFlier(gc);
		Phone.step(gc, 5);
		// Moves left and descends onto a ledge, then DOWN turns him back into a walker.
		PlayTest.hold(gc, Canvas.LEFT, 1);
		PlayTest.hold(gc, Canvas.DOWN, 5);
		Phone.press(gc, Canvas.DOWN);
		Phone.step(gc, 1);
		assertEquals("walking", 11, Phone.get(gc, "heroState"));
		Phone.press(gc, Canvas.RIGHT);
		// Walks right until a foe puts him in recoil state 15; the recoil must end in walking 11,
		// so the hit taken in flight does not send him back to flying.
		for (int i = 0; i < 300 && (Integer) Phone.get(gc, "heroState") != 15; i++)
			Phone.step(gc, 1);
		gc.keyReleased(gc.getKeyCode(Canvas.RIGHT));
		Phone.step(gc, 5);
		assertEquals("the recoil ends in walking, not in the ended flight", 11, Phone.get(gc, "heroState"));
	}

	@Test
	public void theThirdCountedSwingHitRemovesAnArcherOrAFoe() throws Exception {
		GameCanvas gc = Phone.newGame();
		// Keeps the largest archerHits and foeHits seen, because the test expects both counters to
		// fall back to 0 once their target is removed.
		byte[] most = new byte[2];
		Phone.playRight(gc, 2000, () -> {
			most[0] = (byte) Math.max(most[0], (Byte) Phone.get(gc, "archerHits"));
			most[1] = (byte) Math.max(most[1], (Byte) Phone.get(gc, "foeHits"));
			// Fails at once if archer 0 is gone before a third hit was counted.
			if (((AnimatedSprite[]) Phone.get(gc, "archers"))[0] == null && most[0] < 3)
				throw new AssertionError("the archer went before a third hit");
			return ((AnimatedSprite[]) Phone.get(gc, "archers"))[0] == null && ((AnimatedSprite[]) Phone.get(gc, "foes"))[0] == null;
		});
		assertEquals(3, most[0]);
		assertEquals(3, most[1]);
		// archerHits is back to 0 after archer 0 was removed.
		assertEquals("the count starts again", (byte) 0, Phone.get(gc, "archerHits"));
	}

	@Test
	public void aFlierDiesOnHazardsAndSpikes() throws Exception {
		GameCanvas gc = PlayTest.flyFrom(1065);
		PlayTest.hold(gc, Canvas.RIGHT, 30);
		// Thirty passes right from the marker at 1065 carry the flier past x 1160, and a single
		// pass of DOWN there must kill him.
		assertTrue("over the hazards", PlayTest.flier(gc).getX() >= 1160);
		PlayTest.hold(gc, Canvas.DOWN, 1);
		assertTrue("level 0 hazard", (Boolean) Phone.get(gc, "heroDead"));

		// Level 1 is reached through continue, and its fly marker is at x 410.
		GameCanvas one = PlayTest.flyFrom(Phone.continueAt(1), 410);
		PlayTest.hold(one, Canvas.RIGHT, 80);
		PlayTest.hold(one, Canvas.DOWN, 1);
		assertTrue("level 1 spikes", (Boolean) Phone.get(one, "heroDead"));
	}

	@Test
	public void hoveringStillOverAHealthItemTakesItUpToTwelve() throws Exception {
		GameCanvas gc = PlayTest.flyFrom(1065);
		// Health 5 plus the item's 10 would be 15, and the result is capped at 12.
		Phone.set(gc, "health", (byte) 5);
		PlayTest.hold(gc, Canvas.LEFT, 18);
		PlayTest.hold(gc, Canvas.UP, 22);
		assertEquals("+10, at most 12", 12, health(gc));
		assertTrue(((boolean[]) Phone.get(gc, "itemTaken"))[1]);
	}

	@Test
	public void aLevelOneFlierStopsUnderACeilingWithMoreOfItBelow() throws Exception {
		GameCanvas gc = PlayTest.flyFrom(Phone.continueAt(1), 410);
		byte[][] map = (byte[][]) Phone.get(gc, "map");
		int col = PlayTest.flier(gc).getX() / 24;
		// Tile 22 is set at row 5 over the flier's column and the next one, and at row 7 two
		// columns back, so ceiling lies above him and more of it lies lower to one side.
		map[5][col] = map[5][col + 1] = 22;
		map[7][col - 2] = 22;
		PlayTest.hold(gc, Canvas.UP, 30);
		// 5 * 24 + 26 = 146: row 5 ends at y 144, and the flier stops 2 px below it.
		assertEquals("2 px below the ceiling", 5 * 24 + 26, PlayTest.flier(gc).getY());
		assertEquals(14, Phone.get(gc, "heroState"));
	}

	@Test
	public void anArrowHitsTheWalkerWhateverItsPlaceAmongTheArrows() throws Exception {
		GameCanvas gc = Phone.newGame();
		AnimatedSprite hero = (AnimatedSprite) Phone.get(gc, "hero");
		java.util.Vector arrows = (java.util.Vector) Phone.get(gc, "arrows");
		for (int i = 0; i < 3; i++)
			arrows.addElement(new int[] {hero.getX() + 60 + 20 * i, hero.getY() + 10, 1, 0});
		arrows.addElement(new int[] {hero.getX() + 3, hero.getY() + 10, -1, 0});
		Phone.step(gc, 1);
		assertEquals("the fourth arrow strikes", 15, Phone.get(gc, "heroState"));
		// One hit is counted, and only the struck arrow leaves the Vector, so three remain.
		assertEquals((byte) 1, Phone.get(gc, "hitCount"));
		assertEquals("the others fly on", 3, arrows.size());
	}

	@Test
	public void keysPressedWhileTheLoopTicksNeverBreakATick() throws Exception {
		GameCanvas gc = PlayTest.flyFrom(855);
		Throwable[] failed = new Throwable[1];
		// tick runs 20000 times on another thread while this thread keeps pressing RIGHT and UP;
		// any throwable from tick is kept and rethrown as a failure.
		Thread loop = new Thread(() -> {
			try {
				for (int i = 0; i < 20000; i++)
					gc.tick();
			} catch (Throwable t) {
				failed[0] = t;
			}
		});
		int right = gc.getKeyCode(Canvas.RIGHT), up = gc.getKeyCode(Canvas.UP);
		loop.start();
		while (loop.isAlive()) {
			gc.keyPressed(right);
			gc.keyPressed(up);
		}
		if (failed[0] != null)
			throw new AssertionError("the loop broke", failed[0]);
	}

	@Test
	public void rightPressedDuringTheFlyJumpOrAFliersRecoilLeavesHimStanding() throws Exception {
		GameCanvas gc = Phone.newGame();
		Phone.playRight(gc, 3000, () -> Phone.heroX(gc) >= 855 && (Integer) Phone.get(gc, "heroState") == 11);
		gc.keyReleased(gc.getKeyCode(Canvas.RIGHT));
		Phone.step(gc, 1);
		Phone.press(gc, Canvas.UP);
		Phone.step(gc, 1);
		// RIGHT pressed during the take-off must leave move at 0, so he ends flying and standing
		// still.
		Phone.press(gc, Canvas.RIGHT);
		Phone.step(gc, 5);
		assertEquals("flying", 14, Phone.get(gc, "heroState"));
		assertEquals("standing", 0, Phone.get(gc, "move"));
		// Only a fresh RIGHT hold moves the flier on, to the right of the walker sprite's x.
		PlayTest.hold(gc, Canvas.RIGHT, 3);
		assertTrue("and RIGHT then flies him on", PlayTest.flier(gc).getX() > Phone.heroX(gc));
		PlayTest.hold(gc, Canvas.UP, 1);
		arrowAtTheFlier(gc);
		// RIGHT pressed during the recoil from an arrow must also leave him flying and standing.
		Phone.press(gc, Canvas.RIGHT);
		Phone.step(gc, 5);
		assertEquals("flying again after the recoil", 14, Phone.get(gc, "heroState"));
		assertEquals("standing", 0, Phone.get(gc, "move"));
	}
}
