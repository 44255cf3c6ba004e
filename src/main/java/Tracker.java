public final class Tracker implements ScreenCallback {

	public int type, index, kind, level, slot, count, row, column, lap, start, pending;
	public boolean visible, enabled, finished, wasActive;
	public Slot timer;
	public long remaining, duration, startOffset, lastTime;

	/**
	 * A lap of -1 means no lap; compareWith orders positive laps after negative ones.
	 */
	public Tracker(int iKind, int iIndex, int iStart, int iType, int iLevel) {
		this.kind = iKind;
		this.index = iIndex;
		this.start = iStart;
		this.type = iType;
		this.level = iLevel;
		this.lap = -1;
		initDefaults();
	}

	public Tracker(int iKind, int iIndex, int iStart, int iType, int iLap, int iLevel) {
		this.kind = iKind;
		this.index = iIndex;
		this.start = iStart;
		this.type = iType;
		this.lap = iLap;
		this.level = iLevel;
		initDefaults();
	}

	private void initDefaults() {
		this.slot = -1;
		this.pending = -1;
		this.enabled = false;
		this.visible = false;
		this.finished = false;
		// -1 makes the first update count no elapsed time.
		this.lastTime = -1L;
		this.remaining = 10000L;
		this.startOffset = 0L;
		this.duration = 0L;
		this.timer = new Slot(0, 0);
	}

	/**
	 * The copy gets a fresh timer, slot -1 and lastTime -1; these are not copied.
	 */
	public final Tracker copy() {
		Tracker a = new Tracker(this.kind, this.index, this.start, this.type, this.lap, this.level);
		a.enabled = this.enabled;
		a.visible = this.visible;
		a.finished = this.finished;
		a.remaining = this.remaining;
		a.startOffset = this.startOffset;
		a.duration = this.duration;
		a.column = this.column;
		a.row = this.row;
		a.count = this.count;
		a.pending = this.pending;
		return a;
	}

	public final void setPosition(int iX, int iY, long iDuration) {
		// The timer starts from the current column and row in toFixed8 form; update converts back
		// with fromFixed8.
		this.timer.x = GameCanvas.toFixed8(this.column);
		this.timer.y = GameCanvas.toFixed8(this.row);
		this.timer.start(iX, iY, iDuration);
	}

	public final void reset() {
		this.timer.endTime = -1L;
		this.timer.active = false;
		this.wasActive = false;
	}

	public final void update(long iTime) {
		if (this.timer.active) {
			this.timer.update(iTime);
			this.column = GameCanvas.fromFixed8(this.timer.x);
			this.row = GameCanvas.fromFixed8(this.timer.y);
		}

		this.wasActive = this.timer.active;
		int elapsed = 0;
		// Only forward time after a positive previous reading counts; the first call or a clock
		// going back adds 0.
		if (this.lastTime > 0L && iTime > this.lastTime) {
			elapsed = (int)(iTime - this.lastTime);
		}

		this.lastTime = iTime;
		// From 100% on, remaining drops by at most 200 ms per update. From 10000 at 50 ms steps it
		// takes 200 updates.
		if (this.percentDone(iTime) >= 100 && this.remaining > 0L) {
			int capped = Math.min(elapsed, 200);
			this.remaining -= capped;
		}
	}

	/**
	 * Same start: type 9 sorts after type 8. Same index and start, neither type 8 or 9: a positive
	 * lap sorts after a negative lap. Otherwise 0.
	 */
	public final int compareWith(Tracker iTracker) {
		if (this.start == iTracker.start) {
			if (this.type == 9 && iTracker.type == 8) {
				return 1;
			}

			if (iTracker.type == 9 && this.type == 8) {
				return -1;
			}
		}

		if (this.index == iTracker.index && this.type != 9 && this.type != 8
				&& iTracker.type != 9 && iTracker.type != 8 && this.start == iTracker.start) {
			if (this.lap > 0 && iTracker.lap < 0) {
				return 1;
			}

			if (iTracker.lap > 0 && this.lap < 0) {
				return -1;
			}
		}

		return 0;
	}

	public final int percentDone(long iTime) {
		int percent = 0;
		if (this.duration != 0L) {
			if (iTime >= this.duration) {
				iTime = this.duration;
			}

			// The time is capped at duration, and the result is 0 when duration is 0. With
			// startOffset 1000, duration 3000 and time 2000: 1000 * 100 / 2000 = 50. Times before
			// startOffset give negative values.
			int ratio = (int)((iTime - this.startOffset) * 100L) / (int)(this.duration - this.startOffset);
			percent = Math.min(ratio, 100);
		}

		return percent;
	}
}
