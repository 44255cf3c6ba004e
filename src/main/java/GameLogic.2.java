import java.util.Stack;
import java.util.Vector;
import javax.microedition.lcdui.Image;

public final class GameLogic implements ScreenCallback {

    public GameCanvas  game;
    // menu fields
    public MenuItem    currentItem;
    public MenuItem    lastItem;
    public Stack       history;
    public String      title;
    public String      title2;
    //
    public int         screenWidth;
    public int         screenHeight;
    public int         screenHeight2;
    public int         cellWidth;
    public int         cellHeight;
    public int         lineSpacing;
    public int         cellY;
    public int         gap;
    public int         pageIndex;
    public int         animStep;
    public int         rowIndex;
    public int         colIndex;
    public int         menuOffset;
    //
    public int         scrollY;
    public int         maxLevel;
    public int         columns;
    public int         cellCount;
    public int         caretPos;
    public int         caretIndex;
    public int         textX;
    public int         textY;
    public int         textWidth;
    public int         boxHeight;
    public int         selectedSlot;
    public int         chartX;
    public int         scrollTarget;
    public int[]       argIndices;
    public int[]       hintPositions;
    public int[]       offsets;
    //
    public String      text;
    public Tracker[]   cards;
    public boolean[]   slotFree;
    public boolean     inGame;
    //
    public boolean     dirty;
    public boolean     animating;
    public boolean     confirmed;
    public boolean     animating2;
    public boolean     inTextEntry;
    //
    public long        startTime;
    public long        lastTick;
    public long        currentTime;
    // fonts
    public BitmapFont  font;
    public BitmapFont  headerFont;
    public BitmapFont  baseFont;
    public BitmapFont  bodyFont;
    // menu definitions
    public MenuItem    mainMenu;
    public MenuItem    backItem;
    public MenuItem    boardMenu;
    public MenuItem    backItem2;
    public MenuItem    backItem3;
    public MenuItem    exitMenu;
    public MenuItem    creditsItem;
    public MenuItem    emptyItem;
    public MenuItem    introScreen;
    public MenuItem    cancelItem;
    //
    public Image       backgroundImage;
    public Image       headerImage;
    public Image       boardImage;
    public Image[]     tileImages;
    public Image[]     buttonImages;
    public SoftKeys    inputBox;
    public SoftKeys    cursorSprite2;
    public SoftKeys    highlightSprite;
    public SoftKeys    arrowSprite2;
    public Vector      entries;
    public Vector      activeCards;
    public Vector      allMoves;
    public Vector      eventQueue;
    public Cell[]      cells;
    public int[][]     gridCosts;

    // Makes the given item the current one and lays it out for display
    private void showItem(MenuItem menuItem, boolean resetSelection) {
        // The outgoing item goes onto the history stack before currentItem is overwritten; doing
        // this later would push the new item instead of the one to return to.
        if (this.currentItem != null) {
            this.history.push(this.currentItem);
        }

        // set up the timer
        this.game.timeoutAt = System.currentTimeMillis() + 0L;

        if (this.currentItem != null) {
            // drop the previous item's background
            this.currentItem.background = null;
        }

        // this is the new focused item
        this.currentItem = menuItem;

        // The cancel and empty items get no extra handling at this point.
        if (this.currentItem.equals(this.cancelItem)) {
        } else if (this.currentItem.equals(this.emptyItem)) {
        }

        // clear the selection
        if (resetSelection) {
            // A reset request always clears the selection; without one, only type 11 items keep
            // theirs.
            this.currentItem.selected = -1;
        }

        // only items of type 11 keep their selection
        if (menuItem.type != 11) {
            this.currentItem.selected = -1;
        }

        // titles are uppercase, except for this one
        if (this.currentItem.title != null && !this.currentItem.title.equals(GameCanvas.strings[6])) {
            this.currentItem.title = this.currentItem.title.toUpperCase();
        }

        // reset values for the item
        this.scrollY = 0;
        this.maxLevel = 0;
        this.game.pointerActive = false;

        // update the background image
        if (menuItem.backgroundName == null) {
            menuItem.background = this.backgroundImage;

        } else if (menuItem.backgroundName != null) {
            // this.title holds the background name of the last item shown, so an image is loaded
            // only when the name changes; the null check keeps compareTo off a null receiver.
            if (this.title == null || menuItem.backgroundName.compareTo(this.title) != 0) {
                menuItem.background = GameCanvas.loadImage(menuItem.backgroundName);
            }
        }

        // cache the background image name
        this.title = menuItem.backgroundName;

        // update some menus
        if (menuItem.equals(this.boardMenu) || menuItem.equals(this.backItem2)) {
            // Each on/off setting is mirrored as 1 or 0 into both menus; backItem2 starts at index
            // 1, so its first entry is left as it is.
            this.boardMenu.items[0].value = this.game.hintsEnabled ? 1 : 0;
            this.boardMenu.items[1].value = this.game.soundEnabled ? 1 : 0;
            this.boardMenu.items[2].value = this.game.effectsEnabled ? 1 : 0;
            this.boardMenu.items[3].value = this.game.animationsEnabled ? 1 : 0;
            this.boardMenu.items[4].value = this.game.tutorialEnabled ? 1 : 0;
            this.backItem2.items[1].value = this.game.soundEnabled ? 1 : 0;
            this.backItem2.items[2].value = this.game.effectsEnabled ? 1 : 0;
            this.backItem2.items[3].value = this.game.animationsEnabled ? 1 : 0;
            this.backItem2.items[4].value = this.game.tutorialEnabled ? 1 : 0;

        } else if (menuItem.equals(this.creditsItem)) {
            // The bonus text (strings[48]) shows only outside a game and with the bonus enabled.
            if (!this.game.bonusEnabled || this.inGame) {
                this.creditsItem.texts[0] = GameCanvas.strings[49];

            } else {
                this.creditsItem.texts[0] = GameCanvas.strings[48];
            }

        } else if (menuItem.equals(this.backItem)) {
            this.game.timeoutAt = System.currentTimeMillis() + 0L;

        } else if (menuItem.equals(this.introScreen) || menuItem.equals(this.emptyItem)) {
            // Inside a game the back index is -1, otherwise 0.
            menuItem.backIndex = this.inGame ? -1 : 0;
        }

        // fit the title to the screen width
        if (menuItem.title != null) {
            // The width is reduced by 4 so wrapped text stays inside the screen edges.
            char[] wrapped = this.headerFont.wrap(menuItem.title, this.screenWidth - 4);
            menuItem.title = new String(wrapped);
        }

        // prepare the caption
        if (menuItem.caption != null) {
            char[] wrapped = menuItem.font.wrap(menuItem.caption, this.screenWidth - 4);
            menuItem.caption = new String(wrapped);
        }

        // prepare the menu
        if (menuItem.type == 0) {
            int maxWidth = 0;
            // update the menu item
            menuItem.visibleCount = 0;
            // measure the inner labels
            for (int index = 0; index < menuItem.texts.length; index++) {
                // The loop runs over texts.length but indexes items, so items needs at least as
                // many entries; the first character of each label is left out of the width and
                // must exist, or substring throws.
                menuItem.items[index].width =
                        this.baseFont.stringWidth(menuItem.items[index].label.toUpperCase().substring(1));
                menuItem.items[index].width += this.highlightSprite.frameWidths[0];
                menuItem.items[index].height = this.baseFont.lineHeight;
                // Hidden items are still measured but count toward neither visibleCount nor
                // maxItemWidth.
                if (!menuItem.items[index].hidden) {
                    menuItem.visibleCount++;
                    // room for the value indicator
                    if (menuItem.items[index].value >= 0) {
                        // Only items with a value of 0 or more get room for the value indicator.
                        menuItem.items[index].width += this.gap + 4;
                    }
                    maxWidth = Math.max(menuItem.items[index].width, maxWidth);
                }
            }
            menuItem.maxItemWidth = maxWidth;

            int top = this.cellWidth;
            // update some menus' data
            if (menuItem.equals(this.mainMenu)) {
                this.headerImage = GameCanvas.loadImage("title.png");
                this.boardImage = GameCanvas.loadImage("title_shing.png");
                this.resetCounters();
                this.inTextEntry = false;
            } else {
                this.headerImage = null;
                this.boardImage = null;
            }
            // fit the rows into the available height and position them
            this.animStep = (this.screenHeight - top - 4) / this.lineSpacing;
            int rowCount = menuItem.visibleCount;
            int availableHeight = this.screenHeight - top;
            if (rowCount > this.animStep) {
                this.animStep = (this.screenHeight - top) / this.lineSpacing;
                rowCount = this.animStep;
            }

            // update the item environment
            menuItem.topY = top +
                                 (availableHeight >> 1) -
                                 ((0 + rowCount * this.lineSpacing) >> 1) +
                                 (this.lineSpacing >> 1);

            menuItem.centerX = this.screenWidth / 2;
            if (menuItem.equals(this.mainMenu)) {
                // The main menu is centered at nine tenths of the screen width instead of the
                // middle.
                menuItem.centerX = this.screenWidth - this.screenWidth / 10;
            }
            for (int itemY = menuItem.topY, index = 0; index < menuItem.items.length;
                 index++) {
                menuItem.items[index].y = itemY;
                switch (menuItem.alignment) {
                case 0:
                    // In centered layout, items with a value share the left edge of the widest
                    // item so their indicators line up; the others are centered on their own
                    // width.
                    if (menuItem.items[index].value >= 0) {
                        menuItem.items[index].x = menuItem.centerX - menuItem.maxItemWidth / 2;
                    } else {
                        menuItem.items[index].x = menuItem.centerX - menuItem.items[index].width / 2;
                    }
                    break;
                case 1:
                    // Alignment 1 puts the left edge on centerX and alignment 2 puts the right
                    // edge there.
                    menuItem.items[index].x = menuItem.centerX;
                    break;
                case 2:
                    menuItem.items[index].x = menuItem.centerX - menuItem.items[index].width;
                    break;
                }
                // A hidden item gets the same y as the next visible one and takes no vertical
                // space.
                if (!menuItem.items[index].hidden) {
                    itemY += this.lineSpacing;
                }
            }

        } else if (menuItem.type == 1 || menuItem.type == 4 || menuItem.type == 5 ||
                   menuItem.type == 10) {
            this.pageIndex = 0;
            this.colIndex = -1;
            // The difficulty is read before a value of 4 is reset to 0 below, and only the type 5
            // result uses it.
            int difficulty = this.game.difficultyIndex;

            if (menuItem.type == 4) {
                if (this.game.difficultyIndex == 4) {
                    this.game.difficultyIndex = 0;
                }
                for (int level = 0; level < 4; level++) {
                    int hours = 0;
                    int seconds = 0;
                    int minutes = 0;
                    int total = 0;
                    String line = "";

                    for (int rank = 0; rank < 4; rank++) {
                        total = 0;
                        // Scores are in seconds; missing ranks show as 00:00:00. For example, 3725
                        // becomes 01:02:05.
                        if (rank < this.game.highScores[level].size()) {
                            total = ((Integer)this.game.highScores[level].elementAt(rank))
                                             .intValue();
                        }
                        seconds = total % 60;
                        minutes = (total / 60) % 60;
                        hours = (total / 60) / 60;
                        // The best time is bracketed and followed by "||"; ranks 2 to 4 get "n. "
                        // prefixes with "|" between them and none after the last.
                        if (rank == 0) {
                            line = line + "[";
                        } else {
                            line = line + Integer.toString(rank + 1) + ". ";
                        }
                        line = line + padNumber(hours, 2) + ":";
                        line = line + padNumber(minutes, 2) + ":";
                        line = line + padNumber(seconds, 2);
                        if (rank == 0) {
                            line = line + "]||";
                        } else if (rank < 3) {
                            line = line + "|";
                        }
                    }
                    menuItem.texts[level] = line;
                }
                menuItem.caption = GameCanvas.strings[61];
                menuItem.body = menuItem.texts[0];
            } else if (menuItem.type == 5) {
                String result = GameCanvas.strings[60];
                // Each call fills the next placeholder: difficulty name, then time, then grade.
                result = GameCanvas.formatPlaceholder(result, GameCanvas.strings[61 + difficulty]);
                result = GameCanvas.formatPlaceholder(result, formatTime((int)this.currentTime));
                int grade = 0;
                // currentTime is in milliseconds; the grade works in whole seconds.
                int seconds = (int)(this.currentTime / 1000L);
                // Row 0 is skipped, and the grade is the highest row whose limit for this
                // difficulty is at least the elapsed seconds; it stays 0 when none is.
                for (int row = 1; row < this.gridCosts.length; row++) {
                    if (this.gridCosts[row][difficulty] >= seconds) {
                        grade = row;
                    }
                }
                result = GameCanvas.formatPlaceholder(result,
                                                      GameCanvas.strings[73 + grade]);
                menuItem.body = result;
            } else {
                menuItem.body = menuItem.texts[0];
            }
            char[] wrapped;
            // The box leaves cellY on both sides plus 12 pixels, and the wrap width takes off
            // another 12.
            int itemWidth = this.screenWidth - (this.cellY << 1) - 8 - 4;
            int itemHeight = this.screenHeight - this.headerFont.lineHeight - 4 -
                         this.game.softKeys.frameHeights[0];
            wrapped = this.bodyFont.wrap(menuItem.body, itemWidth - 4 - 8);
            this.game.tickIntro();

            menuItem.body = new String(wrapped);
            if (menuItem.type == 2) {
                itemWidth = this.bodyFont.measure(menuItem.body) + (0) + 4 + 4;
                itemHeight = this.bodyFont.measureLines(wrapped) + (0) + 4 + 4;
            }
            menuItem.boxWidth = itemWidth;
            menuItem.boxHeight = itemHeight;
            this.game.tickIntro();
            this.bodyFont.measure(menuItem.body);
            this.game.tickIntro();

            int top = this.cellWidth;
            int textHeight = this.screenHeight - top - 4;
            // High score and type 10 pages reserve two header lines above the text.
            if (menuItem.type == 10 || menuItem.type == 4) {
                textHeight -= this.headerFont.lineHeight * 2;
            }
            layoutText(this.bodyFont, menuItem.body, textHeight);
            this.game.tickIntro();

        } else if (menuItem.type == 7) {
            this.currentItem.selected = -1;

            int rowHeight = buttonImages[0].getHeight();
            int rowY = 4 + this.arrowSprite2.frameHeights[0];
            // order the list by place
            if (this.inGame) {
                // At least three trackers must be present or elementAt throws; only these three
                // are kept, reordered by place 0, 1, 2.
                Tracker tracker1 = (Tracker)this.activeCards.elementAt(0);
                Tracker tracker2 = (Tracker)this.activeCards.elementAt(1);
                Tracker tracker3 = (Tracker)this.activeCards.elementAt(2);
                this.activeCards.removeAllElements();
                if (tracker1.place == 0) {
                    this.activeCards.addElement(tracker1);
                    if (tracker2.place == 1) {
                        this.activeCards.addElement(tracker2);
                        this.activeCards.addElement(tracker3);
                    } else {
                        this.activeCards.addElement(tracker3);
                        this.activeCards.addElement(tracker2);
                    }
                } else if (tracker2.place == 0) {
                    this.activeCards.addElement(tracker2);
                    if (tracker1.place == 1) {
                        this.activeCards.addElement(tracker1);
                        this.activeCards.addElement(tracker3);
                    } else {
                        this.activeCards.addElement(tracker3);
                        this.activeCards.addElement(tracker1);
                    }
                } else if (tracker3.place == 0) {
                    this.activeCards.addElement(tracker3);
                    if (tracker1.place == 1) {
                        this.activeCards.addElement(tracker1);
                        this.activeCards.addElement(tracker2);
                    } else {
                        this.activeCards.addElement(tracker2);
                        this.activeCards.addElement(tracker1);
                    }
                }
            }
            // position player stats
            for (int index = 0; index < this.activeCards.size(); index++) {
                Tracker tracker = (Tracker)this.activeCards.elementAt(index);
                // Trackers start at the right screen edge; each row overlaps the previous one by 2
                // pixels.
                tracker.x = this.screenWidth;
                tracker.y = rowY;
                rowY += (rowHeight - 2);
            }
            // position board
            for (int index = 0; index < this.cellCount * this.columns; index++) {
                this.cells[index].layout();
            }
            this.layoutPieces(2);

        } else if (menuItem.type == 8) {
            // move finished entries to the end
            for (int index = this.entries.size() - 1; index >= 0; index--) {
                Tracker entry = (Tracker)this.entries.elementAt(index);
                entry.update();
                if (entry.finished) {
                    this.entries.removeElementAt(index);
                    this.entries.addElement(entry);
                }
            }
            // scroll the content
            int selectedRow = menuItem.selected >> 1;
            int tileHeight = this.tileImages[0].getHeight();
            int headerHeight = menuItem.background.getHeight();
            int listHeight = (this.entries.size() >> 1) * tileHeight;
            int visibleRows = (this.screenHeight2 - headerHeight) / tileHeight;

            // Scrolling happens only when the list does not fit; the selected row is kept near the
            // middle, clamped so the list cannot scroll more than two tiles past its end.
            if (listHeight + headerHeight + tileHeight > this.screenHeight2) {
                if (selectedRow > (visibleRows >> 1)) {
                    this.scrollY = -((selectedRow - (visibleRows >> 1)) * tileHeight);
                    this.scrollY =
                            Math.max(this.scrollY,
                                     -(listHeight + headerHeight - this.screenHeight2 + (tileHeight << 1)));
                } else {
                    this.scrollY = 0;
                }
            } else {
                this.scrollY = 0;
            }
            // bullets
            this.allMoves.removeAllElements();
            for (int index = 0; index < this.activeCards.size(); index++) {
                Tracker move = (Tracker)this.activeCards.elementAt(index);
                // Each entry is copied, so changing selection and size here leaves activeCards
                // untouched.
                move = move.copy();
                move.selected = false;
                move.width = buttonImages[0].getWidth();
                move.height = buttonImages[0].getHeight();
                this.allMoves.addElement(move);
            }

        } else {
            if (menuItem.type == 9) {
            } else if (menuItem.type == 11) {
                // When the bonus entry is hidden, selection starts on item 1, whose text is
                // strings[65]; on item 0 the text follows the current difficulty.
                menuItem.items[0].hidden = !this.game.bonusEnabled;
                menuItem.selected = 0;
                if (menuItem.items[0].hidden) {
                    menuItem.selected = 1;
                }
                if (menuItem.selected > 0) {
                    menuItem.body = GameCanvas.strings[65 + menuItem.selected - 1];
                } else {
                    menuItem.body = GameCanvas.strings[65 + this.game.difficultyIndex];
                }
                // Each page is half a screen wide, and the scroll target starts equal to the
                // position.
                this.chartX = this.currentItem.selected * (this.screenWidth >> 1);
                this.scrollTarget = this.chartX;
            }
        }
    }

    private void resetTimer() {
        update(System.currentTimeMillis());
    }

    // mode 0: box across the bottom of the screen, mode 1: line beside the icon
    private void showMessage(String message, int id, int mode, boolean queue) {
        // queue the message while another one is shown
        if (this.caretPos >= 0 && queue) {
            // A message with the same id already waiting is not queued again; the id is checked
            // only against the queue, not the message on screen.
            for (int index = 0; index < this.eventQueue.size(); index++) {
                PendingCall pending = (PendingCall)this.eventQueue.elementAt(index);
                if (pending.id == id) {
                    return;
                }
            }
            this.eventQueue.addElement(new PendingCall(message, id, mode));
            return;
        }
        // caretPos 0 marks a message as showing, which sends later queued calls to the queue;
        // lastTick -1 marks that no tick has passed yet.
        this.caretPos = 0;
        this.lastTick = -1L;
        this.caretIndex = id;

        int padding = this.inputBox.frameWidths[0] >> 1;
        int wrapWidth = 0;
        switch (mode) {
        case 0:
            this.textWidth = this.screenWidth - 4;
            wrapWidth = this.textWidth - (this.inputBox.frameHeights[0] << 1);
            // Mode 0 is three text lines tall plus padding above and below.
            this.boxHeight = this.font.lineHeight * 3 + (padding << 1);
            this.textX = (this.screenWidth >> 1) - (this.textWidth >> 1);
            this.textY = this.screenHeight - this.boxHeight;
            break;
        case 1:
            this.textWidth = this.screenWidth - 4;
            // A non-negative id reserves room for the icon left of the text; a negative id has no
            // icon and starts at x = 2.
            if (id >= 0) {
                this.textWidth -= (this.cursorSprite2.frameWidths[0] + (this.inputBox.frameHeights[0] >> 1));
            }
            this.textWidth -= 3;
            wrapWidth = this.textWidth - this.inputBox.frameHeights[0] - 4;
            this.boxHeight = this.cursorSprite2.frameHeights[0];
            this.textX = 2;
            if (id >= 0) {
                this.textX += (this.cursorSprite2.frameWidths[0] + 2);
            }
            this.textY = this.screenHeight - this.boxHeight + 0;
            break;
        }
        this.text = new String(this.font.wrap(message, wrapWidth));

        this.font.measure(this.text);
        this.inTextEntry = false;
    }
}
