import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** The start, with no subscription server reachable. */
public class StartTest {

	@Test
	public void splashEndsInvalidAndTheExitKeyEndsTheMidlet() throws Exception {
		int closedPort;
		try (ServerSocket s = new ServerSocket(0)) {
			closedPort = s.getLocalPort();
		}
		Emulator.start(Emulator.jad(closedPort), "J2JStart");
		// the splash shows, then the check ends in the error state (how soon it moves on depends on
		// whether its thread's first pass comes before start() has set the state's start time)
		assertTrue(Emulator.waitFor(() -> Emulator.type("SplashCanvas").isInstance(Emulator.current()), 5000));
		assertTrue(Emulator.waitFor(() -> Integer.valueOf(3).equals(Emulator.get("SplashCanvas", "state")), 10000));

		Emulator.key('#');
		assertTrue(Emulator.waitFor(() -> !"J2JStart".equals(MIDletBridge.getCurrentMIDlet().getClass().getName()), 5000));
	}
}
