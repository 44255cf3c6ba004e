import java.util.Random;
import java.util.Stack;
import java.util.Vector;
import javax.microedition.lcdui.Image;

public final class GameLogic implements ScreenCallback
{
    public GameCanvas game;
    public MenuItem currentItem;
    public MenuItem defaultItem;
    public Stack history;
    public String title;
    public String title2;
    public int screenWidth;
    public int screenHeight;
    public int screenHeight2;
    public int screenWidth2;
    public int rowIndex;
    public int cellX;
    public int cellY;
    public int pageIndex;
    public int slotHeight;
    public int colIndex;
    public int cellHeight;
    public int scrollY;
    public int columns;
    public int cellCount;
    public int caretPos;
    public int cursorY;
    public int selectedSlot;
    public int scrollTarget;
    public int stepIndex;
    public int actionType;
    public int buttonSize;
    public int buttonGap;
    public int altKeyA;
    public int altKeyB;
    public int phase;
    public int codeHead;
    public int spacing;
    public int animTicks;
    public int[] argIndices;
    public int[] cellStates;
    public Slot[] slots;
    public String text;
    public Tracker[] cards;
    public boolean[] slotFree;
    public boolean inGame;
    public boolean dirty;
    public boolean animating;
    public boolean paused;
    public boolean animating2;
    public boolean bonusPending;
    public boolean inTextEntry;
    public long deadline;
    public long currentTime;
    public long comboStartTime;
    public long deadline3;
    public BitmapFont font;
    public MenuItem mainMenu;
    public MenuItem backItem;
    public MenuItem backItem2;
    public MenuItem exitMenu;
    public MenuItem creditsItem;
    public MenuItem exitItem2;
    public MenuItem continueItem2;
    public MenuItem difficultyItem;
    public MenuItem easyItem;
    public MenuItem chartMenu;
    public MenuItem creditsItem2;
    public MenuItem expertItem;
    public MenuItem cancelItem;
    public Marker leftAnim;
    public Marker bottomAnim;
    public Image backgroundImage2;
    public Image[] tileImages;
    public Random random;
    public Vector[] candidateLists;
    public Vector entries;
    public Vector activeCards;
    public Vector allMoves;
    public Cell[] cells;
    public Cell currentCell;
    public Checkpoint tooltip;
    public int[][] gridFlags;

    // Keys arrive as game actions or their keypad twins:
    // 1/50 up, 6/56 down, 2/52 left, 5/54 right, 8/53 fire.
    public final void handleKey(int key)
    {
        // Fire during text entry ends it, unless one of the listed menu items is current. It drops
        // the font prefix from the text, moves the tooltip left by three character widths and
        // rewinds the caret.
        if(inTextEntry && (
            !(currentItem.equals(backItem) 
                || currentItem.equals(creditsItem) 
                || currentItem.equals(backItem2) 
                || currentItem.equals(continueItem2) 
                || currentItem.equals(difficultyItem) 
                || currentItem.equals(easyItem) 
                || currentItem.equals(chartMenu) 
                || currentItem.equals(creditsItem2) 
                || currentItem.equals(expertItem)) 
            )
            && (
                key == 8 
                || key == 53
                )
            )
        {
            String s = text;

            if (tooltip != null)
                tooltip.col -= (font.charWidth * 3);

            // The prefix length must not exceed the text length, or substring throws
            // StringIndexOutOfBoundsException.
            text = s.substring(font.prefixLength, s.length());
            inTextEntry = false;
            caretPos = 0;
            return;
        }

        if(inGame && (
            !(currentItem.equals(backItem) 
                || currentItem.equals(creditsItem) 
                || currentItem.equals(backItem2) 
                || currentItem.equals(continueItem2) 
                || currentItem.equals(difficultyItem) 
                || currentItem.equals(easyItem) 
                || currentItem.equals(chartMenu)  
                || currentItem.equals(creditsItem2) 
                || currentItem.equals(expertItem)) 
            )
        )
        {
            // 1 while the key is swallowed here, 0 when normal handling goes on
            int swallowKey = 1;
            // While the caret is inside the text, it is still being revealed. Fire, or -7 outside
            // steps 3 to 14, jumps the caret to the end. -6 and 997 are the only keys that still
            // reach normal handling.
            if(caretPos >= 0 && caretPos < text.length())
            {
                int skipText = 0;
                if(key != 8 && key != 53)
                {
                    if(key == -7 && (stepIndex < 3 || stepIndex > 14))
                    {
                        skipText = 1;
                    }
                } else
                {
                    skipText = 1;
                }
                if(key == -6 || key == 997)
                {
                    swallowKey = 0;
                }
                if(skipText == 1)
                {
                    caretPos = text.length();
                }
            } else
            {
                if(phase == 0)
                {
                    if(buttonSize != 0 && (buttonSize == key || altKeyA == key))
                    {
                        if(stepIndex == 8 && inTextEntry && key == -7)
                        {
                            swallowKey = 1;
                        } else
                        {
                            // Setting the deadline one tick in the past makes it expire at once.
                            // The awaited key is cleared so it cannot match again.
                            deadline = currentTime - 1L;
                            buttonSize = 0;
                            swallowKey = 0;
                        }
                    }
                    if(buttonGap != 0 && (buttonGap == key || altKeyB == key))
                    {
                        deadline = currentTime - 1L;
                        buttonGap = 0;
                        swallowKey = 0;
                    }
                } else
                {
                    if(buttonSize != 0 && (buttonSize == key || altKeyA == key))
                    {
                        deadline = currentTime - 1L;
                        // Outside phase 0, an awaited fire with no second key pending is consumed
                        // here. Any other awaited key is also handed on to normal handling.
                        if(buttonSize == 8 && buttonGap == 0)
                        {
                            buttonSize = 0;
                        } else
                        {
                            buttonSize = 0;
                            swallowKey = 0;
                        }
                    }
                    // The second awaited key only counts once the first has been cleared, so the
                    // pair must be pressed in order.
                    if(buttonSize == 0 && buttonGap != 0 && (buttonGap == key || altKeyB == key))
                    {
                        deadline = currentTime - 1L;
                        buttonGap = 0;
                        swallowKey = 0;
                    }
                }
                // Action types 0 and 1 accept any key but -7. Type 2 accepts only -7 or up. Type 3
                // accepts any key but -7, except on items of kind 12.
                if(actionType >= 0)
                {
                    if(actionType == 0)
                    {
                        if(key != -7)
                        {
                            deadline = currentTime - 1L;
                            swallowKey = 0;
                        }
                    } else
                    if(actionType == 1)
                    {
                        if(key != -7)
                        {
                            deadline = currentTime - 1L;
                            swallowKey = 0;
                        }
                    } else
                    if(actionType == 2)
                    {
                        if(key == -7 || key == 1 || key == 50)
                        {
                            deadline = currentTime - 1L;
                            swallowKey = 0;
                        }
                    } else
                    if(actionType == 3 && key != -7 && currentItem.kind != 12)
                    {
                        deadline = currentTime - 1L;
                        swallowKey = 0;
                    }
                }
                if(key == 997 || key == -6 || currentItem.equals(backItem) || currentItem.equals(backItem2) || currentItem.equals(exitMenu) || currentItem.equals(difficultyItem) || currentItem.equals(easyItem) || currentItem.equals(chartMenu) ||
                    currentItem.equals(creditsItem2) || currentItem.equals(exitItem2) || currentItem.equals(creditsItem))
                {
                    swallowKey = 0;
                }
                if (currentItem.equals(expertItem))
                {
                    swallowKey = 0;
                }
            }
            if(swallowKey == 1)
            {
                // Fire at step 17 rewinds to step 13 and re-reads the key pair. The key is still
                // swallowed.
                if(stepIndex == 17 && (key == 8 || key == 53))
                {
                    stepIndex = 13;
                    parseKeyPair();
                }
                return;
            }
        }
        // While animating, only -6 gets through. It restores the saved states, stops both
        // animations and updates once. The key then falls through and is handled as -6 below.
        if(animating)
        {
            if(key != -6)
            {
                return;
            }
            defaultItem.activeState = defaultItem.savedState;
            currentItem.activeState = currentItem.savedState;
            defaultItem.image = null;
            animating = false;
            animating2 = false;
            slideOutPanels();
            update(currentTime);
        }
        // The main menu ignores keys until its animation ticks run out.
        if(currentItem.equals(mainMenu) && animTicks != 0)
        {
            return;
        }

        if(key == -6)
        {
            handleMenuAction(currentItem, -1);
            return;
        }
        if(key == -7)
        {
            handleMenuAction(currentItem, -2);
            return;
        }
        if(key == 997)
        {
            handleMenuAction(currentItem, -3);
            return;
        }
        // Left and right are reported to the item first and do not return, so kind-specific
        // handling below also sees them.
        if(key == 2 || key == 52)
            handleMenuAction(currentItem, -5);
        else if (key == 5 || key == 54)
            handleMenuAction(currentItem, -6);
        
        // For kinds 7, 8 and 9 this block always returns. Keys are ignored while either side panel
        // is still visible, and each combo move restarts the combo clock.
        if(animating2 && (currentItem.kind == 9 || currentItem.kind == 7 || currentItem.kind == 8))
        {
            if(!(leftAnim.visible || bottomAnim.visible))
            {
                if(key == 8 || key == 53)
                {
                    slideOutPanels();
                    return;
                }
                // In game, with action type 3, only fire may close the panels here.
                if(inGame && actionType == 3)
                {
                    return;
                }
                if(key == 2 || key == 52)
                {
                    handleMenuAction(currentItem, -7);
                    comboStartTime = currentTime;
                    return;
                }
                if(key == 5 || key == 54)
                {
                    handleMenuAction(currentItem, -8);
                    comboStartTime = currentTime;
                    return;
                }
                if(key == 1 || key == 50)
                {
                    handleMenuAction(currentItem, -9);
                    comboStartTime = currentTime;
                }
            }
            return;
        }
        // Branches that return skip the write-back of newIndex at the end, so selectedIndex stays
        // unchanged for them.
        int newIndex = currentItem.selectedIndex;
        switch(currentItem.kind)
        {
        case 0:
            if(key == 8 || key == 53)
            {
                handleMenuAction(currentItem, newIndex);
                return;
            }
            if(key == 1 || key == 50)
            {
                if(currentItem.subItems.length > 1)
                {
                    int i;
                    // Up skips disabled entries. If every earlier entry is disabled, the selection
                    // stays.
                    for(i = newIndex - 1; i >= 0 && currentItem.subItems[i].disabled; i--);
                    if(i >= 0)
                    {
                        newIndex = i;
                    }
                }
                break;
            }
            if((key == 6 || key == 56) && currentItem.labels.length > 1)
            {
                int j;
                for(j = newIndex + 1; j < currentItem.subItems.length && currentItem.subItems[j].disabled; j++);
                if(j < currentItem.subItems.length)
                {
                    newIndex = j;
                }
            }
            break;

        case 1:
        case 2:
        case 4:
        case 5:
        case 10:
            if(key == 8 || key == 53)
            {
                handleMenuAction(currentItem, -4);
                return;
            }
            // Paging only happens when there is more than one page, and pageIndex is clamped to
            // 0..colIndex.
            if(colIndex > 0)
                if(key == 1 || key == 50)
                {
                    pageIndex--;
                    if(pageIndex < 0)
                    {
                        pageIndex = 0;
                    }
                } else
                if((key == 6 || key == 56) && ++pageIndex > colIndex)
                {
                    pageIndex = colIndex;
                }
            break;

        case 6:
            if(key == 8 || key == 53)
            {
                if(caretPos < text.length())
                {
                    caretPos = text.length();
                } else
                if(applyToken(codeHead, argIndices, 0))
                    handleKey(-7);
            }
            break;

        case 7:
            if(key == 8 || key == 53)
            {
                Tracker.tick(1);
                if(selectedSlot >= 0)
                {
                    if(!inGame)
                    {
                        // Outside the game, the chosen card slides off to the right over 200 ms
                        // and is marked finished and disabled. The list is then laid out again and
                        // saved.
                        Tracker tracker = (Tracker)activeCards.elementAt(selectedSlot);
                        tracker.setPosition(screenWidth, tracker.row, 200L);
                        tracker.finished = true;
                        tracker.enabled = false;
                        Tracker.timeoutAt = System.currentTimeMillis() + 200L;
                        layoutPieces(-1);
                        saveProgress();
                    }
                    break;
                }
                if(currentCell == null)
                {
                    if(cancelItem.selectedIndex != -1)
                    {
                        openMenu(cancelItem.selectedIndex);
                    }
                    break;
                }
                if(!currentCell.locked && cursorY != -1)
                {
                    // The toggle is mirrored into the matching entry of cells so both copies stay
                    // equal.
                    currentCell.items[cursorY].checked = !currentCell.items[cursorY].checked;
                    cells[currentItem.selectedIndex].items[cursorY].checked = currentCell.items[cursorY].checked;
                }
                break;
            }
            if(selectedSlot >= 0)
            {
                // At most three slots are shown. At either end, more than three cards scroll the
                // list instead, unless dirty is set.
                int slotCount = Math.min(activeCards.size(), 3);
                if(key == 1 || key == 50)
                {
                    if(selectedSlot > 0)
                    {
                        selectedSlot--;
                        break;
                    }
                    if(activeCards.size() > 3 && !dirty)
                    {
                        layoutPieces(0);
                    }
                    break;
                }
                if(key == 6 || key == 56)
                {
                    if(selectedSlot < slotCount - 1)
                    {
                        selectedSlot++;
                        break;
                    }
                    if(activeCards.size() > 3 && !dirty)
                    {
                        layoutPieces(1);
                    }
                    break;
                }
                if(key == 2 || key == 52)
                {
                    selectedSlot = -1;
                    break;
                }
                break;
            }
            // Without an open cell, newIndex is laid out row-major with cellCount columns. For
            // example, with cellCount 3, index 7 is column 1, row 2.
            int currentCellIndex = -1;
            int currentRow = -1;
            int maxCellIndex = -1;
            int maxRow = -1;
            if(currentCell == null)
            {
                currentCellIndex = newIndex % cellCount;
                currentRow = newIndex / cellCount;
            } else
            if(!currentCell.locked)
            {
                // In an open cell, cursorY is mapped onto at most two rows. With two or fewer
                // cells there is a single column. With three cells, row 0 holds one item and row 1
                // holds two, so cursorY 1 and 2 become columns 0 and 1 of row 1.
                maxRow = 2;
                maxCellIndex = 2;
                if(cellCount <= 2)
                {
                    maxCellIndex = 1;
                    currentCellIndex = 0;
                    currentRow = cursorY;
                } else
                if(cellCount <= 3)
                {
                    if(cursorY == 0)
                    {
                        maxCellIndex = 1;
                        currentCellIndex = 0;
                        currentRow = 0;
                    } else
                    {
                        currentCellIndex = (cursorY - 1) % 2;
                        currentRow = 1;
                    }
                } else
                {
                    currentCellIndex = cursorY % 2;
                    currentRow = cursorY / 2;
                }
            }
            if(currentCellIndex < 0 || currentRow < 0)
            {
                break;
            }
            if(key == 2 || key == 52)
            {
                // From the single top item of a three-item cell, left and right drop to row 1.
                // Right widens the row bound so that column 1 stays valid.
                if(currentCell != null && currentCell.items.length == 3 && currentRow == 0)
                {
                    currentCellIndex = 0;
                    currentRow = 1;
                } else
                {
                    currentCellIndex--;
                }
            } else
            if(key == 5 || key == 54)
            {
                if(currentCell != null && currentCell.items.length == 3 && currentRow == 0)
                {
                    maxCellIndex++;
                    currentCellIndex = 1;
                    currentRow = 1;
                } else
                {
                    currentCellIndex++;
                }
            } else
            if(key == 1 || key == 50)
            {
                currentRow--;
            } else
            if(key == 6 || key == 56)
            {
                currentRow++;
            }
            if(currentCell == null && currentCellIndex >= 0 && currentCellIndex < cellCount && currentRow >= 0 && currentRow < columns)
            {
                newIndex = currentCellIndex + currentRow * cellCount;
                break;
            }
            if(currentCell != null && !currentCell.locked)
            {
                if(currentCellIndex >= 0 && currentCellIndex < maxCellIndex && currentRow >= 0 && currentRow < maxRow)
                {
                    if(cellCount <= 3)
                    {
                        maxCellIndex = 1;
                        if(currentRow == 0)
                        {
                            currentCellIndex = 0;
                        }
                    }
                    // This is the inverse of the mapping above. With three cells, row 1 column 1
                    // gives 1 + 1*1 = 2. With four cells, row 1 column 1 gives 1 + 2*1 = 3.
                    cursorY = currentCellIndex + maxCellIndex * currentRow;
                    break;
                }
                // Moving out of the open cell's grid closes the panel.
                closePanel();
                break;
            }
            // Moving right past the last column hands focus to the card slots, if there are any.
            if(currentCellIndex >= cellCount && activeCards.size() > 0)
            {
                selectedSlot = 0;
            }
            break;

        case 8:
            if((key == 8 || key == 53) && newIndex >= 0)
            {
                Tracker tracker1 = (Tracker)entries.elementAt(newIndex);
                // Fire cycles an entry. Finished becomes unfinished. Enabled becomes disabled, and
                // every move of the same level is disabled too and slid to the background's width.
                // Otherwise, a fully completed entry is enabled and added with a hidden copy.
                if(tracker1.finished)
                {
                    Tracker.tick(1);
                    tracker1.finished = false;
                } else
                if(tracker1.enabled)
                {
                    Tracker.tick(1);
                    tracker1.enabled = false;
                    for(int l = 0; l < allMoves.size(); l++)
                    {
                        Tracker tracker3 = (Tracker)allMoves.elementAt(l);
                        if(tracker3.level == tracker1.level)
                        {
                            tracker3.enabled = false;
                            tracker3.setPosition(backgroundImage2.getWidth(), tracker3.row, 300L);
                        }
                    }

                } else
                if(tracker1.percentDone(currentTime) >= 100)
                {
                    tracker1.enabled = true;
                    activeCards.addElement(tracker1);
                    Tracker tracker2 = tracker1.copy();
                    tracker2.visible = false;
                    allMoves.addElement(tracker2);
                }
                Tracker.timeoutAt = System.currentTimeMillis() + 200L;
                break;
            }
            // The list is two entries wide. count is the number of full rows, and y may equal it
            // so that a trailing odd entry can be reached.
            int count = entries.size() >> 1;
            int x = newIndex % 2;
            int y = newIndex / 2;
            if(key == 2 || key == 52)
            {
                x--;
            } else
            if(key == 5 || key == 54)
            {
                x++;
            } else
            if(key == 1 || key == 50)
            {
                y--;
            } else
            if(key == 6 || key == 56)
            {
                y++;
            }
            int nextIndex = x + y * 2;
            // Stepping past the last entry moves one row up. With 5 entries, index 4 going right
            // gives 5, which becomes 3.
            if(nextIndex >= entries.size())
            {
                nextIndex -= 2;
            }
            if(x >= 0 && x < 2 && y >= 0 && y <= count && nextIndex >= 0 && nextIndex < entries.size())
            {
                newIndex = nextIndex;
                int tileHeight = tileImages[0].getHeight();
                int imageHeight = currentItem.image.getHeight();
                int totalContentHeight = (entries.size() >> 1) * tileHeight;
                int visibleCount = (screenHeight2 - imageHeight) / tileHeight;
                // Keeps the selected row near mid-screen once the content outgrows the screen.
                // With tile 20, image 40, screen 200 and 30 entries, visibleCount is 8. Row 10
                // then scrolls to -120, inside the limit of -180.
                if(totalContentHeight + imageHeight + tileHeight > screenHeight2 && y > visibleCount >> 1)
                {
                    scrollY = -((y - (visibleCount >> 1)) * tileHeight);
                    int maxScroll = -(totalContentHeight + imageHeight - screenHeight2 + (tileHeight << 1));
                    scrollY = Math.max(scrollY, maxScroll);
                } else
                {
                    scrollY = 0;
                }
            }
            break;

        case 9:
            if(key == 1 || key == 50)
            {
                int prevIndex = newIndex;
                if(newIndex > 0)
                {
                    // Up and down skip candidate lists that are empty. If none is found, the index
                    // stays where it was.
                    for(newIndex--; newIndex >= 0 && candidateLists[newIndex].size() == 0; newIndex--);
                    if(newIndex < 0)
                    {
                        newIndex = prevIndex;
                    }
                }
                break;
            }
            if(key == 6 || key == 56)
            {
                // In game, down stops at index 2.
                if(inGame)
                {
                    if(newIndex < 2)
                    {
                        newIndex++;
                    }
                    break;
                }
                int prevIndex = newIndex;
                if(newIndex < currentItem.itemCount - 1)
                {
                    for(newIndex++; newIndex < currentItem.itemCount && candidateLists[newIndex].size() == 0; newIndex++);
                    if(newIndex >= currentItem.itemCount)
                    {
                        newIndex = prevIndex;
                    }
                }
                break;
            }
            int freeSlotIndex;
            // Placing needs fire, a selection, an empty cell (state -1) and a free slot. Any of
            // these missing ends the key here.
            if(key != 8 && key != 53 || newIndex == -1 || cellStates[newIndex] != -1 || (freeSlotIndex = findFirstFreeSlot()) == -1)
            {
                break;
            }
            cards[newIndex] = pickCandidate(newIndex);
            if(cards[newIndex] != null)
            {
                deadline3 = -1L;
                Tracker.tick(1);
                cellStates[newIndex] = freeSlotIndex;
                slotFree[freeSlotIndex] = false;
                // Rows start at 132 plus half the spacing and are 2.5 spacings apart. With spacing
                // 20 that gives 142, 192, 242, 292 and 342. newIndex must stay below 5.
                int yOffset = 132 + (spacing >> 1);
                int[] yPositions = new int[5];
                for(int i5 = 0; i5 < 5; i5++)
                {
                    yPositions[i5] = yOffset;
                    yOffset += (spacing << 1) + (spacing >> 1);
                }

                Slot freeSlot = slots[freeSlotIndex];
                freeSlot.setPosition(39, yPositions[newIndex] - spacing, 300L);
                if(inGame)
                {
                    findFirstFreeSlot();
                }
                // The difficulty table gives the time allowed. In game it is fixed per row at
                // 2000, 1750 or 1500 ms.
                long duration = gridFlags[newIndex][Tracker.difficulty];
                if(inGame)
                {
                    if(newIndex == 0)
                    {
                        duration = 2000L;
                    } else if(newIndex == 1)
                    {
                        duration = 1750L;
                    } else
                    {
                        duration = 1500L;
                    }
                }
                cards[newIndex].startOffset = currentTime;
                // duration holds the absolute end time, not a length.
                cards[newIndex].duration = currentTime + duration;
            } else
            {
                // When no candidate is available, a message is shown with one of three frame ids
                // picked at random.
                int frameIds[] = new int[3];
                frameIds[0] = 3;
                frameIds[1] = 4;
                frameIds[2] = 5;
                bonusPending = true;
                showMessage(GameCanvas.strings[58], frameIds[Math.abs(random.nextInt()) % 3], 1, false);
            }
            break;

        case 11:
            if(key == 8 || key == 53)
            {
                handleMenuAction(currentItem, newIndex);
                break;
            }
            if(key == 2 || key == 52)
            {
                new StringBuffer().append("H05 = ").append(newIndex);
                int prevIndex;
                // Left and right skip disabled entries. Entry 0 is labelled by the current
                // difficulty, entry n by string 65 + n - 1. The view scrolls half a screen width
                // per entry.
                for(prevIndex = newIndex - 1; prevIndex >= 0 && currentItem.subItems[prevIndex].disabled; prevIndex--);
                if(prevIndex >= 0)
                {
                    newIndex = prevIndex;
                    if(prevIndex > 0)
                    {
                        currentItem.label = GameCanvas.strings[65 + newIndex - 1];
                    } else
                    {
                        currentItem.label = GameCanvas.strings[65 + Tracker.difficulty];
                    }
                    scrollTarget = newIndex * (screenWidth >> 1);
                }
                new StringBuffer().append("H05.5 = ").append(newIndex);
                break;
            }
            if(key == 5 || key == 54)
            {
                new StringBuffer().append("H06 = ").append(newIndex);
                int nextItemIndex;
                for(nextItemIndex = newIndex + 1; nextItemIndex < currentItem.subItems.length && currentItem.subItems[nextItemIndex].disabled; nextItemIndex++);
                if(nextItemIndex < currentItem.subItems.length)
                {
                    newIndex = nextItemIndex;
                    if(nextItemIndex > 0)
                    {
                        currentItem.label = GameCanvas.strings[65 + newIndex - 1];
                    } else
                    {
                        currentItem.label = GameCanvas.strings[65 + Tracker.difficulty];
                    }
                    scrollTarget = newIndex * (screenWidth >> 1);
                }
                new StringBuffer().append("H06.5 = ").append(newIndex);
                break;
            }
            break;

        default:
            break;
        }
        if(currentItem != null)
        {
            currentItem.selectedIndex = newIndex;
        }
    }
}
