// One board cell: its rectangle, solution value and option checkpoints, with zoom and strike animations.
public final class Cell {

	// Sprite variant of a piece at rest, on the board and in the zoomed copy.
	private static final int REST_ROW = 1;
	// A strike steps row down from STRIKE_FIRST to STRIKE_LAST, one variant per STRIKE_STEP ms.
	private static final int STRIKE_FIRST = 6;
	private static final int STRIKE_LAST = 2;
	private static final long STRIKE_STEP = 80L;

	public int index;
	public int x, y, width, height;
	public int value, key, kind;
	/**
	 * True while a zoom runs. update moves the rectangle only then.
	 */
	public boolean locked;
	public Checkpoint[] checkpoints;

	private int fromX, fromY, fromWidth, fromHeight;
	private int toX, toY, toWidth, toHeight;
	/**
	 * zoomStart -1 means the zoom clock has not started yet.
	 */
	private long zoomStart, zoomDuration;

	public Cell(int iIndex, int iX, int iY, int iWidth, int iHeight, int iCount) {
		this.index = iIndex;
		this.x = iX;
		this.y = iY;
		this.width = iWidth;
		this.height = iHeight;
		this.checkpoints = new Checkpoint[iCount];
		// -1 means there is no single remaining option.
		this.key = -1;
		this.locked = false;
		this.zoomStart = -1L;
	}

	public final void setOption(int iIndex, int iKey) {
		this.checkpoints[iIndex] = new Checkpoint(iKey);
	}

	// iFlag is unused (every caller passes false).
	public final void refresh(boolean iFlag, long iTime) {
		stepStrikes(iTime);
		layout();
		computeKey();
	}

	public final void reset() {
		computeKey();
		layout();
	}

	// Places the checkpoints in the rectangle: n <= 2 one column; n == 3 item 0 centred on top,
	// 1 and 2 below; n >= 4 two columns with item = col + 2 * row.
	public final void layout() {
		int n = this.checkpoints.length;
		if (n == 0) {
			return;
		}

		int cols = n <= 2 ? 1 : 2;
		// For example, n = 5 gives 2 columns and 3 rows, and item 4 sits at column 0, row 2.
		int rows = n <= 2 ? n : (n + 1) / 2;
		int slotWidth = this.width / cols;
		int slotHeight = this.height / rows;

		for (int i = 0; i < n; i++) {
			Checkpoint c = this.checkpoints[i];
			if (c == null) {
				continue;
			}

			int col, row;
			if (n <= 2) {
				col = 0;
				row = i;
			} else if (n == 3) {
				// With n == 3 there are two columns: item 1 goes in column 0, item 2 in column 1.
				col = i == 0 ? 0 : i - 1;
				row = i == 0 ? 0 : 1;
			} else {
				col = i % 2;
				row = i / 2;
			}

			if (cols == 1 || (n == 3 && i == 0)) {
				c.x = this.x + (this.width >> 1);
			} else {
				// Column centre is width * (2col+1) / (2cols). For example, column 1 of 2 sits at
				// 3/4 of the width.
				c.x = this.x + this.width * (2 * col + 1) / (2 * cols);
			}
			// For example, row 0 of 2 sits at a quarter of the height.
			c.y = this.y + this.height * (2 * row + 1) / (2 * rows);
			c.width = slotWidth;
			c.height = slotHeight;

			// A running strike keeps the row stepStrikes gave it.
			if (!isStriking(c)) {
				c.row = REST_ROW;
			}
		}
	}

	// Runs the zoom started by animateTo (its clock starts here) and the strike animations.
	public final void update(long iTime) {
		if (this.locked) {
			// The clock starts at the first update, and starts again if time goes back.
			if (this.zoomStart < 0L || iTime < this.zoomStart) {
				this.zoomStart = iTime;
			}

			long elapsed = iTime - this.zoomStart;
			// A zero or negative duration lands at once, so the divisions below never see zero.
			if (elapsed >= this.zoomDuration) {
				this.x = this.toX;
				this.y = this.toY;
				this.width = this.toWidth;
				this.height = this.toHeight;
				this.locked = false;
			} else {
				// The long product keeps delta * elapsed from overflowing int. For example, 100 px
				// over 400 ms is 25 px at 100 ms.
				this.x = this.fromX + (int)((long)(this.toX - this.fromX) * elapsed / this.zoomDuration);
				this.y = this.fromY + (int)((long)(this.toY - this.fromY) * elapsed / this.zoomDuration);
				this.width = this.fromWidth + (int)((long)(this.toWidth - this.fromWidth) * elapsed / this.zoomDuration);
				this.height = this.fromHeight + (int)((long)(this.toHeight - this.fromHeight) * elapsed / this.zoomDuration);
			}
		}

		stepStrikes(iTime);
		layout();
	}

	public final Cell copy() {
		// The checkpoints are new objects with the same state and rectangle, so the two cells do
		// not share them.
		Cell a = new Cell(this.index, this.x, this.y, this.width, this.height, this.checkpoints.length);
		a.value = this.value;
		a.key = this.key;
		a.kind = this.kind;
		a.locked = this.locked;
		a.fromX = this.fromX;
		a.fromY = this.fromY;
		a.fromWidth = this.fromWidth;
		a.fromHeight = this.fromHeight;
		a.toX = this.toX;
		a.toY = this.toY;
		a.toWidth = this.toWidth;
		a.toHeight = this.toHeight;
		a.zoomStart = this.zoomStart;
		a.zoomDuration = this.zoomDuration;

		for (int i = 0; i < this.checkpoints.length; i++) {
			Checkpoint c = this.checkpoints[i];
			if (c != null) {
				Checkpoint d = new Checkpoint(c.key);
				d.copyFrom(c);
				d.x = c.x;
				d.y = c.y;
				d.width = c.width;
				d.height = c.height;
				a.checkpoints[i] = d;
			}
		}

		return a;
	}

	// Zooms from the current rectangle; the clock starts at the next update.
	public final void animateTo(int iX, int iY, int iWidth, int iHeight, long iDuration) {
		this.fromX = this.x;
		this.fromY = this.y;
		this.fromWidth = this.width;
		this.fromHeight = this.height;
		this.toX = iX;
		this.toY = iY;
		this.toWidth = iWidth;
		this.toHeight = iHeight;
		this.zoomDuration = iDuration;
		this.zoomStart = -1L;
		this.locked = true;
	}

	// (Re)starts the strike of a dirty checkpoint; iTime (wall clock) is not used, the
	// animation's clock starts at the next update or refresh.
	public final void startStrike(int iMark, long iTime) {
		if (iMark < 0 || iMark >= this.checkpoints.length) {
			return;
		}

		Checkpoint c = this.checkpoints[iMark];
		// A clean checkpoint is left alone, since stepStrikes only steps dirty ones.
		if (c == null || !c.dirty) {
			return;
		}

		c.row = STRIKE_FIRST;
		// -1 makes the next stepStrikes take its time as the start.
		c.timestamp = -1L;
	}

	private static boolean isStriking(Checkpoint c) {
		// Rows 2 to 6 mean a strike is running. REST_ROW 1 lies outside, so a newly dirty
		// checkpoint starts fresh.
		return c.dirty && c.row >= STRIKE_LAST && c.row <= STRIKE_FIRST;
	}

	// Starts a strike on each newly dirty checkpoint and steps the running ones; a finished
	// strike leaves the checkpoint disabled and no longer dirty.
	private void stepStrikes(long iTime) {
		for (int i = 0; i < this.checkpoints.length; i++) {
			Checkpoint c = this.checkpoints[i];
			if (c == null || !c.dirty) {
				continue;
			}

			if (!isStriking(c)) {
				c.row = STRIKE_FIRST;
				c.timestamp = -1L;
			}

			// The clock also restarts if time runs backwards, so step is never negative.
			if (c.timestamp < 0L || iTime < c.timestamp) {
				c.timestamp = iTime;
			}

			long step = (iTime - c.timestamp) / STRIKE_STEP;
			// Five variants, rows 6 to 2, at 80 ms each. For example, at 250 ms step is 3 (row 3),
			// and from 400 ms step 5 ends the strike.
			if (step > STRIKE_FIRST - STRIKE_LAST) {
				c.dirty = false;
				c.enabled = false;
				c.row = REST_ROW;
				c.timestamp = 0L;
			} else {
				c.row = STRIKE_FIRST - (int)step;
			}
		}
	}

	private void computeKey() {
		int found = -1;
		int count = 0;
		for (int i = 0; i < this.checkpoints.length; i++) {
			Checkpoint c = this.checkpoints[i];
			// Only an enabled checkpoint that is not being struck counts as a remaining option.
			if (c != null && c.enabled && !c.dirty) {
				found = c.key;
				count++;
			}
		}

		// A key exists only when exactly one option is left; none or several give -1.
		this.key = count == 1 ? found : -1;
	}
}
