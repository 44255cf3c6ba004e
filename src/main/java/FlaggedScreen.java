public abstract class FlaggedScreen extends ScreenBase implements ScreenCallback {
	public int keyMask;

	public FlaggedScreen() {
		this.setFullscreen(true);
	}

	/**
	 * Clears the given bits of keyMask; unset bits stay as they are.
	 */
	public final void clearKeyBit(int iFlag) {
		if ((this.keyMask & iFlag) != 0) {
			this.keyMask &= ~iFlag;
		}
	}
}
