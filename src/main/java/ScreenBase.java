/**
 * Adds no members to Screen.
 */
public abstract class ScreenBase extends Screen {
}
