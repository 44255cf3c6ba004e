import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** A case played from the play menu to the results, and its time in the best times. */
public class PlayCaseTest {

	private static final int FIRE = PlayDriver.FIRE, UP = PlayDriver.UP, DOWN = PlayDriver.DOWN,
			LEFT = PlayDriver.LEFT, RIGHT = PlayDriver.RIGHT, RIGHT_SOFT = PlayDriver.RIGHT_SOFT;

	@Test
	public void aCaseIsPlayedFromThePlayMenuToTheResultsAndEntersTheBestTimes() throws Throwable {
		PlayDriver.boot(Emulator.jad(1));
		// options: tutorial off, so that play opens the play menu
		PlayDriver.keys(DOWN, DOWN, DOWN, FIRE);
		assertTrue(PlayDriver.waitItem("optionsMenu", 2000));
		// DOWN and FIRE toggle entry 0, the tutorial; RIGHT_SOFT then leaves the options.
		PlayDriver.keys(DOWN, FIRE, RIGHT_SOFT);
		assertTrue(PlayDriver.waitItem("mainMenu", 2000));
		assertFalse((Boolean) PlayDriver.canvas("tutorialOnPlay"));

		// the play menu: Easy is open, Normal still locked
		PlayDriver.keys(DOWN, FIRE);
		assertTrue(PlayDriver.waitItem("playMenu", 5000));
		PlayDriver.key(RIGHT);
		// RIGHT selects index 2, Normal, which is locked.
		assertTrue(Emulator.waitFor(() -> PlayDriver.num(PlayDriver.get("playMenu"), "selected") == 2, 2000));
		PlayDriver.key(FIRE);
		// Gives a wrongly opened screen time to show before checking that the play menu stays.
		Thread.sleep(300);
		assertEquals("playMenu", PlayDriver.item());
		PlayDriver.keys(LEFT, FIRE);
		assertTrue("the intro story", PlayDriver.waitItem("introScreen", 2000));
		// Index 0 is Easy, with 9 cells; Normal has 12, as checked at the end.
		assertEquals(0, PlayDriver.num(PlayDriver.get("game"), "difficultyIndex"));
		assertEquals(9, ((Object[]) PlayDriver.get("cells")).length);
		// The text begins with string 85 + speakerId.
		assertTrue(PlayDriver.text().startsWith(PlayDriver.string(85 + PlayDriver.num("speakerId"))));
		PlayDriver.fireUntil("whiteboardScreen");
		assertEquals("the whiteboard", "whiteboardScreen", PlayDriver.item());

		// whiteboard: up to the first test, down to the biopsy (row 3), start it
		PlayDriver.keys(UP, UP, UP, UP, DOWN, DOWN, DOWN);
		assertTrue(Emulator.waitFor(() -> PlayDriver.num(PlayDriver.get("whiteboardScreen"), "selected") == 3, 2000));
		PlayDriver.key(FIRE);
		assertTrue(Emulator.waitFor(() -> ((Object[]) PlayDriver.get("cards"))[3] != null, 2000));
		int[] rows = (int[]) PlayDriver.get("listSlots");
		// listSlots holds the team member running each row; -1 marks a free row.
		assertEquals("the first team member runs it", 0, rows[3]);
		Object card = ((Object[]) PlayDriver.get("cards"))[3];
		long clock = ((Number) PlayDriver.get("currentTime")).longValue();
		// Long enough for the clock to move on.
		Thread.sleep(500);
		assertTrue("the clock runs", ((Number) PlayDriver.get("currentTime")).longValue() > clock);
		assertTrue("its timer runs", (Integer) PlayDriver.callOn(card, "percentDone", PlayDriver.get("currentTime")) > 0);
		// Row 3, column 0 of the 5x4 research table is the biopsy's length.
		assertEquals("as long as the research table says", PlayDriver.table("research.bin", 5, 4)[3][0],
				((Number) Emulator.get(card, "duration")).longValue() - ((Number) Emulator.get(card, "startOffset")).longValue());

		// the three views by their keys
		PlayDriver.view(RIGHT, "chartScreen");
		PlayDriver.view(LEFT, "whiteboardScreen");
		PlayDriver.view(UP, "xrayScreen");

		// board by keys: right highlights cell 0, fire opens it; in it the first key highlights
		// piece 0 and down piece 1; fire strikes the highlighted piece, moving out closes the cell
		Object[] cells = (Object[]) PlayDriver.get("cells");
		PlayDriver.key(RIGHT);
		assertTrue(Emulator.waitFor(() -> PlayDriver.num(PlayDriver.get("xrayScreen"), "selected") == 0, 2000));
		PlayDriver.key(FIRE);
		assertTrue(Emulator.waitFor(PlayDriver::cellOpen, 2000));
		PlayDriver.key(DOWN);
		Object[] pieces = (Object[]) Emulator.get(cells[0], "checkpoints");
		// Strikes the piece whose key differs from the cell's value: piece 1 if piece 0 matches,
		// otherwise piece 0.
		int wrong = PlayDriver.num(pieces[0], "key") == PlayDriver.num(cells[0], "value") ? 1 : 0;
		if (wrong == 1) {
			PlayDriver.key(DOWN);
		}
		assertTrue(Emulator.waitFor(() -> PlayDriver.num("selectedPiece") == wrong, 2000));
		PlayDriver.key(FIRE);
		assertTrue("struck", Emulator.waitFor(() -> !(Boolean) Emulator.get(pieces[wrong], "enabled"), 2000));
		PlayDriver.key(wrong == 1 ? LEFT : UP);
		assertTrue("closed", Emulator.waitFor(() -> PlayDriver.get("selectedCell") == null, 1000));

		// the biopsy result comes in as a card, with its message, and frees the team member
		Vector<?> stack = (Vector<?>) PlayDriver.get("activeCards");
		// Up to 10 s for the biopsy timer to run out.
		assertTrue(Emulator.waitFor(() -> stack.contains(card), 10000));
		assertEquals(PlayDriver.string(102), PlayDriver.text());
		assertEquals(-1, ((int[]) PlayDriver.get("listSlots"))[3]);
		assertNull(((Object[]) PlayDriver.get("cards"))[3]);

		// the board by touch, to the end
		PlayDriver.solveByTouch();
		assertTrue("the x-ray replay", PlayDriver.waitItem("replayScreen", 3000));
		// Read as the replay begins, before the story, so this is the case's finished time.
		long time = ((Number) PlayDriver.get("currentTime")).longValue();
		assertTrue("the story", PlayDriver.waitItem("outroScreen", 15000));
		PlayDriver.fireUntil("resultsScreen");
		assertEquals("the results", "resultsScreen", PlayDriver.item());
		// Whole seconds, truncated: 83500 ms gives 83 s, shown as 01:23.
		int seconds = (int) (time / 1000);
		String results = ((String) Emulator.get(PlayDriver.get("resultsScreen"), "body")).replace('|', ' ');
		String minSec = String.format("%02d:%02d", seconds / 60, seconds % 60);
		assertTrue(results, results.contains(PlayDriver.string(61)));
		assertTrue(results, results.contains(minSec));
		// The grade strings start at 73.
		assertTrue(results, results.contains(PlayDriver.string(73 + PlayDriver.grade(seconds, 0))));

		// the time is Easy's best, in RMS (prefs: 9 bytes, then 4 best times for each difficulty)
		RecordStore prefs = RecordStore.openRecordStore("prefs.dat", false);
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(prefs.getRecord(1)));
		prefs.closeRecordStore();
		// The first short after the 9 bytes is Easy's first best time, in seconds.
		in.skipBytes(9);
		assertEquals(seconds, in.readShort());

		// the play menu again, now with Normal open; the best time in the rankings
		PlayDriver.key(FIRE);
		assertTrue(PlayDriver.waitItem("playMenu", 2000));
		// RIGHT_SOFT leaves the play menu; two DOWNs reach entry 1, the rankings.
		PlayDriver.keys(RIGHT_SOFT, DOWN, DOWN, FIRE);
		assertTrue(PlayDriver.waitItem("bestTimesMenu", 2000));
		String easy = (String) Emulator.get(PlayDriver.get("bestTimesMenu"), "body");
		// The rankings add a leading 00: before mm:ss, as in [00:01:23].
		assertTrue(easy, easy.startsWith("[00:" + minSec + "]"));
		// RIGHT_SOFT goes back; DOWN and FIRE choose play.
		PlayDriver.keys(RIGHT_SOFT, DOWN, FIRE);
		assertTrue(PlayDriver.waitItem("playMenu", 5000));
		// RIGHT selects Normal, which is now open.
		PlayDriver.keys(RIGHT, FIRE);
		assertTrue("Normal starts", PlayDriver.waitItem("introScreen", 2000));
		assertEquals(12, ((Object[]) PlayDriver.get("cells")).length);
	}
}
