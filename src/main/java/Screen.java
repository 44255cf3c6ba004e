/*
 * Abstract base for game screens that all draw on one shared static GameCanvas and are
 * synchronised on one shared static LOCK. show and hide attach a screen to the canvas and detach
 * it, calling onActivate and onDeactivate. Key presses, key releases and commands from the
 * platform are posted to AppManager.eventBus and return through GameCanvas.onEvent into the
 * dispatch methods. Those methods track the one pending key so a subclass sees a release before
 * the next press or command. Painting goes from GameCanvas.paint through the landscape check to
 * paintFrame, which calls paint2 and then draws the soft-key bar along the bottom.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public abstract class Screen {

	private static Object LOCK;

	public volatile int pendingKey = 0;
	public volatile boolean keyPending = false;

	private boolean active = false;
	private CommandListener commandListener = null;
	private boolean fullscreen = false;

	private Command leftCommand = null;
	private Command rightCommand = null;
	private Command secondaryCommand = null;
	private Command tertiaryCommand = null;

	public static GameCanvas canvas;
	private static final int minDimension = Math.min(240, 400);
	private static final int maxDimension = Math.max(240, 400);

	/**
	 * The first Screen constructed creates LOCK and the canvas and registers the canvas on the
	 * event bus. Every later screen reuses both.
	 */
	public Screen() {
		if (LOCK == null)
			LOCK = new Object();
		if (canvas == null) {
			canvas = new GameCanvas();
			AppManager.eventBus.register(canvas);
		}
	}

	public static Displayable getCanvas() {
		return canvas;
	}

	public static void repaintCanvas() {
		canvas.repaint();
	}

	public static int getCanvasWidth() {
		return canvas.width;
	}

	public static int getCanvasHeight() {
		return canvas.height;
	}

	/**
	 * The bar height is the default font height plus 4. For example, with a 16-px font a
	 * non-fullscreen screen gets 400 - 20 = 380 px.
	 */
	public final int getAvailableHeight() {
		int h = canvas.height;
		if (!fullscreen) {
			h -= getBarHeight();
		}
		return h;
	}

	public final boolean isInForeground() {
		return isCurrentScreen();
	}

	/**
	 * True only while this screen is current and AppManager.isPaused() is false.
	 */
	public final boolean isCurrentScreen() {
		if (AppManager.getCurrentScreen() == this && !AppManager.isPaused())
			return true;
		else
			return false;
	}

	public final void setFullscreen(boolean fullscreen) {
		this.fullscreen = fullscreen;
		if (isCurrentScreen()) {
			repaint2();
		}
	}

	/**
	 * Returns 0 when the canvas throws for a key code it cannot map, so callers need no exception
	 * handling.
	 */
	public static int getGameAction2(int key) {
		int action = 0;
		try {
			action = canvas.getGameAction(key);
		} catch (Throwable t) {
		}
		return action;
	}

	public final void repaint2() {
		if (isInForeground()) {
			canvas.repaint();
		}
	}

	public final void serviceRepaints2() {
		if (isInForeground()) {
			canvas.serviceRepaints();
		}
	}

	public void onDeactivate() {
	}

	public void onActivate() {
	}

	public void onKeyPressed(int i) {
	}

	public void onKeyReleased(int i) {
	}

	public abstract void paint2(Graphics g);

	public void onPointerDragged(int x, int y) {
	}

	public void onPointerPressed(int x, int y) {
	}

	public void onPointerReleased(int x, int y) {
	}

	/**
	 * canvas.screen decides where paint, pointer and bus events go. The canvas listens for
	 * commands only when commandListener is non-null.
	 */
	private final void attach() {
		canvas.screen = this;
		addCommands();
		canvas.setCommandListener(commandListener == null ? null : canvas);
	}

	/**
	 * canvas.screen is cleared only while the app is paused. Otherwise it keeps pointing here
	 * until the next screen's attach replaces it, which keeps the canvas painting in between.
	 */
	private final void detach() {
		canvas.setCommandListener(null);
		removeCommands();
		if (AppManager.paused) {
			canvas.screen = null;
		}
	}

	/**
	 * The active flag makes repeated calls harmless. attach runs before onActivate so the canvas
	 * already routes to this screen when the subclass sets itself up.
	 */
	public final void show(boolean suppressRepaint) {
		synchronized (LOCK) {
			if (!active) {
				active = true;
				attach();
				onActivate();
				if (!suppressRepaint) {
					canvas.repaint();
				}
			}
		}
	}

	public final void hide() {
		synchronized (LOCK) {
			if (active) {
				active = false;
				onDeactivate();
				detach();
			}
		}
	}

	/**
	 * Returns 0 for fullscreen screens, and paintSoftKeys treats 0 as "draw no bar".
	 */
	public final int getContentHeight() {
		int contentHeight = 0;
		if (!fullscreen) {
			contentHeight = getAvailableHeight();
		}
		return contentHeight;
	}

	/**
	 * Draws the command bar just below the content area, from y = contentHeight down for one bar
	 * height.
	 */
	public final void paintSoftKeys(Graphics g, int contentHeight, int[] clipRect) {
		if (contentHeight == 0) {
			return;
		}
		int w = getCanvasWidth();
		int y = contentHeight;
		int h = getBarHeight();
		int ty = y + 2;

		// Resets any translation left by paint2 so the bar is drawn in absolute canvas
		// coordinates.
		g.translate(-g.getTranslateX(), -g.getTranslateY());

		if (clipRect != null) {
			// Restores the clip saved before painting and then narrows it to the bar rectangle, so
			// the bar never paints outside the area the platform asked to repaint.
			g.setClip(clipRect[0], clipRect[1], clipRect[2], clipRect[3]);
			g.clipRect(0, y, w, h);
		} else {
			g.setClip(0, y, w, h);
		}

		g.setColor(0x22FF);
		g.fillRect(0, y, w, h);

		g.setFont(getFont());
		g.setColor(0x00FFFFFF);
		int x = 2;
		// Only non-null commands get a label: the left one 2 px in from the left edge, the right
		// one right-aligned 2 px from the right edge.
		Command leftCmd = leftCommand;
		Command rightCmd = rightCommand;

		if (leftCmd != null) {
			g.drawString(leftCmd.getLabel(), x, ty, Graphics.TOP
					| Graphics.LEFT);
		}

		if (rightCmd != null) {
			g.drawString(rightCmd.getLabel(), w - 2, ty, Graphics.TOP
					| Graphics.RIGHT);
		}

	}

	public final void paintFrame(Graphics g, int[] savedClip) {
		// The content height is read before paint2 runs. An exception thrown in paint2 is
		// swallowed so the bar is still drawn.
		int contentHeight = getContentHeight();
		try {
			paint2(g);
		} catch (Throwable t) {
		}
		paintSoftKeys(g, contentHeight, savedClip);
	}

	/**
	 * When a new press comes while an earlier key is still pending, flushPendingKey first delivers
	 * that key's release. For example, pressing 5 and then 7 gives onKeyReleased(5) and then
	 * onKeyPressed(7). Key code 0 and presses while in the background are ignored.
	 */
	public final void dispatchKeyPressed(int key) {
		synchronized (LOCK) {

			if (!isInForeground() || key == 0) {
				return;
			}

			flushPendingKey();

			pendingKey = key;
			keyPending = true;

			try {
				onKeyPressed(key);
			} catch (Throwable t) {
			}
		}
	}

	/**
	 * Clearing the pending key comes first so a release that arrives in the background still ends
	 * the pending state; the release itself is delivered once, below.
	 */
	public final void dispatchKeyReleased(int key) {
		synchronized (LOCK) {

			pendingKey = 0;
			keyPending = false;

			if (!isInForeground() || key == 0) {
				// pending state already cleared above (if it existed)
				return;
			}

			// Exceptions thrown by the subclass are swallowed so one faulty handler does not stop
			// event delivery.
			try {
				onKeyReleased(key);
			} catch (Throwable t) {
			}

		}
	}

	/**
	 * Acts only when both fields mark a pending key. It clears them before calling onKeyReleased
	 * so the release is delivered once. Calling it while LOCK is already held works because Java
	 * monitors are reentrant.
	 */
	private final void flushPendingKey() {
		synchronized (LOCK) {
			if (pendingKey == 0 || !keyPending)
				return;

			int k = pendingKey;

			pendingKey = 0;
			keyPending = false;

			onKeyReleased(k);
		}
	}

	/**
	 * Only ends a held key with a release. The command itself is not passed on to the screen here.
	 */
	public final void dispatchCommand(Command cmd) {
		if (isInForeground() && cmd != null) {
			flushPendingKey();
		}
	}

	public static final Font getFont() {
		return Font.getDefaultFont();
	}

	private static final int getBarHeight() {
		return getFont().getHeight() + 4;
	}

	private final void removeCommands() {
		if (secondaryCommand != null) {
			canvas.removeCommand(secondaryCommand);
		}
		if (tertiaryCommand != null) {
			canvas.removeCommand(tertiaryCommand);
		}
	}

	private final void addCommands() {
		if (secondaryCommand != null) {
			canvas.addCommand(secondaryCommand);
		}
		if (tertiaryCommand != null) {
			canvas.addCommand(tertiaryCommand);
		}
	}

	/**
	 * Platform callbacks for keys and commands are posted to AppManager.eventBus and come back
	 * through onEvent instead of being handled inline.
	 */
	protected static final class GameCanvas extends Canvas implements
			CommandListener, EventHandler {

		public volatile Screen screen = null;

		public int width;
		public int height;

		private final int[] clipBounds = new int[4];

		public String landscapeMessage = "Landscape mode is not supported for this "
				+ "application. "
				+ "Please switch back to portrait.";
		public Vector messageLines = null;

		/**
		 * The size stays fixed at 240×400 and is not read from the device, and sizeChanged leaves
		 * it unchanged. Full-screen mode hides the platform command area, which is why Screen
		 * draws its own soft-key bar.
		 */
		public GameCanvas() {
			width = 240;
			setFullScreenMode(true);
			height = 400;
		}

		/**
		 * When the device is wider than tall, pauses the app and draws a centred warning; when it
		 * returns to portrait, resumes. AppManager.pausedForLandscape marks that the pause came from here.
		 */
		private boolean drawLandscapeWarning(Graphics g) {
			// Uses the device's real canvas size, not the fixed width and height fields.
			AppManager.landscape = canvas.getWidth() > canvas.getHeight();
			// Posts event 10006 and pauses only once. On later repaints in landscape the app is
			// already paused. Resuming happens only for a pause this method started.
			if (AppManager.landscape && !AppManager.isPaused()) {
				AppManager.pausedForLandscape = true;
				AppManager.eventBus.post(10006, null);
				AppManager.pause();
			} else if (AppManager.pausedForLandscape){
				if (!AppManager.landscape){
					AppManager.pausedForLandscape = false;
					AppManager.resume();
				}
			}

			if (AppManager.landscape) {
				// The message is wrapped once to the screen width minus 20 and then cached. It is
				// not rewrapped if the width changes later.
				if (messageLines == null) {
					messageLines = new Vector();
					AppManager.wrapText(
							canvas.getWidth() - 20,
							landscapeMessage,
							messageLines, Font.getDefaultFont());
				}
				int x = canvas.getWidth() >> 1;
				// Moves the text up by half the line count times the font height. For example,
				// with height 400, 3 lines and a 16-px font: 200 - (1 × 16) = 184. The extra 5-px
				// line gaps are not included in this centring.
				int y = (canvas.getHeight() >> 1)
						- ((messageLines.size() >> 1) * Font.getDefaultFont()
								.getHeight());
								
				g.setClip(0, 0, canvas.getWidth(),
						canvas.getHeight());

				g.setColor(0x000000);
				g.fillRect(0, 0, canvas.getWidth(),
						canvas.getHeight());

				g.setColor(0x00FFFFFF);

				for (int i = 0; i < messageLines.size(); ++i) {
					int yOffset = i * (Font.getDefaultFont().getHeight() + 5);
					g.drawString((String) messageLines.elementAt(i), x, y
							+ yOffset, Graphics.TOP | Graphics.HCENTER);
				}
				return true;
			}
			return false;
		}

		public final void paint(Graphics g) {
			Screen s;
			// screen is volatile and detach may clear it, so it is read once into a local.
			if ((s = screen) == null) {
				return;
			}
			try {
				// The platform clip is saved before anything can change it, so paintSoftKeys can
				// restore it after paint2.
				saveClip(g);

				if (drawLandscapeWarning(g))
					return;

				s.paintFrame(g, clipBounds);
			} catch (Throwable t) {
			}
		}

		public final void keyPressed(int key) {
			if (screen == null) {
				return;
			}
			// Posts 10002 with the boxed key code. onEvent later turns it into dispatchKeyPressed,
			// just as 10003 becomes a release and 10005 a command.
			AppManager.eventBus.post(10002,
					new Object[] { new Integer(key) });
		}

		public final void keyReleased(int key) {
			if (screen == null) {
				return;
			}
			AppManager.eventBus.post(10003,
					new Object[] { new Integer(key) });
		}

		/**
		 * Pointer events bypass the event bus and reach the screen straight away, with no
		 * foreground check.
		 */
		public final void pointerDragged(int x, int y) {
			if (screen != null) {
				screen.onPointerDragged(x, y);
			}
		}

		public final void pointerPressed(int x, int y) {
			if (screen != null) {
				screen.onPointerPressed(x, y);
			}
		}

		public final void pointerReleased(int x, int y) {
			if (screen != null) {
				screen.onPointerReleased(x, y);
			}
		}

		public final void sizeChanged(int w, int h) {
		}

		public final void commandAction(Command c, Displayable d) {
			if (screen == null) {
				return;
			}
			AppManager.eventBus.post(10005, new Object[] { c });
		}

		private final void saveClip(Graphics g) {
			clipBounds[0] = g.getClipX();
			clipBounds[1] = g.getClipY();
			clipBounds[2] = g.getClipWidth();
			clipBounds[3] = g.getClipHeight();
		}

		public final void onEvent(int msgID, Object[] args) {
			if (msgID == 10002) {
				screen.dispatchKeyPressed(((Integer) args[0]).intValue());
			} else if (msgID == 10003) {
				screen.dispatchKeyReleased(((Integer) args[0]).intValue());
			} else if (msgID == 10005) {
				screen.dispatchCommand((Command) args[0]);
			}
		}
	}
}
