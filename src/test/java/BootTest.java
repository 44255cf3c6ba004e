import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/** The boot behind the check: splash screens while the resources load, then the menus. */
public class BootTest {

	@Test
	public void bootReachesTheMainMenuAndTheSoundPrompt() throws Exception {
		Emulator.start(Emulator.jad(1), "TryStart", "--appclasspath", pictureFolder());
		// The canvas comes after the splash, so the test waits for it and its prompt first.
		assertTrue(Emulator.waitFor(() -> Emulator.get("GameCanvas", "game") != null
				&& Emulator.get(Emulator.get("GameCanvas", "game"), "soundPrompt") != null, 20000));
		Object game = Emulator.get("GameCanvas", "game");
		// The sound prompt must become current, with the main menu under it.
		assertTrue(Emulator.waitFor(() -> Emulator.get(game, "currentItem") == Emulator.get(game, "soundPrompt"), 30000));
		assertSame(Emulator.get(game, "mainMenu"), ((java.util.Stack<?>) Emulator.get(game, "history")).peek());

		// a picture of 48 colours (a palette chunk 144 bytes long, over 127) takes the colours it is given
		int[] palette = new int[48];
		for (int i = 0; i < palette.length; i++) {
			// Each channel stays under 256 up to i = 47 (5 * 47 = 235), so colours are distinct
			// with no byte carry.
			palette[i] = 0x050301 * i;
		}
		Image image = (Image) Emulator.type("GameCanvas").getMethod("loadRecoloredImage", String.class, int[].class)
				.invoke(null, "/picture48.png", palette);
		int[] rgb = new int[48];
		image.getRGB(rgb, 0, 48, 0, 0, 48, 1);
		for (int i = 0; i < rgb.length; i++) {
			assertEquals(palette[i], rgb[i] & 0xffffff);
		}
	}

	/** A folder holding picture48.png: one row of 48 colours, each pixel its own. */
	private static String pictureFolder() throws IOException {
		byte[] levels = new byte[48];
		for (int i = 0; i < levels.length; i++) {
			// Levels 0 to 235 in steps of 5, in red and blue, with green at 0.
			levels[i] = (byte) (i * 5);
		}
		BufferedImage picture = new BufferedImage(48, 1, BufferedImage.TYPE_BYTE_INDEXED,
				new IndexColorModel(8, 48, levels, new byte[48], levels));
		for (int i = 0; i < levels.length; i++) {
			// Pixel i uses palette index i, so rgb[i] must come out as palette[i].
			picture.getRaster().setSample(i, 0, 0, i);
		}
		File folder = Files.createTempDirectory("picture").toFile();
		// Registered before the file; deleteOnExit runs in reverse order, so the file goes first.
		folder.deleteOnExit();
		File file = new File(folder, "picture48.png");
		file.deleteOnExit();
		ImageIO.write(picture, "png", file);
		return folder.getPath();
	}
}
