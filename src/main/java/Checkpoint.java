public final class Checkpoint {
	public int key, row, col, stage, score, lives;
	public int x, y, width, height;
	public boolean enabled, dirty;
	public long timestamp;

	public Checkpoint(int iKey) {
		this.key = iKey;
		this.enabled = true;
		this.dirty = false;
		this.timestamp = 0L;
	}

	/**
	 * Copies everything except x, y, width and height, which keep this object's values.
	 */
	public final void copyFrom(Checkpoint iSrc) {
		this.key = iSrc.key;
		this.row = iSrc.row;
		this.col = iSrc.col;
		this.stage = iSrc.stage;
		this.score = iSrc.score;
		this.lives = iSrc.lives;
		this.timestamp = iSrc.timestamp;
		this.enabled = iSrc.enabled;
		this.dirty = iSrc.dirty;
	}
}
