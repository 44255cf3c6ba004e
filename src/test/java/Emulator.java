import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.ui.Message;

/**
 * Runs the game's MIDlet in MicroEmulator's headless mode in this JVM and reaches into it. The
 * emulator loads the game's classes with its own class loader, so they are read by reflection.
 */
final class Emulator {

	/**
	 * Set by start and restart. Until then it is null, and Class.forName with a null loader looks
	 * only in the bootstrap loader, so no game class is found.
	 */
	private static ClassLoader loader;

	/** URLs the MIDlet asked the device to open (MIDlet.platformRequest), as the emulator reports them. */
	static final List<String> requestedUrls = new CopyOnWriteArrayList<>();

	static {
		// Everything after this exact prefix is taken as the URL.
		String prefix = "MIDlet requests that the device handle the following URL: ";
		// Registered once per JVM, so the list collects URLs from every test run in it; tests
		// check contains, never the size.
		Message.addListener((level, title, text, t) -> {
			if (text != null && text.startsWith(prefix)) {
				requestedUrls.add(text.substring(prefix.length()));
			}
		});
	}

	private Emulator() {
	}

	/**
	 * A copy of the built JAD whose subscription URL points at the given port on this machine, with
	 * the given lines ("Name: value") appended.
	 */
	static String jad(int subscriptionPort, String... lines) throws IOException {
		// Needs a build that has made target/program.jad; the path is relative to the working
		// directory.
		String text = new String(Files.readAllBytes(new File("target/program.jad").toPath()), StandardCharsets.UTF_8);
		// replaceAll takes a regex, and . stops at a line end, so only the value of each
		// Subscription-URL line is replaced.
		text = text.replaceAll("Subscription-URL: .*", "Subscription-URL: http://127.0.0.1:" + subscriptionPort + "/subscription");
		for (String line : lines) {
			// The JAD must end with a line break, or the first added line runs into its last line.
			text += line + "\n";
		}
		File f = File.createTempFile("program", ".jad");
		f.deleteOnExit();
		Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return f.getPath();
	}

	/**
	 * Starts the MIDlet class with the JAD's properties and waits until it runs. Options go to the
	 * emulator before the class name, e.g. "--rms", "file" keeps the record stores in files under
	 * user.home, so that a later start finds them.
	 */
	static void start(String jad, String midlet, String... options) throws Exception {
		// A 240x400 portrait display; the touch points in the tests are given for this size.
		String[] args = { "--resizableDevice", "240", "400", "--propertiesjad", jad, "--appclasspath", "target/classes" };
		// Order: fixed options, then the caller's options, and the MIDlet class name last.
		String[] all = Arrays.copyOf(args, args.length + options.length + 1);
		System.arraycopy(options, 0, all, args.length, options.length);
		all[all.length - 1] = midlet;
		Headless.main(all);
		// Waits for the named MIDlet, not the launcher, because its class loader is taken next.
		waitFor(() -> MIDletBridge.getCurrentMIDlet() != null
				&& MIDletBridge.getCurrentMIDlet().getClass().getName().equals(midlet), 10000);
		loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
	}

	/**
	 * Starts TryStart with the JAD, answers the first-run "sound on?" prompt with soundKey (-6 yes,
	 * -7 no) and returns the game (GameCanvas.game) once its main menu shows.
	 */
	static Object startToMainMenu(String jad, int soundKey, String... options) throws Exception {
		start(jad, "TryStart", options);
		if (!shows("soundPrompt", 30000)) {
			throw new AssertionError("no sound prompt");
		}
		key(soundKey);
		if (!shows("mainMenu", 5000)) {
			throw new AssertionError("no main menu");
		}
		return game();
	}

	/** Chooses a list entry as the keypad does: down from no selection to it, then 5. */
	static void choose(int entry) throws InterruptedException {
		// One more DOWN than the index, since the first DOWN selects entry 0 from no selection:
		// choose(5) sends six DOWNs, then 5.
		for (int i = 0; i <= entry; i++) {
			key(-2);
		}
		key('5');
	}

	/** Whether TryStart has ended and the emulator's launcher shows. */
	static boolean ended() {
		return !"TryStart".equals(MIDletBridge.getCurrentMIDlet().getClass().getName());
	}

	/**
	 * Starts the MIDlet again in the same emulator, as a player starts the game again after leaving
	 * it: the record stores are kept, the game's classes and their static state are new.
	 */
	static void restart() throws Exception {
		Object before = MIDletBridge.getCurrentMIDlet();
		String midlet = before.getClass().getName();
		// the game has ended when the emulator has gone back to its launcher
		waitFor(() -> MIDletBridge.getCurrentMIDlet() != before, 15000);
		Field common = Common.class.getDeclaredField("instance");
		common.setAccessible(true);
		((Common) common.get(null)).initMIDlet(true);
		// The name check alone would pass on the old MIDlet, which has the same class name.
		waitFor(() -> MIDletBridge.getCurrentMIDlet() != before
				&& MIDletBridge.getCurrentMIDlet().getClass().getName().equals(midlet), 10000);
		loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
	}

	static Class<?> type(String name) throws ClassNotFoundException {
		// Initialises the class, so its static initialisers run on first use.
		return Class.forName(name, true, loader);
	}

	static Object get(String className, String field) throws Exception {
		return get(type(className), null, field);
	}

	static Object get(Object target, String field) throws Exception {
		return get(target.getClass(), target, field);
	}

	private static Object get(Class<?> c, Object target, String field) throws Exception {
		// Walks up to Object so inherited fields are found; a field in a subclass shadows one of
		// the same name above it.
		for (; c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(field);
				f.setAccessible(true);
				return f.get(target);
			} catch (NoSuchFieldException e) {
				// look in the superclass
			}
		}
		throw new NoSuchFieldException(field);
	}

	/** GameCanvas.game, the running game's GameLogic (null until it is made). */
	static Object game() throws Exception {
		return get("GameCanvas", "game");
	}

	/**
	 * Waits until the game shows the menu or screen held in the GameLogic field of that name, then
	 * a moment more: the game drops a key that comes in the frame right after a screen change.
	 */
	static boolean shows(String menu, long millis) throws Exception {
		// Compares by identity: currentItem must be the very object held in that field. game() is
		// read on each poll because it is null until made.
		boolean shown = waitFor(() -> game() != null && get(game(), menu) != null
				&& get(game(), "currentItem") == get(game(), menu), millis);
		// The pause comes even after a timeout.
		Thread.sleep(150);
		return shown;
	}

	/** A key press and release on the current displayable, as the emulator's keypad sends them. */
	static void key(int keyCode) throws InterruptedException {
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(keyCode);
		// The gaps keep press and release in separate frames of the game.
		Thread.sleep(60);
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(keyCode);
		Thread.sleep(60);
	}

	/** A touch: press and release at one point of the canvas, a little apart as a finger makes them. */
	static void tap(int x, int y) throws InterruptedException {
		MIDletBridge.getMIDletAccess().getDisplayAccess().pointerPressed(x, y);
		Thread.sleep(150);
		MIDletBridge.getMIDletAccess().getDisplayAccess().pointerReleased(x, y);
		Thread.sleep(150);
	}

	/**
	 * Taps until its effect shows, as a user taps again: a message box that comes in takes the
	 * touch, and a press and release that fall in one frame of the game leave it unseen.
	 */
	static boolean tapUntil(int x, int y, Callable<Boolean> shown, long millis) throws Exception {
		return until(() -> tap(x, y), shown, millis);
	}

	/** Keys until its effect shows, as a user presses again a key that the game dropped. */
	static boolean keyUntil(int keyCode, Callable<Boolean> shown, long millis) throws Exception {
		return until(() -> key(keyCode), shown, millis);
	}

	/** A key or a touch. */
	private interface Input {
		void give() throws InterruptedException;
	}

	/** Gives the input, again after each second in which its effect does not show. */
	private static boolean until(Input input, Callable<Boolean> shown, long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		do {
			// The input is given before the first check, so it is always given at least once.
			input.give();
			// Each try waits up to a second, so the whole can run about a second past millis.
			if (waitFor(shown, 1000)) {
				return true;
			}
		} while (System.currentTimeMillis() < end);
		return false;
	}

	static Object current() {
		return MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent();
	}

	static boolean waitFor(Callable<Boolean> condition, long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			if (Boolean.TRUE.equals(condition.call())) {
				return true;
			}
			Thread.sleep(50);
		}
		// A last check after the deadline, so millis 0 still evaluates the condition once.
		return Boolean.TRUE.equals(condition.call());
	}
}
