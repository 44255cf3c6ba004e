import javax.microedition.lcdui.Graphics;

/**
 * The first Screen, shown by AppManager.startup before the game canvas exists: a black screen.
 */
public class Scene extends Screen {

	// True while it must not be interrupted; nothing sets it.
	public volatile boolean busy;

	/**
	 * There is nothing to stop or free: the scene holds no resources.
	 */
	public void cancel() {
	}

	public void dispose() {
	}

	public void paint2(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, getCanvasWidth(), getCanvasHeight());
	}
}
