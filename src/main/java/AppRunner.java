/**
 * The AppManager instance that AppManager.init creates; AppManager's constructor does the work.
 */
public final class AppRunner extends AppManager {
	/**
	 * A public no-argument constructor, the form Class.newInstance needs.
	 */
	public AppRunner() {
		super();
	}
}
