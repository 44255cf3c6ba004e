import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.DeviceDisplayImpl;
import org.microemu.device.impl.Rectangle;

/**
 * Landscape: when the screen is wider than tall the game pauses and shows the landscape message;
 * back in portrait it goes on (from play, with the pause menu). The device display is resized as
 * MicroEmulator's window does it, and painted as the emulator paints it, into an offscreen image.
 */
public class LandscapeTest {

	private static final int DOWN = -2, FIRE = '5', BACK = -7;

	@Test
	public void landscapePausesWithItsMessageAndPortraitGoesOn() throws Exception {
		Emulator.startToMainMenu(Emulator.jad(1), BACK); // no sound
		// From no selection one DOWN selects play, entry 0; the tutorial option is still on, so
		// play starts the tutorial.
		Emulator.key(DOWN);
		Emulator.key(FIRE); // play: the tutorial starts
		assertTrue(Emulator.shows("introScreen", 5000));
		Object canvas = Emulator.get(Emulator.game(), "game");

		int[] landscape = paint(400, 240);
		// Pixel 0 is the top-left corner.
		assertEquals(0xff000000, landscape[0]);
		// More than 50 white pixels is taken as the message text being drawn.
		assertTrue("message drawn", count(landscape, 0xffffffff) > 50);
		assertTrue(((Vector<?>) Emulator.get(Emulator.get("Screen", "canvas"), "messageLines")).size() > 0);
		assertTrue(Emulator.waitFor(() -> Boolean.TRUE.equals(Emulator.get(canvas, "paused")), 3000));
		Emulator.key(BACK); // keys do nothing meanwhile (in play back would open the pause menu)
		// Still introScreen, so the back key was ignored while paused.
		assertTrue(Emulator.shows("introScreen", 1000));

		int[] portrait = paint(240, 400);
		// Under half black means the game is drawn again, not the black landscape screen.
		assertTrue("game drawn", count(portrait, 0xff000000) < portrait.length / 2);
		assertTrue(Emulator.waitFor(() -> Boolean.FALSE.equals(Emulator.get(canvas, "paused")), 3000));
		assertTrue(Emulator.shows("pauseMenu", 3000));
		Emulator.key(DOWN);
		// One DOWN from no selection selects continue, entry 0.
		Emulator.key(FIRE); // continue
		assertTrue(Emulator.shows("introScreen", 3000));
	}

	/** Resizes the device display and paints the current screen, as MicroEmulator's window does. */
	private static int[] paint(int width, int height) throws Exception {
		DeviceDisplayImpl display = (DeviceDisplayImpl) DeviceFactory.getDevice().getDeviceDisplay();
		display.setDisplayRectangle(new Rectangle(0, 0, width, height));
		// Must come after setDisplayRectangle, so that the canvas has its new size before it is
		// painted.
		MIDletBridge.getMIDletAccess().getDisplayAccess().sizeChanged();
		Image image = Image.createImage(width, height);
		MIDletBridge.getMIDletAccess().getDisplayAccess().paint(image.getGraphics());
		int[] pixels = new int[width * height];
		// Scan length width gives row-major pixels, with index 0 at the top-left.
		image.getRGB(pixels, 0, width, 0, 0, width, height);
		return pixels;
	}

	private static int count(int[] pixels, int colour) {
		int n = 0;
		for (int p : pixels) {
			if (p == colour) {
				n++;
			}
		}
		return n;
	}
}
