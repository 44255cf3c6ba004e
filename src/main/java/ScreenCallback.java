/**
 * Declares no members of its own. It only extends LanguageCodes, so implementers take on that
 * type's members.
 */
public interface ScreenCallback extends LanguageCodes {
}
