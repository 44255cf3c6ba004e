import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The first play is the tutorial case: its script advances on the keys it asks for. */
public class TutorialTest {

	private static final int FIRE = PlayDriver.FIRE, UP = PlayDriver.UP, DOWN = PlayDriver.DOWN,
			RIGHT = PlayDriver.RIGHT, LEFT_SOFT = PlayDriver.LEFT_SOFT, RIGHT_SOFT = PlayDriver.RIGHT_SOFT;

	/** Script line n (string 139 + n) as shown: its text before the command. */
	private static String line(int n) throws Exception {
		String s = PlayDriver.string(139 + n);
		return s.substring(0, s.indexOf('%'));
	}

	/** Whether script line n is shown in full (a key pressed while it is still being written
	 * only completes it). */
	private static boolean showsLine(int n, long ms) throws Exception {
		return Emulator.waitFor(() -> PlayDriver.text().equals(line(n))
				&& PlayDriver.num("revealedChars") >= PlayDriver.text().length(), ms);
	}

	/** Fires on from the shown script line to line n, each line shown in full before the next fire. */
	private static void fireTo(int from, int n) throws Exception {
		for (int next = from + 1; next <= n; next++) {
			PlayDriver.key(FIRE);
			assertTrue("script line " + next, showsLine(next, 2000));
		}
	}

	/** The whiteboard's highlighted row. */
	private static int row() throws Exception {
		return PlayDriver.num(PlayDriver.get("whiteboardScreen"), "selected");
	}

	/**
	 * From the whiteboard's first line, starts three tests on the next three rows and waits for
	 * their results. Each key is given again until it shows, as a player would: the game sees one
	 * key a frame, so a frame that comes late can miss one.
	 */
	private static void startThreeTests() throws Exception {
		for (int i = 0; i < 3; i++) {
			int from = row();
			assertTrue(Emulator.keyUntil(DOWN, () -> row() != from, 5000));
			assertTrue("the line waits for the tests", showsLine(2, 300));
			int test = row();
			assertTrue("test " + test + " runs", Emulator.keyUntil(FIRE, () -> ((Object[]) PlayDriver.get("cards"))[test] != null, 5000));
		}
		assertTrue("all three results in", showsLine(3, 6000));
	}

	@Test
	public void firstPlayRunsTheTutorialScriptToThePlayMenu() throws Exception {
		PlayDriver.boot(Emulator.jad(1));
		PlayDriver.keys(DOWN, FIRE);
		assertTrue(PlayDriver.waitItem("introScreen", 2000));
		assertTrue(showsLine(0, 2000));
		PlayDriver.key(DOWN);
		assertTrue("a key the line does not ask for is swallowed", showsLine(0, 500));
		PlayDriver.key(FIRE);
		assertTrue(showsLine(1, 2000));
		PlayDriver.key(FIRE);
		assertTrue(PlayDriver.waitItem("whiteboardScreen", 2000));
		assertTrue("the script goes on on the whiteboard", showsLine(2, 2000));
		startThreeTests();

		// leave it from the pause menu and play again: the tutorial starts over, and again its
		// whiteboard line waits for three tests
		PlayDriver.keys(RIGHT_SOFT, DOWN, DOWN, DOWN, DOWN, FIRE);
		assertTrue(PlayDriver.waitItem("quitCaseConfirm", 2000));
		PlayDriver.key(FIRE);
		assertTrue(PlayDriver.waitItem("mainMenu", 2000));
		PlayDriver.keys(DOWN, FIRE, FIRE, FIRE);
		assertTrue(PlayDriver.waitItem("whiteboardScreen", 2000));
		assertTrue(showsLine(2, 2000));
		startThreeTests();

		fireTo(3, 7);
		PlayDriver.key(UP);
		assertTrue(showsLine(7, 500));
		PlayDriver.key(LEFT_SOFT);
		assertTrue("the view menu", showsLine(8, 2000));
		assertTrue(Emulator.waitFor(PlayDriver::viewMenuIn, 2000));
		PlayDriver.key(UP);
		assertTrue(PlayDriver.waitItem("xrayScreen", 2000));
		assertTrue(showsLine(9, 2000));
		fireTo(9, 12);
		PlayDriver.key(FIRE);
		// "solve the board", its box hidden while the board is solved
		assertTrue(Emulator.waitFor(() -> PlayDriver.text().equals(line(13)), 2000));

		// the 2x2 tutorial board: rows {0, 1} and {4, 5} in order; in cells 0 and 2 (the left
		// column) piece 1 is the wrong one. Right highlights cell 0; in an open cell the first key
		// highlights piece 0, down then piece 1; down again leaves the cell.
		Object[] cells = (Object[]) PlayDriver.get("cells");
		assertEquals(0, PlayDriver.num(cells[0], "value"));
		assertEquals(4, PlayDriver.num(cells[2], "value"));
		PlayDriver.key(RIGHT);
		assertEquals("keys play the board; the script waits while it is solved", 14, PlayDriver.num("scriptLine"));
		PlayDriver.key(FIRE);
		assertTrue(Emulator.waitFor(PlayDriver::cellOpen, 2000));
		PlayDriver.keys(DOWN, DOWN, FIRE, DOWN);
		assertTrue("the cell closed", Emulator.waitFor(() -> PlayDriver.get("selectedCell") == null, 2000));
		assertTrue("cell 1 settled by the row", Emulator.waitFor(() -> PlayDriver.num(cells[1], "key") == 1, 2000));
		PlayDriver.keys(DOWN, FIRE);
		assertTrue(Emulator.waitFor(PlayDriver::cellOpen, 2000));
		PlayDriver.keys(DOWN, DOWN, FIRE, DOWN);
		assertTrue("solved: the x-ray replay", PlayDriver.waitItem("replayScreen", 3000));
		// the replay walks the solution path, a step a second
		assertTrue(showsLine(17, 10000));
		assertTrue(showsLine(18, 6000));
		assertTrue("the tutorial ends in the play menu", PlayDriver.waitItem("playMenu", 8000));
		assertFalse("the next play is a case", (Boolean) PlayDriver.canvas("tutorialOnPlay"));
	}
}
