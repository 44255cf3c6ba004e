import java.util.Stack;
import java.util.Vector;
import javax.microedition.lcdui.Image;

/**
 * Screen state and pointer handling. currentItem is the screen being shown, and its type picks the
 * touch layout used in onPointer.
 */
public final class GameLogic implements ScreenCallback {

	public GameCanvas game;
	public Cell[] cells;
	public Slot[] slots;
	public int caretIndex;
	public Vector entries;
	public boolean inGame;
	public MenuItem mainMenu, boardMenu, backItem2;
	public Cell selectedCell;
	public Image background;
	public int[] cellStates;
	public int selectedSlot, ekgY, dragStartX;
	public Vector activeCards;
	public SoftKeys fileSprite;
	public int textX, textY, textWidth, boxHeight;
	public BitmapFont headerFont, bodyFont;
	public Marker leftAnim, bottomAnim, bottomScrollBar;
	public boolean animating2;
	public int actionType;
	public int animStep;
	public int screenHeight2;
	public MenuItem currentItem, defaultItem;
	public boolean dirty;
	public int screenHeight, screenWidth, cellWidth, cellHeight, gap, pageIndex, cellCount;
	public int columns;
	public boolean animating;
	public long currentTime, comboStartTime;
	public int rowIndex;
	public Stack history;
	public long startTime;
	public int maxLevel;
	public String title;
	public Image[] tileImages;
	public SoftKeys barLeft;
	public int phase, ekgY2, animTicks;
	public int[] argIndices;
	public int colIndex, scrollY, stepIndex, offsetX, offsetY;
	public boolean confirmed;

	/**
	 * Handles a pointer event at the given position.
	 * eventType: 0 = pressed, 1 = dragged, 2 = released.
	 */
	public final void onPointer(int sourceX, int sourceY, int eventType) {
		// While the overlay is up and any of its three markers is still visible, every pointer
		// event is dropped, including soft-key taps.
		if (animating2) {
			if (this.leftAnim.visible || this.bottomAnim.visible || this.bottomScrollBar.visible) return;
		}

		// The main menu ignores touches until animTicks returns to zero.
		if (this.currentItem.equals(this.mainMenu) && this.animTicks != 0) {
			return;
		}

		if (eventType == 0) {
			// Presses below screenHeight land on the soft-key bar. Both corners use frameWidths[0]
			// as their width. In game they become key codes -6 and -7; elsewhere they become
			// commands -1 and -2.
			if (sourceY > this.screenHeight) {
				if (sourceX > this.screenWidth - this.game.softKeys.frameWidths[0]) {
					if (this.currentItem.rightCommand != -1) {
						if (this.inGame) {
							onKey(-6);
						} else {
							runCommand(this.currentItem, -1);
						}
					}

					// This returns even when no command is bound, so a soft-key tap never reaches
					// the content beneath it.
					return;
				}

				if (sourceX < this.game.softKeys.frameWidths[0]) {
					if (this.currentItem.leftCommand != -1) {
						if (this.inGame) {
							onKey(-7);
						} else {
							runCommand(this.currentItem, -2);
						}
					}

					return;
				}
			}
		}

		// Soft keys are checked first, so they keep working while animating blocks every other
		// touch.
		if (this.animating) {
			return;
		} else {
			if (animating2) {
				// While the overlay covers types 7, 8 and 9, it takes every event and the screen
				// beneath never sees one. A release that misses all three markers dismisses the
				// overlay outside the game.
				if (this.currentItem.type == 9 || this.currentItem.type == 7 || this.currentItem.type == 8) {
					if (this.inGame && eventType == 0 && sourceX >= this.textX && sourceX <= this.textX + this.textWidth && sourceY >= this.textY && sourceY <= this.textY + this.boxHeight) {
						onKey(8);
						return;
					}

					if (eventType == 2) {
						// Marker hit tests use anchor as the horizontal extent and width as the
						// vertical extent.
						if (sourceX >= this.leftAnim.x && sourceX <= this.leftAnim.x + this.leftAnim.anchor && sourceY >= this.leftAnim.y && sourceY <= this.leftAnim.y + this.leftAnim.width) {
							this.comboStartTime = this.currentTime;
							if (!this.inGame) runCommand(this.currentItem, -7);
							return;
						}

						if (sourceX >= this.bottomAnim.x && sourceX <= this.bottomAnim.x + this.bottomAnim.anchor && sourceY >= this.bottomAnim.y && sourceY <= this.bottomAnim.y + this.bottomAnim.width) {
							this.comboStartTime = this.currentTime;
							if (!this.inGame) runCommand(this.currentItem, -8);
							return;
						}

						if (sourceX >= this.bottomScrollBar.x && sourceX <= this.bottomScrollBar.x + this.bottomScrollBar.anchor && sourceY >= this.bottomScrollBar.y && sourceY <= this.bottomScrollBar.y + this.bottomScrollBar.width) {
							this.comboStartTime = this.currentTime;
							if (this.inGame) onKey(1);
							else runCommand(this.currentItem, -9);
							return;
						}

						if (!this.inGame) {
							dismissOverlay();
						}
					}

					return;
				}
			}

			int index = 0;
			// selected starts from the current highlight and is written back at the end. Branches
			// that return skip that write-back.
			int selected = this.currentItem.selectedIndex;
			switch(this.currentItem.type) {
				case 0:
					int count;
					if ((count = this.currentItem.itemCount) > 0) {
						for(index = 0; index < this.currentItem.items.length; ++index) {
							if (!this.currentItem.items[index].hidden) {
								int xx = this.currentItem.items[index].x;
								int ww = this.currentItem.items[index].width;
								int yy = this.currentItem.items[index].y;
								int hh = this.currentItem.items[index].height;
								if ((this.currentItem.equals(this.boardMenu) || this.currentItem.equals(this.backItem2))) {
									// Rows on these two menus take touches up to 240 px to the
									// right of their own width.
									ww += 240;
								}

								if (sourceX >= xx && sourceX <= xx + ww && sourceY >= yy && sourceY <= yy + hh) {
									selected = index;
									// A press or drag only moves the highlight. A release runs the
									// command at once.
									if (eventType == 2) {
										this.currentItem.selectedIndex = selected;
										runCommand(this.currentItem, selected);
										return;
									}
									break;
								}
							}
						}
					}

					// A release that reaches this point hit no row, so the highlight is cleared.
					if (eventType == 2) {
						selected = -1;
					}
					break;
				case 1:
				case 2:
				case 5:
					if (eventType == 0) {
						// phase holds the scroll position in pixels when the press starts.
						// maxLevel is zero or negative, so the position is pageIndex * lineHeight
						// - maxLevel.
						this.phase = this.pageIndex * this.bodyFont.lineHeight - this.maxLevel;
					} else if (eventType == 1) {
						if (this.currentItem.text.trim().length() > 0 && this.colIndex >= 0) {
							int dragOffset = this.game.pointerY - this.game.pressY;
							// Example: lineHeight 12 and phase - drag = 35 give pageIndex 2 and
							// maxLevel -11, which is 2*12 + 11 = 35 px. Java division truncates
							// toward zero, so a negative total such as -5 gives page 0 and
							// maxLevel 5, and the next check resets that to the top.
							this.pageIndex = (this.phase - dragOffset) / this.bodyFont.lineHeight;
							this.maxLevel = (this.phase - dragOffset) % this.bodyFont.lineHeight * -1;
							// The scroll is clamped at the last page, rowIndex - animStep, and the
							// sub-line offset is dropped there.
							if (this.pageIndex >= this.rowIndex - this.animStep) {
								this.pageIndex = this.rowIndex - this.animStep;
								this.maxLevel = 0;
							} else if (this.pageIndex * this.bodyFont.lineHeight - this.maxLevel <= 0) {
								this.pageIndex = 0;
								this.maxLevel = 0;
							}
						}
					} else if (eventType == 2) {
						this.phase = this.pageIndex * this.bodyFont.lineHeight - this.maxLevel;
					}
					break;
				case 4:
				case 10:
					if (eventType == 0) {
						this.phase = this.pageIndex * this.bodyFont.lineHeight - this.maxLevel;
						// A press on the two-line header strip acts like a key: the left half
						// sends 2 and the right half sends 5.
						if (this.game.pointerY > this.cellWidth && this.game.pointerY < this.cellWidth + this.headerFont.lineHeight * 2) {
							if (this.game.pointerX < this.screenWidth >> 1) {
								onKey(2);
							} else {
								onKey(5);
							}
							return;
						}
					} else if (eventType == 1) {
						if (this.currentItem.text.trim().length() > 0 && this.colIndex >= 0) {
							int drag = this.game.pointerY - this.game.pressY;
							this.pageIndex = (this.phase - drag) / this.bodyFont.lineHeight;
							this.maxLevel = (this.phase - drag) % this.bodyFont.lineHeight * -1;
							if (this.pageIndex >= this.rowIndex - this.animStep) {
								this.pageIndex = this.rowIndex - this.animStep;
								this.maxLevel = 0;
							} else if (this.pageIndex * this.bodyFont.lineHeight - this.maxLevel < 0) {
								this.pageIndex = 0;
								this.maxLevel = 0;
							}
						}
					} else if (eventType == 2) {
						this.phase = this.pageIndex * this.bodyFont.lineHeight - this.maxLevel;
					}
					break;
				case 6:
					if (eventType == 0 && sourceX >= this.textX && sourceX <= this.textX + this.textWidth && sourceY >= this.textY && sourceY <= this.textY + this.boxHeight) {
						onKey(8);
					}
					break;
				case 7:
					if (this.inGame) {
						if (eventType == 2 && sourceX >= this.textX && sourceX <= this.textX + this.textWidth && sourceY >= this.textY && sourceY <= this.textY + this.boxHeight) {
							onKey(8);
							return;
						}

						// In game, board touches are ignored until stepIndex reaches 14.
						if (this.stepIndex != 14) {
							return;
						}
					}

					// While a cell popup is open, touches inside it only toggle checkpoints on
					// release. Checkpoint x and y are centres. The new state is written both to
					// the popup's checkpoint and to the matching entry in cells.
					if (this.confirmed && this.selectedCell != null && sourceX >= this.selectedCell.x && sourceX <= this.selectedCell.x + this.selectedCell.width && sourceY >= this.selectedCell.y && sourceY <= this.selectedCell.y + this.selectedCell.height) {
						for(index = 0; index < this.selectedCell.checkpoints.length; ++index) {
							Checkpoint checkbox = this.selectedCell.checkpoints[index];
							if (sourceX >= checkbox.x - (checkbox.width >> 1) && sourceX <= checkbox.x + (checkbox.width >> 1) && sourceY >= checkbox.y - (checkbox.height >> 1) && sourceY <= checkbox.y + (checkbox.height >> 1)) {
								if (eventType == 2) {
									this.game.playSound(1);
									checkbox.checked = !checkbox.checked;
									this.cells[this.selectedCell.index].checkpoints[index].checked = checkbox.checked;
								}
							}
						}
						break;
					}

					boolean hitCard = false;

					// Only the first three cards are hit-tested.
					for(index = 0; index < this.activeCards.size() && index < 3; ++index) {
						Tracker card = (Tracker)this.activeCards.elementAt(index);
						if (sourceX >= card.column && sourceX <= card.column + card.slot && sourceY >= card.row && sourceY <= card.row + card.count) {
							hitCard = true;
							if (!this.dirty) {
								this.selectedSlot = index;
							}

							if (eventType == 0 || this.dragStartX == -1) {
								// dragStartX holds a y coordinate. ekgY records the slot that was
								// pressed, so a release can later be recognised as a tap.
								this.dragStartX = sourceY;
								this.ekgY = this.selectedSlot;
							} else if (eventType == 1 && this.activeCards.size() > 3 && Math.abs(this.dragStartX - sourceY) > 6) {
								if (this.selectedSlot >= 0) {
									((Tracker)this.activeCards.elementAt(this.selectedSlot)).timer.active = false;
								}

								this.selectedSlot = -1;
								if (!this.dirty) {
									this.layoutPieces(this.dragStartX - sourceY < 0 ? 0 : 1);
								}

								this.dragStartX = sourceY;
							}

							if (this.selectedCell != null) {
								this.closeCellPopup();
							}
							break;
						}
					}

					if (!hitCard) {
						this.selectedSlot = -1;
						this.dragStartX = -1;
					}

					if (eventType == 2) {
						// A card counts as tapped when it is released on the slot it was pressed
						// on within 500 ms.
						if (this.selectedSlot >= 0 && this.selectedSlot == this.ekgY && System.currentTimeMillis() - this.game.lastPointerTime <= 500L) {
							onKey(8);
						}

						this.selectedSlot = -1;
					}

					// With a popup open, a press or release that misses both the popup and the
					// cards closes it. Drags still scan the board cells.
					if (!this.confirmed || this.selectedCell == null || hitCard || eventType != 0 && eventType != 2) {
						for(index = 0; index < this.cellCount * this.columns; ++index) {
							if (sourceX >= this.cells[index].x && sourceX <= this.cells[index].x + this.cells[index].width && sourceY >= this.cells[index].y && sourceY <= this.cells[index].y + this.cells[index].height) {
								selected = index;
								if (eventType == 2) {
									this.game.playSound(1);
									this.openMenu(selected);
								}
								break;
							}
						}

						if (this.selectedCell == null && eventType == 2) {
							selected = -1;
						}
					} else if (sourceY < this.screenHeight) {
						this.closeCellPopup();
					}
					break;
				case 8:
					if (this.inGame && eventType == 0 && sourceX >= this.textX && sourceX <= this.textX + this.textWidth && sourceY >= this.textY && sourceY <= this.textY + this.boxHeight) {
						onKey(8);
					}

					if (eventType == 0) {
						this.phase = this.scrollY;
					} else if (eventType == 1 || eventType == 2) {
						int dragY = this.game.lastY - this.game.pressY;
						this.scrollY = this.phase + dragY;
						this.scrollY = Math.min(this.scrollY, 0);
						int fullHeight;
						// The header image plus one tile row per two entries sets the height.
						// Example: a 100 px image, 7 entries and 40 px tiles give 100 + 3*40 =
						// 220. scrollY stays at 0 or below and is clamped at -fullHeight only when
						// the content is taller than the screen.
						if ((fullHeight = this.currentItem.image.getHeight() + (this.entries.size() >> 1) * this.tileImages[0].getHeight()) > this.screenHeight) {
							this.scrollY = Math.max(this.scrollY, -fullHeight);
						}
					}

					selected = -1;

					for(index = 0; index < this.entries.size(); ++index) {
						Tracker entry = (Tracker)this.entries.elementAt(index);
						if (sourceX >= entry.column && sourceX <= entry.column + entry.slot && sourceY >= entry.row && sourceY <= entry.row + entry.count) {
							selected = index;
							int slopX = Math.abs(this.game.lastX - this.game.pressX);
							int slopY = Math.abs(this.game.lastY - this.game.pressY);
							// A release opens an entry only if the pointer moved less than 10 px
							// in total, x plus y.
							if (eventType == 2 && slopX + slopY < 10) {
								this.currentItem.selectedIndex = selected;
								onKey(8);
							}
							break;
						}
					}
					break;
				case 9:
					if (this.inGame && eventType == 0 && sourceX >= this.textX && sourceX <= this.textX + this.textWidth && sourceY >= this.textY && sourceY <= this.textY + this.boxHeight) {
						onKey(8);
					}

					if (eventType == 0 || eventType == 1) {
						if (sourceX > 37 && sourceY > 130) {
							// Rows start at y 130 and are spaced 2.5 frame heights apart. Example:
							// a frame height of 20 gives a 50 px pitch, so y 230 is row 2.
							selected = (sourceY - 130) / ((this.barLeft.getFrameHeight(0, 0) << 1) + (this.barLeft.getFrameHeight(0, 0) >> 1));
							// In game, a row can only be highlighted when actionType is 0 and the
							// row is below 3. Otherwise the value 5 maps to -1.
							if (this.inGame && (this.actionType != 0 || selected >= 3)) {
								if (eventType == 0 && sourceX >= this.textX && sourceX <= this.textX + this.textWidth && sourceY >= this.textY && sourceY <= this.textY + this.boxHeight) {
									onKey(8);
								}

								selected = 5;
							}

							if (selected >= 5) {
								selected = -1;
							}
						}
					} else if (eventType == 2 && sourceX > 37 && sourceY > 130) {
						if (selected >= 0 && selected < 5) {
							if (!this.inGame || this.actionType != 0) {
								// Outside that in-game case, a row is activated only while its
								// cellStates entry is -1.
								if (this.cellStates[selected] == -1) {
									onKey(8);
								}
							} else if (selected < 3) {
								onKey(8);
							}
						}

						selected = -1;
					}
					break;
				case 11:
					if (eventType == 2 && this.game.pointerY > this.cellWidth && this.game.pointerY < this.screenHeight) {
						// Taps left or right of the centred sprite, with a 5 px margin, send 2 or
						// 5. A tap on the sprite itself, just below the header line, sends 8.
						if (this.game.pointerX < (this.screenWidth >> 1) - (this.fileSprite.frameWidths[0] >> 1) - 5) {
							onKey(2);
							return;
						}

						if (this.game.pointerX > (this.screenWidth >> 1) + (this.fileSprite.frameWidths[0] >> 1) + 5) {
							onKey(5);
							return;
						}

						if (this.game.pointerY > this.cellWidth + this.headerFont.lineHeight && this.game.pointerY < this.cellWidth + this.headerFont.lineHeight + this.fileSprite.frameHeights[0]) {
							onKey(8);
							return;
						}
					}
					break;
				case 12:
					if (this.inGame && eventType == 0 && sourceX >= this.textX && sourceX <= this.textX + this.textWidth && sourceY >= this.textY && sourceY <= this.textY + this.boxHeight) {
						onKey(8);
					}
			}

			if (this.currentItem != null) {
				this.currentItem.selectedIndex = selected;
			}

		}
	}

}
