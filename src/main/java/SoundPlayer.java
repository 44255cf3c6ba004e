/*
 * Wraps MMAPI Player objects, passed in as plain Object, for a Lifecycle owner. The owner supplies
 * the media stream, MIME type, volume, active player and remaining loop count. The enabled flag
 * stops every player operation except createPlayer, and playerUpdate switches it as the audio
 * device goes away and comes back. Repetition is not left to the Player. Each start plays once,
 * and playerUpdate restarts it at END_OF_MEDIA according to the owner's loop count.
 */
import java.io.IOException;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer implements PlayerListener {

	public boolean enabled = true;
	private final Lifecycle owner;

	public SoundPlayer(Lifecycle owner) {
		this.owner = owner;
	}

	/**
	 * Rewinds to 0 and sets a single pass so every play ends in END_OF_MEDIA, where playerUpdate
	 * decides whether to repeat. The owner's volume is applied on each start when the player
	 * offers a VolumeControl. Returns false on MediaException.
	 */
	public final boolean startPlayer(Object player) {
		if (!enabled)
			return false;
		if (player == null)
			return false;
		Player mpp = (Player)player;
		try {
			mpp.setMediaTime(0L);
			mpp.setLoopCount(1);
			VolumeControl volumeControl = (VolumeControl) mpp.getControl("VolumeControl");
			if (volumeControl != null) {
				volumeControl.setLevel(owner.getVolume());
			}
			mpp.start();
		} catch (MediaException me) {
			return false;
		}
		return true;
	}

	public final void stopPlayer(Object player) {
		if (!enabled)
			return;
		if (player == null)
			return;
		Player mpp = (Player)player;
		try {
			mpp.stop();
		} catch (MediaException me) {
		}

	}

	/**
	 * Not gated by enabled. Returns null when the owner's stream or type cannot build a player.
	 */
	public final Object createPlayer(int soundIndex) {
		Player result = null;
		try {
			result = Manager.createPlayer(
					owner.openMedia(soundIndex),
					owner.getMediaType(soundIndex));
		} catch (MediaException me) {
		} catch (IOException ioe) {
		}
		return result;
	}

	public final void addListener(Object player) {
		if (!enabled)
			return;
		if (player == null)
			return;
		Player mpp = (Player)player;
		mpp.addPlayerListener(this);
	}

	public final void removeListener(Object player) {
		if (!enabled)
			return;
		if (player == null)
			return;
		Player mpp = (Player)player;
		mpp.removePlayerListener(this);
	}

	/**
	 * Unlike start and stop, the MediaException from the Player goes to the caller.
	 */
	public final void prefetchPlayer(Object player) throws MediaException {
		if (!enabled)
			return;
		if (player == null)
			return;
		Player mpp = (Player) player;
		mpp.prefetch();
	}

	public final void realizePlayer(Object player) throws MediaException {
		if (!enabled)
			return;
		if (player == null)
			return;
		Player mpp = (Player) player;

		mpp.realize();
	}

	public final void closePlayer(Object player) throws MediaException {
		if (!enabled)
			return;
		if (player == null)
			return;
		Player mpp = (Player) player;

		mpp.close();
	}

	public final void deallocatePlayer(Object player) throws MediaException {
		if (!enabled)
			return;
		if (player == null)
			return;
		Player mpp = (Player) player;
		mpp.deallocate();
	}

	/**
	 * Events from a player other than the owner's active one are ignored. When the owner has no
	 * active player, every event is accepted.
	 */
	public final void playerUpdate(Player player, String event, Object eventData) {
		Object currentPlayer = owner.getActivePlayer();
		if (currentPlayer != null && currentPlayer != player)
			return;
		if (event == PlayerListener.END_OF_MEDIA) {
			// -1 means loop forever. Otherwise the count drops by one per pass. For example,
			// starting at 3: 3→2 restart, 2→1 restart, 1→0 onFinished, which gives three passes in
			// all.
			int loopCount = owner.getRemainingLoops();
			if (loopCount == -1) {
				startPlayer(player);
				return;
			}
			--loopCount;
			owner.setRemainingLoops(loopCount);
			if (owner.getRemainingLoops() == 0) {
				owner.onFinished();
			} else
				startPlayer(player);
		} else if (event == PlayerListener.DEVICE_UNAVAILABLE) {
			enabled = false;
			owner.onDeviceUnavailable();
		} else if (event == PlayerListener.DEVICE_AVAILABLE) {
			enabled = true;
			owner.onDeviceAvailable();
		} else if (event == PlayerListener.VOLUME_CHANGED) {
			applyVolume((VolumeControl) eventData);
		} else if (event == PlayerListener.CLOSED) {
			enabled = true;
		}
	}

	/**
	 * Stores the level that was changed on the device back into the owner, so the next startPlayer
	 * applies it again.
	 */
	private void applyVolume(VolumeControl volumeControl) {
		owner.setVolume(volumeControl.getLevel());
	}
}
