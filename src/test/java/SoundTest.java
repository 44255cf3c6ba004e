import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** The music: sound on at the first prompt starts it with the menus; hiding stops it, showing restarts it. */
public class SoundTest {

	@Test
	public void musicPlaysWithTheMenusAndStopsWhileHidden() throws Exception {
		Emulator.start(Emulator.jad(1), "TryStart");
		assertTrue(Emulator.waitFor(() -> Emulator.get("GameCanvas", "game") != null
				&& Emulator.get(Emulator.get("GameCanvas", "game"), "introMenu") != null, 20000));
		Object game = Emulator.get("GameCanvas", "game");
		assertTrue(Emulator.waitFor(() -> Emulator.get(game, "currentItem") == Emulator.get(game, "introMenu"), 30000));
		assertNull(Emulator.get("Lifecycle", "instance"));

		Emulator.key(-6); // "sound on?" yes
		assertTrue(Emulator.waitFor(() -> Emulator.get(game, "currentItem") == Emulator.get(game, "mainMenu"), 5000));
		Object sound = Emulator.get("Lifecycle", "instance");
		Player music = (Player) Emulator.get(sound, "activePlayer");
		assertEquals(0, Emulator.get(sound, "activeIndex")); // house.mid
		assertEquals("audio/midi", music.getContentType());
		assertEquals(Player.STARTED, music.getState());

		MIDletBridge.getMIDletAccess().pauseApp();
		assertTrue(Emulator.waitFor(() -> Emulator.get(sound, "activePlayer") == null, 3000));
		assertEquals(Player.CLOSED, music.getState());
		MIDletBridge.getMIDletAccess().startApp();
		assertTrue(Emulator.waitFor(() -> Emulator.get(sound, "activePlayer") != null, 3000));
		Player again = (Player) Emulator.get(sound, "activePlayer");
		assertNotSame(music, again);
		assertEquals(Player.STARTED, again.getState());
		assertEquals(0, Emulator.get(sound, "activeIndex"));
	}
}
