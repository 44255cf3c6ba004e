import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The buy settings (HO-BuySetup, HO-URL): the outro's buy key opens HO-URL and ends the game. */
public class BuyOutroTest {

	@Test
	public void outroBuyKeyOpensTheUrlAndEndsTheGame() throws Exception {
		String url = "http://127.0.0.1:8480/buy";
		// HO-BuySetup adds a buy entry to the main menu, so EXIT moves from index 5 to 6.
		Object game = Emulator.startToMainMenu(Emulator.jad(1, "HO-BuySetup: menu,exit", "HO-URL: " + url), -7);
		Emulator.choose(6); // EXIT, after the buy entry
		assertTrue(Emulator.shows("exitItem", 3000));
		Emulator.key(-6); // yes
		Object canvas = Emulator.get(game, "game");
		// State 8 is the outro, as ExitTest checks; the buy key is pressed only once it shows.
		assertTrue(Emulator.waitFor(() -> Integer.valueOf(8).equals(Emulator.get(canvas, "state")), 3000));

		Emulator.key(-6); // the outro's left key, "More games"
		assertTrue(Emulator.waitFor(() -> Emulator.requestedUrls.contains(url), 3000));
		assertTrue(Emulator.waitFor(Emulator::ended, 2000));
	}
}
