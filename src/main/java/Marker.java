public final class Marker {

	public int x, y, rowIndex, index, height, width;
	public boolean visible, pressed, focused;
	public String label;
	public SoftKeys owner;
	public Slot timer;

	public Marker(String iLabel) {
		this.label = iLabel;
	}

	/**
	 * Size comes from the owner's first frame, so both frame arrays must be non-empty.
	 */
	public Marker(SoftKeys iOwner, int iIndex) {
		this.owner = iOwner;
		this.index = iIndex;
		this.width = iOwner.frameWidths[0];
		this.height = iOwner.frameHeights[0];
	}

	public final void setPosition(int iX, int iY) {
		this.x = iX;
		this.y = iY;
	}

	/**
	 * Moves from the current position to (iX, iY) over iDuration. The marker stays visible while
	 * the timer is active.
	 */
	public final void start(int iX, int iY, long iDuration) {
		this.timer = new Slot(this.x, this.y);
		this.timer.start(iX, iY, iDuration);
		this.timer.active = true;
		this.visible = true;
	}

	/**
	 * Requires start to have run whenever visible is true, since timer is null before.
	 */
	public final void update(long iTime) {
		if (this.visible) {
			this.timer.update(iTime);
			this.x = this.timer.getX();
			this.y = this.timer.getY();
			this.visible = this.timer.active;
		}
	}
}
