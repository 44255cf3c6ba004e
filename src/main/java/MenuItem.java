import javax.microedition.lcdui.Image;

// One menu or screen: title, entries, texts, background and slide-transition offset.
public final class MenuItem {

	// Smallest slide step per animate() call, in pixels.
	private static final int MIN_STEP = 4;

	public String label;
	public int type;
	public int selected;
	public MenuEntry[] items;
	public String[] labels;
	public Image image;
	public String backgroundImage;
	public int backgroundFlag, backgroundStyle;
	public String caption, body;
	public BitmapFont font;
	public int itemCount, columnWidth, topY, centerX, alignment, boxWidth, boxHeight;
	public int rightIcon, leftIcon;
	/**
	 * Both are 24.8 fixed point, and animate moves scroll towards initialScroll.
	 */
	public int scroll, initialScroll;

	public MenuItem(int iTitleId, short[] iItemIds, int iRightIcon, int iLeftIcon, int iType) {
		this.label = GameCanvas.strings[iTitleId];
		this.labels = new String[iItemIds.length];
		this.items = new MenuEntry[iItemIds.length];
		for (int i = 0; i < iItemIds.length; i++) {
			this.labels[i] = GameCanvas.strings[iItemIds[i]];
			this.items[i] = new MenuEntry(this.labels[i]);
		}
		this.itemCount = iItemIds.length;
		this.rightIcon = iRightIcon;
		this.leftIcon = iLeftIcon;
		this.type = iType;
		// -1 means no entry is selected.
		this.selected = -1;
	}

	public MenuItem(int iTitleId, int iTextId, int iRightIcon, int iLeftIcon) {
		this.label = GameCanvas.strings[iTitleId];
		this.labels = new String[] { GameCanvas.strings[iTextId] };
		this.items = new MenuEntry[0];
		this.rightIcon = iRightIcon;
		this.leftIcon = iLeftIcon;
		// Type 1 is a single text screen with no entries.
		this.type = 1;
		this.selected = -1;
	}

	public MenuItem(int iType, int iRightIcon, int iLeftIcon) {
		this.labels = new String[0];
		this.items = new MenuEntry[0];
		this.rightIcon = iRightIcon;
		this.leftIcon = iLeftIcon;
		this.type = iType;
		this.selected = -1;
	}

	public final void addLabel(int iStringId, int iX, int iY, int iAnchor) {
		this.caption = GameCanvas.strings[iStringId];
	}

	// Eases scroll towards initialScroll by a quarter of the distance, at least MIN_STEP px, and
	// lands on it exactly.
	public final void animate() {
		int distance = this.initialScroll - this.scroll;
		if (distance == 0) {
			return;
		}

		// For example, a distance of 10000 steps by 2500. Below 4096 the quarter is under the
		// minimum step.
		int step = distance / 4;
		// 4 px in 24.8 fixed point is 1024.
		int minStep = GameCanvas.toFixed8(MIN_STEP);
		if (step < minStep && step > -minStep) {
			step = distance > 0 ? minStep : -minStep;
		}

		// Snaps when the step would reach or pass the target, so it never overshoots.
		if (Math.abs(step) >= Math.abs(distance)) {
			this.scroll = this.initialScroll;
		} else {
			this.scroll += step;
		}
	}
}
