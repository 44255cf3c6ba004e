import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Exit: the main menu's last entry, its confirm, then the outro, which ends the MIDlet after its time. */
public class ExitTest {

	@Test
	public void exitConfirmShowsTheOutroWhichEndsTheMidlet() throws Exception {
		Object game = Emulator.startToMainMenu(Emulator.jad(1), -6);
		Emulator.choose(5); // EXIT, the last of 6
		assertTrue(Emulator.shows("exitItem", 3000));
		long asked = System.currentTimeMillis();
		Emulator.key(-6); // yes
		Object canvas = Emulator.get(game, "game");
		// State 8 is the outro; it begins some frames after the yes.
		assertTrue(Emulator.waitFor(() -> Integer.valueOf(8).equals(Emulator.get(canvas, "state")), 3000));
		assertNotNull(Emulator.get(canvas, "splashImage")); // publisher.png
		assertNull(Emulator.get(Emulator.get("Lifecycle", "instance"), "activePlayer")); // the music stopped
		// Without HO-BuySetup the outro has no buy key, unlike BuyOutroTest.
		assertEquals(false, Emulator.get("GameLogic", "linkEnabled")); // no buy keys

		assertTrue(Emulator.waitFor(Emulator::ended, 6000));
		// it ended at its deadline, 3 s after the outro began, which was after the yes
		long until = (Long) Emulator.get(canvas, "splashUntil");
		// asked is taken before the yes, so the deadline is at least 3000 ms later: asked 1000
		// gives until of 4000 or more.
		assertTrue(until >= asked + 3000);
		// Shows that it did not end before its deadline.
		assertTrue(System.currentTimeMillis() > until);
	}
}
