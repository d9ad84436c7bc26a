/*
 * Drives the running MIDlet through the Phone helper to check the pause and prompt states, leaving
 * for the menu with a save, the continue entry, the phone's pauseApp and startApp calls, a
 * displayable covering the game, and a score store holding a bad record. Phone.newGame and
 * Phone.continueAt stop the game loop, so keys go straight to keyPressed and time moves only
 * through Phone.step. All tests share one MIDlet and its in-memory record stores, so a test that
 * reads the save first writes it with Phone.save.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.util.concurrent.CountDownLatch;

import javax.microedition.lcdui.Form;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Jobs 12, 13, 14 and 17: pause, back to the menu, continue, and the phone's interrupts. */
public class FlowTest {

	@Test
	public void theLeftSoftKeyPausesAfterActingAsFireAndResumes() throws Exception {
		GameCanvas gc = Phone.newGame();
		Phone.key(gc, Phone.LEFT_SOFT);
		// The left soft key both acts as FIRE, which puts the hero in state 16, and sets gameState
		// to 16; the second assertion checks that the FIRE part happened.
		assertEquals("暂停！", 16, Phone.state(gc));
		assertEquals("it acted as FIRE first", 16, Phone.get(gc, "heroState"));
		// Five ticks and paints while paused must leave the hero state unchanged.
		Phone.step(gc, 5);
		assertEquals("nothing moves while paused", 16, Phone.get(gc, "heroState"));
		Phone.key(gc, Phone.LEFT_SOFT);
		assertEquals(12, Phone.state(gc));
		// Resuming starts a new game thread, which is halted at the end of the test.
		assertNotNull("the loop runs again", gc.gameThread);
		Phone.halt(gc);
	}

	@Test
	public void theRightSoftKeyAsksThenResumesOrSavesAndShowsTheMenu() throws Exception {
		GameCanvas gc = Phone.continueAt(2);
		Phone.key(gc, Phone.RIGHT_SOFT);
		assertEquals("想返回主菜单吗？", 15, Phone.state(gc));
		// A second right soft key answers the prompt with no, and gameState returns to 12.
		Phone.key(gc, Phone.RIGHT_SOFT);
		assertEquals("play resumes", 12, Phone.state(gc));
		Phone.halt(gc);
		// Asks again after halting the restarted loop, then deletes the save so that the stage
		// read afterwards can only have been written by leaving.
		Phone.key(gc, Phone.RIGHT_SOFT);
		Phone.save(-1);
		// The left soft key on the prompt answers yes.
		Phone.key(gc, Phone.LEFT_SOFT);
		Phone.waitFor("the menu", () -> Phone.current() instanceof MenuCanvas);
		assertEquals("the stage is saved", 2, Phone.saved());
	}

	@Test
	public void continueStartsTheSavedStageAndWithNothingSavedTheMenuStays() throws Exception {
		GameCanvas gc = Phone.continueAt(2);
		assertEquals(2, gc.level);
		assertEquals(12, Phone.state(gc));
		// Continue restarts stage 2 from its start, with the hero at x 10 and y 140.
		assertEquals("from its beginning", 10, Phone.heroX(gc));
		assertEquals(140, Phone.heroY(gc));

		// With nothing saved, choosing continue must keep the menu current and leave the MIDlet's
		// gc field without a game thread.
		Phone.save(-1);
		MenuCanvas menu = Phone.choose((byte) 1);
		assertNull("no game loop starts", ((GameCanvas) Phone.get(GameMidlet.instance, "gc")).gameThread);
		assertSame(menu, Phone.current());
	}

	@Test
	public void thePhonePausesAndResumesTheLoopAndAHiddenGameComesBackOnThePrompt() throws Exception {
		GameCanvas gc = Phone.newGame();
		gc.startLoop();
		// Calls the MIDlet's lifecycle methods the way the phone does.
		MIDletBridge.getMIDletAccess(GameMidlet.instance).pauseApp();
		assertNull("pauseApp stops the loop", gc.gameThread);
		// Blocks the display's serial queue, so any work that startApp queues cannot run yet; the
		// game thread is read before countDown, showing that startApp itself restarts the loop.
		CountDownLatch phoneBusy = new CountDownLatch(1);
		GameMidlet.display.callSerially(() -> {
			try {
				phoneBusy.await();
			} catch (InterruptedException e) {
			}
		});
		MIDletBridge.getMIDletAccess(GameMidlet.instance).startApp();
		Thread restarted = gc.gameThread;
		phoneBusy.countDown();
		assertNotNull("startApp restarts the loop", restarted);
		// Lets the queued work run, then paints, and the shown game must now be on prompt state
		// 15.
		Phone.settle();
		Phone.paint(gc);
		assertEquals("startApp shows the game again, which comes back on the prompt", 15, Phone.state(gc));
		Phone.key(gc, Phone.RIGHT_SOFT);
		assertNotNull("play and its loop resume", gc.gameThread);
		Phone.halt(gc);

		// A Form covers the game as a call would; showing the game again must also bring it back
		// on the prompt.
		GameMidlet.display.setCurrent(new Form("call"));
		Phone.waitFor("the call", () -> Phone.current() instanceof Form);
		GameMidlet.display.setCurrent(gc);
		Phone.waitFor("the game", () -> Phone.current() == gc);
		Phone.paint(gc);
		assertEquals("想返回主菜单吗？", 15, Phone.state(gc));
	}

	@Test
	public void anUnreadableScoreRecordCountsAsNoScoresAndIsWrittenOver() throws Exception {
		Phone.start();
		// Writes a two-byte record into "score data" before ScoreStore opens it; it must read as
		// no scores, and the first addScore must replace it.
		RecordStore rs = RecordStore.openRecordStore("score data", true);
		rs.addRecord(new byte[] {0, 0}, 0, 2);
		rs.closeRecordStore();
		ScoreStore scores = new ScoreStore();
		assertEquals(0, scores.getScores().length);
		scores.addScore(40);
		scores.close();
		scores = new ScoreStore();
		assertArrayEquals(new int[] {40}, scores.getScores());
		scores.close();
	}
}
