import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The buy settings (HO-BuySetup, HO-URL): the main menu's buy entry opens HO-URL and ends the game. */
public class BuyTest {

	@Test
	public void menuBuyEntryOpensTheUrlAndEndsTheGame() throws Exception {
		String url = "http://127.0.0.1:8480/buy";
		Object game = Emulator.startToMainMenu(Emulator.jad(1, "HO-BuySetup: menu,exit", "HO-URL: " + url), -7);
		String[] entries = (String[]) Emulator.get(Emulator.get(game, "mainMenu"), "labels");
		// The buy entry makes seven entries, one more than the six of ExitTest.
		assertEquals(7, entries.length);
		// The buy entry sits at index 5, just before EXIT, labelled with string 167.
		assertEquals(((String[]) Emulator.get("GameCanvas", "strings"))[167], entries[5]);

		Emulator.choose(5);
		// The buy entry's confirm; its yes opens HO-URL and ends the game.
		assertTrue(Emulator.shows("tMenuSGame", 3000));
		Emulator.key(-6); // yes
		assertTrue(Emulator.waitFor(() -> Emulator.requestedUrls.contains(url), 3000));
		assertTrue(Emulator.waitFor(Emulator::ended, 3000));
	}
}
