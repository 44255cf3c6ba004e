import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * Pause: when the MIDlet is paused during play and comes back, the pause menu opens; its entries
 * open the in-game options, the help and the quit-game confirm, and resume goes on with the game.
 */
public class PauseTest {

	private static final int DOWN = -2, FIRE = '5', BACK = -7;

	@Test
	public void pausingDuringPlayOpensThePauseMenu() throws Exception {
		Emulator.startToMainMenu(Emulator.jad(1), BACK); // no sound
		// outside play a pause leaves the menu as it was
		MIDletBridge.getMIDletAccess().pauseApp();
		// Gives the game time to see the pause before the start.
		Thread.sleep(300);
		MIDletBridge.getMIDletAccess().startApp();
		Thread.sleep(300);
		assertTrue(Emulator.shows("mainMenu", 3000));
		// tutorial off, so that play opens the play menu; then a new game there
		open(2, "optionsMenu");
		// Toggles options entry 0, the tutorial on play.
		Emulator.key(DOWN);
		Emulator.key(FIRE);
		Emulator.key(BACK);
		assertTrue(Emulator.shows("mainMenu", 3000));
		open(0, "playMenu");
		Emulator.key(FIRE);
		assertTrue(Emulator.shows("introScreen", 5000));

		MIDletBridge.getMIDletAccess().pauseApp();
		Thread.sleep(300);
		MIDletBridge.getMIDletAccess().startApp();
		// No sleep is needed here; shows waits for the pause menu.
		assertTrue(Emulator.shows("pauseMenu", 3000));

		// Pause menu entries: 0 resume, 1 options, 2 help, 3 quit the case.
		open(1, "pauseOptionsMenu");
		Emulator.key(BACK);
		assertTrue(Emulator.shows("pauseMenu", 3000));
		open(2, "helpPage1");
		Emulator.key(BACK);
		assertTrue(Emulator.shows("pauseMenu", 3000));
		open(3, "quitCaseConfirm");
		Emulator.key(BACK);
		assertTrue(Emulator.shows("pauseMenu", 3000));
		// resume by touch on its entry
		Object resume = ((Object[]) Emulator.get(Emulator.get(Emulator.game(), "pauseMenu"), "items"))[0];
		assertTrue(Emulator.tapUntil((Integer) Emulator.get(resume, "x") + 4, (Integer) Emulator.get(resume, "y") + 4,
				() -> Emulator.shows("introScreen", 0), 5000));
		// Resume clears the paused flag that the pause set.
		assertEquals(false, Emulator.get(Emulator.get(Emulator.game(), "game"), "paused"));
	}

	/** From a menu with nothing selected, down to the entry and fire. */
	private static void open(int entry, String screen) throws Exception {
		for (int i = 0; i <= entry; i++) {
			Emulator.key(DOWN);
		}
		Emulator.key(FIRE);
		assertTrue(screen, Emulator.shows(screen, 5000));
	}
}
