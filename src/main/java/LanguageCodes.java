/**
 * Language codes in GameCanvas.applyLanguage's order: 0 en, 1 fr, 2 it, 3 de, 4 es, spelled as
 * the JAD's HO-LangList spells them.
 */
public interface LanguageCodes {
	/**
	 * The index here is the language number, so the order matters.
	 */
	String[] codes = { "en-GB", "fr-FR", "it-IT", "de-DE", "es-ES" };
}
