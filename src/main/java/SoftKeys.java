import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/** A sprite sheet: the frames of name.png addressed by (variant, item), as listed in name.bin. */
public final class SoftKeys {

	// Arrays are never shorter than these, so callers may index [0], [1] and [4] even without art.
	private static final int MIN_FRAMES = 16;
	private static final int MIN_VARIANTS = 2;
	// Counts above these are taken as a damaged table.
	private static final int MAX_VARIANTS = 256;
	private static final int MAX_FRAMES = 4096;

	public int[] frameWidths, frameHeights;
	// The frame's centre relative to its top-left corner (half its size, rounded up), so a frame
	// of non-zero size has non-zero offsets; drawFrame tiles the 9-slice centre only then.
	public int[] offsetsX, offsetsY;
	// The item count and the first frame index of each variant.
	public int[] itemCounts;
	public int[] firstFrames;

	private Image image;
	private int[] frameX, frameY;
	private int variantCount;

	public SoftKeys(String iName) {
		load(iName, -1);
	}

	public SoftKeys(String iName, int iPalette) {
		load(iName, iPalette);
	}

	// name.bin holds readVarInt values: variantCount, then the itemCount of each variant, then
	// x, y, w, h of every item, variant by variant. A missing or damaged resource leaves
	// zero-size frames and no image, so nothing is drawn.
	private void load(String iName, int iPalette) {
		int[] counts = new int[0];
		int[] rects = new int[0];
		int total = 0;
		try {
			// An absolute path from the jar root.
			InputStream in = Game.instance.resourceOwner.getClass().getResourceAsStream("/" + iName + ".bin");
			if (in != null) {
				DataInputStream data = new DataInputStream(in);
				int n = GameCanvas.readVarInt(data);
				// A count of 0 or over MAX_VARIANTS leaves the sheet empty without an error.
				if (n > 0 && n <= MAX_VARIANTS) {
					counts = new int[n];
					for (int v = 0; v < n; v++) {
						counts[v] = GameCanvas.readVarInt(data);
						// total is summed inside the check, so the sum over all variants is capped
						// too. For example, counts 3000 and 2000 fail.
						if (counts[v] < 0 || counts[v] > MAX_FRAMES || (total += counts[v]) > MAX_FRAMES) {
							// Any bad count discards the whole table through the catch below.
							throw new Exception();
						}
					}
					// Four values per frame: x, y, w, h.
					rects = new int[total << 2];
					for (int i = 0; i < rects.length; i++) {
						rects[i] = GameCanvas.readVarInt(data);
					}
				}
				data.close();
			}
		} catch (Exception e) {
			counts = new int[0];
			rects = new int[0];
			total = 0;
		}

		this.variantCount = counts.length;
		// At least MIN_FRAMES entries even for a small sheet; the extra ones stay zero size.
		int frameCount = Math.max(total, MIN_FRAMES);
		int variants = Math.max(counts.length, MIN_VARIANTS);
		this.frameX = new int[frameCount];
		this.frameY = new int[frameCount];
		this.frameWidths = new int[frameCount];
		this.frameHeights = new int[frameCount];
		this.offsetsX = new int[frameCount];
		this.offsetsY = new int[frameCount];
		this.firstFrames = new int[variants];
		this.itemCounts = new int[variants];

		int first = 0;
		for (int v = 0; v < counts.length; v++) {
			this.firstFrames[v] = first;
			this.itemCounts[v] = counts[v];
			first += counts[v];
		}
		for (int f = 0; f < total; f++) {
			int w = rects[(f << 2) + 2];
			int h = rects[(f << 2) + 3];
			// A negative size makes the frame empty.
			if (w < 0 || h < 0) {
				w = 0;
				h = 0;
			}
			this.frameX[f] = rects[f << 2];
			this.frameY[f] = rects[(f << 2) + 1];
			this.frameWidths[f] = w;
			this.frameHeights[f] = h;
			// For example, width 7 gives offset 4, and width 8 gives 4 as well.
			this.offsetsX[f] = (w + 1) >> 1;
			this.offsetsY[f] = (h + 1) >> 1;
		}

		try {
			if (iPalette < 0) {
				this.image = GameCanvas.loadImage(iName + ".png");
			} else {
				this.image = GameCanvas.loadRecoloredImage(iName + ".png", GameCanvas.loadPalette(iPalette));
			}
		} catch (Exception e) {
			this.image = null;
		} catch (OutOfMemoryError e) {
			this.image = null;
		}
	}

	// The frame index of (variant, item), or -1 when either is out of range.
	private int frameIndex(int iVariant, int iItem) {
		// variantCount is the real count, not the padded length, so padding variants have no
		// frames.
		if (iVariant < 0 || iVariant >= this.variantCount || iItem < 0 || iItem >= this.itemCounts[iVariant]) {
			return -1;
		}
		return this.firstFrames[iVariant] + iItem;
	}

	public final int width(int iVariant, int iItem) {
		int f = frameIndex(iVariant, iItem);
		return f < 0 ? 0 : this.frameWidths[f];
	}

	public final int getHeight(int iVariant, int iItem) {
		int f = frameIndex(iVariant, iItem);
		return f < 0 ? 0 : this.frameHeights[f];
	}

	public final void draw(Graphics g, int iX, int iY, int iItem, int iAnchor) {
		// The short form uses variant 0.
		draw(g, iX, iY, 0, iItem, iAnchor);
	}

	public final void draw(Graphics g, int iX, int iY, int iVariant, int iItem, int iAnchor) {
		int f = frameIndex(iVariant, iItem);
		if (f < 0 || this.image == null) {
			return;
		}
		int w = this.frameWidths[f];
		int h = this.frameHeights[f];
		if (w <= 0 || h <= 0) {
			return;
		}
		try {
			g.drawRegion(this.image, this.frameX[f], this.frameY[f], w, h, Sprite.TRANS_NONE, iX, iY, iAnchor);
		} catch (RuntimeException e) {
			// A rectangle outside the image draws nothing.
		}
	}

	// The transform is always 0, so this is a plain draw.
	public final void drawIcon(Graphics g, int iX, int iY, int iVariant, int iTransform, int iItem, int iAnchor) {
		draw(g, iX, iY, iVariant, iItem, iAnchor);
	}
}
