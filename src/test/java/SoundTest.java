import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** The music: sound on at the first prompt starts it with the menus; hiding stops it, showing restarts it. */
public class SoundTest {

	@Test
	public void musicPlaysWithTheMenusAndStopsWhileHidden() throws Exception {
		Emulator.startToMainMenu(Emulator.jad(1), -6); // "sound on?" yes
		Object sound = Emulator.get("Lifecycle", "instance");
		Player music = (Player) Emulator.get(sound, "activePlayer");
		assertEquals(0, Emulator.get(sound, "activeIndex")); // house.mid
		assertEquals("audio/midi", music.getContentType());
		assertEquals(Player.STARTED, music.getState());

		MIDletBridge.getMIDletAccess().pauseApp(); // as the emulator does when its window is iconified
		assertTrue(Emulator.waitFor(() -> Emulator.get(sound, "activePlayer") == null, 3000));
		assertEquals(Player.CLOSED, music.getState());
		MIDletBridge.getMIDletAccess().startApp();
		// the new player is the active one before it is started
		assertTrue(Emulator.waitFor(() -> Emulator.get(sound, "activePlayer") != null
				&& ((Player) Emulator.get(sound, "activePlayer")).getState() == Player.STARTED, 3000));
		Player again = (Player) Emulator.get(sound, "activePlayer");
		assertNotSame(music, again);
		assertEquals(0, Emulator.get(sound, "activeIndex"));
	}
}
