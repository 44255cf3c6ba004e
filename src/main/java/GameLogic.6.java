import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameLogic implements ScreenCallback {
	public GameCanvas game;
	public MenuItem currentItem;
	public MenuItem previousItem;
	public String title2;
	public int screenWidth;
	public int screenHeight;
	public int screenHeight2;
	public int cellWidth;
	public int cellX;
	public int gap;
	public int pageIndex;
	public int animStep;
	public int rowIndex;
	public int colIndex;
	public int stateCounter;
	public int maxLevel;
	public int cellCount;
	public int revealedChars;
	public int caretIndex;
	public int textX;
	public int textY;
	public int textWidth;
	public int boxHeight;
	public int auxCounter;
	public int selectedSlot;
	public int scrollTarget;
	public int iconX;
	public int dragX;
	public int digitStyle;
	public int fadeAlpha;
	public int y;
	public int[] arrayThang;
	public int[] extraValues;
	public Piece[] pieces;
	public String text;
	public Entity[] entities;
	public boolean inGame;
	public boolean animating;
	public boolean inTextEntry;
	public BitmapFont font;
	public BitmapFont headerFont;
	public BitmapFont activeFont;
	public BitmapFont bodyFont;
	public MenuItem mainMenu;
	public MenuItem emptyItem;
	public MenuItem cancelItem;
	public Image headerImage;
	public Image boardImage;
	public Image logoImage;
	public Image footerImage;
	public SpriteSheet checkboxSprite;
	public SpriteSheet inputBox;
	public SpriteSheet cursorSprite2;
	public SpriteSheet highlightSprite;
	public SpriteSheet arrowMarker;
	public SpriteSheet keySprite;
	public SpriteSheet pieceHighlightBarSprite;
	public SpriteSheet arrowSprite;
	public SpriteSheet difficultySprite;
	public SpriteSheet fileSprite;
	public Cell[] cells;
	public Tooltip tooltip;

	private void paintItem(Graphics g, MenuItem menuItem, int xOffset, int yOffset) {

		g.translate(xOffset, yOffset);

		// Layout 0 with an image fills the panel black and draws the image clipped to its own
		// size; otherwise a header band of height cellWidth is drawn.
		if (menuItem.image != null && menuItem.layout == 0) {
			g.setColor(0);
			g.fillRect(0, 0, screenWidth, screenHeight2);
			if (!currentItem.equals(cancelItem)) {
				currentItem.equals(emptyItem);
			}
			g.setClip(0, 0, menuItem.image.getWidth(), menuItem.image.getHeight());
			g.drawImage(menuItem.image, 0, 0, 20);
		} else {
			g.setColor(0);
			g.fillRect(0, 0, screenWidth, cellWidth);
			if (!currentItem.equals(cancelItem) && !currentItem.equals(emptyItem)) {
				g.setColor(6710886);
				// Grey (0x666666) line at the bottom of the header band, then a white gradient
				// below it.
				g.fillRect(0, cellWidth - 1, screenWidth, cellWidth);
				GameCanvas.fillGradient(g, 0, cellWidth, screenWidth, screenHeight2, 16777215, 16777215);
			} else {
				g.fillRect(0, 0, screenWidth, screenHeight2);
			}
		}
		g.setClip(0, 0, screenWidth, screenHeight2);
		if (!currentItem.equals(cancelItem)) {
			currentItem.equals(emptyItem);
		}

		int slot = menuItem.selected;

		if (menuItem.type == 0) {
			drawBars(g);

			if (menuItem.equals(mainMenu)) {

				// fixed-point slide of the logo, driven by y
				int translation = GameCanvas.fromFixed8(GameCanvas.mulFixed(GameCanvas.divFixed(GameCanvas.toFixed8(logoImage.getHeight() - (screenHeight2 - screenHeight)), GameCanvas.toFixed8(32)), GameCanvas.toFixed8(y)));

				int logoX = (screenWidth >> 1) + (logoImage.getWidth() >> 2);
				// translation grows linearly with y in 8-bit fixed point, by (logo height -
				// (screenHeight2 - screenHeight)) / 32 per unit of y; e.g. a 100-pixel logo with
				// heights differing by 20 and y = 16 gives 80 / 32 * 16 = 40 pixels.
				int logoY = screenHeight2 - logoImage.getHeight() + translation;

				if (logoX + logoImage.getWidth() > 0) {
					logoX = logoImage.getWidth();
				}
				if (logoY > screenHeight - (logoImage.getHeight() >> 1)) {
					logoY = screenHeight - (logoImage.getHeight() >> 1);
				}
				g.drawImage(logoImage, logoX, logoY, 24);

				if (headerImage != null) {

					// The header rises by twice its height over 32 steps of y; e.g. a 30-pixel
					// header at y = 16 gives 60 / 32 * 16 = 30, so it sits just above the top.
					int fadeTranslation = GameCanvas.fromFixed8(GameCanvas.mulFixed(GameCanvas.divFixed(GameCanvas.toFixed8(headerImage.getHeight() * 2), GameCanvas.toFixed8(32)), GameCanvas.toFixed8(y)));

					g.drawImage(headerImage, screenWidth >> 1, -fadeTranslation, 17);

					if (boardImage != null) {
						// A strip w = width/30 wide sweeps right by width/40 per paint; once past
						// the screen iconX goes negative and stays idle until nextInt() % 100 is
						// exactly 0, about one paint in a hundred.
						if (iconX >= 0) {
							int xStep = boardImage.getWidth() / 40;
							int w = boardImage.getWidth() / 30;
							int clipX = g.getClipX();
							int clipY = g.getClipY();
							int clipW = g.getClipWidth();
							int clipH = g.getClipHeight();
							// Clip is saved and restored so the sweep strip does not narrow later
							// drawing.
							g.setClip(iconX, 0, w, boardImage.getHeight());
							g.drawImage(boardImage, screenWidth >> 1, -fadeTranslation, 17);
							g.setClip(clipX, clipY, clipW, clipH);
							iconX += xStep;
							if (iconX > screenWidth) {
								iconX = -w;
							}
						} else if (game.random.nextInt() % 100 == 0) {
							iconX = 0;
						}
					}
				}
			} else if (menuItem.label.length() > 0 && !menuItem.label.equals(GameCanvas.strings[6])) {
				drawLabel(g, menuItem.label, screenWidth >> 1, cellWidth >> 1, 0, false, 3);
			}
			int numItems;
			if ((numItems = menuItem.itemCount) > 0) {
				int i = 0;
				// i becomes the index of the first entry whose pressed is false; the drawing loop
				// below starts from it.
				while (menuItem.entries[i].pressed) {
					i++;
				}
				int itemOffset = 0;
				// itemOffset counts entries with pressed false before the selected slot, i.e. the
				// selection's position among shown rows.
				for (int n = 0; n < slot; n++) {
					if (!menuItem.entries[n].pressed) {
						itemOffset++;
					}
				}

				int targetOffset = 0;
				int targetEndOffset = numItems;
				// Shows a window of animStep rows centred on the selection; e.g. 10 items,
				// animStep 4, itemOffset 7 gives start max(7 - 2, 0) = 5, end 9; itemOffset 9
				// gives 7, capped to 6, end 10.
				if (numItems > animStep) {
					targetOffset = Math.max(itemOffset - (animStep >> 1), 0);
					if (targetOffset > numItems - animStep) {
						targetOffset = numItems - animStep;
					}
					targetEndOffset = Math.min(targetOffset + animStep, numItems);
				}

				int fadePos = 0;
				int textOffset = 0;

				if (menuItem.equals(mainMenu)) {
					// digitStyle 1 uses a fixed indent of 1/32 of the width; otherwise rows slide
					// by screenWidth / 16 per unit of fadeAlpha, e.g. 240 wide at fadeAlpha 4
					// gives 60.
					if (digitStyle == 1) {
						textOffset = screenWidth >> 5;
					} else {
						fadePos = GameCanvas.fromFixed8(GameCanvas.mulFixed(GameCanvas.divFixed(GameCanvas.toFixed8(screenWidth), GameCanvas.toFixed8(16)), GameCanvas.toFixed8(fadeAlpha)));
					}
				}

				for (int n = targetOffset + i; n < targetEndOffset + i; n++) {
					MenuEntry entry;
					if ((entry = menuItem.entries[n]).pressed) {
						// A pressed entry inside the window pushes the end out by one, so the
						// window still holds animStep shown rows.
						targetEndOffset++;
					} else {
						int xOff = entry.x;
						int yOff = entry.y + (entry.width / 2);
						int x = fadePos;
						// Rows are shifted up by targetOffset row pitches (cellX) so the window's
						// first row lands where row 0 would be.
						int y = yOff - (targetOffset * cellX + 4);
						if (!menuItem.entries[n].pressed) {
							if (menuItem.equals(mainMenu)) {
								if (n == slot) {
									String topLabel = menuItem.labels[n].substring(0, 1);
									int fontHeight = headerFont.measureText(topLabel);
									int h = (highlightSprite.sizes[0] >> 1) - (fontHeight >> 1);
									drawLabel(g, menuItem.labels[n].toUpperCase(), xOff + x + textOffset - h, y, screenWidth, true, 6);
								} else {
									activeFont.drawText(g, menuItem.labels[n].toUpperCase(), screenWidth - 27 + x, y, 10);
								}
							} else {
								if (n == slot) {
									String topLabel = menuItem.labels[n].substring(0, 1);
									int fontHeight = headerFont.measureText(topLabel);
									int h = (highlightSprite.sizes[0] >> 1) - (fontHeight >> 1);
									drawLabel(g, menuItem.labels[n].toUpperCase(), xOff + x + textOffset - h, y, screenWidth, true, 6);
								} else if (menuItem.equals(mainMenu) || entry.rowIndex >= 0) {
									activeFont.drawText(g, menuItem.labels[n].toUpperCase(), xOff + x, y, 6);
								} else {
									activeFont.drawText(g, menuItem.labels[n].toUpperCase(), screenWidth >> 1, y, 3);
								}
							}
						}
						if (entry.rowIndex >= 0) {
							x = xOff + (menuItem.columnWidth - gap + 2);
							checkboxSprite.draw(g, x, y, (n == slot) ? 1 : 0, entry.rowIndex, 6);
						}
					}
				}

				if (numItems > animStep) {
					if (slot > 0) {
						// Scroll arrows appear only when the list is longer than the window, and
						// hide at the first and last slot.
						arrowSprite.draw(g, menuItem.entries[0].x + (menuItem.columnWidth >> 1) + 0, menuItem.entries[0].y - 2, 0, 0, 33);
					}
					if (slot < numItems - 1) {
						arrowSprite.draw(g, menuItem.entries[0].x + (menuItem.columnWidth >> 1) + 0, menuItem.entries[0].y + (animStep * cellX) - 3, 0, 1, 17);
					}
				}
			}
		} else if (menuItem.type != 1 && menuItem.type != 5) {

			if (menuItem.type == 10 || menuItem.type == 4) {
				drawBars(g);
				if (menuItem.label.length() > 0 && !menuItem.label.equals(GameCanvas.strings[6])) {
					drawLabel(g, menuItem.label, screenWidth >> 1, cellWidth >> 1, -1, false, 3);
				}
				if (menuItem.subtitle.length() > 0 && !menuItem.subtitle.equals(GameCanvas.strings[6])) {
					int x = cellWidth + headerFont.lineHeight;
					drawLabel(g, menuItem.subtitle.toUpperCase(), screenWidth >> 1, x, -1, true, 3);

					arrowSprite.draw(g, 2, x, 2, 6);
					arrowSprite.draw(g, screenWidth - 2, x, 3, 10);
				}
				if (menuItem.body.trim().length() > 0) {
					int top = cellWidth + headerFont.lineHeight * 2;
					int h = screenHeight - top - 4;
					int y = top + 2;
					int w = screenWidth - 4;
					g.setClip(2, y, w, h);
					if (colIndex < 0) {
						bodyFont.drawText(g, menuItem.body, screenWidth >> 1, y + (h >> 1), 3);
					} else {
						// Centres a block of animStep lines vertically in the body area.
						y = y + (h >> 1) - ((animStep * bodyFont.lineHeight) >> 1);
						drawScrollableText(g, bodyFont, menuItem.body, screenWidth >> 1, y, w - 4 - 4, (animStep * bodyFont.lineHeight), animStep, rowIndex, pageIndex, maxLevel, 17);
						// Up arrow when scrolled down or maxLevel is non-zero; down arrow when
						// rows remain past pageIndex + animStep.
						if (pageIndex > 0 || maxLevel != 0) {
							int arrowOffset = arrowSprite.offsetsX[0] + arrowSprite.offsetsY[0];
							arrowSprite.draw(g, screenWidth >> 1, (y - 2) - (arrowSprite.getHeight(0, 0) - arrowOffset) + 0, 0, 0, 33);
						}
						if (pageIndex + animStep < rowIndex) {
							arrowSprite.draw(g, screenWidth >> 1, screenHeight2 - 2, 0, 1, 33);
						}
					}
				}
			} else if (menuItem.type == 11) {
				drawBars(g);

				int x = screenWidth >> 1;
				if (menuItem.label.length() > 0 && !menuItem.label.equals(GameCanvas.strings[6])) {
					int y = cellWidth >> 1;
					drawLabel(g, menuItem.label, x, y, 0, false, 3);
				}

				int gameMenuIndex = cellWidth;
				gameMenuIndex += 2;

				String tmpStr;

				// The slot name is drawn only once the scroll has settled on its target; slot 0
				// uses strings[35], slot n uses strings[69 + n - 1].
				if (selectedSlot == scrollTarget) {
					if (slot == 0) {
						tmpStr = GameCanvas.strings[35];
					} else {
						tmpStr = GameCanvas.strings[69 + slot - 1];
					}
					bodyFont.drawText(g, tmpStr, x, gameMenuIndex, 17);
				}
				gameMenuIndex += bodyFont.lineHeight + 2;
				// selectedSlot acts as a horizontal pixel scroll; slots are laid out half a screen
				// apart starting at the centre.
				int fx = (screenWidth >> 1) - selectedSlot;

				if (!menuItem.entries[0].pressed) {
					fileSprite.draw(g, fx, gameMenuIndex, 0, 17);
					difficultySprite.draw(g, fx, gameMenuIndex + difficultySprite.getHeight(0, 0), game.difficultyIndex, 17);
				}

				fx += (screenWidth >> 1);
				// Four further slots follow; frame 0 and a difficulty icon mark those with index
				// up to game.volume, frame 1 the rest.
				for (int i = 0; i < 4; ++i) {
					fileSprite.draw(g, fx, gameMenuIndex, game.volume >= i ? 0 : 1, 17);
					if (game.volume >= i) {
						difficultySprite.draw(g, fx, gameMenuIndex + difficultySprite.getHeight(0, 0), i, 17);
					}
					fx += (screenWidth >> 1);
				}

				if (selectedSlot == scrollTarget) {
					int fy = gameMenuIndex + (fileSprite.heights[0] >> 1);
					if (slot > 0 && !currentItem.entries[slot - 1].pressed) {
						arrowSprite.draw(g, x - (fileSprite.sizes[0] >> 1) - 5, fy, 2, 10);
					}
					if (slot < menuItem.itemCount - 1) {
						arrowSprite.draw(g, x + (fileSprite.sizes[0] >> 1) + 5, fy, 3, 6);
					}
					if (menuItem.body.length() > 0 && !menuItem.body.equals(GameCanvas.strings[6])) {
						int px = x - (fileSprite.sizes[0] >> 1) + 2;
						int py = gameMenuIndex + fileSprite.heights[0] + 2;
						bodyFont.drawText(g, menuItem.body, px, py, 148);
					}
				}

				int logoX = (screenWidth >> 1) + (logoImage.getWidth() >> 2);
				int logoY = screenHeight - (logoImage.getHeight() >> 1);
				if (logoX + logoImage.getWidth() > 0) {
					logoX = logoImage.getWidth();
				}
				g.drawImage(logoImage, logoX, logoY, 24);

			} else if (menuItem.type == 6) {
				if (revealedChars >= 0 && (!inGame || !animating)) {
					drawFrame(g, inputBox, textX, textY, textWidth, boxHeight, false);

					String s = text;
					// Typewriter reveal: only the first revealedChars characters are drawn; at or
					// above the text length the whole text is shown.
					if (revealedChars < text.length()) {
						s = text.substring(0, revealedChars);
					}

					int rectOffset = inputBox.sizes[0] >> 1;
					int lineY = textY + rectOffset;
					g.setClip(textX, textY + rectOffset, textWidth, boxHeight - (rectOffset << 1));
					// inTextEntry is sticky: once true it stays true whatever drawText returns.
					boolean hOk = font.drawText(g, s, textX + rectOffset + 2, lineY, 20);
					if (inTextEntry) {
						hOk = true;
					}

					inTextEntry = hOk;
					g.setClip(0, 0, screenWidth, screenHeight2);
					if (inTextEntry) {

						// Needs revealedChars of at least 1 here; a trailing '|' steps the reveal
						// back by one.
						if (s.charAt(revealedChars - 1) == '|') {
							revealedChars--;
						}

						// blinking continuation marker
						if ((System.currentTimeMillis() / 200L & 1L) == 0L) {
							font.drawText(g, "~", textX + textWidth - rectOffset - 3 + 0, textY + boxHeight - rectOffset + 0, 40);
						}
					}
					if (caretIndex >= 0) {
						cursorSprite2.draw(g, textX, textY, caretIndex, 36);
					}
					if (tooltip != null && tooltip.col > textY && tooltip.col < textY + boxHeight) {
						arrowMarker.draw(g, tooltip.row, tooltip.col, 1, tooltip.key, 3);
					}
				}
			} else {
				// Any exception from these panels is swallowed so the rest of the frame still
				// paints and the translation below is still undone.
				try {
					switch (menuItem.type) {

						case 7: {
							try {
								drawPalette(g);
							} catch (Exception e) {}
							break;
						}
						case 8: {
							drawListPanel(g, menuItem);
							break;
						}
						case 9: {
							drawStatusPanel(g, menuItem);
							break;
						}
						case 12: {
							paintKeys(g);
							break;
						}
						default:
							break;
					}
				} catch (Exception e) {}
			}
		} else {
			drawBars(g);
			if (menuItem.label.length() > 0 && !menuItem.label.equals(GameCanvas.strings[6])) {
				drawLabel(g, menuItem.label, screenWidth >> 1, cellWidth >> 1, 0, false, 3);
			}

			if (menuItem.type == 5) {
				// Anchor 36 is BOTTOM|LEFT, so the footer sits on the bottom edge.
				g.drawImage(footerImage, 0, screenHeight2, 36);
			}

			if (menuItem.body.trim().length() > 0) {
				int h = screenHeight - cellWidth - 4;
				int x = 2;
				int y = cellWidth + 2;
				int w = screenWidth - 4;
				// Type 2 uses a box of the item's own width and height centred on the screen.
				if (menuItem.type == 2) {
					w = menuItem.width;
					h = menuItem.height;
					x = (screenWidth >> 1) - (w >> 1);
					y = (screenHeight >> 1) - (h >> 1);
				}
				g.setClip(x, y, w, h);
				int type = menuItem.type;
				if (colIndex < 0) {
					if (type == 5) {
						bodyFont.drawText(g, menuItem.body, screenWidth - (screenWidth >> 3), y + (h >> 1), 10);
					} else {
						bodyFont.drawText(g, menuItem.body, screenWidth >> 1, y + (h >> 1), 3);
					}
				} else {
					int textTop = y + (h >> 1) - ((animStep * bodyFont.lineHeight) >> 1);
					if (type == 4) {
						drawScrollableText(g, bodyFont, menuItem.body, x + (w >> 1) - 4, textTop, (w >> 1) - 4, (animStep * bodyFont.lineHeight), animStep, rowIndex, pageIndex, maxLevel, 17);
					} else if (type == 5) {
						int right = screenWidth - 8 - 4;
						drawScrollableText(g, bodyFont, menuItem.body, right, textTop, 12, (animStep * bodyFont.lineHeight), animStep, rowIndex, pageIndex, maxLevel, 24);
					} else {
						drawScrollableText(g, bodyFont, menuItem.body, screenWidth >> 1, textTop + (arrowSprite.getHeight(0, 0) >> 1), w - 4 - 4, (animStep * bodyFont.lineHeight), animStep, rowIndex, pageIndex, maxLevel, 17);
					}
					if (pageIndex > 0 || maxLevel != 0) {
						int arrowOffset = arrowSprite.offsetsX[0] + arrowSprite.offsetsY[0];
						arrowSprite.draw(g, screenWidth >> 1, (textTop - 2) - ((arrowSprite.getHeight(0, 0) >> 1) - arrowOffset), 0, 0, 33);
					}
					if (pageIndex + animStep < rowIndex) {
						arrowSprite.draw(g, screenWidth >> 1, screenHeight2 - 2, 0, 1, 33);
					}
				}
			}
		}
		// Undoes the translate at the start; every path through the method must reach here to keep
		// later painting in place.
		g.translate(-xOffset, -yOffset);
	}

	private void paintKeys(Graphics graphics) {

		for (int n = 0; n < cells.length; n++) {
			graphics.setColor(0);
			graphics.fillRect(cells[n].x, cells[n].y, cells[n].width, cells[n].height);

			graphics.setColor(16777215);
			graphics.drawLine(cells[n].x, cells[n].y, cells[n].x + cells[n].width, cells[n].y);
			graphics.drawLine(cells[n].x + cells[n].width, cells[n].y, cells[n].x + cells[n].width, cells[n].y + cells[n].height);
			graphics.drawLine(cells[n].x + cells[n].width, cells[n].y + cells[n].height, cells[n].x, cells[n].y + cells[n].height);
			graphics.drawLine(cells[n].x, cells[n].y, cells[n].x, cells[n].y + cells[n].height);
		}

		// hex digits select a cell, 'J'/'K'/'L' draw a bar to the right/down/left neighbour
		String title = title2.substring(0, dragX);
		// Horizontal pitch from the first two cells; the vertical pitch takes cells[4] as the cell
		// below cells[0], or cells[2] when inGame or cellCount is 2.
		int cellDistX = cells[1].x - cells[0].x;
		int cellDistY;
		if (!inGame && cellCount != 2) {
			cellDistY = cells[4].y - cells[0].y;
		} else {
			cellDistY = cells[2].y - cells[0].y;
		}
		int i = -1;
		int arrowCnt = 0;
		int prevX = 0;
		int prevY = 0;
		// 'P' and 'X' are skipped; the string must start with a hex digit, since 'J', 'K' or 'L'
		// with i still -1 would index cells[-1].
		for (int n = 0; n < title.length(); n++) {
			char ch;
			if ((ch = title.charAt(n)) != 'P' && ch != 'X') {
				if (ch == 'J') {
					int x = prevX + (cells[i].width >> 1);
					pieceHighlightBarSprite.draw(graphics, x, prevY + (cells[i].height >> 1), 1, 6);
					// Moves one cell pitch right and stores the new cell's left edge, so
					// successive moves chain from cell to cell.
					x = x - (cells[i].width >> 1) + cellDistX + (cells[i].width >> 1);
					pieceHighlightBarSprite.draw(graphics, x, prevY + (cells[i].height >> 1), 1, 10);
					prevX = x - (cells[i].width >> 1);
				} else if (ch == 'K') {
					int y = prevY + (cells[i].height >> 1);
					pieceHighlightBarSprite.draw(graphics, prevX + (cells[i].width >> 1), y, 0, 17);
					y = y - (cells[i].height >> 1) + cellDistY + (cells[i].height >> 1);
					pieceHighlightBarSprite.draw(graphics, prevX + (cells[i].width >> 1), y, 0, 33);
					prevY = y - (cells[i].height >> 1);
				} else if (ch == 'L') {
					int x = prevX + (cells[i].width >> 1);
					pieceHighlightBarSprite.draw(graphics, x, prevY + (cells[i].height >> 1), 1, 10);
					x = x - (cells[i].width >> 1) - cellDistX + (cells[i].width >> 1);
					pieceHighlightBarSprite.draw(graphics, x, prevY + (cells[i].height >> 1), 1, 6);
					prevX = x - (cells[i].width >> 1);
				} else {
					i = Character.digit(ch, 16);
					prevX = cells[i].x;
					prevY = cells[i].y;
					keySprite.draw(graphics, prevX + (cells[i].width >> 1), prevY + (cells[i].height >> 1), 0, cells[i].value, 3);
					// Records each selected cell's value in order; the first three are reduced mod
					// 9, 5 and 9, e.g. 12 becomes 3, 2, 3. arrayThang must hold one slot per hex
					// digit drawn.
					arrayThang[arrowCnt] = cells[i].value;
					if (arrowCnt == 0) {
						arrayThang[arrowCnt] %= 9;
					} else if (arrowCnt == 1) {
						arrayThang[arrowCnt] %= 5;
					} else if (arrowCnt == 2) {
						arrayThang[arrowCnt] %= 9;
					}
					arrowCnt++;
				}
			}
		}
		// Regions are drawn after the bars so they appear over them.
		for (int n = 0; n < cells.length; n++) {
			drawRegion(graphics, cells[n], null, -1, false);
		}
	}

}
