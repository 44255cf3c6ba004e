import java.util.Random;
import java.util.Stack;
import java.util.Vector;
import javax.microedition.lcdui.Image;

/**
 * Per-frame game and menu logic, driven by the state of the current menu item.
 */
public final class GameLogic implements ScreenCallback {

    public GameCanvas game;

    public MenuItem currentItem;
    public MenuItem defaultItem;

    public Stack history;

    public String title;
    public String title2;

    public int screenWidth;
    public int screenHeight;
    public int screenHeight2;
    public int cellWidth;
    public int cellHeight;
    public int cellX;
    public int cellY;
    public int gap;
    public int pageIndex;
    public int animStep;

    public int rowIndex;
    public int colIndex;

    public int phase;

    public int scrollY;
    public int maxLevel;

    public int columns;
    public int cellCount;
    public int caretPos;
    public int dragStartX2;
    public int selectedSlot;
    public int chartX;
    public int scrollTarget;
    public int cursorX;
    public int cursorY;
    public int miniscreenY;
    public int actionType;
    public int promptState;
    public int buttonSize;
    public int buttonGap;
    public int bonusScore;
    public int codeHead;
    public int animTicks;

    public int[] argIndices;
    /**
     * One entry per card: the slot index 0 to 2 that it fills, or -1 once released.
     */
    public int[] cellStates;
    public Slot[] slots;
    public String text;
    public Tracker[] cards;

    /**
     * Indexed by slot 0 to 2, while slotBusy is indexed by card 0 to 4.
     */
    public boolean[] slotFree;
    public boolean[] slotBusy;

    public boolean inGame;
    public boolean dirty;
    public boolean animating;
    public boolean confirmed;
    public boolean animating2;
    public boolean bonusPending;
    public boolean inTextEntry;
    public boolean animating3;

    public long startTime;
    public long lastTick;
    public long deadline;
    public long currentTime;
    public long deadline2;
    public long comboStartTime;
    public long elapsedTime;
    public long deadline3;
    public long bestTime;
    public long blinkTime;
    public long hintTime;

    public BitmapFont font;

    public MenuItem mainMenu;
    public MenuItem colorMenu;
    public MenuItem endActor;
    public MenuItem emptyItem;
    public MenuItem exitMenu;
    public MenuItem cancelItem;
    public MenuItem chartScreen;

    public Marker leftAnim;
    public Marker bottomScrollBar;
    public Marker bottomAnim;
    public Image backgroundImage2;
    public Image[] tileImages;
    public Image[] buttonImages;
    public SoftKeys arrowSprite2;
    public SoftKeys barRight;

    public Random random;
    public Vector entries;
    public Vector activeCards;
    public Vector allMoves;
    public Vector eventQueue;
    /**
     * Holds cellCount times columns cells, row-major.
     */
    public Cell[] cells;
    public Cell selectedCell;
    public Checkpoint tooltip;

    public final void update(long timeMillis) {
        // Any exception ends this frame's update silently, skipping the remaining steps. startTime
        // may already have moved on.
        try {
            int deltaTime = 0;

            // frame delta, capped at 200 ms and frozen while paused
            if (this.startTime > 0L && timeMillis > this.startTime) {
                deltaTime = (int) (timeMillis - this.startTime);
                if (deltaTime > 200) {
                    deltaTime = 200;
                }

                // The long-to-int cast can wrap to a negative value on a very large gap, so
                // negatives are zeroed along with paused frames.
                if (deltaTime < 0 || this.game.paused) {
                    deltaTime = 0;
                }
            }

            // startTime is taken every frame, even when time went backwards, so the next delta is
            // measured from here.
            this.startTime = timeMillis;

            if (this.animating) {
                this.currentItem.animate();

                if (this.defaultItem.posX != this.defaultItem.targetX) {
                    // defaultItem trails currentItem by its own image width, converted with
                    // toFixed8 like posX, until it reaches its target.
                    this.defaultItem.posX = this.currentItem.posX + GameCanvas.toFixed8(-this.defaultItem.image.getWidth());
                }

                // The transition ends only when both items sit on their targets. The outgoing
                // image is then dropped.
                if (this.defaultItem.posX == this.defaultItem.targetX && this.currentItem.posX == this.currentItem.targetX) {
                    this.defaultItem.image = null;
                    this.animating = false;
                }
            }

            int state;
            switch (state = this.currentItem.state) {
                case 0:
                    if (this.currentItem.equals(this.mainMenu) && this.animTicks != 0 && !this.handleKeyPress(timeMillis)) {
                        this.showMenu(this.colorMenu);
                    }
                    break;

                case 6:
                    // Message pacing: while text is still revealing, the caret jumps to the end
                    // unless in text entry and the message gets 4000 ms. Once fully shown, the
                    // pending action runs and parseKeyPair follows. Unlike states 7 to 12, this
                    // state does not wait for the deadline.
                    if (this.caretPos >= 0 && timeMillis > this.lastTick) {
                        if (this.caretPos < this.text.length()) {
                            if (!this.inTextEntry) {
                                this.caretPos = this.text.length();
                                this.deadline = timeMillis + 4000L;
                                this.lastTick = 0L;
                            }
                        } else if (this.inGame && this.buttonSize == 0 && this.buttonGap == 0) {
                            if (this.actionType != -1) {
                                this.handleKey(this.currentItem, this.actionType);
                            }

                            this.parseKeyPair();
                        }
                    }
                    break;

                case 7: {
                    if (timeMillis > this.blinkTime) {
                        this.animating3 = !this.animating3;
                        this.blinkTime = timeMillis + 400L;
                    }

                    if (this.inGame) {
                        // deadline2 and the reminder timers use -1 for "not armed" and fire once
                        // against the game clock.
                        if (this.deadline2 != -1L && this.currentTime >= this.deadline2) {
                            this.deadline2 = -1L;
                            this.promptState = -1;
                            this.parseKeyPair();
                        }

                        // promptState 2 is consumed after one frame. promptState 3 hides the
                        // caret.
                        if (this.promptState == 2) {
                            this.promptState = -1;
                        } else if (this.promptState == 3) {
                            this.caretPos = -1;
                        }

                        if (this.caretPos >= 0 && this.currentTime > this.lastTick) {
                            if (this.caretPos < this.text.length()) {
                                if (!this.inTextEntry) {
                                    this.caretPos = this.text.length();
                                    this.deadline = timeMillis + 4000L;
                                    this.lastTick = 0L;
                                }
                            } else if (this.currentTime > this.deadline) {
                                if (this.actionType != -1) {
                                    this.handleKey(this.currentItem, this.actionType);
                                }

                                if (this.buttonSize == 0 && this.buttonGap == 0 && this.promptState == -1) {
                                    this.parseKeyPair();
                                }
                            }
                        }
                    } else if (this.game.tutorialEnabled) {
                        if (this.deadline3 != -1L && this.currentTime >= this.deadline3) {
                            // The first tutorial reminder re-arms itself every 30000 ms. The
                            // second is one-shot.
                            this.showMessage(GameCanvas.strings[159], 2, 1, true);
                            this.deadline3 = this.currentTime + 30000L;
                        }

                        if (this.bestTime != -1L && this.currentTime >= this.bestTime) {
                            this.showMessage(GameCanvas.strings[160], 2, 1, true);
                            this.bestTime = -1L;
                        }
                    }

                    int cardWidth = this.buttonImages[0].getWidth();
                    int cardHeight = this.buttonImages[0].getHeight();
                    int baseX = this.screenWidth - cardWidth;
                    // Cards stack down the right edge from y 4 plus the first sprite offset, each
                    // overlapping the previous by 2 px. For example, a 30 px card gives y steps of
                    // 28.
                    int cardY = 4 + this.arrowSprite2.offsets[0];
                    this.dirty = false;

                    for (int index = 0; index < this.activeCards.size(); ++index) {
                        Tracker card;
                        (card = (Tracker) this.activeCards.elementAt(index)).update(this.currentTime);
                        int targetX = baseX;
                        int targetY = cardY;

                        // Only the first three cards stay on screen. Later ones slide off to
                        // screenWidth and are hidden after arriving, and unselected ones are inset
                        // 7 px.
                        if (index >= 3) {
                            targetX = this.screenWidth;
                        } else if (index != this.selectedSlot) {
                            targetX = baseX + 7;
                        }

                        // Cards already at their target, or still active, are not re-animated.
                        if (card.column == targetX && card.row == targetY || card.wasActive) {
                            if (!card.wasActive && index >= 3) {
                                card.visible = false;
                            }
                        } else {
                            card.setPosition(targetX, targetY, 300L);
                        }

                        if (card.wasActive) {
                            card.visible = true;
                            this.dirty = true;
                        }

                        card.slot = cardWidth;
                        card.count = cardHeight;
                        cardY += cardHeight - 2;
                    }

                    // Removal runs backwards so indices stay valid. selectedSlot becomes -1 once
                    // the list is empty.
                    for (int index = this.activeCards.size() - 1; index >= 0; --index) {
                        Tracker card;
                        if (!(card = (Tracker) this.activeCards.elementAt(index)).wasActive && card.finished) {
                            this.activeCards.removeElementAt(index);
                        }

                        this.selectedSlot = Math.min(this.activeCards.size() - 1, this.selectedSlot);
                    }

                    for (int index = 0; index < this.cellCount * this.columns; ++index) {
                        this.cells[index].refresh(false, this.currentTime);
                    }
                    break;
                }

                case 8: {
                    if (this.inGame && this.caretPos >= 0 && this.currentTime > this.lastTick) {
                        if (this.caretPos < this.text.length()) {
                            if (!this.inTextEntry) {
                                this.caretPos = this.text.length();
                                this.deadline = timeMillis + 4000L;
                                this.lastTick = 0L;
                            }
                        } else if (this.currentTime > this.deadline) {
                            if (this.actionType != -1) {
                                this.handleKey(this.currentItem, this.actionType);
                            }

                            if (this.buttonSize == 0 && this.buttonGap == 0 && this.promptState == -1) {
                                this.parseKeyPair();
                            }
                        }
                    }

                    for (int index = this.activeCards.size() - 1; index >= 0; --index) {
                        if (!((Tracker) this.activeCards.elementAt(index)).enabled) {
                            this.activeCards.removeElementAt(index);
                        }
                    }

                    int tileHeight = this.tileImages[0].getHeight();
                    int tileWidth = this.tileImages[0].getWidth();
                    this.backgroundImage2.getWidth();
                    int moveY = 0;

                    // The newest move (highest index) is placed at y 0, and each older one sits 20
                    // px lower.
                    for (int index = this.allMoves.size() - 1; index >= 0; --index) {
                        Tracker move;
                        (move = (Tracker) this.allMoves.elementAt(index)).update(this.currentTime);
                        if (move.visible) {
                            if (!move.wasActive && !move.enabled) {
                                this.allMoves.removeElementAt(index);
                            } else if (!move.wasActive && move.row != moveY) {
                                move.setPosition(move.column, moveY, 300L);
                            }
                        } else {
                            move.visible = true;
                            move.column = this.backgroundImage2.getWidth();
                            move.row = moveY;
                            move.slot = this.buttonImages[0].getWidth();
                            move.count = this.buttonImages[0].getHeight();
                            move.setPosition(move.column - move.slot, move.row, 300L);
                        }

                        moveY += 20;
                    }

                    int entryY = this.scrollY + this.currentItem.image.getHeight();

                    // entries are laid out two per row
                    for (int index = 0; index < this.entries.size(); ++index) {
                        int entryX = 24;
                        if (index % 2 != 0) {
                            entryX = 24 + tileWidth;
                        }

                        Tracker entry;
                        (entry = (Tracker) this.entries.elementAt(index)).column = entryX;
                        entry.row = entryY;
                        entry.slot = tileWidth;
                        entry.count = tileHeight;
                        entry.visible = true;

                        if (index % 2 != 0) {
                            entryY += tileHeight;
                        }

                        // Entries are always repositioned but only updated while inside
                        // screenWidth by screenHeight2.
                        if (entryX >= 0 && entryX <= this.screenWidth && entryY >= 0 && entryY <= this.screenHeight2) {
                            entry.update(this.currentTime);
                        }
                    }
                    break;
                }

                case 9:
                    for (int index = 0; index < 3; ++index) {
                        this.slots[index].update(this.currentTime);
                    }

                    if (this.inGame && this.caretPos >= 0 && this.currentTime > this.lastTick) {
                        if (this.caretPos < this.text.length()) {
                            if (!this.inTextEntry) {
                                this.caretPos = this.text.length();
                                this.deadline = timeMillis + 4000L;
                                this.lastTick = 0L;
                            }
                        } else if (this.currentTime > this.deadline) {
                            if (this.actionType != -1) {
                                this.handleKey(this.currentItem, this.actionType);
                            }

                            if (this.buttonSize == 0 && this.buttonGap == 0 && this.promptState == -1) {
                                this.parseKeyPair();
                            }
                        }
                    }
                    break;

                case 11:
                    // The chart moves 8 px per frame toward scrollTarget and is clamped so it
                    // never passes it.
                    if (this.chartX != this.scrollTarget) {
                        int distance;
                        if ((distance = this.scrollTarget - this.chartX) <= -8) {
                            this.chartX -= 8;
                            if (this.chartX <= this.scrollTarget) {
                                this.chartX = this.scrollTarget;
                            }
                        } else if (distance >= 8) {
                            this.chartX += 8;
                            if (this.chartX >= this.scrollTarget) {
                                this.chartX = this.scrollTarget;
                            }
                        }
                    }
                    break;

                case 12:
                    for (int index = 0; index < this.cellCount * this.columns; ++index) {
                        this.cells[index].refresh(false, timeMillis);
                    }

                    if (this.inGame) {
                        if (this.caretPos >= 0 && timeMillis > this.lastTick) {
                            if (this.caretPos < this.text.length()) {
                                if (!this.inTextEntry) {
                                    this.caretPos = this.text.length();
                                    this.deadline = timeMillis + 4000L;
                                    this.lastTick = 0L;
                                }
                            } else if (timeMillis > this.deadline) {
                                if (this.actionType != -1) {
                                    this.handleKey(this.currentItem, this.actionType);
                                }

                                // A true parseKeyPair ends the game: the history is cleared,
                                // mainMenu and then colorMenu are shown, and the rest of update is
                                // skipped.
                                if (this.buttonSize == 0 && this.buttonGap == 0 && this.promptState == -1 && this.parseKeyPair()) {
                                    this.inGame = false;
                                    this.game.loopSound = false;
                                    this.history.removeAllElements();
                                    this.showMenu(this.mainMenu);
                                    this.showMenu(this.colorMenu);
                                    this.game.playSound(0);
                                    return;
                                }
                            }
                        } else if (this.caretPos == -1 && this.promptState == -1 && this.readNextChar() == 'X') {
                            this.parseKeyPair();
                        }
                    }

                    if (timeMillis >= this.hintTime && this.readNextChar() == 'X') {
                        if (this.inGame) {
                            if (this.promptState == 3) {
                                this.promptState = -1;
                                this.deadline2 = -1L;
                                if (this.cursorY != 17) {
                                    this.cursorY = 17;
                                }
                            }
                        } else {
                            // The two char constants net to adding 12 to codeHead before
                            // applyToken.
                            this.codeHead -= '[';
                            this.codeHead += 'g';
                            this.cursorX = 0;
                            this.applyToken(this.codeHead, this.argIndices, 0);
                            this.showMenu(this.exitMenu);
                        }
                    }
                    break;

                default:
                    break;
            }

            // Timers, completed cards, messages, the zoomed cell and panels are processed only in
            // states 7, 8 and 9.
            if (state == 7 || state == 8 || state == 9) {
                if (this.elapsedTime > 0L) {
                    this.elapsedTime -= (long) deltaTime;
                }

                for (int cardIndex = 0; cardIndex < 5; ++cardIndex) {
                    // cards has five entries. A card completes once when it reaches 100 percent,
                    // and slotBusy blocks repeats until the slot is released below.
                    if (this.cards[cardIndex] != null && !this.slotBusy[cardIndex] && this.cards[cardIndex].percentDone(this.currentTime) >= 100) {
                        this.slotBusy[cardIndex] = true;
                        if (this.inGame) {
                            this.cards[cardIndex].enabled = true;
                            this.activeCards.addElement(this.cards[cardIndex]);
                            Tracker moveCopy = this.cards[cardIndex].copy();
                            moveCopy.visible = false;
                            this.allMoves.addElement(moveCopy);
                            // The third card completed in a game triggers parseKeyPair.
                            ++this.miniscreenY;
                            if (this.miniscreenY == 3) {
                                this.promptState = -1;
                                this.parseKeyPair();
                            }
                        } else {
                            int[] colors;
                            (colors = new int[3])[0] = 3;
                            colors[1] = 4;
                            colors[2] = 5;
                            if (this.currentItem.state == 7) {
                                // cellStates[cardIndex] must be 0 to 2 here: it indexes colors,
                                // slotXs, slots and slotFree, and is reset to -1 once used.
                                this.showMessage(GameCanvas.strings[102], colors[this.cellStates[cardIndex]], 1, false);
                            }

                            this.updatePopup(this.cards[cardIndex].index, this.text);
                            this.pickCandidate(this.cards[cardIndex]);
                            int[] slotXs = new int[3];
                            // Slots sit left to right from x 39, each one widthOf plus 24 px after
                            // the previous. For example, widths of 50 give x 39, 113 and 187.
                            int slotX = 39;

                            for (int column = 0; column < 3; ++column) {
                                slotXs[column] = slotX;
                                slotX += this.barRight.widthOf(0, column) + 24;
                            }

                            // State 9 passes a long duration of 150 ms; the other states pass the
                            // int 1.
                            if (state != 9) {
                                this.slots[this.cellStates[cardIndex]].launch(slotXs[this.cellStates[cardIndex]], 65, 1);
                            } else {
                                this.slots[this.cellStates[cardIndex]].launch(slotXs[this.cellStates[cardIndex]], 65, 150L);
                            }

                            this.cards[cardIndex].remaining = 10000L;
                            this.slotFree[this.cellStates[cardIndex]] = true;
                            this.cellStates[cardIndex] = -1;
                            this.slotBusy[cardIndex] = false;
                            if (this.game.animationsEnabled) {
                                this.cards[cardIndex].enabled = true;
                                this.activeCards.addElement(this.cards[cardIndex]);
                                Tracker lastTracker = this.cards[cardIndex].copy();
                                lastTracker.visible = false;
                                this.allMoves.addElement(lastTracker);
                                this.layoutPieces(2);
                            }

                            if (this.game.tutorialEnabled) {
                                if (this.slotFree[0] && this.slotFree[1] && this.slotFree[2]) {
                                    // The tutorial reminder restarts 30000 ms out only when all
                                    // three slots are free.
                                    this.deadline3 = this.currentTime + 30000L;
                                }

                                ++this.bonusScore;
                                // The tutorial message fires exactly once, on the tenth
                                // completion.
                                if (this.bonusScore == 10) {
                                    this.showMessage(GameCanvas.strings[161], 2, 1, true);
                                }
                            }
                        }

                        this.cards[cardIndex] = null;
                        // The chart selection is clamped to the last entry; with no entries it
                        // becomes -1.
                        this.chartScreen.selected = Math.min(this.chartScreen.selected, this.entries.size() - 1);
                        this.saveProgress();
                    }
                }

                // The game clock freezes during a menu transition. It also advances only after the
                // card checks, so those compare against the previous frame's clock.
                if (!this.animating) {
                    this.currentTime += (long) deltaTime;
                }

                // This clears an expired message outside a game and shows the oldest queued
                // message, one per expiry.
                if ((state == 7 || state == 12) && this.caretPos >= 0 && this.currentTime > this.lastTick) {
                    if (this.caretPos < this.text.length()) {
                        if (!this.inTextEntry) {
                            this.caretPos = this.text.length();
                            this.deadline = this.currentTime + 4000L;
                            this.lastTick = 0L;
                        }
                    } else if (this.currentTime > this.deadline && !this.inGame) {
                        this.caretPos = -1;
                        this.tooltip = null;
                        if (this.eventQueue.size() > 0) {
                            PendingCall pending = (PendingCall) this.eventQueue.elementAt(0);
                            this.eventQueue.removeElementAt(0);
                            this.showMessage(pending.message, pending.kind, pending.duration, false);
                        }
                    }
                }

                // A state-9 bonus message only clears the caret and bonusPending; nothing is
                // dequeued.
                if (state == 9 && this.caretPos >= 0 && this.currentTime > this.lastTick && !this.inGame && this.bonusPending) {
                    if (this.caretPos < this.text.length()) {
                        if (!this.inTextEntry) {
                            this.caretPos = this.text.length();
                            this.deadline = this.currentTime + 4000L;
                            this.lastTick = 0L;
                        }
                    } else if (this.currentTime > this.deadline) {
                        this.caretPos = -1;
                        this.bonusPending = false;
                    }
                }

                boolean singleLeft = false;
                if (this.selectedCell != null) {
                    this.selectedCell.update(this.currentTime);
                    // This runs once, on the first frame after closePanel clears confirmed, while
                    // the zoom-out may still be running. selectedCell is nulled at the end, so the
                    // board is not evaluated twice.
                    if (!this.selectedCell.finished && !this.confirmed) {
                        int cellIndex = this.selectedCell.index;

                        // Every cell is reset and redrawn against the game clock before
                        // evaluateBoard reads the board.
                        for (int index = 0; index < this.cellCount * this.columns; ++index) {
                            this.cells[index].reset();
                            this.cells[index].refresh(false, this.currentTime);
                        }

                        int result;
                        // evaluateBoard returning -1 leaves the board open. The chosen key is then
                        // struck from the row and the board is evaluated again, so one pick can
                        // settle the board.
                        if ((result = this.evaluateBoard()) == -1) {
                            int key;
                            if ((key = this.cells[cellIndex].key) >= 0) {
                                // Cells are stored row-major with cellCount cells per row. For
                                // example, with cellCount 4, cell 9 is row 2, column 1, and the
                                // other cells of that row are 8, 10 and 11.
                                int row = cellIndex / this.cellCount;
                                int column = cellIndex % this.cellCount;

                                // strike the chosen key from the other cells of the same row
                                for (int other = 0; other < this.cellCount; ++other) {
                                    if (other != column) {
                                        int target = other + row * this.cellCount;

                                        for (int mark = 0; mark < this.cells[target].checkpoints.length; ++mark) {
                                            if (this.cells[target].checkpoints[mark].key == key) {
                                                if (!this.cells[target].checkpoints[mark].enabled) {
                                                    this.cells[target].checkpoints[mark].enabled = false;
                                                } else {
                                                    this.cells[target].checkpoints[mark].dirty = true;
                                                }

                                                // singleLeft is only tracked outside a game with
                                                // hints off. It is set when a struck cell is left
                                                // with exactly one checkpoint that is enabled and
                                                // not dirty.
                                                if (!this.inGame && !this.game.hintsEnabled) {
                                                    int remaining = 0;

                                                    for (int other2 = 0; other2 < this.cells[target].checkpoints.length; ++other2) {
                                                        if (this.cells[target].checkpoints[other2].enabled && !this.cells[target].checkpoints[other2].dirty) {
                                                            ++remaining;
                                                        }
                                                    }

                                                    if (remaining == 1) {
                                                        singleLeft = true;
                                                    }
                                                }
                                                break;
                                            }
                                        }
                                    }
                                }
                            }

                            for (int index = 0; index < this.cellCount * this.columns; ++index) {
                                this.cells[index].reset();
                                this.cells[index].refresh(false, this.currentTime);
                            }

                            result = this.evaluateBoard();
                            if (singleLeft && result != 0) {
                                // The message kind comes from the remainder of the random value by
                                // 3.
                                this.showMessage(GameCanvas.strings[162], Math.abs(this.random.nextInt()) % 3, 1, false);
                                this.updatePopup(key, this.text);
                            }
                        }

                        switch (result) {
                            case 0:
                                this.eventQueue.removeAllElements();
                                this.elapsedTime = 2500L;
                                this.game.playSound(3);
                                this.game.playEffect(400);
                                this.showMessage(GameCanvas.strings[101], 0, 1, false);
                                this.tooltip = null;
                                if (this.game.difficultyIndex <= 2) {
                                    // Only at difficulty indices 0 to 2, every cell whose key
                                    // differs from its target gets all its checkpoints re-enabled
                                    // and is cleared to key -1.
                                    for (int index = 0; index < this.cellCount * this.columns; ++index) {
                                        if (this.cells[index].key != this.cells[index].target) {
                                            for (int mark = 0; mark < this.cells[index].checkpoints.length; ++mark) {
                                                this.cells[index].checkpoints[mark].enabled = true;
                                                this.cells[index].checkpoints[mark].dirty = false;
                                            }

                                            this.cells[index].key = -1;
                                            this.cells[index].refresh(false, this.currentTime);
                                        }
                                    }
                                }
                                break;
                            case 1:
                                this.eventQueue.removeAllElements();
                                if (!this.game.hintsEnabled) {
                                    this.game.bonusEnabled = false;
                                }

                                if (this.inGame) {
                                    this.game.hintsEnabled = false;
                                } else {
                                    int level = this.game.difficultyIndex;
                                    // The score is the game clock in whole seconds, so paused and
                                    // transition time are excluded.
                                    int seconds = (int) (this.currentTime / 1000L);
                                    int position = 0;

                                    // keep the score list sorted ascending
                                    while (position < this.game.highScores[level].size() && seconds >= ((Integer) this.game.highScores[level].elementAt(position)).intValue()) {
                                        ++position;
                                    }

                                    this.game.highScores[level].insertElementAt(new Integer(seconds), position);
                                    // volume only ever grows here, to at least one above the
                                    // finished difficulty index.
                                    this.game.volume = Math.max(this.game.volume, level + 1);
                                }

                                // Preferences are saved before the menu switch and the new
                                // solution, so the score is stored whatever follows.
                                this.game.savePrefs();
                                this.goToState(this.mainMenu);
                                this.showMenu(this.emptyItem);
                                this.generateSolution();
                                this.readNextChar();
                                break;
                            default:
                                break;
                        }

                        this.selectedCell = null;
                        this.saveProgress();
                    }
                }

                if (this.animating2) {
                    this.leftAnim.update(this.currentTime);
                    this.bottomScrollBar.update(this.currentTime);
                    this.bottomAnim.update(this.currentTime);
                    // The panels start sliding out 400 ms of game time after comboStartTime is
                    // set.
                    if (this.comboStartTime > 0L && this.currentTime - this.comboStartTime >= 400L) {
                        this.slideOutPanels();
                    }

                    // Panel animation stops only when all three are hidden and the left and bottom
                    // panels are fully off screen.
                    if (!this.leftAnim.visible && !this.bottomAnim.visible && !this.bottomScrollBar.visible && this.leftAnim.x + this.leftAnim.anchor <= 0 && this.bottomAnim.x >= this.screenWidth) {
                        this.animating2 = false;
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Opening zooms a copy of the cell to double size, centred, over 140 ms. For example, a 30x20
     * cell on a 240x320 screen becomes 60x40 at (90, 140). Only the first call makes the copy.
     */
    private void openMenu(int cellIndex) {
        if (this.selectedCell == null) {
            this.selectedCell = this.cells[cellIndex].copy();
            int zoomWidth = this.selectedCell.width << 1;
            int zoomHeight = this.selectedCell.height << 1;
            this.selectedCell.animateTo((this.screenWidth >> 1) - (zoomWidth >> 1), (this.screenHeight >> 1) - (zoomHeight >> 1), zoomWidth, zoomHeight, 140L);
            this.confirmed = true;
            this.dragStartX2 = -1;
        }

        // Every call replays dirty checkpoints on the zoomed copy, on row 6, at startTime.
        for (int mark = 0; mark < this.selectedCell.checkpoints.length; ++mark) {
            if (this.selectedCell.checkpoints[mark].dirty) {
                this.selectedCell.checkpoints[mark].row = 6;
                this.selectedCell.pressKey(mark, this.startTime);
            }
        }

    }

    /**
     * This does nothing unless a cell is open. It animates the copy back onto its cell's
     * rectangle, and the board check in update runs once confirmed is false.
     */
    private void closePanel() {
        if (this.confirmed) {
            this.game.playSound(1);
            int cellIndex = this.selectedCell.index;
            this.selectedCell.animateTo(this.cells[cellIndex].x, this.cells[cellIndex].y, this.cells[cellIndex].width, this.cells[cellIndex].height, 140L);
            this.cells[cellIndex].reset();
            this.confirmed = false;
            this.cancelItem.selected = -1;
        }
    }

    /**
     * Mode 0 rotates the last card to the front, placed just above the top-right corner. Mode 1
     * rotates the first card to the back and animates it there. Mode 2 clears every card's slot so
     * all are reassigned.
     */
    private void layoutPieces(int mode) {
        Tracker card;
        if (mode == 0) {
            card = (Tracker) this.activeCards.elementAt(this.activeCards.size() - 1);
            this.activeCards.removeElementAt(this.activeCards.size() - 1);
            this.activeCards.insertElementAt(card, 0);
            card.column = this.screenWidth;
            card.row = -this.buttonImages[0].getHeight();
        } else if (mode == 1) {
            this.buttonImages[0].getWidth();
            card = (Tracker) this.activeCards.elementAt(0);
            this.activeCards.removeElementAt(0);
            this.activeCards.addElement(card);
            card.setPosition(this.screenWidth, -this.buttonImages[0].getHeight(), 300L);
        } else if (mode == 2) {
            for (int index = 0; index < this.activeCards.size(); ++index) {
                ((Tracker) this.activeCards.elementAt(index)).pending = -1;
            }
        }

        int shown = 0;

        // give each of the first three unfinished cards of type 8 or 9 a free slot
        for (int index = 0; index < this.activeCards.size(); ++index) {
            if (!(card = (Tracker) this.activeCards.elementAt(index)).finished && shown < 3 && (card.type == 8 || card.type == 9) && card.pending < 0) {
                for (int slot = 0; slot < 3; ++slot) {
                    boolean free = true;
                    int counted = 0;

                    for (int other = 0; counted < 3 && other < this.activeCards.size(); ++other) {
                        Tracker otherCard;
                        if (!(otherCard = (Tracker) this.activeCards.elementAt(other)).finished) {
                            ++counted;
                            if (otherCard.pending == slot) {
                                free = false;
                                break;
                            }
                        }
                    }

                    if (free) {
                        card.pending = slot;
                        break;
                    }
                }
            } else if (index >= 3) {
                card.pending = -1;
            }

            if (!card.finished) {
                ++shown;
            }
        }

    }

}
