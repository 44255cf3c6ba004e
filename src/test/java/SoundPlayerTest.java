import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.media.Control;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

import org.junit.Before;
import org.junit.Test;

/**
 * SoundPlayer's rules for loops, other players, device loss and volume, driven through the
 * Lifecycle that owns it, with a stand-in for the platform's MMAPI player.
 */
public class SoundPlayerTest {

	private Lifecycle owner;
	private SoundPlayer player;

	@Before
	public void freshOwner() throws Exception {
		field(Lifecycle.class, "instance").set(null, null);
		owner = Lifecycle.getInstance();
		player = (SoundPlayer) field(Lifecycle.class, "player").get(owner);
	}

	@Test
	public void musicLoopsForeverAtTheLastVolumeAndAnEffectCountsDownToFinished() throws Exception {
		FakePlayer music = active(0, true);
		player.playerUpdate(music, PlayerListener.VOLUME_CHANGED, new FakeVolume(30));
		player.playerUpdate(music, PlayerListener.END_OF_MEDIA, null);
		player.playerUpdate(music, PlayerListener.END_OF_MEDIA, null);
		assertEquals(2, music.starts);
		assertEquals(0L, music.mediaTime);
		assertEquals(30, music.volume.level);
		assertEquals(-1, owner.getRemainingLoops());

		FakePlayer effect = active(2, false);
		owner.setRemainingLoops(2);
		player.playerUpdate(effect, PlayerListener.END_OF_MEDIA, null);
		assertEquals(1, effect.starts);
		player.playerUpdate(effect, PlayerListener.END_OF_MEDIA, null);
		assertEquals(1, effect.starts);
		assertTrue(effect.closed);
		assertNull(owner.getActivePlayer());
	}

	@Test
	public void eventsOfAnotherPlayerAreIgnored() throws Exception {
		FakePlayer music = active(0, true);
		FakePlayer old = new FakePlayer();
		player.playerUpdate(old, PlayerListener.END_OF_MEDIA, null);
		player.playerUpdate(old, PlayerListener.DEVICE_UNAVAILABLE, null);
		assertEquals(0, old.starts);
		assertTrue(player.enabled);
		assertSame(music, owner.getActivePlayer());
	}

	/** A call: the device goes, the game is hidden and shown, then the device comes back. */
	@Test
	public void musicComesBackWithTheDevice() throws Exception {
		FakePlayer music = active(0, true);
		player.playerUpdate(music, PlayerListener.DEVICE_UNAVAILABLE, null);
		Lifecycle.onHide();
		Lifecycle.onShow();
		player.playerUpdate(music, PlayerListener.DEVICE_AVAILABLE, null);
		assertTrue(player.enabled);
		Player again = (Player) owner.getActivePlayer();
		assertNotSame(music, again);
		assertEquals(Player.STARTED, again.getState());
		assertEquals("audio/midi", again.getContentType());
	}

	/** The owner's state as Lifecycle.play leaves it, with the stand-in as the player it made. */
	private FakePlayer active(int index, boolean loop) throws Exception {
		FakePlayer p = new FakePlayer();
		field(Lifecycle.class, "activePlayer").set(owner, p);
		field(Lifecycle.class, "activeIndex").setInt(owner, index);
		field(Lifecycle.class, "activeLoops").setBoolean(owner, loop);
		owner.setRemainingLoops(loop ? -1 : 1);
		return p;
	}

	private static Field field(Class<?> c, String name) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	private static final class FakeVolume implements VolumeControl {
		int level;

		FakeVolume(int level) {
			this.level = level;
		}

		public void setMute(boolean mute) {
		}

		public boolean isMuted() {
			return false;
		}

		public int setLevel(int level) {
			return this.level = level;
		}

		public int getLevel() {
			return level;
		}
	}

	private static final class FakePlayer implements Player {
		int starts;
		long mediaTime = -1;
		boolean closed;
		final FakeVolume volume = new FakeVolume(100);

		public void start() {
			starts++;
		}

		public long setMediaTime(long t) {
			return mediaTime = t;
		}

		public void close() {
			closed = true;
		}

		public Control getControl(String type) {
			return "VolumeControl".equals(type) ? volume : null;
		}

		public void realize() {
		}

		public void prefetch() {
		}

		public void stop() {
		}

		public void deallocate() {
		}

		public long getMediaTime() {
			return 0;
		}

		public int getState() {
			return closed ? CLOSED : starts > 0 ? STARTED : PREFETCHED;
		}

		public long getDuration() {
			return TIME_UNKNOWN;
		}

		public String getContentType() {
			return "audio/midi";
		}

		public void setLoopCount(int count) {
		}

		public void addPlayerListener(PlayerListener l) {
		}

		public void removePlayerListener(PlayerListener l) {
		}

		public Control[] getControls() {
			return new Control[] { volume };
		}
	}
}
