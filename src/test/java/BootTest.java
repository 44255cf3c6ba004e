import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The boot behind the check: splash screens while the resources load, then the menus. */
public class BootTest {

	@Test
	public void bootReachesTheMainMenuAndTheSoundPrompt() throws Exception {
		Emulator.start(Emulator.jad(1), "TryStart");
		assertTrue(Emulator.waitFor(() -> Emulator.get("GameCanvas", "game") != null
				&& Emulator.get(Emulator.get("GameCanvas", "game"), "introMenu") != null, 20000));
		Object game = Emulator.get("GameCanvas", "game");
		assertTrue(Emulator.waitFor(() -> Emulator.get(game, "currentItem") == Emulator.get(game, "introMenu"), 30000));
		assertSame(Emulator.get(game, "mainMenu"), ((java.util.Stack<?>) Emulator.get(game, "history")).peek());
	}
}
