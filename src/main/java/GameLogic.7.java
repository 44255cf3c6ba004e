import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Game screen state and drawing.
public final class GameLogic implements ScreenCallback {
    public GameCanvas canvas;
    public MenuItem currentMenu;
    public Stack screenStack;
    public String titleText;
    public String infoText;

    // Screen size; screenHeight2 is the height of the area above the banner.
    public int screenWidth;
    public int screenHeight;
    public int screenHeight2;
    public int posX;
    public int posY;
    public int state;
    public int prevState;
    public int frameCounter;
    public int keyPressed;
    public int keyRepeat;
    public int itemCount;
    public int pageIndex;

    // Vertical scroll offset of the tracker list.
    public int scrollY;
    public int listTop;

    // Piece highlighted in the selected cell.
    public int selectedPiece;

    // Index of the selected active tracker, or negative when a cell has focus.
    public int selectedSlot;
    public int rowSpacing;
    public int columnWidth;

    // Scroll position of the banner highlight.
    public int highlightIndex;
    public int[] slotValues;
    public int[] tabOrder;
    public Tab[] tabs;
    public int mapOffset;
    public String statusMessage;
    public Tracker[] cards;
    public boolean inGame;
    public boolean hideOneTrackerAboutToFadeWhenLobbyOpen;
    public boolean animating3;
    public long startTime;

    // Current game time.
    public long tick;
    public long lockTime;
    public BitmapFont captionFont;
    public BitmapFont labelFont;
    public BitmapFont ekgFont;
    public MenuItem cancelItem;
    public Image lockImage;
    public Image flashImage;
    public Image highlightImage;
    public Image fillImage;
    public Image bannerImage;
    public Image bannerBackImage;
    public Image boardBarRowBg;
    public Image[] tileImages;
    public Image[] buttonImages;
    public Sprite[] borderSprites;
    public Sprite cursorSprite;
    public Sprite arrowMarker;
    public Sprite largePiecesSprite;
    public Sprite activeFrame;
    public Sprite piecesTransitionSprite;
    public Sprite clueIconSprite;
    public Sprite arrowSprite;
    public Sprite arrowSprite2;
    public Sprite barLeft;
    public Sprite barRight;
    public Sprite barFill;
    public Sprite boardBarDot;
    public Vector[] candidateLists;
    public Vector trackers;
    public Vector activeCards;
    public Vector allMoves;
    public Cell[] cells;
    public Cell selectedCell;

    /**
     * Draws the palette cells, the active trackers and the timer banner.
     */
    private void drawPalette(Graphics g) {
        Tracker tracker = null;
        // A tracker is chosen only when the slot is one of the first three active trackers;
        // otherwise pieces are drawn without tracker highlighting.
        if (selectedSlot >= 0 && selectedSlot < activeCards.size() && selectedSlot < 3) {
            tracker = (Tracker)(activeCards.elementAt(selectedSlot));
        }

        for (int col = 0; col < cells.length; col++) {
            int gapFillMode = -1;
            // Trackers of type 8 or 9 starting at this cell share one fill mode.
            for (int j = 0; j < activeCards.size() && j < 3; j++) {
                Tracker current;
                if ((((current = (Tracker)activeCards.elementAt(j)).type == 8) || (current.type == 9)) && (current.start == col)) {
                    // The first type 8 or 9 tracker sets the mode to 3 + pending. Later ones at
                    // the same cell have their pending overwritten to match. For example, first
                    // pending 1 gives mode 4, and any later tracker's pending becomes 1.
                    if (gapFillMode == -1) {
                        gapFillMode = 3 + current.pending;
                        (new StringBuffer()).append(">>>>PALETTE_case1: ").append(gapFillMode);
                    } else {
                        current.pending = gapFillMode - 3;
                        (new StringBuffer()).append(">>>>PALETTE_case2: ").append(gapFillMode);
                    }
                }
            }

            // A running lock overrides every cell's mode with 2, regardless of trackers.
            if (lockTime > 0L) {
                gapFillMode = 2;
                (new StringBuffer()).append(">>>>PALETTE_case3: ").append(2);
            }

            g.setColor(0x000000);
            g.fillRect(cells[col].x, cells[col].y, cells[col].width, cells[col].height);
            g.setColor(0xFFFFFF);
            g.drawLine(cells[col].x, cells[col].y, cells[col].x + cells[col].width, cells[col].y);
            g.drawLine(cells[col].x + cells[col].width, cells[col].y, cells[col].x + cells[col].width, cells[col].y + cells[col].height);
            g.drawLine(cells[col].x + cells[col].width, cells[col].y + cells[col].height, cells[col].x, cells[col].y + cells[col].height);
            g.drawLine(cells[col].x, cells[col].y, cells[col].x, cells[col].y + cells[col].height);

            // The focus frame shows only while a cell, not a tracker, has focus. It grows by half
            // the sprite offset on each side; an offset of 6 starts it 3 px up and left, with
            // width + 5.
            if ((cancelItem.selectedIndex == col) && (selectedSlot < 0)) {
                drawFrame(g, borderSprites[1], cells[col].x - (borderSprites[1].arrowOffsets[0] >> 1), cells[col].y
                    - (borderSprites[1].arrowOffsets[0] >> 1), cells[col].width + borderSprites[1].arrowOffsets[0] - 1,
                    cells[col].height + borderSprites[1].arrowOffsets[0] - 1, true);
            }
            (new StringBuffer()).append(">>>>PALETTE: ").append(gapFillMode);
            drawRegion(g, cells[col], tracker, gapFillMode, false);

        }

        if (!hideOneTrackerAboutToFadeWhenLobbyOpen) {
            for (int idx = 0; idx < activeCards.size(); idx++) {
                Tracker current;
                if ((current = (Tracker)activeCards.elementAt(idx)).visible) {
                    g.drawImage(buttonImages[0], current.column, current.row + 0, Graphics.TOP | Graphics.LEFT);
                    drawCard(g, current, 3 + current.pending, current.column + 16,
                        current.row + 3 + (arrowMarker.arrowOffsets[clueIconSprite.frames[1]] >> 1) + 0, false);
                    // Flash during the second half of each remaining second.
                    if ((current.remaining > 0L) && ((current.remaining % 1000L) > 500L)) {
                        g.drawImage(flashImage, current.column, current.row + 0, Graphics.VCENTER
                            | Graphics.HCENTER);
                    }
                }
            }

            // Scroll arrows when more than three trackers are active.
            if (activeCards.size() > 3) {
                arrowSprite2.draw(g, screenWidth - 2, 2, 0, Graphics.TOP | Graphics.RIGHT);
                arrowSprite2.draw(g, screenWidth - 2, 6 + ((Tracker)activeCards.elementAt(0)).count * 3
                    + arrowSprite2.bases[0] - 4, 1, Graphics.TOP | Graphics.RIGHT);
            }
        }

        // Banner at the bottom with a moving highlight.
        try {
            g.drawImage(bannerBackImage, screenWidth >> 1, screenHeight2, Graphics.BOTTOM | Graphics.HCENTER);
            // The highlight window is one eighth of the banner width.
            int ekgFillWidth = (bannerImage.getWidth() >> 3);
            // The window starts at the banner's left edge and slides right by highlightIndex.
            g.setClip((screenWidth >> 1) - (bannerImage.getWidth() >> 1) + highlightIndex, 0, ekgFillWidth,
                screenHeight2);
            g.drawImage(bannerImage, screenWidth >> 1, screenHeight2, Graphics.BOTTOM | Graphics.HCENTER);

            highlightIndex += 2;
            // Wrapping at width + window lets the window leave the right edge before restarting. A
            // 160 px banner has a 20 px window and wraps at 180, moving 2 px per frame.
            highlightIndex %= bannerImage.getWidth() + ekgFillWidth;

            // Restores the full clip so later drawing is not confined to the highlight window.
            g.setClip(0, 0, screenWidth, screenHeight);
            if (animating3) {
                cursorSprite.draw(g, screenWidth >> 1, screenHeight2, 0, Graphics.BOTTOM | Graphics.HCENTER);
            }

            ekgFont.drawText(g, formatTime((int)tick), 100, 323, Graphics.TOP | Graphics.LEFT);
        } catch (Exception e) {
        }

        // The selected cell is drawn last, over everything, in mode 1 with large pieces.
        if (selectedCell != null) {
            g.setColor(0x000000);
            g.fillRect(selectedCell.x, selectedCell.y, selectedCell.width, selectedCell.height);
            drawRegion(g, selectedCell, tracker, 1, true);

        }

    }

    private void drawRegion(Graphics g, Cell cell, Tracker tracker, int gapFillMode, boolean gradedSpace) {
        // Mode 1 frames only the selected cell; any negative mode draws no frame.
        if ((gapFillMode >= 0) && (cell.equals(selectedCell) || (gapFillMode != 1))) {
            drawFrame(g, borderSprites[gapFillMode], cell.x, cell.y, cell.width, cell.height,
                true);
        }

        for (int i = 0; i < cell.trackers.length; i++) {
            // A negative slot marks an empty position, which is skipped.
            if (cell.trackers[i].slot >= 0) {
                int x = cell.trackers[i].start;
                int y = cell.trackers[i].lap;
                int cardtype = cell.trackers[i].index;
                int suit2 = cell.trackers[i].slot;
                boolean effectedBoard = false;

                if (tracker != null) {
                    // Pieces matching the selected tracker get highlighted.
                    if ((cell.trackers[i].timer || gradedSpace)
                        && ((cardtype == tracker.index) || ((tracker.type != 9) && (tracker.type != 8) && (cardtype == tracker.start)))) {
                        effectedBoard = true;
                    }
                }

                // A transitioning piece takes precedence. A timed piece needs a frame below
                // limits[0]. Other pieces appear only in the large view.
                if (cell.trackers[i].remaining) {
                    piecesTransitionSprite.draw(g, x, y, suit2, cardtype, Graphics.VCENTER | Graphics.HCENTER);
                } else if (cell.trackers[i].timer && (suit2 < arrowMarker.limits[0])) {
                    arrowMarker.draw(g, x, y, suit2, cardtype, Graphics.VCENTER | Graphics.HCENTER);
                } else if (gradedSpace) {
                    largePiecesSprite.draw(g, x, y, suit2, cardtype, Graphics.VCENTER | Graphics.HCENTER);
                }

                // The piece under the cursor is framed only in the large view and only in the cell
                // whose menu index is selected; transitioning pieces are never framed.
                if ((cell.trackers[i].remaining == false)
                    && ((effectedBoard == true) || (gradedSpace
                        && (cancelItem.selectedIndex == cell.menuIndex && selectedPiece == i)))) {
                    activeFrame.draw(g, x, y, suit2, cardtype, Graphics.VCENTER | Graphics.HCENTER);
                }
            }
        }
    }

    private void drawStatusPanel(Graphics g, MenuItem p) {
        int gfs = p.selectedIndex;

        // White fills the gap between a short header and the bottom of the area.
        if (p.header != null) {
            if (p.header.getHeight() < screenHeight2) {
                g.setColor(0xFFFFFF);
                g.fillRect(0, p.header.getHeight(), screenWidth, screenHeight2 - p.header.getHeight());
            }
        }

        int x = 39;
        // Three tabs at y 65, each placed 24 px after the previous tab's width.
        for (int i = 0; i < 3; i++) {
            barRight.draw(g, x, 65, 1, i, Graphics.TOP | Graphics.LEFT);
            x += (barRight.width(0, i)) + 24;
        }

        // Labels and bars align with the right edge of the first tab.
        int area_label_left = 39 + barRight.width(0, 0);
        int _status_left = 132 + (rowSpacing >> 1);
        int barX[] = new int[5];
        for (int i = 0; i < 5; i++) {
            barX[i] = _status_left;
            _status_left += (rowSpacing << 1) + (rowSpacing >> 1);
        }

        // Status bars
        int y = 132 + (rowSpacing >> 1);
        for (int i = 0; i < 5; i++) {
            labelFont.drawText(g, GameCanvas.strings[78 + i],
                area_label_left,
                y,
                Graphics.LEFT | Graphics.VCENTER);
            // Underline labels with an empty list.
            if (candidateLists[i].size() == 0) {
                g.setColor(0x000000);
                g.fillRect(area_label_left, y + 0, labelFont.measure(GameCanvas.strings[78 + i]), 2);
            }
            int _status_to = y + rowSpacing;
            // The bar is skipped only when the row has neither a card nor candidates.
            if (!((cards[i] == null) && (candidateLists[i].size() == 0))) {
                // background bar
                barLeft.draw(g,
                    area_label_left, _status_to + 0,
                    0,
                    Graphics.LEFT | Graphics.VCENTER);

                // Five fill cells with 2 px gaps, four gaps being 8 px, are centred under the bar.
                int tx = area_label_left + (barLeft.width(0, 0) >> 1)
                    - ((barFill.width(0, 0) * 5 + 8) >> 1);

                for (int k = 0; k < 5; k++) {
                    // Row i shows 5 - i filled cells: five in the first row, one in the last.
                    if (k < (5 - i))
                    {
                        barFill.draw(g, tx, _status_to + 0, 1, Graphics.LEFT | Graphics.VCENTER);
                    } else {
                        barFill.draw(g, tx, _status_to + 0, 0, Graphics.LEFT | Graphics.VCENTER);
                    }
                    tx += barFill.width(0, 0) + 2;
                }

                // Foreground bar clipped to the card's progress, with its remaining time.
                if (cards[i] != null) {
                    int _status_tom = cards[i].percentDone(tick);
                    // The foreground width is mapOffset scaled by the card's percentage through
                    // the fixed-point helpers.
                    g.setClip(area_label_left, 0, GameCanvas.fromFixed8(GameCanvas.mulFixed(mapOffset,
                        GameCanvas.toFixed8(_status_tom))),
                        screenHeight2);
                    barLeft.draw(g, area_label_left, _status_to + 0, 1, Graphics.LEFT | Graphics.VCENTER);
                    // Restores the clip for the remaining rows.
                    g.setClip(0, 0, screenWidth, screenHeight2);

                    captionFont.drawText(g, formatTime((int)(cards[i].duration - tick)),
                        area_label_left + (columnWidth >> 1), _status_to + 0, Graphics.VCENTER
                        | Graphics.HCENTER);
                }
            }
            y = _status_to + (rowSpacing + ((barLeft.height(0, 0)) >> 1));
        }

        for (int i = 0; i < 3; i++) {
            barRight.draw(g, tabs[i].getX(), tabs[i].getY(), i, Graphics.TOP | Graphics.LEFT);
        }
        // Redraw the selected tab on top.
        if (gfs != -1 && tabOrder[gfs] != -1) {
            barRight.draw(g, tabs[tabOrder[gfs]].getX(), tabs[tabOrder[gfs]].getY(), tabOrder[gfs],
                Graphics.TOP | Graphics.LEFT);
        }
        // Locks are drawn last so they also cover the redrawn selected tab.
        for (int i = 0; i < 3; i++) {
            if (!tabs[i].unlocked) {
                g.drawImage(lockImage, tabs[i].getX(), tabs[i].getY(), Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    /**
     * Draws the scrolling list of trackers.
     */
    private void drawListPanel(Graphics g, MenuItem p) {
        int gfs = p.selectedIndex;

        int cs = tileImages[0].getWidth();
        boardBarRowBg.getWidth();

        g.setColor(0xffffff);
        g.fillRect(0, 0, screenWidth, screenHeight2);

        // The header scrolls with the list.
        g.drawImage(p.header, 0, scrollY, Graphics.TOP | Graphics.LEFT);

        for (int y = scrollY + p.header.getHeight(); y < screenHeight2; y += boardBarRowBg.getHeight()) {
            g.drawImage(boardBarRowBg, 0, y, Graphics.TOP | Graphics.LEFT);
        }

        // Move icons are clipped to the row width.
        g.setClip(0, 0, boardBarRowBg.getWidth() + 0, screenHeight2);
        int y = scrollY + 4;
        for (int i = 0; i < allMoves.size(); i++) {
            Tracker tracker = (Tracker)allMoves.elementAt(i);
            g.drawImage(buttonImages[0], tracker.column + 0, tracker.row + y, Graphics.TOP | Graphics.LEFT);
            // Only the last move gets its icons.
            if (i == allMoves.size() - 1) {
                drawCard(
                    g,
                    tracker,
                    3,
                    tracker.column + 16 + 0,
                    tracker.row + 3 + (arrowMarker.arrowOffsets[clueIconSprite.frames[1]] >> 1) + y,
                    false);
            }
        }
        g.setClip(0, 0, screenWidth, screenHeight2); // reset clip
        for (int i = scrollY + p.header.getHeight(); i < screenHeight2; i += tileImages[0].getHeight()) {
            g.drawImage(tileImages[0], 24, i, Graphics.TOP | Graphics.LEFT);
            g.drawImage(tileImages[0], 24 + cs + 0, i, Graphics.TOP | Graphics.LEFT);
        }

        // Set when a tracker reaches below the visible area.
        int actualListHeight = 0;
        int onRows = 0;
        for (int i = 0; i < trackers.size(); i++) {
            Tracker t;
            if ((t = (Tracker)trackers.elementAt(i)).visible) {
                // In-progress trackers use tile 3, then enabled ones use 1 and finished ones use
                // 2. A complete tracker that is neither gets no tile.
                if (t.percentDone(tick) < 100) {
                    g.drawImage(tileImages[3], t.column + 0, t.row, Graphics.TOP | Graphics.LEFT);
                } else if (t.enabled) {
                    g.drawImage(tileImages[1], t.column + 0, t.row, Graphics.TOP
                        | Graphics.LEFT);
                } else if (t.finished) {
                    g.drawImage(tileImages[2], t.column + 0, t.row, Graphics.TOP
                        | Graphics.LEFT);
                }
                // Draws 5 - kind dots; a kind of 5 or more draws none.
                for (int j = 0; j < 5 - t.kind; j++) {
                    boardBarDot.draw(g, t.column + 0,
                        t.row, j, Graphics.TOP | Graphics.LEFT);
                }

                drawCard(
                    g,
                    t,
                    3,
                    t.column + 8 + (t.count >> 1) + 0,
                    t.row + (t.count >> 1),
                    true);
                if (t.row + t.count > screenHeight2) {
                    actualListHeight = 1;
                }
            }
        }

        // The selection indexes trackers directly and must be below trackers.size().
        if (gfs >= 0) {
            Tracker tracker = (Tracker)trackers.elementAt(gfs);
            g.drawImage(
                highlightImage,
                tracker.column + (tracker.slot >> 1) + 0,
                tracker.row + (tracker.count >> 1),
                Graphics.VCENTER | Graphics.HCENTER);
        }

        // Completed trackers flash only outside a game.
        if (!inGame) {
            for (int i = 0; i < trackers.size(); i++) {
                Tracker t;
                if ((t = (Tracker)trackers.elementAt(i)).percentDone(tick) >= 100) {
                    if (t.remaining > 0) {
                        g.drawImage(flashImage, t.column + 0, t.row, Graphics.VCENTER | Graphics.HCENTER);
                    }
                }
            }
        }

        // draw ^
        if (scrollY != 0) {
            arrowSprite.draw(g, screenWidth - 2, 2, 0, 0, Graphics.TOP | Graphics.RIGHT);
        }
        // draw v
        {
            if (actualListHeight != 0) {
                int arrY = screenHeight2 - 2;
                // The arrow is raised above the layout base while an item has focus.
                if (p.focusIndex != -1) {
                    arrY -= Tracker.layout.bases[0];
                }
                arrowSprite.draw(g, screenWidth - 2, arrY, 0, 1, Graphics.BOTTOM | Graphics.RIGHT);
            }
        }
    }

    /**
     * Draws a tracker's three icons, each revealed once its progress passes 33, 66 and 100.
     */
    private void drawCard(Graphics g, Tracker t, int gapFillMode, int column, int row, boolean progBar) {
        int moveCol = column;
        int moveRow = row;

        // Icons are laid out left to right with a progress bar, otherwise top to bottom.
        int step = 0;
        int stage = 0;
        int r = t.percentDone(tick);

        if (progBar) {
            // With a bar, three icons share the tile width minus 8 px.
            step = (tileImages[0].getWidth() - 8) / 3;
            if (r < 100) {
                int x = g.getClipX();
                int y = g.getClipY();
                int w = g.getClipWidth();
                int h = g.getClipHeight();
                int z = fillImage.getWidth() + 10;
                // e is the part not yet done, and the clip shows only that part. With a 50 px
                // fill, z is 60; at 25 percent, e is 45, so the clip starts 15 px in. clipRect
                // intersects with the caller's clip.
                int e = z - (r * z) / 100;
                g.clipRect(t.column + z - e, t.row, e, fillImage.getHeight());
                g.drawImage(fillImage, t.column, t.row, Graphics.TOP | Graphics.LEFT);
                // Restores the saved clip so the icons are not cut off.
                g.setClip(x, y, w, h);
            }
        } else {
            // Without a bar, the icons use frame 1 and are stacked 21 px apart.
            stage = 1;
            step = 21;
        }

        // Below 33, icon 4 is shown as a placeholder.
        if (r >= 33)
        {
            arrowMarker.draw(g, moveCol, moveRow, stage, t.index, Graphics.VCENTER | Graphics.HCENTER);
        } else {
            clueIconSprite.drawIcon(g, moveCol, moveRow, stage, 0, 4, Graphics.VCENTER | Graphics.HCENTER);
        }

        if (progBar) {
            moveCol += step;
        } else {
            moveRow += step;
        }

        if (r >= 66) {
            // Types outside 0 to 9 keep icon 4.
            int fontType = 4;
            switch (t.type) {
            case 0:
            case 1:
            case 4:
            case 5:
                fontType = 0;
                break;
            case 2:
            case 3:
            case 6:
            case 7:
                fontType = 1;
                break;
            case 8:
            case 9:
                fontType = 2;
                break;
            }
            clueIconSprite.drawIcon(g, moveCol, moveRow, stage, 0, fontType, Graphics.VCENTER | Graphics.HCENTER);
            // An extra overlay icon 3 goes on types 4 to 7 and 8, but not 9.
            if ((t.type >= 4 && t.type <= 7) || t.type == 8) {
                clueIconSprite.drawIcon(g, moveCol, moveRow, stage, 0, 3, Graphics.VCENTER | Graphics.HCENTER);
            }
            if (t.type >= 0 && t.type <= 3) {
                String s = "?";
                // A lap of 0 or less shows "?".
                if (t.lap > 0) {
                    s = Integer.toString(t.lap);
                }
                captionFont.drawText(g, s, moveCol, moveRow, Graphics.VCENTER | Graphics.HCENTER);
            }
        } else {
            clueIconSprite.drawIcon(g, moveCol, moveRow, stage, 0, 4, Graphics.VCENTER | Graphics.HCENTER);
        }

        if (progBar) {
            moveCol += step;
        } else {
            moveRow += step;
        }

        if (r >= 100) {
            switch (t.type) {
            default:
                arrowMarker.draw(g, moveCol, moveRow, stage, t.start, Graphics.VCENTER | Graphics.HCENTER);
                break;
            case 8:
            case 9:
                // Types 8 and 9 show a frame in the given fill mode, sized to the marker frame,
                // instead of a marker. borderSprites must hold that mode.
                int size = arrowMarker.width(stage, t.start);
                drawFrame(g, borderSprites[gapFillMode],
                    moveCol - (size >> 1), moveRow - (size >> 1), size, size, false);
                break;
            }
        } else {
            clueIconSprite.drawIcon(g, moveCol, moveRow, stage, 0, 4, Graphics.VCENTER | Graphics.HCENTER);
        }
    }
}
