import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/** The main menu: every entry opens its screen and back returns, by keys and by touch. */
public class MenuTest {

	private static final int DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = '5', BACK = -7;

	@Test
	public void everyMainMenuEntryOpensItsScreenAndBackReturns() throws Exception {
		Emulator.startToMainMenu(Emulator.jad(1), BACK); // no sound
		String[] strings = (String[]) Emulator.get("GameCanvas", "strings");

		// rankings: one page per difficulty, right and left page through them
		open(1, "bestTimesMenu");
		Object rankings = Emulator.get(Emulator.game(), "bestTimesMenu");
		// The pages are strings 61 to 64: right from 61 gives 62, and two lefts from 62 wrap round
		// to 64.
		assertEquals(strings[61], Emulator.get(rankings, "caption"));
		Emulator.key(RIGHT);
		page(rankings, strings[62]);
		Emulator.key(LEFT);
		Emulator.key(LEFT);
		page(rankings, strings[64]);
		// by touch: the right half of the page header pages on, the right soft-key corner goes back
		Emulator.tap(200, 89 + 12);
		page(rankings, strings[61]);
		// The bottom-right corner of the 240x400 display.
		Emulator.tap(235, 395);
		assertTrue(Emulator.shows("mainMenu", 3000));

		open(2, "optionsMenu");
		back();

		// the five help pages, right and left page through them in a ring
		open(3, "helpPage1");
		// Right from the fifth page wraps to the first; left from the first, below, wraps to the
		// fifth.
		for (String page : new String[] { "helpPage2", "helpPage3", "helpPage4", "helpPage5", "helpPage1" }) {
			Emulator.key(RIGHT);
			assertTrue(page, Emulator.shows(page, 2000));
		}
		Emulator.key(LEFT);
		assertTrue(Emulator.shows("helpPage5", 2000));
		back();

		open(4, "aboutMenu");
		// Reads the version from the built JAD, so the about text is checked against the build.
		Matcher version = Pattern.compile("MIDlet-Version: (.*)").matcher(new String(Files.readAllBytes(new File("target/program.jad").toPath()), "UTF-8"));
		assertTrue(version.find());
		assertTrue(((String) Emulator.get(Emulator.get(Emulator.game(), "aboutMenu"), "body")).contains(version.group(1).trim()));
		back();

		open(5, "exitItem");
		back();

		// the play menu opens when the tutorial option is off (with it on, play starts the tutorial)
		open(2, "optionsMenu");
		// Toggles options entry 0, the tutorial on play.
		Emulator.key(DOWN);
		Emulator.key(FIRE);
		back();
		open(0, "playMenu");
		back();

		// by touch: a tap on an entry opens it
		Object entry = ((Object[]) Emulator.get(Emulator.get(Emulator.game(), "mainMenu"), "items"))[4];
		// A tap may be taken by a message box or go unseen, so tapUntil taps again.
		assertTrue(Emulator.tapUntil((Integer) Emulator.get(entry, "x") + 4, (Integer) Emulator.get(entry, "y") + 4,
				() -> Emulator.shows("aboutMenu", 0), 5000));
	}

	/** From the main menu (nothing selected), down to the entry and fire. */
	private static void open(int entry, String screen) throws Exception {
		// One more DOWN than the index, since the first selects entry 0.
		for (int i = 0; i <= entry; i++) {
			Emulator.key(DOWN);
		}
		Emulator.key(FIRE);
		assertTrue(screen, Emulator.shows(screen, 5000));
	}

	/** Waits for the rankings page with that caption. */
	private static void page(Object rankings, String caption) throws Exception {
		assertTrue(caption, Emulator.waitFor(() -> caption.equals(Emulator.get(rankings, "caption")), 2000));
	}

	private static void back() throws Exception {
		Emulator.key(BACK);
		assertTrue(Emulator.shows("mainMenu", 3000));
	}
}
