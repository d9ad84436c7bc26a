import static org.junit.Assert.assertNotSame;

import org.junit.Test;

/** Job 16: 退出 ends the MIDlet. It has a JVM of its own, since the MIDlet does not come back. */
public class ExitTest {

	@Test
	public void exitEndsTheMidlet() throws Exception {
		Phone.choose((byte) 3);
		Phone.waitFor("the MIDlet to end", () -> org.microemu.MIDletBridge.getCurrentMIDlet() != GameMidlet.instance);
		assertNotSame(GameMidlet.instance, org.microemu.MIDletBridge.getCurrentMIDlet());
	}
}
