/*
 * Runs a MIDP game screen. The run loop walks through a boot state, timed splash screens, a splash
 * that loads data one step per pass, the game states and an outro. Key and pointer callbacks only
 * record input in shared fields: keyMask bits, keyCode, pendingAction, and pointer coordinates
 * with an event code. Each loop pass hands that input to GameLogic or to the splash and outro
 * logic, then clears it. Painting reads the same state fields. Static helpers load palettes,
 * strings, preferences, images and recoloured PNGs, and do 24.8 fixed-point arithmetic.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends SoundManager implements Runnable, ScreenCallback {
    public Game midlet;
    public int width;
    public int height;
    /**
     * Set to 0 on pause and on resume; while the loading animation shows, 0 makes paintScreen
     * clear the screen to black before the colour cycle.
     */
    public int transitionStep;
    /**
     * Key seen this pass: the raw code for number, star, pound and the two swapped softkeys,
     * otherwise the game action from getGameAction2. The loop clears it at the end of every pass.
     */
    public int keyCode;
    /**
     * Set on release to the key or action just let go, or to 0 when no press came before it; the
     * outro state checks it for 997, and every pass clears it.
     */
    public int pendingAction;
    public int languageCount;
    /**
     * Result of detectLanguage when EFIGS is on (-1 asks the player, otherwise a single listed
     * index), or -2 when it is off; used when state 6 is entered from state 4.
     */
    public int autoLanguage;
    public boolean soundEnabled;
    public boolean vibrationEnabled;
    public boolean tutorialOnPlay;
    public boolean autoAddClues;
    public boolean showHints;
    public boolean vibrationSupported;
    public boolean running;
    public boolean paused;
    /**
     * Raised by onActivate when the app returns from a pause; the next loop pass takes the resume
     * branch.
     */
    public boolean needsResume;
    /**
     * True while the app is in the background; key callbacks do nothing then.
     */
    public boolean hidden;
    /**
     * While true, paintScreen draws only the colour cycle and tickLoadingAnimation repaints on its
     * own clock.
     */
    public boolean loadingAnimation;
    public boolean loopSound;
    public String languageCode;
    public BitmapFont menuFont;
    public BitmapFont font;
    public BitmapFont numbersFont;
    public BitmapFont whiteboardFont;
    public SoftKeys softKeys;
    /**
     * Exactly 174 entries filled by loadStrings and shared statically, so every instance sees the
     * same table.
     */
    public static String[] strings;
    /**
     * One Vector of Integer scores per difficulty level, four levels; loadPrefs keeps at most four
     * positive scores in each.
     */
    public Vector[] diffScores;
    /**
     * Four colours as a 2x2 grid that drawColorCycle rotates by one place every time it paints.
     */
    public int[][] paletteCycle;
    public long lastPointerTime;
    /**
     * Set 500 ms ahead after loading, on entering the game or pause menu, and on resume in a game
     * state; the loop resets it to -1 once that time has passed.
     */
    public long pauseUntil;
    /**
     * While positive it marks an input pause: keys are not forwarded to the game, and once the
     * clock passes it the loop clears keyMask and sets it back to -1.
     */
    public long timeoutAt;
    /**
     * Loading-animation clock: elapsedAccum adds up capped gaps between ticks, nextTickAt is the
     * accumulated time of the next repaint, and lastFrameTime is the wall time of the previous
     * tick (-1 skips one gap).
     */
    public long nextTickAt;
    public long elapsedAccum;
    public long lastFrameTime;
    /**
     * Deadline of the current splash or outro screen; pushed 3 s forward on every pass while the
     * app is paused or deactivated, so time in the background does not use it up.
     */
    public long splashUntil;
    /**
     * 0 to 5 while loading runs one step per loop pass, 7 when nothing is loading; entering state
     * 4 sets it to 0, and step 5 jumps straight to 7.
     */
    public int loadStep;
    /**
     * 0 boot, 1 to 3 timed splashes, 4 splash with loading, 6 and 7 game, 8 outro; the code here
     * moves 1, 2, 3, 4 and then 6.
     */
    public int state;
    /**
     * -1 when no change is pending; any other value makes the next pass run the transition, unless
     * a loading step is still running.
     */
    public int nextState;
    public int previousState;
    public int language;
    public int difficultyIndex;
    public int unlockedDifficulty;
    // -1: no pointer event, 0: pressed, 1: dragged, 2: released
    public int pointerEvent;
    public int pointerX;
    public int pointerY;
    /**
     * Where the current touch began; pointerX/Y and lastX/Y then follow drags and the release.
     */
    public int pressX;
    public int pressY;
    public int lastX;
    public int lastY;
    /**
     * Set by a press and cleared by the next release, so a release reports an action only when a
     * press was seen before it.
     */
    public boolean keyHandled;
    /**
     * Cleared on release so that later drags are ignored until the next press.
     */
    public boolean pointerActive;
    public boolean caseSaved;
    /**
     * One flag per entry of LanguageCodes.codes, filled by detectLanguage.
     */
    public boolean languageEnabled[];
    public int languageIndices[];
    public Image splashImage;
    public static GameLogic game;
    public Random random;
    /**
     * True between onDeactivate and onActivate; splash and outro deadlines are held while it is
     * set.
     */
    public boolean deactivated = false;
    /**
     * Lets run install this screen with AppManager only on its first call.
     */
    public boolean firstRun = true;
    /**
     * Built lazily by the first crc32 call and shared by all later calls.
     */
    public static int[] crcTable;

    /**
     * Switches the screen to full-screen mode and sets nothing else.
     */
    public GameCanvas() {
        setFullscreen(true);
    }

    /**
     * Sets the loop's starting values: state 0, no pending transition, loading idle (7), no input
     * pause (-1) and no pointer position (-1). It reads the HO-EFIGS property, which turns
     * multi-language mode on when it equals "on" in any letter case. With EFIGS on, the language
     * comes from detectLanguage; otherwise it is -2, which later takes the English-only path in
     * state 6.
     */
    public GameCanvas(final Game midlet) {
        this.midlet = midlet;
        hidden = false;
        running = true;
        timeoutAt = -1L;
        state = 0;
        nextState = -1;
        loadStep = 7;
        // Seeded from the clock, so each launch gets a different sequence.
        random = new Random(System.currentTimeMillis());
        pauseUntil = -1L;
        pointerX = -1;
        pointerY = -1;
        lastX = -1;
        lastY = -1;
        pointerActive = true;
        loopSound = false;
        vibrationSupported = true;
        // The four colours rotated by the loading indicator, two per row.
        paletteCycle = (new int[][]{
                {255, 65280}, {16711680, 0}
        });
        String s;
        if ((s = AppManager.getAppProperty("HO-EFIGS")) != null && s.toLowerCase().equals("on")) {
            GameLogic.efigsEnabled = true;
        }
        if (GameLogic.efigsEnabled) {
            autoLanguage = detectLanguage();
        } else {
            autoLanguage = -2;
        }
    }

    // Reads an unsigned integer stored in 7-bit groups, lowest group first.
    public static int readVarInt(DataInputStream stream) {
        // Each byte supplies its low 7 bits, and a set top bit means another byte follows. For
        // example, 0x96 then 0x01 gives 0x16, then 0x16 | 1 << 7 = 150.
        int value = 0;
        int shift = 0;
        byte b = 0;
        try {
            while (((b = stream.readByte()) & 0x80) != 0) {
                value |= (b & 0x7f) << shift;
                shift += 7;
            }
        } catch (Exception _ex) {
        }
        // The last byte has its top bit clear, so it can be shifted in as is, with no mask.
        return value | b << shift;
    }

    /**
     * Replaces only the first '%' in text with value; a string with no '%' is returned unchanged.
     */
    static String formatPlaceholder(final String text, final String value) {
        // Example: "v%" with "x" gives "vx"; text with two '%' keeps the second one.
        int pos;
        if ((pos = text.indexOf('%')) >= 0) {
            return text.substring(0, pos) + value + text.substring(pos + 1);
        }
        return text;
    }

    // Reads the palette with the given index from pals.bin (each entry: count byte, then RGB triples).
    public static int[] loadPalette(int index) {
        // The file holds palettes back to back, each a count byte followed by count RGB triples,
        // so palette n is reached by skipping the earlier ones.
        InputStream inputstream = Game.instance.resourceOwner.getClass().getResourceAsStream("pals.bin");
        DataInputStream datainputstream = new DataInputStream(inputstream);
        int[] palette = null;
        try {
            // Example: for index 2 with earlier counts 3 and 1, this skips 9 and then 3 bytes.
            for (int i = 0; i < index; i++) {
                datainputstream.skipBytes(datainputstream.readUnsignedByte() * 3);
            }
            int count;
            // A failed read before this line leaves the result null; a short read after it leaves
            // trailing entries 0.
            palette = new int[count = datainputstream.readUnsignedByte()];
            for (int i = 0; i < count; i++) {
                // Packs three bytes as 0xRRGGBB; for example 0x12, 0x34 and 0x56 give 0x123456.
                palette[i] = datainputstream.readUnsignedByte() << 16 | datainputstream.readUnsignedByte() << 8
                        | datainputstream.readUnsignedByte();
            }
            datainputstream.close();
        } catch (Exception _ex) {
        }
        return palette;
    }

    // Fills the rectangle line by line with a vertical gradient from fromColor to toColor.
    public static void drawGradient(Graphics g, int x, int y, int w, int h, int fromColor, int toColor) {
        // Each line gets the colour interpolated by its distance from the top with integer
        // division, so the last line stops one step short of toColor. Example: red 0 to 200 over h
        // = 4 gives 0, 50, 100 and 150. When h is 0 or less the loop never runs, so span is never
        // used as a divisor.
        int top = y;
        int bottom = y + h;
        int r1 = fromColor >> 16 & 0xff;
        int g1 = fromColor >> 8 & 0xff;
        int b1 = fromColor & 0xff;
        int r2 = toColor >> 16 & 0xff;
        int g2 = toColor >> 8 & 0xff;
        int b2 = toColor & 0xff;
        int span = bottom - top;
        for (int line = top; line < bottom; line++) {
            g.setColor(r1 + (line - top) * (r2 - r1) / span << 16 | g1 + (line - top) * (g2 - g1) / span << 8
                    | b1 + (line - top) * (b2 - b1) / span);
            // drawLine includes both ends, so each line covers w + 1 pixels.
            g.drawLine(x, line, x + w, line);
        }
    }

    /**
     * Maps language to a string table: -1 and 0 are English, and 1 to 4 are fr, it, de and es. Any
     * other value, -2 included, loads nothing and keeps the current table.
     */
    public final void applyLanguage() {
        switch (language) {
            case -1:
                loadStrings("en");
                break;
            case 0:
                loadStrings("en");
                break;
            case 1:
                loadStrings("fr");
                break;
            case 2:
                loadStrings("it");
                break;
            case 3:
                loadStrings("de");
                break;
            case 4:
                loadStrings("es");
                break;
            default:
                break;
        }
    }

    /**
     * Returns at once if the same code is already loaded. Otherwise it reads exactly 174
     * modified-UTF strings, in order, from "/<code>.bin" when EFIGS is on, or from "/en.bin" when
     * it is off. The loading animation ticks every 174 / 10 = 17 strings (j = 0, 17, ..., 170, so
     * 11 ticks). String 54 then gets the MIDlet-Version property put in place of its '%'. Any
     * exception is caught, so a table can be left partly filled.
     */
    private void loadStrings(final String language) {
        if ((strings != null && languageCode != null && language.equals(languageCode))) {
            return;
        }
        // Recorded before reading, so this code counts as loaded even if the read below fails.
        languageCode = language;
        try {
            InputStream inputstream;
            if (GameLogic.efigsEnabled) {
                inputstream = this.midlet.getClass().getResourceAsStream("/" + language + ".bin");
            } else {
                final String s1;
                if ((s1 = "efigs").equals("efigs")) {
                    inputstream = this.midlet.getClass().getResourceAsStream("/en.bin");
                } else {
                    inputstream = this.midlet.getClass().getResourceAsStream("/" + s1 + ".bin");
                }
            }
            DataInput datainput = new DataInputStream(inputstream);
            strings = new String[174];
            final int tickEvery = Math.max(1, 174 / 10);
            for (int j = 0; j < 174; j++) {
                strings[j] = datainput.readUTF();
                if (j % tickEvery == 0) {
                    tickLoadingAnimation();
                }
            }
            inputstream.close();
            final String version;
            if ((version = AppManager.getAppProperty("MIDlet-Version")) != null) {
                strings[54] = formatPlaceholder(strings[54], version);
            }
        } catch (final Exception e) {
            new StringBuffer().append("exception in LoadStrings(): ").append(e.toString());
        }
    }

    /**
     * Turns a press into a bit in keyMask so the game can poll held keys. The softkeys are swapped
     * first, so the physical code -6 sets 0x40000. Number keys 1 to 9 set 0x100 shifted left by n
     * - 1 (key 1 gives 0x100, key 9 gives 0x10000). Star, pound, 0 and 997 have their own bits.
     * Any other code is mapped to a game action and sets 2, 4, 8, 0x10 or 0x20 for up, down, left,
     * right and fire. Codes -5 and -8 are ignored, and -1024 returns before anything is recorded
     * except keyHandled.
     */
    public final void onKeyPressed(int key) {
        if (hidden) {
            return;
        }
        if (key == -5 || key == -8) {
            return;
        }
        // Marks that a press was seen, so the matching release can report an action.
        keyHandled = true;
        // the two softkeys are swapped
        if (key == -6) {
            key = -7;
        } else if (key == -7) {
            key = -6;
        }
        keyCode = key;
        new StringBuffer().append("keyCode = ").append(key).append("; state: ").append(state);
        switch (key) {
            default:
                try {
                    // From here keyCode holds the game action, not the raw key; if the mapping
                    // throws, keyCode keeps the raw code and no bit is set.
                    key = Screen.getGameAction2(key);
                    keyCode = key;
                    switch (key) {
                        default:
                            break;

                        case Canvas.UP:
                            keyMask |= 2;
                            break;

                        case Canvas.LEFT:
                            keyMask |= 8;
                            break;

                        case Canvas.RIGHT:
                            keyMask |= 0x10;
                            break;

                        case Canvas.DOWN:
                            keyMask |= 4;
                            break;

                        case Canvas.FIRE:
                            keyMask |= 0x20;
                            break;
                    }
                } catch (final Exception _ex) {
                }
                break;

            case -1024:
                return;

            case Canvas.KEY_NUM9:
                keyMask |= 0x10000;
                break;

            case Canvas.KEY_NUM3:
                keyMask |= 0x400;
                break;

            case Canvas.KEY_NUM7:
                keyMask |= 0x4000;
                break;

            case Canvas.KEY_STAR:
                keyMask |= 0x80000;
                break;

            case Canvas.KEY_NUM0:
                keyMask |= 0x80;
                break;

            case Canvas.KEY_POUND:
                keyMask |= 0x100000;
                break;

            case -6:
                keyMask |= 0x20000;
                break;

            case -7:
                keyMask |= 0x40000;
                break;

            case 997:
                keyMask |= 0x40;
                break;

            case Canvas.KEY_NUM1:
                keyMask |= 0x100;
                break;

            case Canvas.KEY_NUM2:
                keyMask |= 0x200;
                break;

            case Canvas.KEY_NUM4:
                keyMask |= 0x800;
                break;

            case Canvas.KEY_NUM5:
                keyMask |= 0x1000;
                break;

            case Canvas.KEY_NUM6:
                keyMask |= 0x2000;
                break;

            case Canvas.KEY_NUM8:
                keyMask |= 0x8000;
                break;
        }
    }

    /**
     * Clears the bit that onKeyPressed set for the same key, using the same softkey swap and the
     * same mapping. It then reports the key, or for other keys the game action, through
     * pendingAction. The report is made only when a press was seen since the last release, so one
     * press gives one action.
     */
    public final void onKeyReleased(int key) {
        if (hidden) {
            return;
        }
        if (key == -5 || key == -8) {
            return;
        }
        // the two softkeys are swapped
        if (key == -6) {
            key = -7;
        } else if (key == -7) {
            key = -6;
        }
        int action = key;
        switch (key) {
            case -1024:
                break;

            case Canvas.KEY_NUM9:
                clearKeyBit(65536);
                break;

            case Canvas.KEY_NUM3:
                clearKeyBit(1024);
                break;

            case Canvas.KEY_NUM7:
                clearKeyBit(16384);
                break;

            case Canvas.KEY_STAR:
                clearKeyBit(524288);
                break;

            case Canvas.KEY_NUM0:
                clearKeyBit(128);
                break;

            case Canvas.KEY_POUND:
                clearKeyBit(1048576);
                break;

            case -6:
                clearKeyBit(131072);
                break;

            case -7:
                clearKeyBit(262144);
                break;

            case 997:
                clearKeyBit(64);
                break;

            case Canvas.KEY_NUM1:
                clearKeyBit(256);
                break;

            case Canvas.KEY_NUM2:
                clearKeyBit(512);
                break;

            case Canvas.KEY_NUM4:
                clearKeyBit(2048);
                break;

            case Canvas.KEY_NUM5:
                clearKeyBit(4096);
                break;

            case Canvas.KEY_NUM6:
                clearKeyBit(8192);
                break;

            case Canvas.KEY_NUM8:
                clearKeyBit(32768);
                break;

            default:
                try {
                    action = Screen.getGameAction2(key);
                    switch (action) {
                        default:
                            break;

                        case Canvas.UP:
                            clearKeyBit(2);
                            break;

                        case Canvas.LEFT:
                            clearKeyBit(8);
                            break;

                        case Canvas.RIGHT:
                            clearKeyBit(16);
                            break;

                        case Canvas.DOWN:
                            clearKeyBit(4);
                            break;

                        case Canvas.FIRE:
                            clearKeyBit(32);
                            break;
                    }
                } catch (final Exception _ex) {
                }
                break;
        }
        // A release with no press before it (keyHandled false) reports nothing.
        if (!keyHandled) {
            action = 0;
        }
        pendingAction = action;
        keyHandled = false;
    }

    /**
     * In the outro state, a touch is turned into a softkey press. The bottom-left 50 x 20 area
     * sends -6, which the swap turns into bit 0x40000 (open the link). The bottom-right area sends
     * -7, which becomes 0x20000 (exit). In other states it records the press position and event 0
     * for the loop to pass to the game.
     */
    public final void onPointerPressed(int x, int y) {
        if (state == 8) {
            new StringBuffer().append("Pointer pressed STATE_OUTRO x=").append(x).append(" y=").append(y);
            if (x > 0 && x < 50 && y > height - 20 && y < height) {
                onKeyPressed(-6);
            }
            if (x > width - 50 && x < width && y > height - 20 && y < height) {
                onKeyPressed(-7);
            }
            return;
        }
        lastPointerTime = System.currentTimeMillis();
        pointerActive = true;
        pointerEvent = 0;
        pointerX = x;
        pointerY = y;
        pressX = x;
        pressY = y;
        lastX = x;
        lastY = y;
    }

    /**
     * Drags count only between a press and a release. While an unread press (event 0) is waiting,
     * the event stays 0 so the loop still sees the press, now with the dragged position.
     */
    public final void onPointerDragged(int x, int y) {
        if (pointerActive) {
            pointerX = x;
            pointerY = y;
            if (pointerEvent != 0) {
                pointerEvent = 1;
            }
            lastX = x;
            lastY = y;
        }
    }

    /**
     * Like a drag, this keeps an unread press as event 0 rather than turning it into a release;
     * pointerActive is cleared either way, so later drags are ignored.
     */
    public final void onPointerReleased(int x, int y) {
        if (pointerEvent != 0) {
            pointerEvent = 2;
        }
        pointerActive = false;
        pointerX = x;
        pointerY = y;
        lastX = x;
        lastY = y;
    }

    /**
     * The splash deadline is pushed forward in every case. Pausing is skipped when the app is
     * already paused, still booting or in splash/loading (states 0 to 5), or stopping. Otherwise
     * it clears all input, marks the screen hidden, tells Lifecycle, and marks the loop paused
     * with an input pause starting now.
     */
    public final void onDeactivate() {
        splashUntil = System.currentTimeMillis() + 3000L;
        deactivated = true;
        if (paused || state >= 0 && state <= 5 || !running) {
            return;
        }
        lastFrameTime = -1L;
        keyCode = 0;
        pendingAction = 0;
        keyMask = 0;
        hidden = true;
        Lifecycle.onHide();
        if (!paused) {
            timeoutAt = System.currentTimeMillis() + 0L;
            lastFrameTime = -1L;
            needsResume = false;
            paused = true;
            transitionStep = 0;
        }
    }

    /**
     * Acts only when onDeactivate actually paused the app after state 5 and the loop is still
     * running. It reinstalls this screen if another one is current, tells Lifecycle, and raises
     * needsResume so the loop's next pass resets input. When the game's current item has type 6 to
     * 9, it opens the pause menu and flags it as opened automatically.
     */
    public final void onActivate() {
        deactivated = false;
        if (!paused || (state >= 0 && state <= 5) || !running) {
            return;
        }
        lastFrameTime = -1L;
        hidden = false;
        keyCode = 0;
        pendingAction = 0;
        keyMask = 0;
        timeoutAt = System.currentTimeMillis() + 0L;
        transitionStep = 0;
        lastFrameTime = -1L;
        if (AppManager.getCurrentScreen() != this) {
            AppManager.setScreen((Screen) this);
        }
        Lifecycle.onShow();
        if (paused) {
            needsResume = true;
        }
        paused = false;
        if (game != null && game.currentItem != null && (game.currentItem.type == 7 || game.currentItem.type == 8 || game.currentItem.type == 9 || game.currentItem.type == 6)) {
            game.showMenu(game.pauseMenu);
            game.autoPaused = true;
        }
    }

    /**
     * Reads one 41-byte record in the order savePrefs writes it: a language byte, five flags, a
     * difficulty byte, a flag, an unsigned difficulty byte and 16 shorts. Defaults are set first,
     * so a missing store or record leaves them in place; a read error resets them again. It
     * returns false only when the store exists but holds no records.
     */
    private boolean loadPrefs() {
        resetPrefs();
        RecordStore recordstore = null;
        try {
            if ((recordstore = RecordStore.openRecordStore("prefs.dat", false)).getNumRecords() == 0) {
                return false;
            }
            byte[] record = recordstore.getRecord(1);
            ByteArrayInputStream bytearrayinputstream = new ByteArrayInputStream(record);
            DataInputStream datainputstream = new DataInputStream(bytearrayinputstream);
            tickLoadingAnimation();
            language = datainputstream.readByte();
            // Read to keep the stream aligned; the next line then sets sound off whatever was
            // stored.
            soundEnabled = datainputstream.readBoolean();
            soundEnabled = false;
            vibrationEnabled = datainputstream.readBoolean();
            tutorialOnPlay = datainputstream.readBoolean();
            autoAddClues = datainputstream.readBoolean();
            showHints = datainputstream.readBoolean();
            tickLoadingAnimation();
            unlockedDifficulty = datainputstream.readByte();
            caseSaved = datainputstream.readBoolean();
            difficultyIndex = datainputstream.readUnsignedByte();
            tickLoadingAnimation();
            // A stored difficulty of 4 is reset to 0 with caseSaved cleared.
            if (difficultyIndex == 4) {
                difficultyIndex = 0;
                caseSaved = false;
            }
            tickLoadingAnimation();
            // Four scores per level; only positive values are kept, so the -1 that savePrefs
            // writes for an empty slot is dropped. writeShort keeps only the low 16 bits, so a
            // score of 40000 reads back negative and is also dropped.
            for (int level = 0; level < 4; level++) {
                diffScores[level].removeAllElements();
                for (int slot = 0; slot < 4; slot++) {
                    short score;
                    if ((score = datainputstream.readShort()) > 0) {
                        diffScores[level].addElement(new Integer(score));
                    }
                }
                tickLoadingAnimation();
            }
            return true;
        } catch (Exception _ex) {
            resetPrefs();
            new StringBuffer().append("error in load prefs: ").append(_ex.toString());
        } finally {
            // The store is closed on every way out, an empty store and a failed read included.
            try {
                recordstore.closeRecordStore();
            } catch (Exception _ex) {
            }
        }
        return true;
    }

    /**
     * Defaults used before loading and after a failed read. Language -1 later maps to English, and
     * each level gets an empty score list.
     */
    public final void resetPrefs() {
        language = -1;
        caseSaved = false;
        vibrationEnabled = true;
        tutorialOnPlay = true;
        autoAddClues = true;
        showHints = true;
        unlockedDifficulty = 0;
        difficultyIndex = 0;
        diffScores = new Vector[4];
        for (int level = 0; level < 4; level++) {
            diffScores[level] = new Vector();
        }
    }

    /**
     * The field order must match loadPrefs exactly: language byte, five flags, unlockedDifficulty, extra flag,
     * difficulty, then 4x4 shorts.
     */
    public final void savePrefs() {
        RecordStore recordstore = null;
        try {
            ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
            DataOutputStream dataoutputstream = new DataOutputStream(bytearrayoutputstream);
            dataoutputstream.writeByte(language);
            dataoutputstream.writeBoolean(soundEnabled);
            dataoutputstream.writeBoolean(vibrationEnabled);
            dataoutputstream.writeBoolean(tutorialOnPlay);
            dataoutputstream.writeBoolean(autoAddClues);
            dataoutputstream.writeBoolean(showHints);
            dataoutputstream.writeByte(unlockedDifficulty);
            dataoutputstream.writeBoolean(caseSaved);
            dataoutputstream.writeByte(difficultyIndex);
            // Every level always writes four slots, with -1 for a missing score, so the record
            // size is fixed: 1 + 5 + 1 + 1 + 1 + 16 * 2 = 41 bytes.
            for (int level = 0; level < 4; level++) {
                for (int slot = 0; slot < 4; slot++) {
                    int score = -1;
                    if (slot < diffScores[level].size()) {
                        score = ((Integer) diffScores[level].elementAt(slot)).intValue();
                    }
                    dataoutputstream.writeShort(score);
                }
            }

            byte[] record = bytearrayoutputstream.toByteArray();
            // A store created here has no records, so addRecord creates record id 1, which later
            // saves overwrite and loadPrefs reads.
            if ((recordstore = RecordStore.openRecordStore("prefs.dat", true)).getNumRecords() == 0) {
                recordstore.addRecord(record, 0, record.length);
            } else {
                recordstore.setRecord(1, record, 0, record.length);
            }
        } catch (Exception _ex) {
            new StringBuffer().append("error in save prefs: ").append(_ex.toString());
        } finally {
            try {
                recordstore.closeRecordStore();
            } catch (Exception _ex) {
            }
        }
    }

    /**
     * Once the loop has stopped, only black is painted; otherwise drawing exceptions are swallowed
     * so that a bad frame does not end painting.
     */
    public final void paint2(final Graphics g) {
        if(!running) {
            g.setColor(0);
            g.fillRect(0, 0, Screen.getCanvasWidth(), getCanvasHeight());
        }
        else {
            try {
                paintScreen(g);
            } catch (Exception _ex) {
            }
        }
    }

    /**
     * While loading, the colour cycle replaces all state drawing. States 1 and 2 show the splash
     * image on white and state 3 on black. State 4 draws the image over the last frame, states 6
     * and 7 are drawn by the game, and state 8 draws the outro with text bars.
     */
    private void paintScreen(Graphics g) {
        g.setClip(0, 0, width, height);
        try {
            if (loadingAnimation) {
                switch (transitionStep) {
                    case 0:
                        g.setColor(0);
                        g.fillRect(0, 0, width, height);
                        break;
                }
                drawColorCycle(g);
                return;
            }
            switch (state) {
                case 0:
                    g.setColor(0);
                    g.fillRect(0, 0, width, height);
                    break;
                case 1:
                case 2:
                    g.setColor(16777215);
                    g.fillRect(0, 0, width, height);
                    if (splashImage != null) {
                        // Anchor 3 is HCENTER | VCENTER, so the image is centred on the screen.
                        g.drawImage(splashImage, width >> 1, height >> 1, 3);
                    }
                    break;
                case 3:
                    g.setColor(0);
                    g.fillRect(0, 0, width, height);
                    if (splashImage != null) {
                        g.drawImage(splashImage, width >> 1, height >> 1, 3);
                    }
                    break;
                case 4:
                    if (splashImage != null) {
                        g.drawImage(splashImage, width >> 1, height >> 1, 3);
                    }
                    break;
                case 6:
                case 7:
                    if (game != null) {
                        game.paint(g);
                    }
                    break;
                case 8:
                    // color background
                    g.setColor(16777215);
                    g.fillRect(0, 0, width, height);
                    // draw logo
                    if (splashImage != null) {
                        g.drawImage(splashImage, width >> 1, height >> 1, 3);
                    }
                    if (font != null) {
                        // Top bar fits one text line plus 4 pixels, for example 16 for a 12-pixel
                        // line. The bottom bar gets one more line when the link is active, giving
                        // 28, with a one-pixel rule outside each bar.
                        int barHeight = font.lineHeight + 4;
                        g.setColor(0);
                        g.fillRect(0, 0, width, barHeight);
                        g.setColor(6710886);
                        g.fillRect(0, barHeight, width, 1);
                        font.drawString(g, "(c) 2009 Example Studio, Inc.", width >> 1, 2, 17);
                        if (GameLogic.linkEnabled && !GameLogic.linkDisabled) {
                            barHeight += font.lineHeight;
                        }
                        g.setColor(0);
                        g.fillRect(0, height - barHeight, width, barHeight);
                        g.setColor(6710886);
                        g.fillRect(0, height - barHeight - 1, width, 1);
                        if (GameLogic.linkEnabled && !GameLogic.linkDisabled) {
                            font.drawString(g, strings[167], 0, height - 2, 36);
                            font.drawString(g, strings[39], width - 0, height, 40);
                            font.drawString(g, "www.studio.example", width >> 1, height - font.textHeight("www.studio.example".toCharArray()), 33);
                        } else if (GameLogic.linkDisabled) {
                            font.drawString(g, strings[167], 0, height - 2, 36);
                            font.drawString(g, strings[39], width - 0, height, 40);
                            font.drawString(g, "www.studio.example", width >> 1, height - font.textHeight("www.studio.example".toCharArray()), 33);
                        } else {
                            font.drawString(g, "www.studio.example", width >> 1, height, 33);
                        }
                    }
                    break;
            }
        } catch (Exception _ex) {
        }
    }

    /**
     * Asks for a repaint and waits for it to finish, so each call paints the current state before
     * the loop moves on.
     */
    private void updateFrame() {
        repaint2();
        serviceRepaints2();
    }

    /**
     * Each pass does exactly one of four things, in this order of priority: a loading step, a
     * pending state change, a resume, or a normal update of the current state. It then repaints.
     * Loading passes and transitions do not sleep, and a normal pass sleeps 30 ms unless a
     * transition or resume is pending. Input is cleared each pass, so callbacks are seen for at
     * most one pass. When running turns false, sounds stop and the MIDlet is destroyed.
     */
    public final void run() {
        if (firstRun) {
            firstRun = false;
            AppManager.setScreen((Screen) this);
        }
        try {
            while (running) {
                try {
                    long now = System.currentTimeMillis();
                    if (loadStep != 7) {
                        // Input that arrives during loading is thrown away.
                        pointerEvent = -1;
                        keyCode = 0;
                        pendingAction = 0;
                        switch (loadStep) {
                            case 0:
                                InputStream inputstream = null;
                                DataInputStream datainputstream = null;
                                try {
                                    // Each table file starts with a short row count. Every table
                                    // has its own try, so a missing or short file leaves that
                                    // table partly filled or unset, and the other tables and steps
                                    // still run.
                                    inputstream = Game.instance.resourceOwner.getClass().getResourceAsStream("/research.bin");
                                    datainputstream = new DataInputStream(inputstream);
                                    tickLoadingAnimation();
                                    int rows;
                                    // Research rows are five ints each.
                                    game.researchTable = new int[rows = datainputstream.readShort()][];
                                    for (int row = 0; row < rows; row++) {
                                        game.researchTable[row] = new int[5];
                                        game.researchTable[row][0] = datainputstream.readInt();
                                        game.researchTable[row][1] = datainputstream.readInt();
                                        game.researchTable[row][2] = datainputstream.readInt();
                                        game.researchTable[row][3] = datainputstream.readInt();
                                        game.researchTable[row][4] = datainputstream.readInt();
                                        tickLoadingAnimation();
                                    }
                                    tickLoadingAnimation();
                                } catch (Exception _ex) {
                                } finally {
                                    try {
                                        datainputstream.close();
                                    } catch (Exception _ex) {
                                    }
                                }
                                // read grades
                                try {
                                    inputstream = Game.instance.resourceOwner.getClass().getResourceAsStream("/grades.bin");
                                    datainputstream = new DataInputStream(inputstream);
                                    int rows;
                                    // Grade rows are five shorts each, widened to int.
                                    game.gradesTable = new int[rows = datainputstream.readShort()][];
                                    tickLoadingAnimation();
                                    for (int row = 0; row < rows; row++) {
                                        game.gradesTable[row] = new int[5];
                                        game.gradesTable[row][0] = datainputstream.readShort();
                                        game.gradesTable[row][1] = datainputstream.readShort();
                                        game.gradesTable[row][2] = datainputstream.readShort();
                                        game.gradesTable[row][3] = datainputstream.readShort();
                                        game.gradesTable[row][4] = datainputstream.readShort();
                                        tickLoadingAnimation();
                                    }
                                    datainputstream.close();
                                } catch (Exception _ex) {
                                } finally {
                                    try {
                                        datainputstream.close();
                                    } catch (Exception _ex) {
                                    }
                                }
                                // read difficulties
                                try {
                                    inputstream = Game.instance.resourceOwner.getClass().getResourceAsStream("/difficulties.bin");
                                    datainputstream = new DataInputStream(inputstream);
                                    tickLoadingAnimation();
                                    int rows;
                                    // Difficulty rows are seven unsigned bytes: two leading values
                                    // and then five more.
                                    game.difficultyTable = new int[rows = datainputstream.readShort()][];
                                    for (int row = 0; row < rows; row++) {
                                        game.difficultyTable[row] = new int[7];
                                        game.difficultyTable[row][0] = datainputstream.readUnsignedByte();
                                        game.difficultyTable[row][1] = datainputstream.readUnsignedByte();
                                        for (int k = 0; k < 5; k++) {
                                            game.difficultyTable[row][2 + k] = datainputstream.readUnsignedByte();
                                        }

                                        tickLoadingAnimation();
                                    }

                                } catch (Exception _ex) {
                                } finally {
                                    try {
                                        datainputstream.close();
                                    } catch (Exception _ex) {
                                    }
                                }
                                loadStep++;
                                break;
                            case 1:
                                // Starting the animation here means the prefs, strings, fonts and
                                // game data steps tick it; step 0 runs before the animation is on.
                                startLoadingAnimation();
                                loadPrefs();
                                loadStep++;
                                tickLoadingAnimation();
                                break;
                            case 2:
                                applyLanguage();
                                loadStep++;
                                tickLoadingAnimation();
                                break;
                            case 3:
                                numbersFont = new BitmapFont("font_numbers", 0);
                                menuFont = new BitmapFont("font_menu", 1);
                                whiteboardFont = new BitmapFont("font_whiteboard", 0);
                                loadStep++;
                                tickLoadingAnimation();
                                break;
                            case 4:
                                softKeys = new SoftKeys("softkeys");
                                loadStep++;
                                tickLoadingAnimation();
                                break;
                            case 5:
                                // Last step: loads game data, refreshes texts with the chosen
                                // language, marks loading done and starts a 500 ms input pause.
                                game.loadData();
                                tickLoadingAnimation();
                                game.refreshTexts();
                                loadStep = 7;
                                stopLoadingAnimation();
                                pauseUntil = now + 500L;
                                break;
                        }
                    } else if (nextState != -1) {
                        previousState = state;
                        // Splash images are dropped when leaving states 1 to 4, so only the next
                        // screen's image is held.
                        switch (previousState) {
                            case 1:
                            case 2:
                            case 3:
                            case 4:
                                if (splashImage != null) {
                                    splashImage = null;
                                }
                                break;
                        }
                        switch (nextState) {
                            case 1:
                            case 8:
                                // The outro reuses the first splash image and gets the same 3 s
                                // deadline.
                                splashImage = loadImage("publisher.png");
                                splashUntil = now + 3000L;
                                break;
                            case 2:
                                splashImage = loadImage("licensor.png");
                                splashUntil = now + 3000L;
                                break;
                            case 3:
                                splashImage = loadImage("babalogo.png");
                                splashUntil = now + 3000L;
                                break;
                            case 4:
                                splashImage = loadImage("splash.png");
                                // Entering state 4 starts the loading steps, so its 3 s timer and
                                // the loading run at the same time.
                                loadStep = 0;
                                splashUntil = now + 3000L;
                                break;
                            case 6:
                                try {
                                    // Only the first entry from the loading splash sets the
                                    // language. With EFIGS off (-2) or a single detected language,
                                    // it stores and applies the choice and opens the main menu
                                    // with the sound prompt on top. With -1 it opens the language
                                    // menu first. Later entries go back to the main menu.
                                    if (previousState == 4) {
                                        if (autoLanguage == -2) {
                                            language = autoLanguage;
                                            savePrefs();
                                            applyLanguage();
                                            game.refreshTexts();
                                            game.showMenu(game.mainMenu);
                                            game.showMenu(game.soundPrompt);
                                            break;
                                        }
                                        if (autoLanguage == -1) {
                                            game.showMenu(game.startLanguageMenu);
                                            break;
                                        }
                                        language = autoLanguage;
                                        savePrefs();
                                        applyLanguage();
                                        game.refreshTexts();
                                        game.showMenu(game.mainMenu);
                                        game.showMenu(game.soundPrompt);
                                        break;
                                    }
                                    game.goToState(game.mainMenu);

                                    pauseUntil = now + 500L;
                                    break;
                                } catch (Throwable _ex) {
                                    break;
                                }
                            case 7:
                                game.showMenu(game.pauseMenu);
                                pauseUntil = now + 500L;
                                break;
                        }
                        // The switch is made only after the new image is loaded, so paintScreen
                        // never draws the new state with the old image.
                        state = nextState;
                        nextState = -1;
                        stopLoadingAnimation();
                        pointerEvent = -1;
                        keyCode = 0;
                        pendingAction = 0;
                    } else if (needsResume) {
                        needsResume = false;
                        keyCode = 0;
                        pendingAction = 0;
                        keyMask = 0;
                        // Starts an input pause that the timeout check below ends on a later pass;
                        // a 500 ms pause is added in the game states.
                        timeoutAt = now + 0L;
                        if (state == 6 || state == 7) {
                            pauseUntil = System.currentTimeMillis() + 500L;
                        }
                        tickLoadingAnimation();
                    } else {
                        switch (state) {
                            default:
                                break;
                            case 0:
                                updateFrame();
                                // The screen size is fixed here at 240 x 400, not taken from the
                                // device.
                                width = 240;
                                height = 400;
                                font = new BitmapFont("font", 1);
                                // Runs before the prefs are read, while language is still 0, so
                                // English strings exist for the splash and loading screens.
                                applyLanguage();
                                game = new GameLogic(this);
                                nextState = 1;
                                break;
                            case 1:
                            case 2:
                            case 3:
                                // Each of the first three splashes lasts 3 s of foreground time
                                // and then moves on to the next state.
                                if(paused || deactivated) {
                                    splashUntil = System.currentTimeMillis()+3000L;
                                } else
                                if (System.currentTimeMillis() > splashUntil) {
                                    nextState = state + 1;
                                }
                                break;
                            case 4:
                                if(paused || deactivated) {
                                    splashUntil = System.currentTimeMillis()+3000L;
                                } else
                                    if (loadStep == 7 &&
                                            System.currentTimeMillis() > splashUntil) {
                                        nextState = 6;
                                    }
                                break;
                            case 6:
                            case 7:
                                // Keys reach the game only when no input pause is running
                                // (timeoutAt < 0); pointer events are passed with their code 0, 1
                                // or 2.
                                if (keyCode != 0 && timeoutAt < 0L) {
                                    game.onKey(keyCode);
                                }
                                if (pointerEvent >= 0) {
                                    game.handlePointer(pointerX, pointerY, pointerEvent);
                                }
                                game.update(System.currentTimeMillis());
                                break;
                            case 8:
                                // The outro ends on action 997 or when its deadline passes.
                                // Softkey bit 0x20000 also ends it when the link is active. Bit
                                // 0x40000, fire or key 5 asks the platform to open the buy link
                                // and then ends the app after 150 ms.
                                if(pendingAction == 997) {
                                    running = false;
                                } else if (System.currentTimeMillis() > splashUntil) {
                                    running = false;
                                }
                                if (paused || deactivated) {
                                    splashUntil = System.currentTimeMillis() + 3000L;
                                } else
                                if ((keyMask & 0x20000) != 0 && GameLogic.linkEnabled && !GameLogic.linkDisabled) {
                                    running = false;
                                }

                                if (((keyMask & 0x40000) != 0 || (keyMask & 0x20) != 0 || (keyMask & 0x1000) != 0) &&
                                        GameLogic.linkEnabled && !GameLogic.linkDisabled) {
                                    try {
                                        AppManager.platformRequest(GameLogic.buyUrl);
                                    } catch (Exception _ex) {
                                        new StringBuffer().append("ex:").append(_ex);
                                    }
                                    try {
                                        Thread.sleep(150L);
                                    } catch (Exception _ex) {
                                    }
                                    running = false;
                                }
                        }

                        // Ends an input pause once it has passed; held keys are also dropped while
                        // paused or resuming, so stale bits do not act afterwards.
                        if (needsResume || paused || timeoutAt > 0L && System.currentTimeMillis() > timeoutAt) {

                            keyMask = 0;
                            timeoutAt = -1L;
                        }
                        long passEnd = System.currentTimeMillis();
                        if (pauseUntil > 0L && passEnd >= pauseUntil) {
                            pauseUntil = -1L;
                        }
                        if (loadingAnimation) {
                            tickLoadingAnimation();
                        }
                        pointerEvent = -1;
                        keyCode = 0;
                        pendingAction = 0;
                        if (!needsResume && nextState == -1) {
                            // Caps normal passes at about one every 30 ms plus the work time;
                            // transitions and resumes run at once.
                            sleep(30);
                        }
                    }
                    updateFrame();
                } catch (Exception _ex) {
                }
            }
            stopSounds();
            AppManager.notifyDestroyed();
        } catch (Exception _ex) {
        }
    }

    /**
     * nextTickAt starts at -1, so the tick below repaints at once (0 > -1).
     */
    private void startLoadingAnimation() {
        loadingAnimation = true;
        pendingAction = 0;
        keyCode = 0;
        keyMask = 0;
        elapsedAccum = 0L;
        nextTickAt = -1L;
        tickLoadingAnimation();
    }

    // Advances the loading animation clock and repaints at most every 120 ms.
    public final void tickLoadingAnimation() {
        // Each gap counts at most 120 ms, so a long blocking step moves the clock by 120. Example:
        // after the first repaint nextTickAt is 120; ticks 50 ms and then 100 ms later bring the
        // total to 150, which passes 120 and repaints with nextTickAt now 270.
        if (loadingAnimation) {
            long now = System.currentTimeMillis();
            if (lastFrameTime > 0L) {
                int step = Math.min((int) (now - lastFrameTime), 120);
                elapsedAccum +=  step;
            }
            lastFrameTime = now;
            if (elapsedAccum > nextTickAt) {
                nextTickAt = elapsedAccum + 120L;
                updateFrame();
            }
        }
    }

    /**
     * Clears input that piled up during loading so it does not act in the next state.
     */
    private void stopLoadingAnimation() {
        loadingAnimation = false;
        keyCode = 0;
        pendingAction = 0;
        keyMask = 0;
    }

    /**
     * Shifts colours at positions 1 to 3 down one place and moves the first to the end, so every
     * paint moves the pattern one place. Then it draws four 4 x 4 squares 6 pixels apart near the
     * top centre: with a width of 240 at x 115 and 121, y 2 and 8.
     */
    private void drawColorCycle(Graphics g) {
        if (splashImage != null) {
            g.drawImage(splashImage, width >> 1, height >> 1, 3);
        }
        int first = paletteCycle[0][0];
        for (int i = 1; i < 4; i++) {
            int prev;
            paletteCycle[(prev = i - 1) / 2][prev % 2] = paletteCycle[i / 2][i % 2];
        }

        paletteCycle[1][1] = first;
        for (int i = 0; i < 4; i++) {
            g.setColor(paletteCycle[i / 2][i % 2]);
            g.fillRect((width >> 1) - 1 - 2 - 2 + (i % 2) * 6, 2 + (i / 2) * 6, 4, 4);
        }
    }

    /**
     * Nothing plays while sound is off. Index 0 is passed with true; other indices play only while
     * loopSound is set.
     */
    public final void playSound(int index) {
        if (!soundEnabled) {
            return;
        }
        // play
        switch (index) {
            case 0:
                SoundManager.play(index, true);
                break;
            default:
                if (loopSound) {
                    SoundManager.play(index, false);
                }
                break;
        }
    }

    public final void stopSounds() {
        SoundManager.stopAll();
    }

    /**
     * The effect runs for the given milliseconds only when vibration is on.
     */
    public final void playEffect(final int ms) {
        if (vibrationEnabled) {
            SoundManager.triggerEffect(ms);
        }
    }

    /**
     * Enables each entry of LanguageCodes.codes that appears as a substring of the HO-LangList
     * property. en-GB is also enabled by en-US, and the other way round. With exactly one match,
     * it returns that index. With none, or with no property, it enables every language and returns
     * -1. With several, it keeps just those enabled and returns -1, which leads to the language
     * menu.
     */
    private int detectLanguage() {
        int length = LanguageCodes.codes.length;
        languageEnabled = new boolean[length];
        languageIndices = new int[length];
        int i;
        int found = 0;
        int last = -1;
        final String langList;
        if ((langList = AppManager.getAppProperty("HO-LangList")) != null) {
            for (i = 0; i < length; i++) {
                if (langList.indexOf(LanguageCodes.codes[i]) < 0 &&
                        (LanguageCodes.codes[i].compareTo("en-GB") != 0 || langList.indexOf("en-US") < 0) &&
                        (LanguageCodes.codes[i].compareTo("en-US") != 0 || langList.indexOf("en-GB") < 0)) {
                    continue;
                }
                languageEnabled[i] = true;
                last = i;
                found++;
            }
        }
        languageCount = found;
        if(found == 1) {
            return last;
        } else
        if(found == 0) {
            for (i = 0; i < length; i++) {
                languageEnabled[i] = true;
            }
            languageCount = length;
        }
        return -1;
    }

    // 24.8 fixed-point helpers
    public static int toFixed8(final int value) {
        return value << 8;
    }

    /**
     * Arithmetic shift floors, so -384 (-1.5) gives -2.
     */
    public static int fromFixed8(final int value) {
        return value >> 8;
    }

    /**
     * Example: mulFixed(384, 512) = 196608 >> 8 = 768, which is 1.5 * 2 = 3.0; the raw product
     * must stay below 2^31.
     */
    public static int mulFixed(final int a, final int b) {
        return b * a >> 8;
    }

    /**
     * Example: divFixed(768, 512) = 196608 / 512 = 384, which is 3.0 / 2 = 1.5.
     */
    public static int divFixed(final int a, final int b) {
        // The dividend is shifted first to keep the fraction, so it overflows when the absolute
        // value is 2^23 or more; b must not be 0.
        return (a << 8) / b;
    }

    /**
     * Names without a leading '/' are made absolute, so they load from the root of the JAR. Up to
     * 10 attempts are made; the result is null if every attempt throws IOException.
     */
    public static Image loadImage(String resource) {
        if (resource.charAt(0) != '/') {
            resource = "/" + resource;
        }
        Image image = null;
        for (int i = 0; i < 10 && image == null; i++) {
            try {
                image = Image.createImage(resource);
            } catch (IOException ioe) {
            }
        }
        return image;
    }

    /**
     * Reads the resource twice: once byte by byte to learn its length, and again to fill an
     * exact-size array. It returns null on any exception or when memory runs out.
     */
    private static byte[] readResourceBytes(String resource) {
        try {
            InputStream istream = Game.instance.resourceOwner.getClass().getResourceAsStream(resource);
            int length = 0;
            while (istream.read() != -1) {
                length++;
            }
            istream.close();
            istream = Game.instance.resourceOwner.getClass().getResourceAsStream(resource);
            byte[] bytes = new byte[length];
            // readFully reads until the whole array is filled.
            new DataInputStream(istream).readFully(bytes);
            istream.close();
            return bytes;
        } catch (Exception _ex) {
        } catch (OutOfMemoryError me) {
        }
        return null;
    }

    /**
     * Loads a PNG image and, when a palette is given, overwrites the colours of
     * its PLTE chunk and recomputes the chunk's CRC before decoding.
     * imageID - resource name of the image.
     * colorPalette - RGB colours to write into the palette, or null to load unchanged.
     */
    public static Image loadRecoloredImage(String imageID, int[] colorPalette) {
        // Retries up to 10 times, reading and patching fresh bytes each time, and returns null if
        // no attempt decodes.
        Image image = null;
        for (int i = 0; i < 10 && image == null; i++) {
            if (colorPalette != null) {
                byte bytes[] = readResourceBytes(imageID);
                int lengthPos = 0;
                // Finds the "PLTE" chunk type by its ASCII bytes; if none is found, lengthPos stays 0
                // and the header bytes at the start of the file are read as a length.
                for (int j = 0; j < bytes.length - 4; j++) {
                    if (bytes[j + 0] == 80 && bytes[j + 1] == 76 && bytes[j + 2] == 84 && bytes[j + 3] == 69) {
                        // In a standard PNG the 8-byte signature and the 25-byte IHDR chunk come
                        // first, so a PLTE type found at 37 gives lengthPos 33.
                        lengthPos = j - 4;
                        break;
                    }
                }

                // determine offsets.
                // The four bytes before "PLTE" are the chunk's big-endian data length; the entries
                // start 8 bytes after that length field, and the CRC follows the data.
                final int byteCount = ((bytes[lengthPos + 0] & 0xff) << 24) + ((bytes[lengthPos + 1] & 0xff) << 16) + ((bytes[lengthPos + 2] & 0xff) << 8) + (bytes[lengthPos + 3] & 0xff);
                // Example: with lengthPos 33 and a 16-colour palette (byteCount 48), entries start
                // at 41 and the CRC at 89.
                final int p = lengthPos + 8;
                int crcPos = p + byteCount;

                // replace palette.
                for (int n = 0; n < colorPalette.length; n++) {
                    int a = p + 3 * n;
                    bytes[a++] = (byte) (colorPalette[n] >> 16);
                    bytes[a++] = (byte) (colorPalette[n] >> 8);
                    bytes[a] = (byte) (colorPalette[n]);
                }

                // update checksum
                // The CRC covers the chunk type plus its data (byteCount + 4 bytes, starting at
                // the type), and is stored big-endian after the data; the register returned by
                // crc32 is inverted here to give the final value.
                int crc = ~crc32(bytes, p - 4, byteCount + 4);
                bytes[crcPos + 0] = (byte) (crc >> 24);
                bytes[crcPos + 1] = (byte) (crc >> 16);
                bytes[crcPos + 2] = (byte) (crc >> 8);
                bytes[crcPos + 3] = (byte) (crc >> 0);

                if ((image = createImageFromBytes(bytes)) == null) {
                    new StringBuffer().append("error: imageID: ").append(imageID);
                }
            } else {
                if ((image = loadImage(imageID)) == null) {
                    new StringBuffer().append("error: imageID: ").append(imageID);
                }
            }
        }
        return image;
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (Exception _ex) {
        }
    }

    /**
     * Returns null when the bytes do not decode.
     */
    private static Image createImageFromBytes(byte[] bytes) {
        try {
            return Image.createImage(bytes, 0, bytes.length);
        } catch (Exception _ex) {
        }
        return null;
    }

    // Builds the lookup table for the standard CRC-32 polynomial used by PNG.
    private static void initCrcTable() {
        // Standard reflected table: entry n is n run through 8 shift steps, with the polynomial
        // XORed in whenever the bit shifted out is 1. Entry 0 stays 0.
        crcTable = new int[256];
        for (int n = 0; n < 256; n++) {
            int c = n;
            for (int k = 8; --k >= 0; ) {
                if ((c & 1) == 1) {
                    c = 0xedb88320 ^ (c >>> 1);
                } else {
                    c = c >>> 1;
                }
            }
            crcTable[n] = c;
        }
    }

    // Returns the running CRC register; callers invert it to get the final CRC-32.
    private static int crc32(byte[] bytes, int ofs, int len) {
        // The register starts with all bits set, as CRC-32 requires.
        int crc = 0xffffffff;
        if (crcTable == null) {
            initCrcTable();
        }
        int i = ofs;
        while (len-- != 0) {
            // Masking after the XOR keeps only the low 8 bits, so the sign extension of negative
            // bytes has no effect on the table index.
            crc = crcTable[(crc ^ bytes[i++]) & 0xff] ^ (crc >>> 8);
        }
        return crc;
    }
}
