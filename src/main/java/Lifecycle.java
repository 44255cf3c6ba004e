import java.io.InputStream;

import javax.microedition.media.MediaException;

/**
 * Owns the one SoundPlayer and the sound state: the active player, its loops and the volume.
 * GameCanvas's pause and resume hooks stop the music and start it again.
 */
public class Lifecycle {

	private static Lifecycle instance;

	private final SoundPlayer player = new SoundPlayer(this);
	private final MidiResources resources = new MidiResources();
	private Object activePlayer;
	private int activeIndex = -1;
	private boolean activeLoops;
	private int remainingLoops;
	private int volume = 100;
	// The looping sound to start again on show or when the device comes back; -1 = none.
	private int resumeIndex = -1;

	/**
	 * Synchronized so that concurrent first calls make one instance.
	 */
	static synchronized Lifecycle getInstance() {
		if (instance == null) {
			instance = new Lifecycle();
		}
		return instance;
	}

	public static void onHide() {
		Lifecycle l = getInstance();
		// Read before stop, because stop clears resumeIndex.
		int looping = l.activeIndex >= 0 && l.activeLoops ? l.activeIndex : -1;
		l.stop();
		l.resumeIndex = looping;
	}

	public static void onShow() {
		getInstance().resume();
	}

	synchronized void play(int index, boolean loop) {
		if (!resources.isValidIndex(index)) {
			return;
		}
		// While the device is away SoundPlayer does nothing, and a player made now would not hear
		// DEVICE_AVAILABLE: the active player is kept and the music left for onDeviceAvailable.
		if (!player.enabled) {
			if (loop) {
				resumeIndex = index;
			}
			return;
		}
		stop();
		Object p = player.createPlayer(index);
		try {
			player.realizePlayer(p);
			player.prefetchPlayer(p);
		} catch (MediaException e) {
		}
		// A failed realize or prefetch is ignored, and starting is still tried.
		player.addListener(p);
		activePlayer = p;
		activeIndex = index;
		activeLoops = loop;
		// -1 loops for ever; a one-shot sound plays once.
		remainingLoops = loop ? -1 : 1;
		player.startPlayer(p);
	}

	synchronized void stop() {
		Object p = activePlayer;
		activePlayer = null;
		activeIndex = -1;
		// stop also drops any pending resume. onHide sets it again afterwards.
		resumeIndex = -1;
		if (p != null) {
			player.stopPlayer(p);
			player.removeListener(p);
			try {
				player.closePlayer(p);
			} catch (MediaException e) {
			}
		}
	}

	private void resume() {
		int index = resumeIndex;
		// Cleared first, because play sets it again while the device is away.
		resumeIndex = -1;
		if (index >= 0) {
			play(index, true);
		}
	}

	public int getVolume() {
		return volume;
	}

	public void setVolume(int level) {
		volume = level;
	}

	public InputStream openMedia(int i) {
		return resources.openResource(i);
	}

	public String getMediaType(int i) {
		return resources.getMimeType(i);
	}

	public Object getActivePlayer() {
		return activePlayer;
	}

	public int getRemainingLoops() {
		return remainingLoops;
	}

	public void setRemainingLoops(int n) {
		remainingLoops = n;
	}

	public void onFinished() {
		// A finished sound is closed and forgotten like a stopped one.
		stop();
	}

	public void onDeviceUnavailable() {
		// Only a looping sound is started again when the device returns.
		resumeIndex = activeLoops ? activeIndex : -1;
	}

	public void onDeviceAvailable() {
		resume();
	}
}
