import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Screen controller: keeps the stack of menu items, steps a scripted sequence of text and key
 * lines, and paints the current item with its overlays.
 */
public final class GameLogic implements ScreenCallback {
    public Game game;
    public MenuItem currentItem;
    public MenuItem defaultItem;
    public Stack history;
    public String title;
    public String title2;
    public int screenWidth;
    public int screenHeight;
    public int screenHeight2;
    public int cellHeight;
    public int cellY;
    public int gap;
    public int rowIndex;
    public int colIndex;
    public int pageIndex;
    public int scrollY;
    public int selectedSlot;
    public int caretPos;
    public int caretIndex;
    public int textX;
    public int textY;
    public int textWidth;
    public int boxHeight;
    public int animStep;
    public int cursorX;
    public int cursorY;
    public int barWidth;
    public int actionType;
    public int buttonSize;
    public int buttonGap;
    public int altKeyA;
    public int altKeyB;
    public int altMode;
    public int dragX;
    public int[] slotValues;
    public String text;
    public boolean inGame;
    public boolean animating;
    public boolean confirmed;
    public boolean animating2;
    public boolean bonusPending;
    public boolean inTextEntry;
    public boolean endReached;
    public long currentTime;
    public long deadline2;
    public long comboStartTime;
    public long nextCharTime;
    public BitmapFont font;
    public BitmapFont bodyFont2;
    public MenuItem mainMenu;
    public MenuItem helpMenu;
    public MenuItem blinkState;
    public Marker leftAnim;
    public Marker bottomScrollBar;
    public Marker bottomAnim;
    public Image badgeImage;
    public SoftKeys[] borderSprites;
    public SoftKeys inputBox;
    public SoftKeys cursorSprite2;
    public SoftKeys arrowMarker;
    public Vector entries;
    public Cell selectedCell;
    public Checkpoint tooltip;
    public static boolean demoMode = false;

    /**
     * Reads the next character from the input sequence.
     * Plays a sound the first time the terminator ('X') is reached.
     */
    private char readNextChar() {
        // In game the read index is held at 6, so each call reads title2.charAt(6) again and never
        // passes it. A title2 of 6 or fewer characters returns 'X'.
        if (inGame && dragX > 8 - 2) {
            dragX = 8 - 2;
        }
        // Past the end 'X' is returned without the sound, the endReached latch or a new
        // nextCharTime.
        if (dragX >= title2.length()) {
            return 'X';
        } else {
            if (dragX < 0) {
                dragX = 0;
            }
            char ch = title2.charAt(dragX);
            dragX++;
            // nextCharTime is set 1000 ms after every in-range read.
            nextCharTime = System.currentTimeMillis() + 1000L;
            if (ch == 'X') {
                if (!endReached) {
                    game.playSound(2);
                    endReached = true;
                }
            }
            return ch;
        }
    }

    /**
     * Expands format specifiers in a template string, up to the next '$'.
     *
     * Specifiers:
     *   %1 - marker position (splits string)
     *   %2 - first argument
     *   %3 - second argument
     *
     * @param template format string
     * @param arg1 first replacement value
     * @param arg2 second replacement value
     * @param pos starting position in format string
     * @return formatted string with %1 inserted at marker position
     */
    private static String expandTemplate(String template, String arg1, String arg2, int pos) {
        int len = template.length();
        String result = new String(template);
        boolean hasMarker = false;
        int markerPos = -1;
        boolean processChar;
        boolean continueFlag;
        do {
            processChar = false;
            continueFlag = false;
            int pos1 = template.indexOf('$', pos);
            int pos2 = template.indexOf('%', pos);
            if (pos1 < 0) {
                pos1 = len;
            }
            if (pos2 < 0) {
                pos2 = len;
            }
            // Whichever of '$' and '%' comes first decides the step. '$' ends the scan with the
            // text before it. Neither found (both at len) takes the rest. '%' expands one
            // specifier and loops. E.g. "ab%2cd$x" from 0 with arg1 "Q" gives "abQcd".
            if (pos1 < pos2) {
                processChar = true;
            }
            if (pos1 >= 0 && pos2 < 0) {
                processChar = true;
            }
            if (pos1 == pos2) {
                continueFlag = true;
            }
            if (processChar || continueFlag) {
                int chunkEnd = processChar ? pos1 : len;
                String chunk = template.substring(pos, chunkEnd);
                if (!hasMarker) {
                    result = chunk;
                } else {
                    result = new StringBuffer().append(result).append(chunk).toString();
                }
            } else {
                String part1 = template.substring(pos, pos2);
                if (!hasMarker) {
                    result = part1;
                    hasMarker = true;
                } else {
                    result = new StringBuffer().append(result).append(part1).toString();
                }
                if (pos2 + 1 < 0) {
                    pos2 = -1;
                }
                // A '%' as the last character throws StringIndexOutOfBoundsException here. A
                // specifier other than 1, 2 or 3 drops both characters and adds nothing.
                char spec = template.charAt(pos2 + 1);
                if (spec == '1') {
                    markerPos = pos2 - pos;
                } else if (spec == '2') {
                    result = new StringBuffer().append(result).append(arg1).toString();
                } else if (spec == '3') {
                    result = new StringBuffer().append(result).append(arg2).toString();
                }
                pos = pos2 + 2;
            }
        } while (!processChar && !continueFlag);
        // %1 is left out while scanning and is put back as "%1" at markerPos. markerPos is the
        // offset of its '%' from the scan start in effect when it was found. A %1 at offset 0 is
        // not put back.
        if (markerPos > 0) {
            String left = result.substring(0, markerPos);
            String right = result.substring(markerPos);
            result = new StringBuffer().append(left).append("%1").append(right).toString();
        }
        return result;
    }

    /**
     * Shows the message for the next '$' token of a string, starting at cursorX.
     *
     * @param id index of the string
     * @param flag values selecting the two replacement strings
     * @param param passed on to showMessage
     * @return true when no token is left
     */
    private boolean applyToken(int id, int[] flag, int param) {
        String val = Game.strings[id];
        Object row = null;
        boolean done = false;
        // flag[1] and flag[2] offset into the strings from 123 and 129; flag[0] is not read.
        String arg1 = Game.strings[123 + flag[1]];
        String arg2 = Game.strings[129 + flag[2]];
        // The search starts at cursorX, which is left just past the previous "$n". When no '$' is
        // found cursorX becomes -1. String.indexOf treats a negative start as 0, so a later call
        // starts over from the beginning.
        int idx = val.indexOf('$', cursorX);
        if (idx >= 0) {
            // The digit after '$' picks the prefix string 85 + (digit - 1) and is passed to
            // showMessage, e.g. "$3" uses string 87 and index 2. A '$' as the last character
            // throws here.
            char art = val.charAt((idx) + 1);
            int ind = Character.digit(art, 10) - 1;
            idx += 2;
            val = expandTemplate(val, arg1, arg2, idx);
            val = new StringBuffer().append(Game.strings[85 + ind]).append(val).toString();
            showMessage(val, ind, param, false);
            updatePopup((((Tracker) entries.elementAt(0))).index, text);
        } else {
            done = true;
        }
        cursorX = idx;
        return done;
    }

    private boolean parseKeyPair() {
        // cursorY is both the script line index (strings from 139 on) and the step counter that
        // slideOutPanels and the soft-key blink compare with 9 and 8. Lines without '%' are
        // skipped and still advance it.
        String b = Game.strings[139 + cursorY];
        b = new String(b);
        boolean done = false;
        int ind = b.indexOf('%');
        while (ind == -1) {
            cursorY++;
            b = Game.strings[139 + cursorY];
            ind = b.indexOf('%');
        }
        // After '%' the first character is the column digit and the second is the row digit, both
        // read as hex. 'X', 'Z' and other non-hex characters give -1.
        char chrR = b.charAt(ind + 2);
        char chrC = b.charAt(ind + 1);
        int r1 = Character.digit(chrR, 16);
        int c1 = Character.digit(chrC, 16);
        int ind2 = b.indexOf('%', ind + 3);
        barWidth = -1;
        if (ind2 >= 0) {
            char art = b.charAt(ind2 + 2);
            // A non-digit gives -1, which as a char matches no case, so barWidth stays -1.
            char ch = (char) Character.digit(art, 10);
            // 1 and 2 leave the default
            if (ch == 1) {
            } else if (ch == 2) {
            } else if (ch == 3) {
                barWidth = -5;
            } else if (ch == 4) {
                barWidth = -6;
            } else if (ch == 5) {
                barWidth = -1;
            } else if (ch == 6) {
                barWidth = -2;
            } else if (ch == 7) {
                barWidth = -4;
            }
        }
        b = b.substring(0, ind);
        // The first two script lines are shown with parameter 0, later ones with 1.
        if (cursorY < 2) {
            showMessage(b, 6, 0, false);
        } else {
            showMessage(b, 6, 1, false);
        }
        actionType = -1;
        // "XX" ends the script; cursorY still advances past that line.
        if (chrR == 'X' && chrC == 'X') {
            done = true;
        } else {
            // A 'Z' column makes the row digit an action number instead of keys. Action 3 sets
            // deadline2 17000 ms (6200 + 5800 + 5000) after currentTime, and paintScreen hides the
            // text box while actionType is 3.
            if (chrC == 'Z') {
                actionType = r1;
                if (actionType == 3) {
                    deadline2 = currentTime + (6200L + 5800L + 5000L);
                }
            } else {
                // Row digits 8 and up clear altMode and reuse the 0-7 table. The column digit has
                // no such offset, so c1 above 7 or -1 leaves buttonGap and altKeyB unchanged, as
                // r1 of -1 does for its pair.
                if (r1 >= 8) {
                    altMode = 0;
                    r1 -= 8;
                } else {
                    altMode = 1;
                }
                // Each pair is a Canvas game action with its digit key code: UP/KEY_NUM2 (1, 50),
                // DOWN/KEY_NUM8 (6, 56), LEFT/KEY_NUM4 (2, 52), RIGHT/KEY_NUM6 (5, 54),
                // FIRE/KEY_NUM5 (8, 53). Digits 5 and 6 put the same value in both fields.
                if (r1 == 0) {
                    buttonSize = 0;
                    altKeyA = 0;
                } else if (r1 == 1) {
                    buttonSize = 1;
                    altKeyA = 50;
                } else if (r1 == 2) {
                    buttonSize = 6;
                    altKeyA = 56;
                } else if (r1 == 3) {
                    buttonSize = 2;
                    altKeyA = 52;
                } else if (r1 == 4) {
                    buttonSize = 5;
                    altKeyA = 54;
                } else if (r1 == 5) {
                    buttonSize = -6;
                    altKeyA = -6;
                } else if (r1 == 6) {
                    buttonSize = -7;
                    altKeyA = -7;
                } else if (r1 == 7) {
                    buttonSize = 8;
                    altKeyA = 53;
                }
                // Same table as the row digit, written to buttonGap and altKeyB.
                if (c1 == 0) {
                    buttonGap = 0;
                    altKeyB = 0;
                } else if (c1 == 1) {
                    buttonGap = 1;
                    altKeyB = 50;
                } else if (c1 == 2) {
                    buttonGap = 6;
                    altKeyB = 56;
                } else if (c1 == 3) {
                    buttonGap = 2;
                    altKeyB = 52;
                } else if (c1 == 4) {
                    buttonGap = 5;
                    altKeyB = 54;
                } else if (c1 == 5) {
                    buttonGap = -6;
                    altKeyB = -6;
                } else if (c1 == 6) {
                    buttonGap = -7;
                    altKeyB = -7;
                } else if (c1 == 7) {
                    buttonGap = 8;
                    altKeyB = 53;
                }
            }
        }
        cursorY++;
        return done;
    }

    /**
     * The first call slides the three panels over 200 ms to 3 px beyond the left, top and right
     * edges. Later calls slide them out only once neither leftAnim nor bottomAnim is visible.
     * animating2 is not cleared here.
     */
    private void startSlideIn() {
        if (!animating2) {
            animating2 = true;
            leftAnim.start(-3, leftAnim.y, 200L);
            bottomScrollBar.start(bottomScrollBar.x, -3, 200L);
            bottomAnim.start(screenWidth - bottomAnim.anchor + 3, bottomAnim.y, 200L);
        } else {
            if (!leftAnim.visible && !bottomAnim.visible) {
                slideOutPanels();
            }
        }
        comboStartTime = -1;
    }

    private void slideOutPanels() {
        // Panels move fully off screen, 2 px past their edges. In game this is skipped while the
        // script step cursorY is 9. comboStartTime is reset either way.
        int slide = 1;
        if (inGame) {
            if (cursorY == 9) {
                slide = 0;
            }
        }
        if (slide == 1) {
            leftAnim.start(-leftAnim.anchor - 2, leftAnim.y, 200L);
            bottomScrollBar.start(bottomScrollBar.x, -bottomScrollBar.width - 2, 200L);
            bottomAnim.start(screenWidth + 2, bottomAnim.y, 200L);
        }
        comboStartTime = -1;
    }

    private void popStateAndRestore() {
        // Leaving state 7 drops the confirmation and the selected cell.
        if (currentItem.state == 7) {
            confirmed = false;
            if (selectedCell != null) {
                selectedCell = null;
            }
        }
        if (((history.size() > 0))) {
            // The index is read from the top history entry before it is popped. The help menu
            // always restarts at 0.
            int oldId = (((MenuItem) history.peek())).selectedIndex;
            if (currentItem.equals(helpMenu)) {
                oldId = 0;
            }
            showItem((MenuItem) history.pop(), false);
            history.pop();
            if (currentItem != null) {
                // The skip-forward search wraps to 0 when no selectable entry lies at or after the
                // saved index. Only state 11 keeps the result; any other state ends with
                // selectedIndex -1.
                if ((((currentItem.state == 0) || (currentItem.state == 11)))) {
                    new StringBuffer().append("H01 = ").append(oldId);
                    if (oldId >= 0) {
                        // skip hidden and unselectable entries
                        while (oldId < currentItem.items.length) {
                            if ((((currentItem.items[oldId].hidden) || (!currentItem.items[oldId].selectable)))) {
                                oldId++;
                            } else {
                                break;
                            }
                        }
                        if (oldId >= currentItem.items.length) {
                            oldId = 0;
                        }
                    }
                    new StringBuffer().append("H01.5 = ").append(oldId);
                }
            }
            if (currentItem.state != 11) {
                oldId = -1;
            }
            currentItem.selectedIndex = oldId;
        }
    }

    private static String formatTime(int b) {
        // Milliseconds to truncated minutes and seconds, e.g. 125999 gives 2 and 5. Minutes do not
        // wrap at an hour: 3600000 gives 60 and 0.
        b /= 1000;
        int seconds = b % 60;
        int minutes = b / 60;
        String time = new StringBuffer().append(GameLogic.padNumber(minutes, 2)).append(":").toString();
        return new StringBuffer().append(time).append(GameLogic.padNumber(seconds, 2)).toString();
    }

    public final void goToState(MenuItem state) {
        // Unwinds until currentItem is the target, and every item passed on the way loses its
        // selection. History must still hold an entry afterwards, or the peek below throws
        // EmptyStackException.
        while (!currentItem.equals(state)) {
            if ((((history.size() > 0)))) {
                currentItem = (MenuItem) history.pop();
                if (!currentItem.equals(state)) {
                    currentItem.selectedIndex = -1;
                }
            } else {
                break;
            }
        }
        int oldId = (((MenuItem) history.peek())).selectedIndex;
        if (currentItem.equals(helpMenu)) {
            oldId = 0;
        }
        showMenu(state);
        history.pop();
        // Only state 11 keeps the restored index; every other state ends at -1.
        if ((((currentItem != null) && (currentItem.state == 0)) && (oldId >= 0))) {
            int id = oldId;
            while (id < currentItem.items.length) {
                if ((((currentItem.items[id].hidden) || (!currentItem.items[id].selectable)))) {
                    id++;
                } else {
                    break;
                }
            }
            if (id >= currentItem.items.length) {
                id = 0;
            }
            oldId = id;
        }
        if (currentItem.state != 11) {
            oldId = -1;
        }
        currentItem.selectedIndex = oldId;
    }

    /**
     * Each stage catches its own exceptions, so a failing paint step skips the rest of that stage
     * and nothing reaches the caller.
     */
    public final void paintScreen(Graphics g) {
        try {
            try {
                if (currentItem == null) {
                    return;
                }
                if (animating) {
                    // during a transition both the previous and the current item are painted
                    try {
                        // Each item has its own try, so a failure in one still paints the other.
                        paintItem(g, defaultItem, Game.fromFixed8(defaultItem.labelId), 0);
                    } catch (Exception e) {
                    }
                    try {
                        paintItem(g, currentItem, Game.fromFixed8(currentItem.labelId), 0);
                    } catch (Exception e) {
                    }
                } else {
                    try {
                        paintItem(g, currentItem, 0, 0);
                        if (demoMode) {
                            if (currentItem.equals(mainMenu)) {
                                font.drawString(g, "Demo", 0, 0, Graphics.TOP | Graphics.LEFT);
                            }
                        }
                    } catch (Exception e) {
                        new StringBuffer().append("CCC 2 ").append(e);
                    }
                }
            } catch (Exception e1) {
            }
            // Overlays use the full area up to screenHeight2, whatever clip the item painting
            // left.
            g.setClip(0, 0, screenWidth, screenHeight2);
            switch (currentItem.state) {
                case 7:
                case 8:
                case 9:
                    try {
                        int bonusY = 0;
                        g.drawImage(badgeImage, 2, 2, Graphics.TOP | Graphics.LEFT);
                        // currentTime is shown as a clock right of the badge, vertically centred
                        // on it.
                        bodyFont2.drawString(g, formatTime((int) currentTime),
                                4 + badgeImage.getWidth() + 0, 2 + (badgeImage.getHeight() >> 1),
                                Graphics.VCENTER | Graphics.LEFT);
                        if (animating2) {
                            g.setColor(0);
                            drawTiledImage(g, 0, 0, screenWidth, screenHeight2);
                            g.fillRect(leftAnim.x - 4, leftAnim.y - 2, leftAnim.anchor + 4 + 2, leftAnim.width + 4);
                            drawFrame(g, borderSprites[1], leftAnim.x - 4, leftAnim.y - 2, leftAnim.anchor + 4 + 2, leftAnim.width + 4, true);
                            leftAnim.owner.drawIcon(g, leftAnim.x, leftAnim.y, leftAnim.index, Graphics.TOP | Graphics.LEFT);
                            int textWidthv;
                            // A label wider than the panel less 7 px is left-aligned at x + 5
                            // instead of centred.
                            if ((((textWidthv = font.stringWidth(Game.strings[43 + leftAnim.index])) > leftAnim.anchor - 4 - 3))) {
                                font.drawString(g, Game.strings[43 + leftAnim.index], leftAnim.x + 2 + 3, leftAnim.y + leftAnim.width + 4, Graphics.TOP | Graphics.LEFT);
                            } else {
                                font.drawString(g, Game.strings[43 + leftAnim.index], leftAnim.x + ((leftAnim.anchor - 3) >> 1), leftAnim.y + leftAnim.width + 4, Graphics.TOP | Graphics.HCENTER);
                            }
                            g.fillRect(bottomScrollBar.x - 4, bottomScrollBar.y - 2, bottomScrollBar.anchor + 4 + 2, bottomScrollBar.width + 4);
                            drawFrame(g, borderSprites[1], bottomScrollBar.x, bottomScrollBar.y, bottomScrollBar.anchor, bottomScrollBar.width, true);
                            bottomScrollBar.owner.drawIcon(g, bottomScrollBar.x, bottomScrollBar.y, bottomScrollBar.index, Graphics.TOP | Graphics.LEFT);
                            font.drawString(g, Game.strings[43 + bottomScrollBar.index], bottomScrollBar.x + (bottomScrollBar.anchor >> 1), bottomScrollBar.y + bottomScrollBar.width + 4, Graphics.TOP | Graphics.HCENTER);
                            g.fillRect(bottomAnim.x - 2, bottomAnim.y - 2, bottomAnim.anchor + 4, bottomAnim.width + 4);
                            drawFrame(g, borderSprites[1], bottomAnim.x - 2, bottomAnim.y - 2, bottomAnim.anchor + 4, bottomAnim.width + 4, true);
                            bottomAnim.owner.drawIcon(g, bottomAnim.x, bottomAnim.y, bottomAnim.index, Graphics.TOP | Graphics.LEFT);
                            // The right panel's long label is aligned to its right edge instead.
                            if ((((textWidthv = font.stringWidth(Game.strings[43 + bottomAnim.index])) > bottomAnim.anchor - 4 - 3))) {
                                font.drawString(g, Game.strings[43 + bottomAnim.index], bottomAnim.x + bottomAnim.anchor - 2 - 3, bottomAnim.y + bottomAnim.width + 4, Graphics.TOP | Graphics.RIGHT);
                            } else {
                                font.drawString(g, Game.strings[43 + bottomAnim.index], bottomAnim.x + ((bottomAnim.anchor - 3) >> 1), bottomAnim.y + bottomAnim.width + 4, Graphics.TOP | Graphics.HCENTER);
                            }
                        }
                        if (inGame) {
                            // The text box is hidden during action 3, the timed action set by
                            // parseKeyPair.
                            if (actionType != 3) {
                                drawFrame(g, inputBox, textX, textY, textWidth, boxHeight, false);
                                // Only the first caretPos characters are drawn, so the text
                                // appears as caretPos grows. caretPos > 0 keeps charAt(caretPos -
                                // 1) in range.
                                if (caretPos > 0) {
                                    String t = text;
                                    if (caretPos < text.length()) {
                                        t = text.substring(0, caretPos);
                                    }
                                    int px = 0;
                                    int capWidth = 0;
                                    // Half of the box's first border value is the left inset and
                                    // also the top and bottom inset. The clip loses twice that in
                                    // height.
                                    px += inputBox.border[0] >> 1;
                                    capWidth = px;
                                    int yOffset = 0;
                                    yOffset = capWidth;
                                    g.setClip(textX, textY + yOffset, textWidth, boxHeight - (yOffset << 1));
                                    boolean inText = font.drawString(g, t, textX + px, textY + yOffset, Graphics.TOP | Graphics.LEFT);
                                    // inTextEntry latches: once drawString returns true it stays
                                    // true.
                                    if (inTextEntry) {
                                        inText = true;
                                    }
                                    inTextEntry = inText;
                                    g.setClip(0, 0, screenWidth, screenHeight2);
                                    if (inTextEntry) {
                                        // A '|' just before the caret steps it back, so the reveal
                                        // holds at that character while inTextEntry is set.
                                        if (((t.charAt(caretPos - 1)) == '|')) {
                                            caretPos--;
                                        }
                                        // blinking "more" marker
                                        if (((System.currentTimeMillis() / 200) & 1) == 0) {
                                            font.drawString(g, "~", textX + textWidth - capWidth + 0, textY + boxHeight - capWidth + 0, Graphics.BOTTOM | Graphics.RIGHT);
                                        }
                                    }
                                }
                                if (caretIndex >= 0) {
                                    cursorSprite2.drawIcon(g, 2, screenHeight, caretIndex, Graphics.BOTTOM | Graphics.LEFT);
                                }
                            }
                            // In game, states 7 to 9 end here, so the state 7 and 9 boxes below
                            // show only outside the game.
                            break;
                        }
                        if (currentItem.state == 7 && caretPos > 0) {
                            try {
                                drawFrame(g, inputBox, textX, textY, textWidth, boxHeight, false);
                                String t = text;
                                if (caretPos < text.length()) {
                                    t = text.substring(0, caretPos);
                                }
                                int px = 0;
                                int capWidth = 0;
                                px += inputBox.border[0] >> 1;
                                capWidth = px;
                                int yOffset = 0;
                                yOffset = capWidth;
                                g.setClip(textX, textY + yOffset, textWidth, boxHeight - (yOffset << 1));
                                boolean inText = font.drawString(g, t, textX + px, textY + yOffset, Graphics.TOP | Graphics.LEFT);
                                if (inTextEntry) {
                                    inText = true;
                                }
                                inTextEntry = inText;
                                g.setClip(0, 0, screenWidth, screenHeight2);
                                if (inTextEntry) {
                                    if (((t.charAt(caretPos - 1)) == '|')) {
                                        caretPos--;
                                    }
                                    if (((System.currentTimeMillis() / 200) & 1) == 0) {
                                        font.drawString(g, "~", textX + textWidth - capWidth + 0, textY + boxHeight - capWidth + 0, Graphics.BOTTOM | Graphics.RIGHT);
                                    }
                                }
                                if (caretIndex >= 0) {
                                    cursorSprite2.drawIcon(g, 2, screenHeight, caretIndex, Graphics.BOTTOM | Graphics.LEFT);
                                }
                                // the tooltip marker is only drawn inside the text box
                                if (tooltip != null && tooltip.y > textY && tooltip.y < textY + boxHeight) {
                                    arrowMarker.drawIconWithMode(g, tooltip.x, tooltip.y, 1, tooltip.frame, Graphics.HCENTER | Graphics.VCENTER);
                                }
                                break;
                            } catch (Exception e) {
                                break;
                            }
                        }
                        // State 9 shows its box only while bonusPending is set.
                        if (currentItem.state == 9 && caretPos > 0 && bonusPending) {
                            drawFrame(g, inputBox, textX, textY, textWidth, boxHeight, false);
                            String t = text;
                            if (caretPos < text.length()) {
                                t = text.substring(0, caretPos);
                            }
                            int px = 0;
                            int capWidth = 0;
                            px += inputBox.border[0] >> 1;
                            capWidth = px;
                            int yOffset = 0;
                            yOffset = capWidth;
                            g.setClip(textX, textY + yOffset, textWidth, boxHeight - (yOffset << 1));
                            boolean inText = font.drawString(g, t, textX + px, textY + yOffset, Graphics.TOP | Graphics.LEFT);
                            if (inTextEntry) {
                                inText = true;
                            }
                            inTextEntry = inText;
                            g.setClip(0, 0, screenWidth, screenHeight2);
                            if (inTextEntry) {
                                if (((t.charAt(caretPos - 1)) == '|')) {
                                    caretPos--;
                                }
                                if (((System.currentTimeMillis() / 200) & 1) == 0) {
                                    font.drawString(g, "~", textX + textWidth - capWidth + 0, textY + boxHeight - capWidth + 0, Graphics.BOTTOM | Graphics.RIGHT);
                                }
                            }
                            if (caretIndex >= 0) {
                                cursorSprite2.drawIcon(g, 2, screenHeight, caretIndex, Graphics.BOTTOM | Graphics.LEFT);
                            }
                        }
                        break;
                    } catch (Exception e) {
                        break;
                    }
                case 12:
                    // State 12 shows the box only in game.
                    if (inGame && caretPos > 0) {
                        drawFrame(g, inputBox, textX, textY, textWidth, boxHeight, false);
                        String t = text;
                        if (caretPos < text.length()) {
                            t = text.substring(0, caretPos);
                        }
                        int px = 0;
                        int capWidth = 0;
                        px += inputBox.border[0] >> 1;
                        capWidth = px;
                        int yOffset = 0;
                        yOffset = capWidth;
                        g.setClip(textX, textY + yOffset, textWidth, boxHeight - (yOffset << 1));
                        boolean inText = font.drawString(g, t, textX + px, textY + yOffset, Graphics.TOP | Graphics.LEFT);
                        if (inTextEntry) {
                            inText = true;
                        }
                        inTextEntry = inText;
                        g.setClip(0, 0, screenWidth, screenHeight2);
                        if (inTextEntry) {
                            if (((t.charAt(caretPos - 1)) == '|')) {
                                caretPos--;
                            }
                            if (((System.currentTimeMillis() / 200) & 1) == 0) {
                                font.drawString(g, "~", textX + textWidth - capWidth + 0, textY + boxHeight - capWidth + 0, Graphics.BOTTOM | Graphics.RIGHT);
                            }
                        }
                        if (caretIndex >= 0) {
                            cursorSprite2.drawIcon(g, 2, screenHeight, caretIndex, Graphics.BOTTOM | Graphics.LEFT);
                        }
                    }
                    break;
                default:
                    break;
            }
            try {
                g.setClip(0, 0, screenWidth, screenHeight2);
                int ll = currentItem.rightIcon;
                int r;
                // An icon of -1 means nothing is drawn on that side.
                if ((r = currentItem.leftIcon) != -1) {
                    boolean drawSoft = true;
                    // the left soft key blinks at this step
                    if (inGame) {
                        if (currentItem.equals(blinkState)) {
                            if (cursorY == 8) {
                                // Timed from currentTime, not the system clock: hidden for 200 ms
                                // of every 400 at script step 8.
                                if (((currentTime / 200) & 1) == 0) {
                                    drawSoft = false;
                                }
                            }
                        }
                    }
                    if (drawSoft) {
                        // Soft-key icons are vertically centred half a cellHeight above
                        // screenHeight2.
                        game.softKeys.drawIcon(g, 2, screenHeight2 - (cellHeight >> 1), r, Graphics.VCENTER | Graphics.LEFT);
                    }
                }
                if (ll != -1) {
                    game.softKeys.drawIcon(g, screenWidth - 2 - 0, screenHeight2 - (cellHeight >> 1), ll, Graphics.VCENTER | Graphics.RIGHT);
                }
                return;
            } catch (Exception bh) {
            }
            return;
        } catch (Exception e1) {
            new StringBuffer().append("E 00 state=").append(currentItem.state);
            return;
        }
    }

    private void drawBars(Graphics g) {
        g.setColor(0x000000);
        // Black bars, 89 px at the top and 41 px at the bottom. Each has a light line (0x959595)
        // on its inner edge and a darker line (0x7e7e7e) one pixel further into the bar. E.g. with
        // screenHeight2 320 the bottom bar starts at 279.
        g.fillRect(0, 0, screenWidth, 89);
        g.fillRect(0, screenHeight2 - 41, screenWidth, 41);
        g.setColor(0x959595);
        g.fillRect(0, 88, screenWidth, 1);
        g.fillRect(0, screenHeight2 - 41, screenWidth, 1);
        g.setColor(0x7e7e7e);
        g.fillRect(0, 87, screenWidth, 1);
        g.fillRect(0, screenHeight2 - 41 + 1, screenWidth, 1);
    }
}
