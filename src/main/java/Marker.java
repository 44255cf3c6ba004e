public final class Marker {

	public int x, y, rowIndex, index, width, anchor;
	public boolean visible, pressed, focused;
	public String label;
	public SoftKeys owner;
	public Slot timer;

	public Marker(String iLabel) {
		this.label = iLabel;
	}

	public Marker(SoftKeys iSkip, int iSkipTest) {
		this.owner = iSkip;
		this.index = iSkipTest;
		this.anchor = iSkip.frameWidths[0];
		this.width = iSkip.frameHeights[0];
	}

	public final void setPosition(int iX, int iY) {
		this.x = iX;
		this.y = iY;
	}

	public final void start(int iX, int iY, long iArg2) {
		this.timer = new Slot(this.x, this.y);
		this.timer.start(iX, iY, iArg2);
		this.timer.active = true;
		this.visible = true;
	}

	public final void update(long iTime) {
		if (this.visible) {
			this.timer.update(iTime);
			this.x = this.timer.getX();
			this.y = this.timer.getY();
			this.visible = this.timer.active;
		}
	}
}
