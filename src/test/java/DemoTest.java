import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The demo (HO-Demo, HO-URL): the harder cases are locked behind the buy screen, whose yes opens HO-URL. */
public class DemoTest {

	@Test
	public void lockedCaseLeadsToTheBuyScreenWhichOpensTheDemoUrl() throws Exception {
		String url = "http://127.0.0.1:8480/demo";
		Object game = Emulator.startToMainMenu(Emulator.jad(1, "HO-Demo: true", "HO-URL: " + url), -7);
		String[] entries = (String[]) Emulator.get(Emulator.get(game, "mainMenu"), "labels");
		// With HO-Demo, entry 5 carries string 169, not the buy label 167 of BuyTest.
		assertEquals(((String[]) Emulator.get("GameCanvas", "strings"))[169], entries[5]);

		Emulator.choose(2); // options
		assertTrue(Emulator.shows("optionsMenu", 3000));
		Emulator.choose(0); // hints off, so that play leads to the case list rather than the tutorial
		Emulator.key(-7); // back
		assertTrue(Emulator.shows("mainMenu", 3000));
		Emulator.choose(0); // play
		assertTrue(Emulator.shows("playMenu", 3000));
		// In the demo the first case is open and the second is locked.
		Emulator.key(-4); // from the first case to the second
		Emulator.key('5');
		// A locked case shows tMenuStart, the buy screen, instead of starting.
		assertTrue(Emulator.shows("tMenuStart", 3000));

		Emulator.key(-6); // yes
		assertTrue(Emulator.waitFor(() -> Emulator.requestedUrls.contains(url), 3000));
		assertTrue(Emulator.waitFor(Emulator::ended, 3000));
	}
}
