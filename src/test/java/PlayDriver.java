import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import static org.junit.Assert.assertTrue;

/**
 * Plays the running game for the play tests: keys and taps as a player gives them, and reading
 * (or, for the rule tests, calling into) the GameLogic that GameCanvas.game holds.
 */
final class PlayDriver {

	// Keys as the emulator's keypad sends them. The game takes '5' as fire (it drops the select
	// key, -5), and swaps the soft keys: the left one (-6) opens the view menu / confirms, the
	// right one (-7) pauses / goes back.
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = '5', LEFT_SOFT = -6, RIGHT_SOFT = -7;

	/**
	 * The GameLogic of the game booted last; every read, write and call below goes to it until the
	 * next boot.
	 */
	static Object game;

	private PlayDriver() {
	}

	/** Boots behind the subscription check and answers the sound prompt with "no": main menu. */
	static Object boot(String jad, String... options) throws Exception {
		// The right soft key is the one that answers the sound prompt with "no".
		game = Emulator.startToMainMenu(jad, RIGHT_SOFT, options);
		return game;
	}

	static void key(int code) throws Exception {
		Emulator.key(code);
		// Gives the game frames to take this key before the next one comes, since a key sent too
		// soon can be lost.
		Thread.sleep(100);
	}

	static void keys(int... codes) throws Exception {
		for (int code : codes) {
			key(code);
		}
	}

	/**
	 * Fire through a story or script until the menu or view shows, each time waiting until the
	 * key has had time to act (one fire too many would act on that screen).
	 */
	static void fireUntil(String name) throws Exception {
		// Waits before each fire, so no fire is sent once the screen shows; gives up after six
		// fires of up to half a second each.
		for (int i = 0; i < 6 && !waitItem(name, 500); i++) {
			key(FIRE);
		}
	}

	/** The name of the GameLogic field that holds the menu or view shown. */
	static String item() throws Exception {
		Object current = get("currentItem");
		// Compares by identity: the first MenuItem field holding the same object as currentItem
		// gives the name. currentItem and previousItem are skipped, as they would name themselves.
		// Null if no field matches.
		for (Field f : game.getClass().getDeclaredFields()) {
			if (f.getType().getName().equals("MenuItem") && !f.getName().equals("currentItem")
					&& !f.getName().equals("previousItem")) {
				f.setAccessible(true);
				if (f.get(game) == current) {
					return f.getName();
				}
			}
		}
		return null;
	}

	/** Waits for the menu or view, and then for the game to take keys again (it drops the keys
	 * of the frame in which a screen is shown). */
	static boolean waitItem(String name, long ms) throws Exception {
		return Emulator.shows(name, ms);
	}

	static Object get(String field) throws Exception {
		return Emulator.get(game, field);
	}

	static int num(String field) throws Exception {
		return ((Number) get(field)).intValue();
	}

	static int num(Object target, String field) throws Exception {
		return ((Number) Emulator.get(target, field)).intValue();
	}

	/**
	 * The wall time of the game's last frame (GameLogic.lastUpdateTime). The clock goes on by each later
	 * frame's time since the one before, so by no more than the wall time since this.
	 */
	static long lastFrame() throws Exception {
		return ((Number) get("lastUpdateTime")).longValue();
	}

	static Object canvas(String field) throws Exception {
		return Emulator.get(get("game"), field);
	}

	static String string(int id) throws Exception {
		return ((String[]) Emulator.get("GameCanvas", "strings"))[id];
	}

	/** The script line (tutorial) or message shown, with the wrapping's line breaks as spaces. */
	static String text() throws Exception {
		return ((String) get("text")).replace('|', ' ');
	}

	static void set(Object target, String field, Object value) throws Exception {
		// getDeclaredField sees one class only, so the walk goes up until a class declares the
		// field.
		for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(field);
				f.setAccessible(true);
				f.set(target, value);
				return;
			} catch (NoSuchFieldException e) {
				// look in the superclass
			}
		}
		throw new NoSuchFieldException(field);
	}

	/** Calls a GameLogic method by name (rule tests only). */
	static Object call(String method, Object... args) throws Throwable {
		return callOn(game, method, args);
	}

	static Object callOn(Object target, String method, Object... args) throws Throwable {
		for (Method m : target.getClass().getDeclaredMethods()) {
			// Matches by name and argument count only: of overloads with the same count, the first
			// one found is called.
			if (m.getName().equals(method) && m.getParameterCount() == args.length) {
				m.setAccessible(true);
				// a method handle: Method.invoke would, after a few calls, define an accessor
				// class in the emulator's class loader, which that loader refuses
				Object[] all = new Object[args.length + 1];
				// The handle from unreflect takes the receiver as its first argument.
				all[0] = target;
				System.arraycopy(args, 0, all, 1, args.length);
				return MethodHandles.lookup().unreflect(m).invokeWithArguments(all);
			}
		}
		throw new NoSuchMethodException(method);
	}

	/**
	 * A table of src/main/resources as the game reads it: s16 rows, then rows x columns values of
	 * the given width in bytes (1 unsigned, 2 or 4 signed).
	 */
	static int[][] table(String name, int columns, int width) throws IOException {
		DataInputStream in = new DataInputStream(new FileInputStream("src/main/resources/" + name));
		try {
			// The row count is read as a signed short, so a file with more than 32767 rows would
			// give a negative size.
			int[][] t = new int[in.readShort()][columns];
			for (int[] row : t) {
				for (int c = 0; c < columns; c++) {
					// Any width other than 1 or 2 is read as 4 bytes.
					row[c] = width == 1 ? in.readUnsignedByte() : width == 2 ? in.readShort() : in.readInt();
				}
			}
			return t;
		} finally {
			in.close();
		}
	}

	/** The grade a time earns: the last row from 1 on of grades.bin whose limit it keeps within. */
	static int grade(int seconds, int difficulty) throws IOException {
		int[][] grades = table("grades.bin", 5, 2);
		int grade = 0;
		// Row 0 is only the default: a time over every limit earns 0. With limits 300, 200 and 100
		// in rows 1 to 3, a time of 150 keeps within rows 1 and 2 and earns 2.
		for (int row = 1; row < grades.length; row++) {
			if (seconds <= grades[row][difficulty]) {
				grade = row;
			}
		}
		return grade;
	}

	/** The view menu (left soft key), then a direction: left whiteboard, up x-ray, right chart. */
	static void view(int direction, String item) throws Exception {
		key(LEFT_SOFT);
		assertTrue("the view menu", Emulator.waitFor(PlayDriver::viewMenuIn, 2000));
		key(direction);
		assertTrue(item, waitItem(item, 2000));
		// Returns only once the panels are gone, so the next key is not dropped by the view menu.
		assertTrue("the panels slide away", Emulator.waitFor(() -> !(Boolean) get("panelsShown"), 2000));
	}

	/** The view menu's panels are in and done sliding: it takes a direction. */
	static boolean viewMenuIn() throws Exception {
		return (Boolean) get("panelsShown") && !(Boolean) Emulator.get(get("leftPanel"), "visible")
				&& !(Boolean) Emulator.get(get("rightPanel"), "visible");
	}

	/** A cell is open and done zooming: it takes keys and taps. */
	static boolean cellOpen() throws Exception {
		Object cell = get("selectedCell");
		return cell != null && !(Boolean) Emulator.get(cell, "locked");
	}

	/** Taps a cell open, again while the tap goes unseen, and waits until it is done zooming. */
	static void tapOpen(int x, int y) throws Exception {
		assertTrue("a cell opens", Emulator.tapUntil(x, y, () -> get("selectedCell") != null, 5000));
		assertTrue(Emulator.waitFor(PlayDriver::cellOpen, 2000));
	}

	/** Taps every cell of the board open and taps off each piece but its solution. */
	static void solveByTouch() throws Exception {
		for (Object cell : (Object[]) get("cells")) {
			// Stops once the board has left the x-ray, as it does when it is solved before every
			// cell has been visited.
			if (!"xrayScreen".equals(item())) {
				return;
			}
			// Taps the cell's centre.
			tapOpen(num(cell, "x") + num(cell, "width") / 2, num(cell, "y") + num(cell, "height") / 2);
			for (Object cp : (Object[]) Emulator.get(get("selectedCell"), "checkpoints")) {
				// Skips the solution, pieces already struck, and pieces being struck (dirty).
				if (num(cp, "key") != num(cell, "value") && (Boolean) Emulator.get(cp, "enabled")
						&& !(Boolean) Emulator.get(cp, "dirty")) {
					strikeByTouch(cp);
				}
			}
			closeByTouch();
		}
	}

	/** Taps a piece of the open cell off, again while the tap goes unseen. */
	static void strikeByTouch(Object piece) throws Exception {
		assertTrue("struck", Emulator.tapUntil(num(piece, "x"), num(piece, "y"), () -> !(Boolean) Emulator.get(piece, "enabled"), 5000));
	}

	/** Taps beside the board, which closes the open cell. */
	static void closeByTouch() throws Exception {
		// This point lies off the board, so a tap there closes the cell.
		assertTrue("closed", Emulator.tapUntil(3, 60, () -> get("selectedCell") == null, 5000));
	}
}
