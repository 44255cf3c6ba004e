public abstract class FlaggedScreen extends ScreenBase implements ScreenCallback {
	public int flags;

	public FlaggedScreen() {
		this.setFullscreen(true);
	}

	public final void clearFlag(int iFlag) {
		if ((this.flags & iFlag) != 0) {
			this.flags &= ~iFlag;
		}
	}
}
