import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Stack;

import org.junit.Test;

/**
 * BootTest's boot with several languages allowed (own class: one emulator a JVM): the language
 * list comes before the menus, and the language chosen is loaded.
 */
public class BootLanguagesTest {

	@Test
	public void severalLanguagesAskForTheLanguageBeforeTheMenus() throws Exception {
		Emulator.start(Emulator.jad(1, "HO-EFIGS: on", "HO-LangList: en-GB,fr-FR,it-IT,de-DE,es-ES"), "TryStart");
		assertTrue(Emulator.shows("startLanguageMenu", 30000));
		String[] english = (String[]) Emulator.get("GameCanvas", "strings");
		// en, fr, it, de, es by their names (strings 1-5 name en, fr, it, es, de)
		assertArrayEquals(new String[] { english[1], english[2], english[3], english[5], english[4] },
				(String[]) Emulator.get(Emulator.get(Emulator.game(), "startLanguageMenu"), "labels"));

		Emulator.key(-2);
		Emulator.key(-2);
		Emulator.key(-2);
		Emulator.key('5'); // Italiano
		assertTrue(Emulator.shows("soundPrompt", 5000));
		Object canvas = Emulator.get(Emulator.game(), "game");
		// Language 2 is it-IT in LanguageCodes; languageCode keeps the part before the dash.
		assertEquals(2, Emulator.get(canvas, "language"));
		assertEquals("it", Emulator.get(canvas, "languageCode"));
		// the menus are made again from the Italian strings
		String play = ((String[]) Emulator.get("GameCanvas", "strings"))[22];
		// A changed string shows the Italian table was loaded, not just the index set.
		assertNotEquals(english[22], play);
		assertEquals(play, ((String[]) Emulator.get(Emulator.get(Emulator.game(), "mainMenu"), "labels"))[0]);
		// The main menu must be on top of the history when the sound prompt shows.
		assertSame(Emulator.get(Emulator.game(), "mainMenu"), ((Stack<?>) Emulator.get(Emulator.game(), "history")).peek());
	}
}
