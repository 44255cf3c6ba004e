import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

/**
 * The options: the reset confirm clears the progress, each toggle changes and shows its state, the
 * language list loads the chosen language, and on leaving the settings are saved: after the game
 * is left and started again they are back.
 */
public class OptionsTest {

	private static final int DOWN = -2, FIRE = '5', YES = -6, BACK = -7;
	/**
	 * In the order of options entries 0 to 4; the loop relies on it.
	 */
	private static final String[] SETTINGS = { "tutorialOnPlay", "soundEnabled", "vibrationEnabled", "autoAddClues", "showHints" };

	@Test
	public void optionsChangeAndAreBackAfterARestart() throws Exception {
		// With HO-EFIGS on, the first start asks for the language before the sound prompt.
		String jad = Emulator.jad(1, "HO-EFIGS: on", "HO-LangList: en-GB,fr-FR,it-IT,de-DE,es-ES");
		Emulator.start(jad, "TryStart");
		assertTrue(Emulator.shows("startLanguageMenu", 30000));
		// One DOWN selects list entry 0, en-GB.
		Emulator.key(DOWN);
		Emulator.key(FIRE); // English
		assertTrue(Emulator.shows("soundPrompt", 5000));
		Emulator.key(BACK); // no sound
		assertTrue(Emulator.shows("mainMenu", 3000));
		Object canvas = Emulator.get(Emulator.game(), "game");
		// progress as a played case leaves it: a best time and a case to continue
		((Vector<Object>[]) Emulator.get(canvas, "diffScores"))[0].addElement(Integer.valueOf(75));
		set(canvas, "caseSaved", true);

		open(2, "optionsMenu");
		open(6, "resetItem");
		Emulator.key(YES);
		assertTrue(Emulator.shows("optionsMenu", 3000));
		assertEquals(0, ((Vector<?>[]) Emulator.get(canvas, "diffScores"))[0].size());
		assertEquals(false, Emulator.get(canvas, "caseSaved"));

		Object options = Emulator.get(Emulator.game(), "optionsMenu");
		Object[] entries = (Object[]) Emulator.get(options, "items");
		// Options come back with nothing selected, so each DOWN moves on one entry, from 0 to 4.
		for (int i = 0; i < SETTINGS.length; i++) {
			String setting = SETTINGS[i];
			boolean was = (Boolean) Emulator.get(canvas, setting);
			Emulator.key(DOWN);
			Emulator.key(FIRE);
			// the key reaches the game through a queue; the game takes the next key when it is
			// done with this one, at the end of its frame (the sound starts slowly)
			assertTrue(setting, Emulator.waitFor(() -> Emulator.get(canvas, setting).equals(!was)
					&& Emulator.get(canvas, "keyCode").equals(0), 3000));
			// The entry shows 1 for on and 0 for off.
			assertEquals(setting, was ? 0 : 1, Emulator.get(entries[i], "value"));
		}

		// strings[28] is the label of options entry 0; it tells which language's strings are
		// loaded.
		String english = ((String[]) Emulator.get("GameCanvas", "strings"))[28];
		// Entry 5, the language entry.
		Emulator.key(DOWN);
		Emulator.key(FIRE);
		assertTrue(Emulator.shows("languageSelectMenu", 3000));
		// Two DOWNs from no selection reach list entry 1, fr-FR in the HO-LangList order.
		Emulator.key(DOWN);
		Emulator.key(DOWN);
		Emulator.key(FIRE); // Français
		assertTrue(Emulator.shows("optionsMenu", 3000));
		assertEquals("fr", Emulator.get(canvas, "languageCode"));
		// the options are made again from the French strings, on the language entry
		String french = ((String[]) Emulator.get("GameCanvas", "strings"))[28];
		assertTrue(!french.equals(english));
		assertEquals(french, ((String[]) Emulator.get(Emulator.get(Emulator.game(), "optionsMenu"), "labels"))[0]);
		assertEquals(5, Emulator.get(Emulator.get(Emulator.game(), "optionsMenu"), "selected"));
		// the soft key's yes takes the selected language too
		Emulator.key(FIRE);
		assertTrue(Emulator.shows("languageSelectMenu", 3000));
		// Three DOWNs reach list entry 2, it-IT.
		for (int i = 0; i < 3; i++) {
			Emulator.key(DOWN);
		}
		Emulator.key(YES); // Italiano
		assertTrue(Emulator.shows("optionsMenu", 3000));
		assertEquals("it", Emulator.get(canvas, "languageCode"));
		String italian = ((String[]) Emulator.get("GameCanvas", "strings"))[28];
		Emulator.key(BACK);
		assertTrue(Emulator.shows("mainMenu", 3000));

		// leave the game by its exit confirm and start it again
		open(5, "exitItem");
		Emulator.key(YES);
		Emulator.restart();
		assertTrue(Emulator.shows("startLanguageMenu", 30000));
		Object again = Emulator.get(Emulator.game(), "game");
		// 2 is the index of it-IT in HO-LangList.
		assertEquals(2, Emulator.get(again, "language"));
		assertEquals(italian, ((String[]) Emulator.get("GameCanvas", "strings"))[28]);
		// the sound setting is always off after a start (the sound prompt asks); the others are kept
		assertEquals(false, Emulator.get(again, "soundEnabled"));
		for (int i = 0; i < SETTINGS.length; i++) {
			if (i != 1) {
				// Each was toggled once by the loop, so false is the saved value.
				assertEquals(SETTINGS[i], false, Emulator.get(again, SETTINGS[i]));
			}
		}
		// The reset progress stays cleared after the restart.
		assertEquals(0, ((Vector<?>[]) Emulator.get(again, "diffScores"))[0].size());
		assertEquals(false, Emulator.get(again, "caseSaved"));
	}

	/** From a menu with nothing selected, down to the entry and fire. */
	private static void open(int entry, String screen) throws Exception {
		for (int i = 0; i <= entry; i++) {
			Emulator.key(DOWN);
		}
		Emulator.key(FIRE);
		assertTrue(screen, Emulator.shows(screen, 5000));
	}

	private static void set(Object target, String field, boolean value) throws Exception {
		java.lang.reflect.Field f = target.getClass().getField(field);
		f.setBoolean(target, value);
	}
}
