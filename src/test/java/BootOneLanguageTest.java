import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The language rule with one language allowed: it is taken without the list (en-US stands for
 * en-GB), and the options offer no language entry.
 */
public class BootOneLanguageTest {

	@Test
	public void oneLanguageIsTakenWithoutTheList() throws Exception {
		Emulator.start(Emulator.jad(1, "HO-EFIGS: on", "HO-LangList: en-US"), "TryStart");
		assertTrue(Emulator.shows("soundPrompt", 30000));
		Object canvas = Emulator.get(Emulator.game(), "game");
		assertEquals(1, Emulator.get(canvas, "languageCount"));
		// en-US is not in LanguageCodes, yet it is taken as language 0, English.
		assertEquals(0, Emulator.get(canvas, "language"));
		// Item 5 of the options menu is the language entry.
		Object language = ((Object[]) Emulator.get(Emulator.get(Emulator.game(), "optionsMenu"), "items"))[5];
		assertEquals(true, Emulator.get(language, "disabled"));
	}
}
