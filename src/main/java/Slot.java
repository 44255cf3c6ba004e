// A point (24.8 fixed point) moved linearly to a target over a duration.
public final class Slot {

	public int x, y;
	public boolean active;
	public long endTime;

	private int fromX, fromY, toX, toY;
	private long startTime, duration;

	public Slot(int iX, int iY) {
		this.x = GameCanvas.toFixed8(iX);
		this.y = GameCanvas.toFixed8(iY);
		this.endTime = -1L;
		this.active = false;
	}

	// Moves from the current position to the pixel target; the clock starts at the next update.
	public final void start(int iX, int iY, long iDuration) {
		this.fromX = this.x;
		this.fromY = this.y;
		this.toX = GameCanvas.toFixed8(iX);
		this.toY = GameCanvas.toFixed8(iY);
		this.duration = iDuration;
		this.endTime = -1L;
		this.active = true;
	}

	public final void update(long iTime) {
		if (!this.active) {
			return;
		}

		// -1 means not started. The first update fixes the start and end times.
		if (this.endTime == -1L) {
			this.startTime = iTime;
			// A negative duration counts as zero, so the check below lands at once.
			this.endTime = iTime + Math.max(this.duration, 0L);
		}

		if (iTime >= this.endTime) {
			this.x = this.toX;
			this.y = this.toY;
			this.active = false;
			return;
		}

		long elapsed = iTime - this.startTime;
		// A time before the start holds the slot at its origin.
		if (elapsed <= 0L) {
			this.x = this.fromX;
			this.y = this.fromY;
			return;
		}

		long span = this.endTime - this.startTime;
		// For example, 0 to 100 px over 200 ms is 0 to 25600. At 50 ms x is 6400, which is 25 px.
		this.x = this.fromX + (int)((long)(this.toX - this.fromX) * elapsed / span);
		this.y = this.fromY + (int)((long)(this.toY - this.fromY) * elapsed / span);
	}

	public final int getX() {
		return GameCanvas.fromFixed8(this.x);
	}

	public final int getY() {
		return GameCanvas.fromFixed8(this.y);
	}
}
