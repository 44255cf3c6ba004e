import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameLogic implements ScreenCallback {
	public GameCanvas game;
	public MenuState currentItem;
	public MenuState defaultItem;
	public Stack history;
	public String title2;
	public int screenWidth;
	public int screenHeight;
	public int screenHeight2;
	public int cellX;
	public int cellY;
	public int gap;
	public int cellWidth;
	public int cellHeight;
	public int phase;
	public int animStep;
	public int rowIndex;
	public int colIndex;
	public int maxLevel;
	public int scrollY;
	public int pageIndex;
	public int caretPos;
	public int selectedSlot;
	public int digitIndex;
	public int cursorX;
	public int cursorY;
	public int codeHead;
	public int animTicks;
	public int[] argIndices;
	public int[] hintPositions;
	public String text;
	public Tracker[] cards;
	public boolean inGame;
	public boolean dirty;
	public boolean animating;
	public boolean confirmed;
	public boolean animating2;
	public boolean hintShown;
	public boolean inTextEntry;
	public long startTime;
	public long currentTime;
	public long deadline2;
	public long resumeTime;
	public long blinkTime;
	public MenuState mainMenu;
	public MenuState difficultyMenu;
	public MenuState continueItem;
	public MenuState colorMenu;
	public MenuState helpMenu;
	public MenuState pauseMenu;
	public MenuState languageMenu;
	public MenuState musicItem;
	public MenuState boardMenu;
	public MenuState pauseOptionsMenu;
	public MenuState startLanguageMenu;
	public MenuState languageSelectMenu;
	public MenuState extraMenu;
	public MenuState exitItem;
	public MenuState quitGameMenu;
	public MenuState resetItem;
	public MenuState continueItem2;
	public MenuState difficultyItem;
	public MenuState helpPage2;
	public MenuState helpPage3;
	public MenuState helpPage4;
	public MenuState helpPage5;
	public MenuState unlockMenu;
	public MenuState codeMenu;
	public MenuState unlockDoneMenu;
	public MenuState introScreen;
	public MenuState blinkState;
	public MenuState emptyItem;
	public MenuState chartScreen;
	public Marker leftAnim;
	public Marker bottomScrollBar;
	public Marker bottomAnim;
	public static Image tileImage;
	public Image[] tileImages;
	public SoftKeys[] borderSprites;
	public Vector entries;
	public static String buyUrl = null;
	public static boolean demoMode = false;
	public static boolean buyMoreOnMenu = false;
	public static String demoUrl = null;
	public static boolean quitOnBack = false;
	public static boolean languageSelectEnabled = false;

	/**
	 * Dispatches a key by the current menu item. Menus that neither handle nor return reach the
	 * shared tail at the bottom. Any exception drops the key silently.
	 */
	private void handleKey(final MenuState item, int keyCode) {
		try {
			// soft keys -9..-7 switch between the three in-game views
			if (keyCode >= -9 && keyCode <= -7) {
				MenuState nextItem;
				switch (keyCode) {
					case -9:
						selectedSlot = -1;
						nextItem = emptyItem;
						break;
					case -7:
						nextItem = blinkState;
						break;
					default:
						nextItem = chartScreen;
						break;
				}
				// Pressing the key of the view already shown does nothing, not even a pop.
				if (!nextItem.equals(item)) {
					// Pops the current view before pushing the next one, so cycling between views
					// never grows the history.
					popStateAndRestore();
					showMenu(nextItem);
					resetTimer();
				}
				return;
			}
			if (item.equals(mainMenu)) {
				int keyIndex = 0;
				int keyHint = 0;
				int keyPass = 0;
				int keyDown = 0;
				int keyStar = 0;
				int keyPound = 0;

				// The exit entry is the last option: index 6, or 5 when buyMoreOnMenu is off. In
				// that case keyCode 5 opens the exit confirm, and the difficultyMenu branch below
				// is reached only when buyMoreOnMenu is on.
				keyIndex = 6;
				if (!buyMoreOnMenu) keyIndex--;
				// Keys are ignored while animTicks is non-zero.
				if (animTicks != 0) return;
				if (keyCode == -1 || keyCode == -3 || keyCode == keyIndex) {
					showMenu(exitItem);
					return;
				}
				if (keyCode == 0) {
					game.playSound(1);
					if (!game.hintsEnabled) {
						inGame = false;
						if (game.bonusEnabled) {
							colorMenu.selected = 0;
						} else {
							// colorMenu entry n stands for difficulty n - 1. Entry 0 continues the
							// current difficulty, which is why 225 subtracts one.
							colorMenu.selected = game.difficultyIndex + 1;
						}
						beginIntro();
					} else if (game.bonusEnabled) {
						showMenu(helpMenu);
					} else {
						inGame = true;
						cursorX = 0;
						cursorY = 0;
						deadline2 = -1L;
						startLevel(4, true);
						showMenu(introScreen);
						parseKeyPair();
					}
				} else if (keyCode == 1) {
					game.playSound(1);
					showMenu(languageMenu);
				} else if (keyCode == 2) {
					game.playSound(1);
					showMenu(boardMenu);
				} else if (keyCode == 3) {
					game.playSound(1);
					showMenu(difficultyItem);
				} else if (keyCode == 4) {
					game.playSound(1);
					showMenu(continueItem2);
				} else if (keyCode == 5) {
					game.stopSounds();
					showMenu(difficultyMenu);
				}
			} else if (item.equals(languageMenu)) {
				if (keyCode == -5 || keyCode == -6) {
					if (keyCode == -5) {
						// Wraps the selection within 0..3. The label comes from strings 61 to 64.
						if (--item.selected < 0) {
							item.selected = 3;
						}
					} else if (keyCode == -6 && ++item.selected >= 4) {
						item.selected = 0;
					}

					item.label = GameCanvas.strings[61 + item.selected];
					item.selectedOption = item.options[item.selected];
				}
			} else if (item.equals(colorMenu)) {
				if (keyCode == 0) {
					game.playSound(1);
					startLevel(game.difficultyIndex, false);
					goToState(mainMenu);
					showMenu(blinkState);
				} else if (demoMode && keyCode > 1) {
					game.stopSounds();
					setOverlayVisible(true);
				} else if (keyCode >= 1 && keyCode < 5 && keyCode - 1 <= game.maxLevel) {
					game.playSound(1);
					if (!game.bonusEnabled) {
						game.bonusEnabled = true;
						game.difficultyIndex = keyCode - 1;
						startLevel(game.difficultyIndex, true);
						showMenu(introScreen);
					} else {
						showMenu(helpMenu);
					}
				}
			} else {
				if (item.equals(helpMenu)) {
					if (keyCode != -1 && keyCode != -3) {
						if (keyCode != -2 && keyCode != -4) {
							return;
						}
						if (game.hintsEnabled) {
							inGame = true;
							game.bonusEnabled = false;
							cursorX = 0;
							cursorY = 0;
							deadline2 = -1L;
							game.bonusEnabled = false;
							game.saveSettings();
							startLevel(4, true);
							showMenu(introScreen);
							parseKeyPair();
							return;
						}
						game.playSound(1);
						game.bonusEnabled = true;
						game.difficultyIndex = colorMenu.selected - 1;
						startLevel(game.difficultyIndex, true);
						showMenu(introScreen);
						return;
					}
					popStateAndRestore();
					return;
				}
				if (item.equals(introScreen)) {
					if (keyCode != -1 && keyCode != -3) {
						if (keyCode != -2 && keyCode != -4) {
							return;
						}
						caretPos = -1;
						inTextEntry = false;
						game.playSound(1);
						goToState(mainMenu);
						showMenu(blinkState);
						resetTimer();
						return;
					}
					showMenu(pauseMenu);
					return;
				}
				if (item.equals(blinkState)) {
					if (keyCode != -1 && keyCode != -3) {
						if (keyCode != -2 && keyCode != -4) {
							if (keyCode == -7) {
								popStateAndRestore();
								showMenu(chartScreen);
								resetTimer();
								return;
							}
							if (keyCode == -8) {
								popStateAndRestore();
								showMenu(emptyItem);
								resetTimer();
							}
							return;
						}
						confirmSelection();
						return;
					}
					startTime = -1L;
					showMenu(pauseMenu);
					return;
				}
				if (item.equals(emptyItem)) {
					if (keyCode != -1 && keyCode != -3) {
						if (keyCode != -2 && keyCode != -4) {
							if (keyCode == -7) {
								popStateAndRestore();
								showMenu(blinkState);
								resetTimer();
								refreshScreen();
								return;
							}
							if (keyCode == -8) {
								popStateAndRestore();
								showMenu(chartScreen);
								resetTimer();
								refreshScreen();
							}
							return;
						}
						confirmSelection();
						return;
					}
					startTime = -1L;
					showMenu(pauseMenu);
					return;
				}
				if (item.equals(chartScreen)) {
					if (keyCode != -1 && keyCode != -3) {
						if (keyCode != -2 && keyCode != -4) {
							if (keyCode == -7) {
								popStateAndRestore();
								showMenu(emptyItem);
								resetTimer();
								return;
							}
							if (keyCode == -8) {
								popStateAndRestore();
								showMenu(blinkState);
								resetTimer();
							}
							return;
						}
						confirmSelection();
						return;
					}
					startTime = -1L;
					showMenu(pauseMenu);
					return;
				}
				if (item.equals(pauseMenu)) {
					if (keyCode == -1 || keyCode == -3 || keyCode == 0) {
						// Overlay state is reset only when animating, or when a hint is shown
						// outside a game.
						if (animating || hintShown && !inGame) {
							hintShown = false;
							if (defaultItem != null) {
								defaultItem.scroll = defaultItem.initialScroll;
								if (defaultItem.image != null) {
									defaultItem.image = null;
								}
							}
							chartScreen.scroll = chartScreen.initialScroll;
							blinkState.scroll = blinkState.initialScroll;
							emptyItem.scroll = emptyItem.initialScroll;
							animating = false;
							animating2 = false;
							// move the overlay markers off screen
							leftAnim.setPosition(-leftAnim.width - 2, leftAnim.y);
							leftAnim.visible = false;
							bottomScrollBar.setPosition(bottomScrollBar.x, -bottomScrollBar.height - 2);
							bottomScrollBar.visible = false;
							bottomAnim.setPosition(this.screenWidth + 2, bottomAnim.y);
							bottomAnim.visible = false;
							// resumeTime is taken from currentTime before restoreTime runs.
							resumeTime = currentTime;
							restoreTime(currentTime);
						}
						popStateAndRestore();
						if (this.currentItem.equals(chartScreen)) {
							// scroll the two-column list so the selected row stays visible
							int selectedRow = this.currentItem.selected / 2;
							int rowHeight = tileImages[0].getHeight();
							int headerHeight = this.currentItem.image.getHeight();
							int listHeight = (entries.size() >> 1) * rowHeight;
							int visibleRows = (screenHeight2 - headerHeight) / rowHeight;
							// Short lists, and rows in the top half, leave scrollY at 0.
							if (listHeight + headerHeight + rowHeight > screenHeight2 && selectedRow > visibleRows >> 1) {
								scrollY = -((selectedRow - (visibleRows >> 1)) * rowHeight);
								// Limits the scroll so the last row stays two row heights above
								// the bottom of the screen.
								int minScroll = -(listHeight + headerHeight - screenHeight2 + (rowHeight << 1));
								scrollY = Math.max(scrollY, minScroll);
								return;
							}
							scrollY = 0;
						}
						return;
					}
					if (keyCode == 1) {
						game.playSound(1);
						showMenu(pauseOptionsMenu);
					} else if (keyCode == 2) {
						game.playSound(1);
						showMenu(difficultyItem);
					} else if (keyCode == 3) {
						game.playSound(1);
						showMenu(quitGameMenu);
					}
				} else {
					if (item.equals(quitGameMenu)) {
						if (keyCode != -1 && keyCode != -3) {
							if (keyCode != -2 && keyCode != -4) {
								return;
							}
							inGame = false;
							game.gameInProgress = false;
							endGame();
							goToState(mainMenu);
							game.playSound(0);
							return;
						}
						popStateAndRestore();
						return;
					}
					if (item.equals(exitItem)) {
						if (keyCode != -1 && keyCode != -3) {
							if (keyCode != -2 && keyCode != -4) {
								return;
							}
							game.stopSounds();
							game.state = 8;
							return;
						}
						popStateAndRestore();
						return;
					}
					if (item.equals(difficultyMenu) || item.equals(continueItem)) {
						if (keyCode != -1 && keyCode != -3) {
							if (keyCode != -2 && keyCode != -4) {
								return;
							}
							// Without buyMoreOnMenu, confirming does nothing.
							if (!buyMoreOnMenu) {
								return;
							}
							try {
								Thread.sleep(50L);
							} catch (Exception ignored) {}
							String url;
							if (demoMode) {
								url = demoUrl;
							} else {
								url = buyUrl;
							}
							// An exception from openUrl is caught, so running is still cleared
							// afterwards.
							try {
								Launcher.openUrl(url);
							} catch (Exception ex) {
								new StringBuffer().append("ex:").append(ex);
							}
							try {
								Thread.sleep(500L);
							} catch (Exception ignored) {}
							try {
								Thread.sleep(150L);
							} catch (Exception ignored) {}
							// Clearing running stops the game after the URL is opened.
							game.running = false;
							return;
						}
						// With quitOnBack set, back leaves the game the same way the exit confirm
						// does.
						if (quitOnBack) {
							game.stopSounds();
							game.state = 8;
							return;
						}
						game.playSound(0);
						popStateAndRestore();
						return;
					}
					if (item.equals(resetItem)) {
						if (keyCode != -1 && keyCode != -3) {
							if (keyCode != -2 && keyCode != -4) {
								return;
							}
							game.playSound(1);
							boolean wasSoundEnabled = game.soundEnabled;
							game.resetProgress();
							game.saveSettings();
							popStateAndRestore();
							game.stopSounds();
							game.soundEnabled = false;
							// Toggle 1 of boardMenu is the sound entry. It is kept equal to
							// soundEnabled here and at 501, 509 and 610.
							boardMenu.toggles[1].selected = 0;
							if (!wasSoundEnabled && game.soundEnabled) {
								game.playSound(0);
							}
							return;
						}
						popStateAndRestore();
						return;
					}
					if (!item.equals(boardMenu) && !item.equals(pauseOptionsMenu)) {
						if (item.equals(startLanguageMenu)) {
							if (languageSelectEnabled) {
								// -1 returns early, so it never reaches the shared back handling.
								if (keyCode == -1) {
									return;
								}
								if (keyCode != -2 && (keyCode < 0 || keyCode >= item.options.length)) {
									return;
								}
								// The language comes from the current selection, not from keyCode.
								game.language = game.languages[this.currentItem.selected];
								game.saveSettings();
								game.applyLanguage();
								rebuildMenus();
								showMenu(mainMenu);
								showMenu(musicItem);
								return;
							}
						} else if (item.equals(languageSelectMenu)) {
							if (languageSelectEnabled && (keyCode == -2 || keyCode >= 0 && keyCode < item.options.length)) {
								game.language = game.languages[keyCode];
								game.saveSettings();
								game.applyLanguage();
								startLanguageMenu.title = GameCanvas.strings[29];
								startLanguageMenu.mode = 2;
								rebuildMenus();
								// The history is cleared so mainMenu becomes the bottom of the
								// stack. Board entry 5 is the language entry opened at 632.
								history.removeAllElements();
								showMenu(mainMenu);
								mainMenu.selected = 2;
								showMenu(boardMenu);
								boardMenu.selected = 5;
							}
						} else {
							if (item.equals(musicItem)) {
								// In the sound prompt, -3 quits, -1 starts with sound off, and -2
								// or -4 start with sound on.
								if (keyCode == -3) {
									game.running = false;
									return;
								}
								if (keyCode == -1) {
									game.soundEnabled = false;
									boardMenu.toggles[1].selected = 0;
									showMenu(mainMenu);
									return;
								}
								if (keyCode != -2 && keyCode != -4) {
									return;
								}
								game.soundEnabled = true;
								boardMenu.toggles[1].selected = 1;
								game.playSound(0);
								showMenu(mainMenu);
								return;
							}
							if (!item.equals(continueItem2)) {
								// the help pages cycle left and right
								if (item.equals(difficultyItem)) {
									if (keyCode == -5) {
										popStateAndRestore();
										showMenu(helpPage5);
									} else if (keyCode == -6) {
										popStateAndRestore();
										showMenu(helpPage2);
									}
								} else if (item.equals(helpPage2)) {
									if (keyCode == -5) {
										popStateAndRestore();
										showMenu(difficultyItem);
									} else if (keyCode == -6) {
										popStateAndRestore();
										showMenu(helpPage3);
									}
								} else if (item.equals(helpPage3)) {
									if (keyCode == -5) {
										popStateAndRestore();
										showMenu(helpPage2);
									} else if (keyCode == -6) {
										popStateAndRestore();
										showMenu(helpPage4);
									}
								} else if (item.equals(helpPage4)) {
									if (keyCode == -5) {
										popStateAndRestore();
										showMenu(helpPage3);
									} else if (keyCode == -6) {
										popStateAndRestore();
										showMenu(helpPage5);
									}
								} else if (item.equals(helpPage5)) {
									if (keyCode == -5) {
										popStateAndRestore();
										showMenu(helpPage4);
									} else if (keyCode == -6) {
										popStateAndRestore();
										showMenu(difficultyItem);
									}
								} else {
									if (item.equals(unlockMenu)) {
										if (keyCode != -1 && keyCode != -3) {
											if (keyCode != -2 && keyCode != -4) {
												return;
											}
											codeHead -= 91;
											codeHead += 103;
											digitIndex = 0;
											fillCodeDigits(codeHead, argIndices, 0);
											showMenu(codeMenu);
											return;
										}
										showMenu(pauseMenu);
										return;
									}
									if (item.equals(codeMenu)) {
										if (keyCode != -1 && keyCode != -3) {
											if (keyCode != -2 && keyCode != -4) {
												return;
											}
											showMenu(unlockDoneMenu);
											return;
										}
										showMenu(pauseMenu);
										return;
									}
									if (item.equals(unlockDoneMenu)) {
										// -1 is ignored here, while -2, -3 and -4 all return to
										// the color menu.
										if (keyCode == -1) {
											return;
										}
										if (keyCode != -2 && keyCode != -4 && keyCode != -3) {
											return;
										}
										game.gameInProgress = false;
										goToState(mainMenu);
										showMenu(colorMenu);
										game.playSound(0);
										return;
									}
								}
							}
						}
					} else {
						// Settings are saved on leaving the options menu. The pop itself happens
						// in the shared tail.
						if (keyCode == -1 || keyCode == -3) {
							game.saveSettings();
						}
						if (keyCode == 0) {
							game.playSound(1);
							game.hintsEnabled = !game.hintsEnabled;
							// Toggles are indexed by keyCode, so toggle i always mirrors setting
							// i.
							item.toggles[keyCode].selected = game.hintsEnabled ? 1 : 0;
						}
						if (keyCode == 1) {
							game.soundEnabled = !game.soundEnabled;
							item.toggles[keyCode].selected = game.soundEnabled ? 1 : 0;
							if (game.soundEnabled) {
								if (game.gameInProgress) {
									game.playSound(1);
								} else {
									game.playSound(0);
								}
							} else {
								game.stopSounds();
							}
							game.soundChangeTime = System.currentTimeMillis() + 500L;
						} else if (keyCode == 2) {
							game.vibrationEnabled = !game.vibrationEnabled;
							item.toggles[keyCode].selected = game.vibrationEnabled ? 1 : 0;
							game.vibrate(400);
						} else if (keyCode == 3) {
							game.backlightEnabled = !game.backlightEnabled;
							item.toggles[keyCode].selected = game.backlightEnabled ? 1 : 0;
						} else if (keyCode == 4) {
							game.autoSaveEnabled = !game.autoSaveEnabled;
							item.toggles[keyCode].selected = game.autoSaveEnabled ? 1 : 0;
						} else if (keyCode == 5) {
							if (languageSelectEnabled) {
								game.playSound(1);
								showMenu(languageSelectMenu);
							}
						} else if (keyCode == 6) {
							game.playSound(1);
							showMenu(resetItem);
						}
					}
				}
			}
			// Shared tail for items that did not return: back keys pop one level.
			if (keyCode == -1 || keyCode == -3) {
				popStateAndRestore();
				return;
			}
			if (keyCode == -2 && this.currentItem.selectAction != -1) {
				return;
			}
			// -4 acts as back when the current item uses button layout 2.
			if (keyCode == -4 && this.currentItem.buttonLayout == 2) {
				handleKey(item, -3);
			}
			return;
		} catch (Exception ex) {
			return;
		}
	}

	private void layoutText(BitmapFont font, String textToLayout, int maxWidth) {
		// colIndex stays -1 when the text fits. Otherwise it is the number of lines the text can
		// scroll.
		colIndex = -1;
		// animStep is how many lines fit in maxWidth. rowIndex rounds the text height up to whole
		// lines. Example: lineHeight 12, maxWidth 100 and text height 110 give 8 visible lines and
		// rowIndex 10. That triggers the scroll-bar case: 86 / 12 = 7 visible lines and colIndex =
		// 3.
		animStep = maxWidth / font.lineHeight;
		int textHeight = font.measure(textToLayout.toCharArray());
		rowIndex = textHeight / font.lineHeight;
		if (textHeight % font.lineHeight != 0) {
			rowIndex++;
		}
		// too long: leave room for the scroll bar
		if (rowIndex > animStep) {
			animStep = (maxWidth - 14) / font.lineHeight;
			colIndex = rowIndex - animStep;
		}
	}

	private void drawScrollableText(Graphics g, BitmapFont font, String text, int x, int y, int w, int h, int linesVisible, int totalLines, int scrollpos, int pixelOffset, int anchor) {
		int tracky = y + 2;
		int trackx = x + w - 4 - 4;
		int trackh;
		// Example: h 100 gives trackh 96. With 12 total lines, 8 visible and scrollpos 4, thumby
		// is 32 and thumbh is 64. totalLines must be non-zero.
		int thumby = (trackh = h - 4) * scrollpos / totalLines;
		// At least 1 px, so the thumb stays visible on very long texts.
		int thumbh = Math.max(trackh * linesVisible / totalLines, 1);
		g.setColor(0x0);
		g.fillRect(trackx, tracky, 4, trackh);
		g.setColor(0xffffff);
		g.fillRect(trackx, tracky + thumby, 4, thumbh + 1);
		g.setColor(0xffffff);
		g.drawRect(trackx, tracky, 4, trackh);
		g.setClip(0, y + 2, screenWidth, linesVisible * font.lineHeight);
		font.clipToGraphics = true;
		font.drawText(g, text, x + 2, y + 2 - font.lineHeight * scrollpos + pixelOffset, anchor);
		font.clipToGraphics = false;
		// Resets the clip to the whole screen, not to the clip the caller had.
		g.setClip(0, 0, screenWidth, screenHeight2);
	}

	// Draws a nine-piece frame: pieces 0-8 row by row, 4 being the tiled centre.
	private static void drawFrame(Graphics g, SoftKeys frame, int x, int y, int width, int height, boolean drawBorder) {
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipWidth = g.getClipWidth();
		int clipHeight = g.getClipHeight();
		// halfEdge is half the height of corner piece 0. Without a border, the rectangle shrinks
		// by halfEdge on every side.
		int halfEdge = frame.pieceHeights[0] >> 1;
		int stepX = frame.pieceWidths[0];
		if (!drawBorder) {
			x += halfEdge;
			width -= halfEdge << 1;
			y += halfEdge;
			height -= halfEdge << 1;
		}

		// The centre is tiled only when piece 4 has a non-zero fill size.
		if (frame.fillX[4] != 0 && frame.fillY[4] != 0) {
			g.setClip(x, y, width, height);

			for (int row = y; row < y + height; row += frame.pieceHeights[0]) {
				for (int col = x; col < x + width; col += frame.pieceWidths[0]) {
					frame.drawPiece(g, col, row, 4, Graphics.TOP | Graphics.LEFT);
				}
			}
		}

		int col = x;
		g.setClip(clipX, clipY, clipWidth, clipHeight);
		// The clip limits each edge run to the frame span, so the last piece is cut off rather
		// than overhanging. The caller's clip is restored between passes.
		g.clipRect(x, y - halfEdge, width, height + (halfEdge << 1));
		for (; col < x + width; col += stepX) {
			frame.drawPiece(g, col, y, 1, Graphics.BOTTOM | Graphics.LEFT);
			frame.drawPiece(g, col, y + height, 7, Graphics.TOP | Graphics.LEFT);
		}

		int row = y;
		g.setClip(clipX, clipY, clipWidth, clipHeight);
		g.clipRect(x - halfEdge, y, width + (halfEdge << 1), height);
		for (; row < y + height; row += stepX) {
			frame.drawPiece(g, x, row, 3, Graphics.TOP | Graphics.RIGHT);
			frame.drawPiece(g, x + width, row, 5, Graphics.TOP | Graphics.LEFT);
		}

		g.setClip(clipX, clipY, clipWidth, clipHeight);
		// Corners are drawn last with only the caller's clip. Each is anchored outward from a
		// point inset by halfEdge.
		frame.drawPiece(g, x + halfEdge, y + halfEdge, 0, Graphics.BOTTOM | Graphics.RIGHT);
		frame.drawPiece(g, x + width - halfEdge, y + halfEdge, 2, Graphics.BOTTOM | Graphics.LEFT);
		frame.drawPiece(g, x + halfEdge, y + height - halfEdge, 6, Graphics.TOP | Graphics.RIGHT);
		frame.drawPiece(g, x + width - halfEdge, y + height - halfEdge, 8, Graphics.TOP | Graphics.LEFT);
	}

	private static void drawTiledImage(Graphics graphics, int x, int y, int width, int height) {
		int clipX = graphics.getClipX();
		int clipY = graphics.getClipY();
		int clipWidth = graphics.getClipWidth();
		int clipHeight = graphics.getClipHeight();

		// tileImage is static and must be loaded before this is called.
		int imageWidth = tileImage.getWidth();
		int imageHeight = tileImage.getHeight();

		graphics.setClip(x, y, width, height);

		// Uses <= so an extra tile covers any partial row or column. The clip trims the overhang.
		for (int i = y; i <= y + height; i += imageHeight) {
			for (int j = x; j <= x + width; j += imageWidth) {
				graphics.drawImage(tileImage, j, i, Graphics.TOP | Graphics.LEFT);
			}
		}

		// Restores the caller's clip.
		graphics.setClip(clipX, clipY, clipWidth, clipHeight);
	}

}
