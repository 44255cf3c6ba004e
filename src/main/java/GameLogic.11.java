import javax.microedition.lcdui.Graphics;

public final class GameLogic implements ScreenCallback {

    private static final int STATE_INIT = 0;
    private static final int STATE_DEMO = 1;
    private static final int STATE_SCAN = 2;
    private static final int STATE_FILL = 3;
    private static final int STATE_RUN  = 4;

    public GameCanvas game;
    public int cellHeight;
    public int scrollY;
    public int textX;
    public int textY;
    public int selectedSlot;
    public int animState;
    public long lastTime;
    public int levelNumber;
    public int digitStyle;
    public int fadeAlpha;
    public int fillProgress;
    public String text;

    public BitmapFont font;
    public BitmapFont smallFont;
    public SoftKeys markerSprite;
    public SoftKeys highlightSprite;
    public Tracker[] cards;
    public Checkpoint tooltip;

    private void drawCheck(Graphics graphics, String label, int originX, int originY, int minWidth, boolean filled, int align) {
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipW = graphics.getClipWidth();
        int clipH = graphics.getClipHeight();

        // label must not be empty. Its first character is centred on the icon frame, and the rest
        // is drawn after the icon.
        String first = label.substring(0, 1);
        String rest  = label.substring(1);
        int h        = highlightSprite.frameHeights[0];
        int iconW    = highlightSprite.frameWidths[0];
        int textW    = smallFont.stringWidth(rest) + iconW + 2;
        int w        = Math.max(textW, minWidth);

        // Alignment bits match the Graphics anchors: 0x01 HCENTER, 0x08 RIGHT, 0x02 VCENTER, 0x20
        // BOTTOM. With none of them set, the box is placed by its left and top edges.
        if ((align & 0x01) != 0) originX -= w >> 1;
        else if ((align & 0x08) != 0) originX -= w;

        if ((align & 0x02) != 0) originY -= h >> 1;
        else if ((align & 0x20) != 0) originY -= h;

        if (filled) {
            graphics.setColor(0x1E1E1E);
            graphics.fillRect(originX, originY, w + 2, h);
        }

        int lx = originX + iconW;

        // Tile the middle frame across the box, clipped to its bounds
        graphics.setClip(originX, originY, w, h);
        // Tiling also stops once x passes cellHeight, so the middle frame is never drawn beyond
        // that x.
        for (int cx = lx; cx < originX + w && cx <= cellHeight; cx += highlightSprite.frameWidths[0]) {
            highlightSprite.drawFrame(graphics, cx, originY, 0x01, 0x14);
        }
        // Restore the caller's clip before drawing the end frame and the text.
        graphics.setClip(clipX, clipY, clipW, clipH);

        highlightSprite.drawFrame(graphics, originX, originY, 0x00, 0x14);
        smallFont.drawString(graphics, first,
                originX + (highlightSprite.frameWidths[0] >> 1), originY + (h >> 1), 0x03);
        lx = originX + highlightSprite.frameWidths[0];
        smallFont.drawString(graphics, rest, lx, originY + (h >> 1), 0x06);
    }

    private void resetCounters() {
        animState = STATE_INIT;
        digitStyle = 0;
        fadeAlpha = 0;
        fillProgress = 0;
    }

    private void resetState() {
        // STATE_RUN makes the next handleKeyPress restart the sequence in STATE_DEMO.
        animState = STATE_RUN;
    }

    // Advances the animation through its timed phases; returns false once it has finished
    private boolean handleKeyPress(long frameCount) {
        if (animState == STATE_RUN) {
            animState = STATE_DEMO;
            lastTime  = frameCount;
            levelNumber = 0;
            return true;
        }

        // levelNumber counts steps across all phases: DEMO takes 3 steps of 200, SCAN 14 steps of
        // 30, and FILL 16 steps of 30, ending at step 33.
        long elapsed = frameCount - lastTime;

        switch (animState) {
            case STATE_DEMO:
                if (elapsed >= 200) {
                    lastTime = frameCount;
                    levelNumber++;
                    digitStyle++;
                    if (levelNumber > 2) {
                        digitStyle = 0;
                        animState  = STATE_SCAN;
                    }
                }
                break;

            case STATE_SCAN:
                if (elapsed >= 30) {
                    lastTime = frameCount;
                    levelNumber++;
                    fadeAlpha++;
                    if (levelNumber > 16) {
                        animState = STATE_FILL;
                    }
                }
                break;

            case STATE_FILL:
                if (elapsed >= 30) {
                    lastTime = frameCount;
                    levelNumber++;
                    fillProgress++;
                    if (levelNumber > 32) {
                        animState = STATE_INIT;
                        return false;
                    }
                }
                break;
        }
        return true;
    }

    private static String padNumber(int value, int width) {
        // For example, padNumber(7, 3) gives "007". Longer values come back unchanged.
        String s = Integer.toString(value);
        while (s.length() < width) s = "0" + s;
        return s;
    }

    // Places the popup at a "%1" marker in the text, blanking the marker out
    private void updatePopup(int groupIndex, String marker) {
        int pos = marker != null ? marker.indexOf('%') : -1;

        if (pos < 0 || pos >= marker.length() - 1
                || marker.charAt(pos + 1) != '1') {
            tooltip = null;
            return;
        }

        String before    = marker.substring(0, pos + 1);
        int    upH       = font.textHeight(before.toCharArray());

        // The position comes from marker but is written into text, so text must be at least pos +
        // 2 characters long.
        char[] chars = text.toCharArray();
        chars[pos + 1] = ' ';
        chars[pos] = ' ';
        text  = new String(chars);

        int lastPipe = pos;
        // before ends with '%', so the scan starts there and stops at the nearest earlier '|' or
        // at 0.
        while (lastPipe > 0 && before.charAt(lastPipe) != '|') {
            lastPipe--;
        }

        // label keeps the '|' when one is found and drops the '%'.
        String label   = before.substring(lastPipe, before.length() - 1);
        int    labelW  = font.stringWidth(label);

        tooltip = new Checkpoint(groupIndex);
        int screenX = textX + labelW - 2 + markerSprite.frameWidths[0] + 2;
        // Below 16, the popup sits 2 pixels further right than screenX.
        if (screenX >= 16) {
            tooltip.x = screenX;
        } else {
            tooltip.x = textX + labelW + markerSprite.frameWidths[0] + 2;
        }
        tooltip.y = textY + upH - 2;
    }

}
