import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** The start against the subscription server stand-in, which refuses. */
public class SubscriptionStandInTest {

	private final SubscriptionServer server;

	public SubscriptionStandInTest() throws Exception {
		server = new SubscriptionServer(0);
		server.start();
	}

	@After
	public void stop() {
		server.stop();
	}

	@Test
	public void refusedSubscriptionEndsInTheInvalidState() throws Exception {
		Emulator.start(Emulator.jad(server.getPort()), "J2JStart");
		assertTrue(Emulator.waitFor(() -> Integer.valueOf(3).equals(Emulator.get("SplashCanvas", "state")), 10000));
		assertEquals(1, server.getPosts());
		assertEquals(false, Emulator.get("SplashCanvas", "subscribed"));
	}
}
