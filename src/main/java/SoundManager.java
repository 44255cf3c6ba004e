/**
 * The superclass of GameCanvas: its sound calls, handed on to the Lifecycle singleton.
 */
public abstract class SoundManager extends FlaggedScreen {

	public static void play(int index, boolean loop) {
		Lifecycle.getInstance().play(index, loop);
	}

	public static void stopAll() {
		// Stops the active sound and forgets any pending resume.
		Lifecycle.getInstance().stop();
	}

	public static void triggerEffect(int ms) {
		AppManager.vibrate2(ms);
	}
}
