import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import java.util.Stack;
import java.util.Vector;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameLogic implements ScreenCallback
{
	public GameCanvas	game;
	public MenuItem		currentItem;
	public Stack		history;
	public String		title3;
	public int			blockWidth;
	public int			blockHeight;
	public int			screenHeight;
	public int			elapsed;
	public int			align;
	public int			offY;
	public int			elapsedSeconds;
	public int			meter;
	public int			slotCount;
	public int			caretIndex;
	public int			columns;
	public int			cellCount;
	public int			caretPos;
	public int			scrollY;
	public int			selectedSlot;
	public int			cursorX;
	public int			actionType;
	public int			bonusScore;
	public int			codeHead;
	public int			dragX;
	public int			unit;
	public int[]		argIndices;
	public int[]		hintPositions;
	public int[]		cellStates;
	public Slot[]		slots;
	public Tracker[]	cards;
	public boolean[]	slotFree;
	public boolean[]	slotBusy;
	public boolean[]	digitUsed;
	public boolean		inGame;
	public boolean		animating;
	public boolean		bonusPending;
	public boolean		hintShown;
	public boolean		endReached;
	public long			currentTime;
	public long			elapsedTime;
	public long			deadline3;
	public long			timeLimit;
	public MenuItem		blinkState;
	public MenuItem		cancelItem;
	public MenuItem		chartScreen;
	public Marker		leftArrow;
	public Marker		rightArrow;
	public Marker		bottomArrow;
	public Image[]		buttonImages;
	public SoftKeys		cursorSprite2;
	public SoftKeys		labelSet;
	public SoftKeys		arrowMarker;
	public SoftKeys		barRight;
	public Random		random;
	public Vector[]		candidateLists;
	public Vector		entries;
	public Vector		activeCards;
	public Vector		allMoves;
	public Vector		eventQueue;
	public Cell[]		cells;
	public Cell			selectedCell;
	public Checkpoint	tooltip;
	public int[][]		gridValues;

	/**
	 * Each gridValues row holds cellCount, columns and then the number of trackers to pre-place
	 * from each of the five candidate lists.
	 */
	private void startLevel(int index, boolean fresh)
	{
		try
		{
			cellCount = gridValues[index][0];
			columns = gridValues[index][1];
			bonusPending = false;
			hintShown = false;
			deadline3 = -1L;
			timeLimit = currentTime + 120000L;
			bonusScore = 0;
			endReached = false;
			eventQueue.removeAllElements();
			tooltip = null;

			selectedSlot = -1;

			int width2 = 6 + (arrowMarker.measure(1, 0) << 1);
			if (width2 % 2 != 0)
			{
				width2++;
			}
			int pitch = width2 + 8;
			int imageWidth = buttonImages[0].getWidth() - 7;
			// Total row width is the cells plus 8-pixel gaps. Example: cellCount 3, width2 16
			// gives 48 + 16 = 64.
			int width = cellCount * width2 + 8 * (cellCount - 1);
			int offX = ((blockWidth - imageWidth) >> 1) - (width >> 1);

			int y = 2 + ((screenHeight - game.softKeys.bounds[0] - cursorSprite2.bounds[0] + 4) >> 1) - columns * pitch / 2 + 0;

			int ipx = arrowMarker.hidden[0];
			selectedSlot = -1;
			caretPos = -1;
			animating = false;
			currentTime = 1L;
			cancelItem.value = 0;
			chartScreen.value = 0;
			blinkState.value = 0;
			elapsedTime = 0L;
			game.loopSound = true;
			game.stopSounds();

			argIndices = new int[3];

			DataInputStream savePrefs = null;

			RecordStore recordStore = null;
			if (!fresh)
			{
				try
				{
					recordStore = RecordStore.openRecordStore("savedata.dat", false);
					byte[] record = recordStore.getRecord(1);
					ByteArrayInputStream bstream = new ByteArrayInputStream(record);
					savePrefs = new DataInputStream(bstream);
				}
				catch (Exception e)
				{
					new StringBuffer().append("error in init case: ").append(e.toString());
				}
			}
			if (selectedCell != null)
			{
				selectedCell = null;
			}
			leftArrow = new Marker(labelSet, 0);
			leftArrow.setPosition(-leftArrow.anchor, (blockHeight >> 1) - (leftArrow.width >> 1));
			rightArrow = new Marker(labelSet, 1);
			rightArrow.setPosition((blockWidth >> 1) - (rightArrow.anchor >> 1), -rightArrow.width - 2);
			bottomArrow = new Marker(labelSet, 2);
			bottomArrow.setPosition(blockWidth, (blockHeight >> 1) - (bottomArrow.width >> 1));
			if (fresh)
			{
				// new game: pick a digit that has not been used yet
				int tries = 0;
				do
				{

					codeHead = (Math.abs(random.nextInt()) % 10);
					tries++;
				}
				while (digitUsed[codeHead] && tries < 4);
				// After four random draws that all hit used digits, a linear scan takes an unused
				// digit; if it finds none, all flags are cleared and any digit may be drawn.
				if (tries == 4)
				{
					// loop through to find a digit that isn't used yet
					codeHead = -1;
					for (int i = 0; i < 9; i++)
					{
						if (!digitUsed[i])
						{
							codeHead = i;
						}
					}
					if (codeHead == -1)
					{
						// all digits used: reset them
						for (int i = 0; i < 10; i++)
						{
							digitUsed[i] = false;
						}
						codeHead = (Math.abs(random.nextInt()) % 10);
					}
				}
				digitUsed[codeHead] = true;
				argIndices[0] = (Math.abs(random.nextInt()) % 10);
				argIndices[1] = (Math.abs(random.nextInt()) % 6);
				argIndices[2] = (Math.abs(random.nextInt()) % 10);

				for (int i = 0; i < 3; i++)
				{
					slotFree[i] = true;
				}
				for (int i = 0; i < 5; i++)
				{
					cellStates[i] = -1;
					cards[i] = null;
					slotBusy[i] = false;
				}
			}
			else
			{
				// The reads below must follow the exact order saveProgress writes: clock,
				// codeHead, three arg bytes, then for each cell its value and cellCount option
				// flags, then five (slot byte, level short) pairs, then the tracker count and
				// records. If the record could not be opened, savePrefs stays null and each read
				// throws into its own catch, leaving defaults in place.
				try
				{
					// saved clock
					currentTime = savePrefs.readLong();
					codeHead = savePrefs.readUnsignedByte();
					argIndices[0] = savePrefs.readUnsignedByte();
					argIndices[1] = savePrefs.readUnsignedByte();
					argIndices[2] = savePrefs.readUnsignedByte();
				} catch (Exception e){new StringBuffer().append("MenuSystem initCase() error - ").append(e.toString());}
			}

			// initialize the cells
			cells = new Cell[columns * cellCount];

			// Each group of cells gets the values k to k + cellCount - 1 in shuffled order.
			// Example: ipx 8, col 2 gives k 4 and values 4, 5, 6 when cellCount is 3.
			for (int col = 0; col < columns; col++)
			{
				// values available to this row start at k
				int k = ipx * col / 4;
				Vector values = new Vector();
				for (int i = 0; i < cellCount; i++)
				{
					values.addElement(new Integer(k + i));
				}
				for (int row = 0; row < cellCount; row++)
				{
					int cellIndex = row + col * cellCount;
					cells[cellIndex] = new Cell(cellIndex, offX + pitch * row, y + pitch * col, width2, width2, cellCount);
					cells[cellIndex].kind = arrowMarker.title[0];
					try
					{
						if (fresh)
						{
							// new game
							int index2 = Math.abs(random.nextInt()) % values.size();

							// In game mode the first remaining value is always taken, so values
							// are laid out in ascending order.
							if (inGame)
							{
								index2 = 0;
							}
							cells[cellIndex].value = ((Integer) values.elementAt(index2)).intValue();
							values.removeElementAt(index2);
						}
						else
						{
							// game in progress
							cells[cellIndex].value = savePrefs.readUnsignedByte();
						}

						// set options that can be chosen for this cell
						for (int i = 0; i < cellCount; i++)
						{
							// The load reads one flag for each of the cellCount options, so the
							// saved option count has to equal cellCount.
							cells[cellIndex].setOption(i, k + i);
							if (!fresh)
							{
								cells[cellIndex].options[i].enabled = savePrefs.readBoolean();
							}
						}
					}
					catch (Exception e)
					{
						new StringBuffer().append("MenuSystem initCase() error # 2 - ").append(e.toString());
					}

					cells[cellIndex].refresh(false, currentTime);
				}
			}

			int slotX = 39;
			slots = new Slot[3];
			for (int i = 0; i < 3; i++)
			{
				slots[i] = new Slot(slotX, 65);
				slotX += barRight.measure(0, i) + 24;
			}
			// This has to run after the cells receive their values and options, because the
			// trackers copy them.
			buildCandidates();

			if (fresh)
			{
				for (int i = 0; i < 5; i++)
				{
					int count = gridValues[index][2 + i];
					for (int n = 0; n < count; n++)
					{
						// A null result means list i has run out, so the remaining count for that
						// list is skipped.
						Tracker tracker = pickCandidate(i);
						if (tracker != null)
						{
							// A zero start and a duration of 1 make the tracker count as complete
							// at once, so it is enabled below.
							tracker.remaining = 0L;
							tracker.startOffset = 0L;
							tracker.duration = 1L;
							placeMove(tracker);
						}
						else
						{
							break;
						}
					}
				}
			}
			else
			{
				// Card x positions start at 132 + unit/2 and step by 2.5 units. Example: unit 8
				// gives 136, 156, 176.
				int xPos = 132 + (unit >> 1);
				int[] xPos2 = new int[5];
				for (int i = 0; i < 5; i++)
				{
					xPos2[i] = xPos;
					xPos += (unit << 1) + (unit >> 1);
				}
				// assume the algo slots were emptied
				for (int i = 0; i < 3; i++)
				{
					slotFree[i] = true;
				}
				int[] startPos = new int[5];
				for (int i = 0; i < 5; i++)
				{
					try
					{
						cards[i] = null;
						// Read back as a signed byte so that a stored -1, meaning no slot, comes
						// back as -1.
						byte slot = savePrefs.readByte();
						cellStates[i] = slot;
						startPos[i] = savePrefs.readShort();
						if (slot >= 0)
						{
							slotFree[slot] = false;
							slotBusy[i] = false;
							slots[slot].place(39, xPos2[i] - unit, 1);
						}
					} catch (Exception e){new StringBuffer().append("MenuSystem initCase() error # 3 - ").append(e.toString());}
				}

				// read the saved trackers
				try
				{
					short trackerCount = savePrefs.readShort();
					for (int i = 0; i < trackerCount; i++)
					{
						// The kind byte is used as the index of the candidate list to search. The
						// matched tracker is removed from that list so it cannot be drawn again
						// after loading.
						byte slot = (byte) savePrefs.readUnsignedByte();
						short level = savePrefs.readShort();
						boolean finished = savePrefs.readBoolean();
						boolean enabled = savePrefs.readBoolean();
						long startOffset = savePrefs.readLong();
						long duration = savePrefs.readLong();
						for (int j = 0; j < candidateLists[slot].size(); j++)
						{
							Tracker tracker = (Tracker) candidateLists[slot].elementAt(j);
							if (tracker.level == level)
							{
								candidateLists[slot].removeElementAt(j);
								tracker.finished = finished;
								tracker.enabled = enabled;
								tracker.remaining = -1L;
								tracker.startOffset = startOffset;
								tracker.duration = duration;
								entries.addElement(tracker);
								break;
							}
						}
					}
				} catch (Exception e){new StringBuffer().append("MenuSystem initCase() error # 4 - ").append(e.toString());}

				for (int i = 0; i < startPos.length; i++)
				{
					int level = startPos[i];
					if (level >= 0)
					{
						for (int j = 0; j < entries.size(); j++)
						{
							Tracker tracker = (Tracker) entries.elementAt(j);
							if (tracker.level == level)
							{
								cards[i] = tracker;
								break;
							}
						}
					}
				}
			}
			// In game mode the moves from lists 3 and 4 are never offered.
			if (inGame)
			{
				candidateLists[3].removeAllElements();
				candidateLists[4].removeAllElements();
			}
			activeCards = new Vector();
			if (fresh)
			{
				// make all currently valid moves available
				for (int i = 0; i < entries.size(); i++)
				{
					Tracker tracker = (Tracker) entries.elementAt(i);
					if (tracker.percentDone(currentTime) >= 100)
					{
						tracker.enabled = true;
						activeCards.addElement(tracker);
					}
				}
			}
			else
			{
				// only enable the ones that were enabled in the save file
				for (int i = 0; i < entries.size(); i++)
				{
					Tracker tracker = (Tracker) entries.elementAt(i);
					if (tracker.percentDone(currentTime) >= 100)
					{
						if (tracker.enabled)
						{
							activeCards.addElement(tracker);
						}
					}
				}

				// drop candidate lists that no longer hold a usable move
				for (int i = 0; i < 5; i++)
				{
					if (canClearList(i))
					{
						candidateLists[i].removeAllElements();
					}
				}
			}

			if (!fresh)
			{
				try
				{
					recordStore.closeRecordStore();
				}
				catch (Exception e)
				{
					new StringBuffer().append("error in init case w/closeRecordStore(): ").append(e.toString());
				}
			}
			// The 30-second deadline is armed only when all three slots are empty.
			if (slotFree[0] && slotFree[1] && slotFree[2])
			{
				deadline3 = currentTime + 30000L;
			}
			if (fresh)
			{
				if (!inGame)
				{
					cursorX = 0;
					// token ids for the digit start at 91
					codeHead += 91;
					applyToken(codeHead, argIndices, 0);
				}
				// This runs after the 91 offset, so the stored codeHead already includes it and a
				// loaded game does not add it again.
				saveProgress();
			}
		}
		catch (Exception e)
		{
			new StringBuffer().append("INIT CASE = ").append(e.toString());
		}
	}

	/**
	 * Writes the record that startLevel reads when fresh is false, so any change to the field
	 * order or widths here must be made there too. writeByte keeps only the low 8 bits, so every
	 * byte field must stay within 0..255, or -1 for slot entries.
	 */
	private void saveProgress()
	{
		if (!inGame && !game.hintsEnabled)
		{
			try
			{
				ByteArrayOutputStream bstream = new ByteArrayOutputStream();
				DataOutputStream savePrefs = new DataOutputStream(bstream);
				savePrefs.writeLong(currentTime);
				savePrefs.writeByte(codeHead);
				for (int i = 0; i < 3; i++)
				{
					if (argIndices == null)
					{
						savePrefs.writeByte(0);
					}
					else
					{
						savePrefs.writeByte(argIndices[i]);
					}
				}
				for (int ipx = 0, size = columns * cellCount; ipx < size; ipx++)
				{
					savePrefs.writeByte(cells[ipx].value);
					// write off options
					for (int i = 0; i < cells[ipx].options.length; i++)
					{
						savePrefs.writeBoolean(cells[ipx].options[i].enabled);
					}
				}
				for (int i = 0; i < 5; i++)
				{
					savePrefs.writeByte(cellStates[i]);
					int value = -1;
					if (cards[i] != null)
					{
						value = cards[i].level;
					}
					savePrefs.writeShort(value);
				}

				// write out the trackers currently available
				savePrefs.writeShort(entries.size());
				for (int i = 0; i < entries.size(); i++)
				{
					Tracker tracker = (Tracker) entries.elementAt(i);
					savePrefs.writeByte(tracker.kind);
					savePrefs.writeShort(tracker.level);
					savePrefs.writeBoolean(tracker.finished);
					savePrefs.writeBoolean(tracker.enabled);
					savePrefs.writeLong(tracker.startOffset);
					savePrefs.writeLong(tracker.duration);
				}

				byte[] prefs;
				prefs = bstream.toByteArray();
				RecordStore recordStore = RecordStore.openRecordStore("savedata.dat", true);
				// On an empty store, addRecord creates record 1, which is the id that the load and
				// later saves use.
				if (recordStore.getNumRecords() == 0)
				{
					recordStore.addRecord(prefs, 0, prefs.length);
				}
				else
				{
					recordStore.setRecord(1, prefs, 0, prefs.length);
				}
				recordStore.closeRecordStore();
			}
			catch (Exception e)
			{
			}
			game.savePrefs();
		}
	}

	private void buildCandidates()
	{
		int ipx, r, w;
		ipx = 0;
		int size = columns * cellCount;
		entries = new Vector();
		candidateLists = new Vector[5];

		for (r = 0; r < 5; r++)
		{
			candidateLists[r] = new Vector();
			for (int cell1 = 0; cell1 < size; cell1++)
			{
				int col = cell1 % cellCount;
				int row = cell1 / cellCount;
				Cell cell = cells[cell1];
				// Cases 1, 2 and 4 run two blocks in a row with no break between them, so each
				// cell is paired first with later cells along its row and then with later cells
				// down its column. Pairing only with later cells yields each pair once.
				switch (r)
				{
					case 0 :
						candidateLists[r].addElement(new Tracker(r, cell.value, cell1, 9, ipx++));
						break;
					case 1 :
					case 2 :
					case 4 :
					{
						// pairs along the row
						for (int col2 = col + 1; col2 < cellCount; col2++)
						{
							w = -1;
							if (r == 1)
							{
								// distance between horizontal cells
								w = col2 - col;
							}

							Cell cell2 = cells[col2 + row * cellCount];
							int first = cell.value;
							int second = cell2.value;
							if (r == 4)
							{
								first = second;
								second = cell.value;
							}
							candidateLists[r].addElement(new Tracker(r, first, second, (r == 4 ? 6 : 2), w, ipx++));
						}
					}
					{
						// pairs down the column
						for (int row2 = row + 1; row2 < columns; row2++)
						{
							w = -1;
							if (r == 1)
							{
								// distance between vertical cells
								w = row2 - row;
							}

							Cell cell2 = cells[col + row2 * cellCount];
							int first = cell.value;
							int second = cell2.value;

							if (r == 4)
							{
								for (int k = 0; k < cell2.options.length; k++)
								{
									int val = cell2.options[k].key;
									if (val != cell2.value)
									{
										candidateLists[r].addElement(new Tracker(r, first, val, 4, w, ipx++));
									}
								}
							}
							else
							{
								candidateLists[r].addElement(new Tracker(r, first, second, 0, w, ipx++));
							}
						}
					}
					break;
					// options of the cell other than its value
					case 3 :
						for (int k = 0; k < cell.options.length; k++)
						{
							if (cell.options[k].key != cell.value)
							{
								candidateLists[r].addElement(new Tracker(r, cell.options[k].key, cell1, 8, ipx++));
							}
						}
						break;
					default :
						break;
				}
			}
			candidateLists[r].size();
		}
	}

	// -1 if a cell has a negative count, 1 if every count matches its value, else 0
	private int evaluateBoard()
	{
		boolean clearBoard = true;
		for (int i = 0, size = cellCount * columns; i < size; i++)
		{
			int count = cells[i].count;
			int target = cells[i].value;
			if (count < 0)
			{
				return -1;
			}
			if (count != target)
			{
				clearBoard = false;
			}
		}
		if (clearBoard)
		{
			return 1;
		}
		return 0;
	}

	// true when no tracker left in the list can be used with the current entries
	private boolean canClearList(int i)
	{
		// An empty list also returns true.
		boolean skipTracker = false;
		int len = 0;
		for (int n = 0; n < candidateLists[i].size(); n++)
		{
			Tracker tracker = (Tracker) candidateLists[i].elementAt(n);
			int comp = 0;
			skipTracker = true;
			for (int j = entries.size() - 1; j >= 0; j--)
			{
				Tracker other = (Tracker) entries.elementAt(j);
				comp = tracker.compareWith(other);
				if (comp < 0)
				{
					skipTracker = false;
					break;
				}
				if (other.type == 9 && tracker.type != 9 && tracker.type != 8 && (tracker.index == other.index || tracker.start == other.index))
				{
					int valueTest = tracker.start;
					if (other.index == tracker.start)
					{
						valueTest = tracker.index;
					}
					for (int k = 0; k < entries.size(); k++)
					{
						Tracker other2 = (Tracker) entries.elementAt(k);
						if (other2.type == 9 && other2.index == valueTest)
						{
							skipTracker = false;
							break;
						}
					}
				}
			}
			if (skipTracker)
			{
				len++;
			}
		}
		if (len == 0)
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	/**
	 * Every draw is removed from the list whether it is accepted or not, so a rejected tracker is
	 * gone for good. Returns null once the list is empty. An accepted tracker is appended, because
	 * index2 is reset to entries.size() after the draw. The conflict tests must match
	 * canClearList.
	 */
	private Tracker pickCandidate(int index)
	{
		boolean valid = false;
		Tracker validToUse = null;
		int index2 = 0;
		while (!valid && candidateLists[index].size() > 0)
		{
			valid = true;
			index2 = Math.abs(random.nextInt()) % candidateLists[index].size();
			if (inGame)
			{
				index2 = 0;
				if (index == 2)
				{
					index2 = candidateLists[index].size() - 2;
				}
			}

			// scan to see if it's in conflict with a current set algo
			validToUse = (Tracker) candidateLists[index].elementAt(index2);

			candidateLists[index].removeElementAt(index2);

			index2 = entries.size();
			int comp = 0;
			for (int n = entries.size() - 1; n >= 0; n--)
			{
				Tracker other = (Tracker) entries.elementAt(n);
				comp = validToUse.compareWith(other);
				if (comp < 0)
				{
					valid = false;
					break;
				}
				if (other.type == 9 && validToUse.type != 9 && validToUse.type != 8 && (validToUse.index == other.index || validToUse.start == other.index))
				{
					int valueTest = validToUse.start;
					if (other.index == validToUse.start)
					{
						valueTest = validToUse.index;
					}
					for (int i = 0; i < entries.size(); i++)
					{
						Tracker other2 = (Tracker) entries.elementAt(i);
						if (other2.type == 9 && other2.index == valueTest)
						{
							valid = false;
							break;
						}
					}
				}
			}
		}
		if (valid)
		{
			entries.insertElementAt(validToUse, index2);
			return validToUse;
		}
		return null;
	}

	/**
	 * Walks entries backwards so that removing an element does not skip the next one. Any entry
	 * the new tracker outranks, or a pair whose two cells both end up with a type 9 value, is
	 * marked finished and dropped, together with its copy in allMoves.
	 */
	private void placeMove(Tracker tracker)
	{
		boolean match = false;
		for (int n = entries.size() - 1; n >= 0; n--)
		{
			match = false;
			Tracker other = (Tracker) entries.elementAt(n);
			int comp = tracker.compareWith(other);
			if (comp > 0)
			{
				match = true;
			}

			if (tracker.type == 9 && other.type != 9 && other.type != 8 && (other.index == tracker.index || other.start == tracker.index))
			{
				// value being set in cell, look for a match
				int valueTest = other.start;
				if (tracker.index == other.start)
				{
					valueTest = other.index;
				}
				for (int i = 0; i < entries.size(); i++)
				{
					Tracker other2 = (Tracker) entries.elementAt(i);
					if (other2.type == 9 && other2.index == valueTest)
					{
						match = true;
						break;
					}
				}
			}
			if (match)
			{
				other.enabled = false;
				other.finished = true;
				entries.removeElementAt(n);

				// also disable its copy in the complete list
				for (int i = 0; i < allMoves.size(); i++)
				{
					Tracker tracker2 = (Tracker) allMoves.elementAt(i);
					if (tracker2.level == other.level)
					{
						tracker2.finished = true;
						tracker2.enabled = false;
						break;
					}
				}
			}
		}
	}

	/**
	 * Returns -1 when all three slots are taken; in game mode this also changes a pending action
	 * of 0 to -1.
	 */
	private int findFirstFreeSlot()
	{
		int index = 0;
		while (index < 3)
		{
			if (slotFree[index])
			{
				break;
			}
			else
			{
				index++;
			}
		}
		if (index == 3)
		{
			index = -1;
			if (inGame)
			{
				if (actionType == 0)
				{
					actionType = -1;
				}
			}
		}
		return index;
	}

	/**
	 * hintPositions[1] and [2] each shift the previous position by -1, 0 or +1, clamped to
	 * 0..cellCount-1.
	 */
	private void generateSolution()
	{
		if (inGame || cellCount == 2)
		{
			hintPositions[0] = 0;
			hintPositions[1] = 2;
			hintPositions[2] = 3;
			title3 = "0K2J3PX";
		}
		else
		{
			hintPositions[0] = Math.abs(random.nextInt()) % cellCount;
			hintPositions[1] = hintPositions[0] - 1;
			hintPositions[1] += (Math.abs(random.nextInt()) % 3);
			if (hintPositions[1] >= cellCount)
			{
				hintPositions[1] = cellCount - 1;
			}
			else
			{
				if (hintPositions[1] < 0)
				{
					hintPositions[1] = 0;
				}
			}
			hintPositions[2] = hintPositions[1] - 1;
			hintPositions[2] += (Math.abs(random.nextInt()) % 3);
			if (hintPositions[2] >= cellCount)
			{
				hintPositions[2] = cellCount - 1;
			}
			else
			{
				if (hintPositions[2] < 0)
				{
					hintPositions[2] = 0;
				}
			}

			String letterPool = "0123456789ABCDEF";
			int index = hintPositions[0];
			if (index < 0)
			{
				index = 0;
			}
			char tempC = letterPool.charAt(index);
			title3 = tempC + "";
			if (hintPositions[1] < hintPositions[0])
			{
				title3 += "LK";
			}
			else if (hintPositions[1] > hintPositions[0])
			{
				title3 += "JK";
			}
			else
			{
				title3 += "K";
			} // same column
			// second row
			index = cellCount;
			boolean fourCol = false;
			// With four rows, an odd clock places the extra K before the middle digit and moves
			// that digit down one row; otherwise the extra K comes before the last digit.
			if (columns == 4)
			{
				if ((currentTime & 1) != 0)
				{
					title3 += "K";
					fourCol = true;
					index += cellCount;
				}
			}
			index += hintPositions[1];
			if (index < 0)
			{
				index = 0;
			}
			tempC = letterPool.charAt(index);
			String DIGITS = tempC + "";

			title3 += DIGITS;
			if (hintPositions[2] < hintPositions[1])
			{
				title3 += "KL";
			}
			else if (hintPositions[2] > hintPositions[1])
			{
				title3 += "KJ";
			}
			else
			{
				title3 += "K";
			} // same column
			// last row
			if (columns == 4 && !fourCol)
			{
				title3 += "K";
			}
			index = cellCount * (columns - 1);
			index += hintPositions[2];

			if (index < 0)
			{
				index = 0;
			}
			tempC = letterPool.charAt(index);
			DIGITS = tempC + "";
			title3 += DIGITS;
			title3 += "PX";
		}
		new StringBuffer().append("solution line data: ").append(title3);

		// reset drag X
		dragX = 0;
	}

}
