import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;

/**
 * The rules that read the buy and demo settings (GameLogic.readDemoConfig, readBuyConfig), run as a
 * start runs them, by making a GameLogic under each set of JAD properties.
 */
public class SettingsTest {

	private static final String URL = "http://127.0.0.1:8480/buy";

	@BeforeClass
	public static void startTheMidlet() throws Exception {
		int closedPort;
		try (ServerSocket s = new ServerSocket(0)) {
			closedPort = s.getLocalPort();
		}
		Emulator.start(Emulator.jad(closedPort), "J2JStart"); // stays behind the check: no game of its own
	}

	@Test
	public void buyNeedsBothSettingsAndTheLabelDigitRunHidesTheMenuEntry() throws Exception {
		start("HO-BuySetup", "menu,exit");
		assertBuy(false, false, -1);
		start("HO-URL", URL);
		assertBuy(false, false, -1);

		start("HO-BuySetup", "Menu,Exit", "HO-URL", URL);
		assertBuy(true, true, 167);
		assertEquals(URL, setting("buyUrl"));
		start("HO-BuySetup", "exit", "HO-URL", URL);
		assertBuy(false, true, 167);

		start("HO-BuySetup", "menu", "HO-URL", URL, "HO-Label-en-GB", "Game 2345678901234567890");
		assertBuy(false, false, 167);
	}

	@Test
	public void demoTakesTheUrlForItsBuyScreenAndIgnoresTheBuySettings() throws Exception {
		start("HO-Demo", "True", "HO-BuySetup", "menu,exit", "HO-URL", URL);
		assertEquals(true, setting("demoMode"));
		assertBuy(true, false, 169);
		assertEquals(URL, setting("demoUrl"));
		assertEquals(null, setting("buyUrl"));

		start("HO-Demo", "true");
		assertEquals(true, setting("demoMode"));
		assertBuy(false, false, -1);

		start("HO-Demo", "yes", "HO-BuySetup", "menu", "HO-URL", URL);
		assertEquals(false, setting("demoMode"));
		assertBuy(true, false, 167);
	}

	/** Sets the JAD's HO- properties to the given names and values, then makes a GameLogic as a fresh start would. */
	private static void start(String... properties) throws Exception {
		Field jad = Common.class.getDeclaredField("jad");
		jad.setAccessible(true);
		Attributes attributes = ((Manifest) jad.get(MIDletBridge.getMicroEmulator())).getMainAttributes();
		for (String name : new String[] { "HO-BuySetup", "HO-URL", "HO-Label-en-GB", "HO-Demo" }) {
			attributes.remove(new Attributes.Name(name));
		}
		for (int i = 0; i < properties.length; i += 2) {
			attributes.putValue(properties[i], properties[i + 1]);
		}
		Class<?> logic = Emulator.type("GameLogic");
		Object[][] initial = { { "linkEnabled", false }, { "buyUrl", null }, { "demoMode", false },
				{ "unlockedScreenId", (short) -1 }, { "buyMoreOnMenu", false }, { "demoUrl", null } };
		for (Object[] field : initial) {
			Field f = logic.getDeclaredField((String) field[0]);
			f.set(null, field[1]);
		}
		Class<?> canvas = Emulator.type("GameCanvas");
		logic.getConstructor(canvas).newInstance(canvas.getConstructor().newInstance());
	}

	private static Object setting(String name) throws Exception {
		return Emulator.get("GameLogic", name);
	}

	private static void assertBuy(boolean menuEntry, boolean outroKeys, int entryText) throws Exception {
		assertEquals("menu entry", menuEntry, setting("buyMoreOnMenu"));
		assertEquals("outro keys", outroKeys, setting("linkEnabled"));
		assertEquals("entry text", (short) entryText, setting("unlockedScreenId"));
	}
}
