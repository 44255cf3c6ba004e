import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.Callable;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the game's MIDlet in MicroEmulator's headless mode in this JVM and reaches into it. The
 * emulator loads the game's classes with its own class loader, so they are read by reflection.
 */
final class Emulator {

	private static ClassLoader loader;

	private Emulator() {
	}

	/** A copy of the built JAD whose subscription URL points at the given port on this machine. */
	static String jad(int subscriptionPort) throws IOException {
		String text = new String(Files.readAllBytes(new File("target/program.jad").toPath()), StandardCharsets.UTF_8);
		text = text.replaceAll("Subscription-URL: .*", "Subscription-URL: http://127.0.0.1:" + subscriptionPort + "/subscription");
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
		String[] args = { "--resizableDevice", "240", "400", "--propertiesjad", jad, "--appclasspath", "target/classes" };
		String[] all = Arrays.copyOf(args, args.length + options.length + 1);
		System.arraycopy(options, 0, all, args.length, options.length);
		all[all.length - 1] = midlet;
		Headless.main(all);
		waitFor(() -> MIDletBridge.getCurrentMIDlet() != null
				&& MIDletBridge.getCurrentMIDlet().getClass().getName().equals(midlet), 10000);
		loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
	}

	static Class<?> type(String name) throws ClassNotFoundException {
		return Class.forName(name, true, loader);
	}

	static Object get(String className, String field) throws Exception {
		return get(type(className), null, field);
	}

	static Object get(Object target, String field) throws Exception {
		return get(target.getClass(), target, field);
	}

	private static Object get(Class<?> c, Object target, String field) throws Exception {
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

	/** A key press and release on the current displayable, as the emulator's keypad sends them. */
	static void key(int keyCode) throws InterruptedException {
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(keyCode);
		Thread.sleep(60);
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(keyCode);
		Thread.sleep(60);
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
		return Boolean.TRUE.equals(condition.call());
	}
}
