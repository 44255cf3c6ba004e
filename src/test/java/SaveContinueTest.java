import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.util.Arrays;
import java.util.TreeSet;
import java.util.Vector;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** A case left from the pause menu is kept in RMS and continued, also after a restart. */
public class SaveContinueTest {

	private static final int FIRE = PlayDriver.FIRE, UP = PlayDriver.UP, DOWN = PlayDriver.DOWN,
			RIGHT = PlayDriver.RIGHT, LEFT = PlayDriver.LEFT, RIGHT_SOFT = PlayDriver.RIGHT_SOFT;

	/** The case as a player sees it: board, the tests running and the clues in hand. */
	private static String snapshot() throws Exception {
		StringBuilder s = new StringBuilder("board");
		for (Object cell : (Object[]) PlayDriver.get("cells")) {
			s.append(' ').append(PlayDriver.num(cell, "value")).append(':');
			for (Object piece : (Object[]) Emulator.get(cell, "checkpoints")) {
				s.append((Boolean) Emulator.get(piece, "enabled") ? '1' : '0');
			}
		}
		s.append(" running ").append(Arrays.toString((int[]) PlayDriver.get("listSlots")));
		for (Object card : (Object[]) PlayDriver.get("cards")) {
			s.append(' ').append(card == null ? "-" : Emulator.get(card, "level") + "@" + Emulator.get(card, "duration"));
		}
		s.append(" clues");
		for (Object clue : (Vector<?>) PlayDriver.get("entries")) {
			s.append(' ').append(Emulator.get(clue, "level")).append(Emulator.get(clue, "finished"))
					.append(Emulator.get(clue, "enabled"));
		}
		// A sorted set, so the order of the cards in the stack does not change the snapshot.
		TreeSet<Integer> stack = new TreeSet<>();
		for (Object card : (Vector<?>) PlayDriver.get("activeCards")) {
			stack.add(PlayDriver.num(card, "level"));
		}
		return s.append(" cards ").append(stack).toString();
	}

	private static long clock() throws Exception {
		return ((Number) PlayDriver.get("currentTime")).longValue();
	}

	/**
	 * Pause menu, "quit case" and its confirm: back in the main menu. Returns the clock (stopped
	 * in the pause menu) and the case.
	 */
	private static Object[] quit() throws Exception {
		// a message that comes in meanwhile takes the first key
		for (int i = 0; i < 3 && !PlayDriver.waitItem("pauseMenu", 1000); i++) {
			PlayDriver.key(RIGHT_SOFT);
		}
		assertTrue(PlayDriver.waitItem("pauseMenu", 2000));
		Object[] left = { clock(), snapshot() };
		// Four entries down is "quit case".
		PlayDriver.keys(DOWN, DOWN, DOWN, DOWN, FIRE);
		assertTrue(PlayDriver.waitItem("quitCaseConfirm", 2000));
		assertEquals(PlayDriver.string(48), ((String[]) Emulator.get(PlayDriver.get("quitCaseConfirm"), "labels"))[0]);
		PlayDriver.key(FIRE);
		assertTrue(PlayDriver.waitItem("mainMenu", 2000));
		return left;
	}

	/**
	 * The same case on the whiteboard, its clock going on from where it stopped: by no more than
	 * the wall time since the frame before the keys that continued it.
	 */
	private static void assertContinues(Object[] left, long since) throws Exception {
		assertTrue(PlayDriver.waitItem("whiteboardScreen", 2000));
		long stopped = (Long) left[0];
		long clock = clock();
		assertTrue(clock + " after " + stopped, clock >= stopped && clock <= stopped + System.currentTimeMillis() - since);
		assertEquals(left[1], snapshot());
	}

	/** Play, and Continue, the first entry of the play menu when a case is saved. */
	private static void continueCase(Object[] left) throws Exception {
		PlayDriver.keys(DOWN, FIRE);
		assertTrue(PlayDriver.waitItem("playMenu", 5000));
		assertEquals(0, PlayDriver.num(PlayDriver.get("playMenu"), "selected"));
		// Taken before the fire key, so the bound covers every frame that key could start.
		long since = PlayDriver.lastFrame();
		PlayDriver.key(FIRE);
		assertContinues(left, since);
	}

	@Test
	public void aCaseLeftFromThePauseMenuIsContinuedAlsoAfterARestart() throws Exception {
		// A fresh home directory for the file RMS, so the run starts with no save and the restart
		// finds this run's save.
		System.setProperty("user.home", Files.createTempDirectory("home").toString());
		String jad = Emulator.jad(1);
		PlayDriver.boot(jad, "--rms", "file");
		PlayDriver.keys(DOWN, DOWN, DOWN, FIRE);
		assertTrue(PlayDriver.waitItem("optionsMenu", 2000));
		PlayDriver.keys(DOWN, FIRE, RIGHT_SOFT);
		assertTrue(PlayDriver.waitItem("mainMenu", 2000));
		PlayDriver.keys(DOWN, FIRE);
		assertTrue(PlayDriver.waitItem("playMenu", 5000));
		PlayDriver.key(FIRE);
		assertTrue(PlayDriver.waitItem("introScreen", 2000));
		PlayDriver.fireUntil("whiteboardScreen");
		assertTrue(PlayDriver.waitItem("whiteboardScreen", 1000));

		// an MRI and a biopsy; the biopsy comes in while a cell is worked on the x-ray
		PlayDriver.keys(UP, UP, UP, UP, FIRE, DOWN, DOWN, DOWN, FIRE);
		PlayDriver.view(UP, "xrayScreen");
		Object cell = ((Object[]) PlayDriver.get("cells"))[4];
		// 4 pixels in from the cell's corner, inside the cell.
		PlayDriver.tapOpen(PlayDriver.num(cell, "x") + 4, PlayDriver.num(cell, "y") + 4);
		for (Object piece : (Object[]) Emulator.get(PlayDriver.get("selectedCell"), "checkpoints")) {
			if (PlayDriver.num(piece, "key") != PlayDriver.num(cell, "value")) {
				PlayDriver.strikeByTouch(piece);
				// Strikes one wrong piece only.
				break;
			}
		}
		PlayDriver.closeByTouch();
		// The biopsy is list 3's card; it can take up to 10 seconds to come in.
		Object biopsy = ((Object[]) PlayDriver.get("cards"))[3];
		assertTrue(Emulator.waitFor(() -> ((Vector<?>) PlayDriver.get("activeCards")).contains(biopsy), 10000));

		Object[] left = quit();

		// a new game over the saved one asks first; going back keeps it
		PlayDriver.keys(DOWN, FIRE);
		assertTrue(PlayDriver.waitItem("playMenu", 5000));
		// Right moves to the new-game entry next to Continue.
		PlayDriver.keys(RIGHT, FIRE);
		assertTrue(PlayDriver.waitItem("newGameConfirm", 2000));
		PlayDriver.key(RIGHT_SOFT);
		assertTrue(PlayDriver.waitItem("playMenu", 2000));
		long since = PlayDriver.lastFrame();
		PlayDriver.keys(LEFT, FIRE);
		assertContinues(left, since);

		// exit the game and start it again
		left = quit();
		// Six entries down is exit.
		PlayDriver.keys(DOWN, DOWN, DOWN, DOWN, DOWN, DOWN, FIRE);
		assertTrue(PlayDriver.waitItem("exitItem", 2000));
		PlayDriver.key(FIRE);
		// The restart waits until the game has quit and the emulator no longer runs the TryStart
		// MIDlet.
		assertTrue(Emulator.waitFor(() -> !MIDletBridge.getCurrentMIDlet().getClass().getName().equals("TryStart"), 10000));
		PlayDriver.boot(jad, "--rms", "file");
		continueCase(left);
	}
}
