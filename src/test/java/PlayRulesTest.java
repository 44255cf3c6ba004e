import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules play rests on, checked in the running game: level set-up, clues, the board check,
 * timers, grades, best times and the save record. The game is booted once, with the tutorial
 * turned off in the options (so that cases are saved), from a demo build; each test sets up its
 * own case by the game's own methods.
 */
public class PlayRulesTest {

	private static final int FIRE = PlayDriver.FIRE, DOWN = PlayDriver.DOWN, RIGHT_SOFT = PlayDriver.RIGHT_SOFT;

	private static Object game;

	@BeforeClass
	public static void boot() throws Throwable {
		// a demo build, for its locks; the rest does not depend on it
		String jad = Emulator.jad(1);
		// The demo line is appended to the descriptor that Emulator.jad gave.
		Files.write(Paths.get(jad), "HO-Demo: true\n".getBytes(StandardCharsets.UTF_8), StandardOpenOption.APPEND);
		game = PlayDriver.boot(jad);
		// Main menu to options; then the tutorial option is toggled off and the right soft key
		// goes back.
		PlayDriver.keys(DOWN, DOWN, DOWN, FIRE);
		assertTrue(PlayDriver.waitItem("optionsMenu", 2000));
		PlayDriver.keys(DOWN, FIRE, RIGHT_SOFT);
		assertTrue(PlayDriver.waitItem("mainMenu", 2000));
	}

	/** A new case at a difficulty, set up while the main menu is shown. */
	private static void newCase(int difficulty) throws Throwable {
		if (!"mainMenu".equals(PlayDriver.item())) {
			// startLevel is called from the main menu, as the game itself calls it.
			PlayDriver.call("goToState", PlayDriver.get("mainMenu"));
			Thread.sleep(100);
		}
		// The canvas holds its own difficulty, which is set as well as passed to startLevel.
		PlayDriver.set(PlayDriver.get("game"), "difficultyIndex", difficulty);
		PlayDriver.call("startLevel", difficulty, true);
	}

	/** Shows a menu or view as the game's own code does. */
	private static void show(String item) throws Throwable {
		PlayDriver.call("showMenu", PlayDriver.get(item));
		Thread.sleep(100);
	}

	private static Object[] cells() throws Throwable {
		return (Object[]) PlayDriver.get("cells");
	}

	private static Object[] pieces(Object cell) throws Exception {
		return (Object[]) Emulator.get(cell, "checkpoints");
	}

	/** Leaves only the piece with the given finding enabled in a cell. */
	private static void settle(Object cell, int finding) throws Throwable {
		for (Object piece : pieces(cell)) {
			PlayDriver.set(piece, "enabled", PlayDriver.num(piece, "key") == finding);
		}
		// reset follows the change of the enabled flags.
		PlayDriver.callOn(cell, "reset");
	}

	/** Closing a cell: the next frame of the x-ray checks the board. */
	private static void closeCell(int index) throws Throwable {
		PlayDriver.set(game, "cellPopupOpen", false);
		// A copy of the cell, with the popup marked closed, makes the next x-ray frame treat the
		// cell as closed and check the board; that frame clears selectedCell.
		PlayDriver.set(game, "selectedCell", PlayDriver.callOn(cells()[index], "copy"));
		assertTrue(Emulator.waitFor(() -> PlayDriver.get("selectedCell") == null, 2000));
	}

	private static List<Object> entries() throws Throwable {
		return new ArrayList<Object>((Vector<?>) PlayDriver.get("entries"));
	}

	private static long time() throws Throwable {
		return ((Number) PlayDriver.get("currentTime")).longValue();
	}

	@Test
	public void aNewCaseIsSetUpFromItsRowOfTheDifficultyTable() throws Throwable {
		int[][] table = PlayDriver.table("difficulties.bin", 7, 1);
		int pieceIds = ((int[]) Emulator.get(PlayDriver.get("piecesSprite"), "itemCounts"))[0];
		for (int difficulty = 0; difficulty <= 4; difficulty++) {
			// row 4 is the tutorial's
			PlayDriver.set(game, "inTutorial", difficulty == 4);
			// the clock as the case before this one left it
			PlayDriver.set(game, "currentTime", 90000L);
			newCase(difficulty);
			// inTutorial is on only while the case is set up, so the later checks run outside the
			// tutorial.
			PlayDriver.set(game, "inTutorial", false);
			int[] row = table[difficulty];
			String at = "difficulty " + difficulty;
			assertEquals(at, row[0], PlayDriver.num("boardColumns"));
			assertEquals(at, row[1], PlayDriver.num("boardRows"));
			// Cells run row by row: the cell at row r and column c is r * columns + c.
			assertEquals(at, row[0] * row[1], cells().length);
			// each board row holds findings k .. k + boardColumns - 1 once, and every cell offers them all
			for (int r = 0; r < row[1]; r++) {
				// With 16 piece ids, row 3 starts at finding 12.
				int k = pieceIds * r / 4;
				int[] values = new int[row[0]];
				for (int c = 0; c < row[0]; c++) {
					Object cell = cells()[r * row[0] + c];
					values[c] = PlayDriver.num(cell, "value");
					for (int p = 0; p < row[0]; p++) {
						assertEquals(at, k + p, PlayDriver.num(pieces(cell)[p], "key"));
						assertTrue(at, (Boolean) Emulator.get(pieces(cell)[p], "enabled"));
					}
				}
				Arrays.sort(values);
				for (int c = 0; c < row[0]; c++) {
					assertEquals(at, k + c, values[c]);
				}
			}
			// the clues given at the start, from each list as many as the row says (a clue that
			// a later one outranks is retired, so at most), all in hand
			int[] given = new int[5];
			for (Object clue : entries()) {
				given[PlayDriver.num(clue, "kind")]++;
				assertTrue(at, (Boolean) Emulator.get(clue, "enabled"));
				assertTrue(at, ((Vector<?>) PlayDriver.get("activeCards")).contains(clue));
			}
			// List 0 gives exactly its count. The other lists give at most their count, and none
			// at all where the count is 0.
			assertEquals(at, row[2], given[0]);
			for (int list = 1; list < 5; list++) {
				assertTrue(at + " list " + list, given[list] <= row[2 + list]);
				assertTrue(at + " list " + list, row[2 + list] > 0 || given[list] == 0);
			}
			// The clock starts again at 1, not 0, whatever the case before left it at (90000
			// here).
			assertEquals(at, 1L, time());
			// the reminder to open a cell comes two minutes into this case
			assertEquals(at, 120001L, ((Number) PlayDriver.get("stuckHintTime")).longValue());
			// -1 in every list slot: no test is running.
			assertArrayEquals(at, new int[] { -1, -1, -1, -1, -1 }, (int[]) PlayDriver.get("listSlots"));
		}
	}

	@Test
	public void aDemoStartsNoCaseAboveEasyEvenWhenPlayHasOpenedIt() throws Throwable {
		PlayDriver.call("goToState", PlayDriver.get("mainMenu"));
		// Play has opened up to this difficulty, yet a demo build must still refuse it.
		PlayDriver.set(PlayDriver.get("game"), "unlockedDifficulty", 3);
		Thread.sleep(150);
		PlayDriver.keys(DOWN, FIRE);
		assertTrue(PlayDriver.waitItem("playMenu", 5000));
		Object board = PlayDriver.get("cells");
		// to Normal, entry 2
		for (int i = 0; i < 4 && PlayDriver.num(PlayDriver.get("playMenu"), "selected") != 2; i++) {
			PlayDriver.key(PlayDriver.num(PlayDriver.get("playMenu"), "selected") < 2 ? PlayDriver.RIGHT : PlayDriver.LEFT);
		}
		assertEquals(2, PlayDriver.num(PlayDriver.get("playMenu"), "selected"));
		PlayDriver.key(FIRE);
		assertTrue("the demo's screen", PlayDriver.waitItem("tMenuStart", 2000));
		// The very same cells array: no case was set up.
		assertTrue("no new case", board == PlayDriver.get("cells"));
		PlayDriver.call("goToState", PlayDriver.get("mainMenu"));
	}

	@Test
	public void aClueOutrankedByOneInHandIsRetiredAndNeverPickedAgain() throws Throwable {
		newCase(0);
		// Easy, 3x3: a clue per cell; pairs along rows and down columns (9 + 9), as blood tests
		// (with distance) and ultrasounds; per cell the 2 findings it is not; pairs ruled out
		PlayDriver.call("buildCandidates");
		Object[] lists = (Object[]) PlayDriver.get("candidateLists");
		int[] sizes = new int[5];
		for (int i = 0; i < 5; i++) {
			sizes[i] = ((Vector<?>) lists[i]).size();
		}
		// On a 3x3 board, 3 rows times 3 pairs plus 3 columns times 3 pairs gives 18 pairs; 9
		// cells times 2 findings each gives 18 ruled-out findings.
		assertArrayEquals(new int[] { 9, 18, 18, 18, 27 }, sizes);

		// a finding's cell (list 0) outranks "not this finding in that cell" (list 3); a blood
		// test's pair with distance (list 1) outranks the same pair by ultrasound (list 2)
		int[][] weakStrong = { { 3, 0 }, { 2, 1 } };
		for (int[] pair : weakStrong) {
			PlayDriver.call("buildCandidates");
			lists = (Object[]) PlayDriver.get("candidateLists");
			Vector<?> weakList = (Vector<?>) lists[pair[0]];
			Object weak = weakList.elementAt(0);
			Object strong = null;
			for (Object s : (Vector<?>) lists[pair[1]]) {
				// Keeps the last clue of the strong list that outranks the weak one.
				if ((Integer) PlayDriver.callOn(s, "compareWith", weak) > 0) {
					strong = s;
				}
			}
			Vector<Object> hand = (Vector<Object>) PlayDriver.get("entries");
			// Both clues go into the hand before the strong one is placed, so that placing it has
			// a clue in hand to retire.
			hand.addElement(weak);
			hand.addElement(strong);
			PlayDriver.call("placeMove", strong);
			assertTrue((Boolean) Emulator.get(weak, "finished"));
			assertFalse((Boolean) Emulator.get(weak, "enabled"));
			assertEquals(Arrays.asList(strong), entries());

			// drawing the whole weak list, the retired clue among it, accepts no clue that one in
			// hand outranks
			while (PlayDriver.call("pickCandidate", pair[0]) != null) {
				// draws until the list is used up
			}
			assertEquals(0, weakList.size());
			assertFalse(entries().contains(weak));
			for (Object picked : entries()) {
				for (Object held : entries()) {
					// Every pair in hand is checked both ways, so neither clue of a pair outranks
					// the other.
					assertTrue((Integer) PlayDriver.callOn(picked, "compareWith", held) >= 0);
				}
			}
		}
	}

	@Test
	public void theBoardCheckStrikesASettledFindingFromItsRowAndReopensAWrongBoard() throws Throwable {
		// Difficulty 1 is at or below Hard and reopens a wrong board; 3 is Expert and leaves it.
		for (int difficulty : new int[] { 1, 3 }) {
			newCase(difficulty);
			show("xrayScreen");
			Object[] cells = cells();
			int n = PlayDriver.num("boardColumns");
			// -1 while cells are still unsettled; below, 0 is a wrong board and 1 a solved one.
			assertEquals(-1, PlayDriver.call("evaluateBoard"));

			// settling cell 0 strikes its finding from the rest of row 0, nowhere else
			int first = PlayDriver.num(cells[0], "value");
			settle(cells[0], first);
			closeCell(0);
			// the strikes take their time
			assertTrue("struck from row 0 alone", Emulator.waitFor(() -> {
				for (int i = 1; i < cells.length; i++) {
					for (Object piece : pieces(cells[i])) {
						// Only cells 1 to n - 1 (the rest of row 0) lose the piece with the first
						// finding; every other piece stays enabled.
						boolean struck = i < n && PlayDriver.num(piece, "key") == first;
						if ((Boolean) Emulator.get(piece, "enabled") == struck) {
							return false;
						}
					}
				}
				return true;
			}, 3000));

			// every cell settled, but cells 0 and 1 swapped: a wrong board
			for (int i = 0; i < cells.length; i++) {
				// Cells 0 and 1 are each settled on the other's value; all other cells on their
				// own.
				settle(cells[i], PlayDriver.num(cells[i < 2 ? 1 - i : i], "value"));
			}
			assertEquals(0, PlayDriver.call("evaluateBoard"));
			closeCell(1);
			assertEquals(PlayDriver.string(101), PlayDriver.text());
			// up to Hard the wrong cells open again; Expert leaves the board as it is
			for (int i = 0; i < cells.length; i++) {
				boolean reopened = difficulty <= 2 && i < 2;
				// A reopened cell has key -1; any other cell keeps the finding it was settled on.
				assertEquals("cell " + i, reopened ? -1 : PlayDriver.num(cells[i < 2 ? 1 - i : i], "value"),
						PlayDriver.num(cells[i], "key"));
			}
			assertEquals("xrayScreen", PlayDriver.item());

			for (int i = 0; i < cells.length; i++) {
				settle(cells[i], PlayDriver.num(cells[i], "value"));
			}
			assertEquals(1, PlayDriver.call("evaluateBoard"));
			closeCell(0);
			assertTrue("solved", PlayDriver.waitItem("replayScreen", 1000));
		}
	}

	@Test
	public void testsTakeTheResearchTablesTimeAndTheClockStopsInThePauseMenu() throws Throwable {
		int[][] research = PlayDriver.table("research.bin", 5, 4);
		for (int difficulty = 0; difficulty < 4; difficulty++) {
			newCase(difficulty);
			show("whiteboardScreen");
			for (int list = 0; list < 5; list++) {
				PlayDriver.set(PlayDriver.get("whiteboardScreen"), "selected", list);
				// Frees every list and slot, so each list in turn can start a test.
				PlayDriver.set(game, "listSlots", new int[] { -1, -1, -1, -1, -1 });
				PlayDriver.set(game, "slotFree", new boolean[] { true, true, true });
				PlayDriver.call("onKey", 8);
				Object card = ((Object[]) PlayDriver.get("cards"))[list];
				long start = ((Number) Emulator.get(card, "startOffset")).longValue();
				long end = ((Number) Emulator.get(card, "duration")).longValue();
				// research.bin has a row per list and a column per difficulty, in 4-byte values.
				assertEquals("list " + list + " difficulty " + difficulty, research[list][difficulty], end - start);
				// Percent done, for a test from 0 to 10000: 0 at 0, 50 at 5000, 99 at 9999, and
				// capped at 100 past the end.
				assertEquals(0, PlayDriver.callOn(card, "percentDone", start));
				assertEquals(50, PlayDriver.callOn(card, "percentDone", (start + end) / 2));
				assertEquals(99, PlayDriver.callOn(card, "percentDone", end - 1));
				assertEquals(100, PlayDriver.callOn(card, "percentDone", end + 5000));
			}
		}
		// in the whiteboard the clock runs; in the pause menu it stands; it goes on on return
		long t = time();
		Thread.sleep(300);
		assertTrue(time() > t);
		PlayDriver.key(RIGHT_SOFT);
		assertTrue(PlayDriver.waitItem("pauseMenu", 1000));
		t = time();
		Thread.sleep(500);
		assertEquals(t, time());
		long paused = PlayDriver.lastFrame();
		PlayDriver.key(RIGHT_SOFT);
		assertTrue(PlayDriver.waitItem("whiteboardScreen", 1000));
		Thread.sleep(300);
		long now = time();
		assertTrue(now > t && now <= t + System.currentTimeMillis() - paused);
	}

	@Test
	public void theResultsGradeTheTimeByTheGradesTable() throws Throwable {
		int[][] grades = PlayDriver.table("grades.bin", 5, 2);
		for (int difficulty = 0; difficulty < 4; difficulty++) {
			for (int row = 1; row < grades.length; row++) {
				// a time within a row's limit earns that row, a second more the row before
				for (int extra = 0; extra <= 1; extra++) {
					int seconds = grades[row][difficulty] + extra;
					PlayDriver.set(PlayDriver.get("game"), "difficultyIndex", difficulty);
					// The 999 ms over a whole second do not reach the next second, so the results
					// show exactly this many seconds.
					PlayDriver.set(game, "currentTime", seconds * 1000L + 999);
					show("resultsScreen");
					String body = ((String) Emulator.get(PlayDriver.get("resultsScreen"), "body")).replace('|', ' ');
					String at = difficulty + "/" + seconds + ": " + body;
					assertTrue(at, body.contains(PlayDriver.string(61 + difficulty)));
					assertTrue(at, body.contains(String.format("%02d:%02d", seconds / 60, seconds % 60)));
					// Grade names start at string 73. A second over a row's limit earns the row
					// before.
					assertTrue(at, body.endsWith(PlayDriver.string(73 + row - extra)));
				}
			}
		}
		PlayDriver.call("goToState", PlayDriver.get("mainMenu"));
	}

	@Test
	public void bestTimesAreKeptFastestFirstAndTheFourBestInRms() throws Throwable {
		Vector<?> easy = ((Vector<?>[]) PlayDriver.canvas("diffScores"))[0];
		// Emptied, so that only the five times below are kept.
		easy.removeAllElements();
		for (int seconds : new int[] { 90, 30, 60, 120, 45 }) {
			newCase(0);
			show("xrayScreen");
			for (Object cell : cells()) {
				settle(cell, PlayDriver.num(cell, "value"));
			}
			PlayDriver.set(game, "currentTime", seconds * 1000L);
			closeCell(0);
			assertTrue(PlayDriver.waitItem("replayScreen", 1000));
		}
		assertEquals("[30, 45, 60, 90, 120]", easy.toString());
		assertTrue(PlayDriver.num(PlayDriver.get("game"), "unlockedDifficulty") >= 1);

		RecordStore prefs = RecordStore.openRecordStore("prefs.dat", false);
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(prefs.getRecord(1)));
		prefs.closeRecordStore();
		// The four best times follow the first 9 bytes of the record.
		in.skipBytes(9);
		short[] kept = new short[4];
		for (int i = 0; i < 4; i++) {
			kept[i] = in.readShort();
		}
		// Only four times are kept, so 120 is left out.
		assertArrayEquals(new short[] { 30, 45, 60, 90 }, kept);

		PlayDriver.call("goToState", PlayDriver.get("mainMenu"));
		show("bestTimesMenu");
		assertEquals("[00:00:30]||2. 00:00:45|3. 00:01:00|4. 00:01:30",
				((String[]) Emulator.get(PlayDriver.get("bestTimesMenu"), "labels"))[0]);
		PlayDriver.call("goToState", PlayDriver.get("mainMenu"));
	}

	@Test
	public void theSaveRecordHoldsTheCaseInTheOrderItIsReadBack() throws Throwable {
		newCase(1);
		show("whiteboardScreen");
		// two tests running, a clue struck off a cell, another finding being struck right now
		for (int list : new int[] { 0, 3 }) {
			PlayDriver.set(PlayDriver.get("whiteboardScreen"), "selected", list);
			PlayDriver.call("onKey", 8);
		}
		Thread.sleep(200);
		Object[] cells = cells();
		// A copy of the running tests, taken before leaving the case.
		Object[] running = ((Object[]) PlayDriver.get("cards")).clone();
		PlayDriver.call("goToState", PlayDriver.get("mainMenu"));
		PlayDriver.set(pieces(cells[5])[2], "enabled", false);
		// A piece being struck is saved as struck (see the read-back below).
		PlayDriver.set(pieces(cells[6])[1], "dirty", true);
		PlayDriver.call("saveProgress");

		RecordStore store = RecordStore.openRecordStore("savedata.dat", false);
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
		store.closeRecordStore();
		// Record order: clock, story, three argument bytes, then for each cell its value and a
		// flag per piece, then for each of the 5 lists its slot and its running level (or -1),
		// then the clues.
		assertEquals(time(), in.readLong());
		assertEquals(PlayDriver.num("storyId"), in.readUnsignedByte());
		int[] args = (int[]) PlayDriver.get("argIndices");
		for (int i = 0; i < 3; i++) {
			assertEquals(args[i], in.readUnsignedByte());
		}
		for (Object cell : cells) {
			assertEquals(PlayDriver.num(cell, "value"), in.readUnsignedByte());
			for (Object piece : pieces(cell)) {
				boolean on = (Boolean) Emulator.get(piece, "enabled") && !(Boolean) Emulator.get(piece, "dirty");
				assertEquals(on, in.readBoolean());
			}
		}
		int[] rows = ((int[]) PlayDriver.get("listSlots")).clone();
		for (int i = 0; i < 5; i++) {
			assertEquals(rows[i], in.readByte());
			assertEquals(running[i] == null ? -1 : PlayDriver.num(running[i], "level"), in.readShort());
		}
		List<Object> hand = entries();
		assertEquals(hand.size(), in.readShort());
		for (Object clue : hand) {
			assertEquals(PlayDriver.num(clue, "kind"), in.readUnsignedByte());
			assertEquals(PlayDriver.num(clue, "level"), in.readShort());
			assertEquals(Emulator.get(clue, "finished"), in.readBoolean());
			assertEquals(Emulator.get(clue, "enabled"), in.readBoolean());
			assertEquals(Emulator.get(clue, "startOffset"), in.readLong());
			assertEquals(Emulator.get(clue, "duration"), in.readLong());
		}
		// Nothing follows the last clue.
		assertEquals(-1, in.read());

		// read back: the same case, the finding being struck now off
		long clock = time();
		// false reads the saved case back instead of setting up a new one.
		PlayDriver.call("startLevel", 1, false);
		assertEquals(clock, time());
		assertArrayEquals(rows, (int[]) PlayDriver.get("listSlots"));
		for (int i = 0; i < 5; i++) {
			Object card = ((Object[]) PlayDriver.get("cards"))[i];
			if (running[i] == null) {
				assertNull(card);
			} else {
				assertEquals(PlayDriver.num(running[i], "level"), PlayDriver.num(card, "level"));
				assertEquals(Emulator.get(running[i], "duration"), Emulator.get(card, "duration"));
			}
		}
		assertFalse((Boolean) Emulator.get(pieces(cells()[5])[2], "enabled"));
		assertFalse("struck", (Boolean) Emulator.get(pieces(cells()[6])[1], "enabled"));
		// The piece next to it in the same cell stays as it was.
		assertTrue((Boolean) Emulator.get(pieces(cells()[6])[0], "enabled"));
		assertEquals(hand.size(), entries().size());
		for (int i = 0; i < hand.size(); i++) {
			assertEquals(PlayDriver.num(hand.get(i), "level"), PlayDriver.num(entries().get(i), "level"));
		}
	}
}
