/**
 * The app-level class: shows the subscription splash, and on a valid subscription (SplashCanvas
 * calls launch) creates the game canvas and runs its thread.
 */
public final class Game {

	public static Game instance;
	// Its class reaches the jar root with getResourceAsStream.
	public Object resourceOwner;
	private GameCanvas canvas;
	private SplashCanvas splash;

	public Game() {
		instance = this;
		resourceOwner = this;
		splash = new SplashCanvas();
		SplashCanvas.screenWidth = Screen.getCanvasWidth();
		SplashCanvas.screenHeight = Screen.getCanvasHeight();
		SplashCanvas.subscriptionUrl = AppManager.getAppProperty("Subscription-URL");
		AppManager.setDisplayable(splash);
		splash.start();
	}

	public void launch() {
		// A second launch makes no second canvas or thread.
		if (canvas == null) {
			canvas = new GameCanvas(this);
			new Thread(canvas).start();
		}
	}

	public void exit() {
		AppManager.notifyDestroyed();
	}

	public void start() {
		// paused is static on SplashCanvas, so this reaches it whatever is shown.
		SplashCanvas.paused = false;
	}

	public void pause() {
		SplashCanvas.paused = true;
	}

	public static void shutdown() {
		// Sound stops first, through the Lifecycle singleton.
		SoundManager.stopAll();
		if (instance != null) {
			if (instance.canvas != null) {
				instance.canvas.running = false;
			}
			instance.splash.running = false;
		}
	}
}
