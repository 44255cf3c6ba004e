import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Splash flow: state 1 waits 750 ms, then checks the subscription. State 2 waits 3 s and goes to 4
 * if subscribed, else to 3. State 4 waits 3 s. State 5 launches the game. State 3 waits for an
 * exit key with no timeout.
 */
public final class SplashCanvas extends Canvas implements Runnable {
    private static final int STATE_INITIAL = 1;
    private static final int KEY_CHECK_STATE_2 = 2;
    private static final int KEY_ERROR_STATE = 3;
    private static final int KEY_SHOW_TEXT = 4;
    private static final int KEY_FINAL_STATE = 5;

    public static Thread thread;
    public boolean running = false;
	public static int  screenWidth;
	public static int  screenHeight;
    public static Font font;
	/**
	 * Static, so the flow state is shared by every instance.
	 */
	public static int  state = STATE_INITIAL;
	public static long stateStartTime;
    public static boolean paused = false;

    public static int KEY_LEFT_SOFT = -7;
    public static int KEY_POUND  = 35;
    public static int KEY_EXIT   = 99999;

    // Endpoint queried to validate the subscription
	public static String subscriptionUrl;
    public static boolean subscribed = false;

    public final void start() {
        font       = Font.getDefaultFont();
        running    = true;
        thread     = new Thread(this);
        thread.start();
        stateStartTime  = System.currentTimeMillis();
    }

    public final void run() {
        // Named magic constants for the thread loop
        final int  LOOP_SLEEP_MS = 50;

        // The check runs on this thread, so no repaint happens while the request blocks.
        while (running) {
            if (!paused) {
                updateState();
                repaint();
            }
            try { Thread.sleep(LOOP_SLEEP_MS); } catch (Exception e) { }
        }
        thread = null;
    }

    private void updateState() {
        switch (state) {
            case STATE_INITIAL:
                // The 750 ms delay lets the validating text paint before the blocking request.
                if (System.currentTimeMillis() - stateStartTime > 750L) {
                    try {
                        // subscription validation
                        subscribed = checkSubscription(subscriptionUrl);
                    } catch (Exception e) {
                    }

                    stateStartTime = System.currentTimeMillis();
                    state = KEY_CHECK_STATE_2;
                }
                break;

            case KEY_CHECK_STATE_2:
                if (System.currentTimeMillis() - stateStartTime > 3000L) {
                    if (subscribed) {
                        state = KEY_SHOW_TEXT;
                        stateStartTime = System.currentTimeMillis();
                    } else {
                        state = KEY_ERROR_STATE;
                    }
                }
                break;

            case KEY_SHOW_TEXT:
                if (System.currentTimeMillis() - stateStartTime > 3000L) {
                    state = KEY_FINAL_STATE;
                }
                break;

            case KEY_FINAL_STATE:
                // Cleared before launch so the loop ends after this pass, and launch runs once.
                running = false;
                Game.instance.launch();
                break;

            default:
                // Other states do nothing
                break;
        }
    }

    public final void paint(Graphics g) {
        // Background
        final int BG_COLOR = 0x000000;
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(BG_COLOR);
        g.fillRect(0, 0, screenWidth, screenHeight);

        // Text colors
        final int TEXT_COLOR  = 0xFFFFFF;
        g.setColor(TEXT_COLOR);

        switch (state) {
            case STATE_INITIAL:
            case KEY_CHECK_STATE_2:
                String checkText = "Validating subscription";
                drawText(g, checkText, 0, 0, screenWidth, screenHeight, TEXT_COLOR,
                        Graphics.HCENTER | Graphics.VCENTER);
                break;

            case KEY_ERROR_STATE:
                String errorText = "Invalid subscription"
                                 + "\nPlease go to your"
                                 + "\naccount to renew";
                drawText(g, errorText, 0, 0, screenWidth, screenHeight, TEXT_COLOR,
                        Graphics.HCENTER | Graphics.VCENTER);

                // '#' matches KEY_POUND, one of the keys that exits from this state.
                String exitText = "#Exit";
                g.drawString(exitText,
                             screenWidth - 3,
                             screenHeight - 3,
                             Graphics.RIGHT | Graphics.BOTTOM);
                break;

            case KEY_SHOW_TEXT:
            case KEY_FINAL_STATE:
                String loadingText = "Launching application";
                drawText(g, loadingText, 0, 0, screenWidth, screenHeight, TEXT_COLOR,
                        Graphics.HCENTER | Graphics.VCENTER);
                break;

            default:
                // Other states do nothing
                break;
        }
    }

    /**
     * Draws text within a bounding box, with optional newline wrapping.
     */
    private static void drawText(Graphics g, String text,
                                 int x, int y,
                                 int width, int height,
                                 int color, int anchor) {
        try {
            // Each line takes the font height plus 5 px.
            Vector lines = wrapText(text, width);
            int lineHeight = font.getHeight() + 5;
            int totalHeight = lines.size() * lineHeight;
            int drawY = y;
            int drawAnchor = anchor;
            int drawX = x;

            if ((anchor & Graphics.VCENTER) != 0) {
                // Subtraction binds tighter than the shift. For 3 lines of 20 px in a 320 px box,
                // drawY = (320 - 60) / 2 = 130.
                drawY = y + (height - totalHeight >> 1);
                // Each line gets its own y, so vertical centering becomes TOP per line. HCENTER
                // stays, with drawX as the line centre.
                drawAnchor = (drawAnchor & ~Graphics.VCENTER) | Graphics.TOP;
            }
            if ((anchor & Graphics.HCENTER) != 0) {
                drawX = width >> 1;
            }

            for (int i = 0; i < lines.size(); i++) {
                String line = (String) lines.elementAt(i);
                g.setColor(color);
                g.drawString(line, drawX, drawY, drawAnchor);
                drawY += lineHeight;
            }
        } catch (Exception e) {
            // silently ignore drawing errors
        }
    }

    /**
     * Wraps text into a list of lines that fit the given width, honoring '\n'.
     */
    private static Vector wrapText(String text, int maxWidth) {
        final char NEWLINE = '\n';
        final String SPACE   = " ";

        int len = text.length();
        Vector lines = new Vector();
        int start = 0;
        int pos   = 0;
        int nlPos = text.indexOf(NEWLINE, start);

        while (start < len) {
            // Whatever remains after the last space becomes the final line.
            if (pos >= len) {
                String leftover = text.substring(start, pos);
                lines.addElement(leftover);
                start = len;
                continue;
            }

            int spacePos = text.indexOf(SPACE, pos);
            if (spacePos == -1) {
                spacePos = len - 1;
            }

            // A newline before the next space ends the line there. If that text is too wide, the
            // words already placed form a line first.
            if (nlPos != -1 && spacePos > nlPos) {
                String segment = text.substring(start, nlPos);
                int w = font.stringWidth(segment);
                if (w > maxWidth && pos > start) {
                    lines.addElement(text.substring(start, pos - 1));
                    start = pos;
                }
                lines.addElement(text.substring(start, nlPos));
                start = nlPos + 1;
                pos = start;
                nlPos = text.indexOf(NEWLINE, start);
                continue;
            }

            String current = text.substring(start, spacePos);
            int width = font.stringWidth(current);
            // pos marks the first word not yet placed. Over width with at least one word placed,
            // the line ends at pos - 1, dropping the space.
            if (width > maxWidth && pos > start) {
                lines.addElement(text.substring(start, pos - 1));
                start = pos;
            } else {
                pos = spacePos + 1;
            }
        }
        return lines;
    }

    /**
     * Reacts only in the error state, and only to the three keys held in the fields.
     */
    public final void keyPressed(int keyCode) {
        if (paused) return;
        if (state == KEY_ERROR_STATE &&
            (keyCode == KEY_LEFT_SOFT ||
             keyCode == KEY_POUND ||
             keyCode == KEY_EXIT)) {
            running = false;
            Game.instance.exit();
        }
    }

    /**
     * The URL's query becomes the POST body, sent to the URL without it: for "x?a=1" the body is
     * "a=1" and "x" is opened.
     */
    private static boolean checkSubscription(String subscriptionUrl) throws IOException {
        final int HTTP_OK      = 200;
        final String CONTENT_TYPE = "Content-Type";
        final String CONN_HEADER  = "Connection";
        final String METHOD       = "POST";
        final String CT_VALUE     = "application/x-www-form-urlencoded";
        final String CONN_VALUE   = "close";

        StringBuffer params = new StringBuffer();
        int queryPos = subscriptionUrl.indexOf('?');
        if (queryPos > -1) {
            params.append(subscriptionUrl.substring(queryPos + 1));
            subscriptionUrl = subscriptionUrl.substring(0, queryPos);
        }

        HttpConnection h = (HttpConnection) Connector.open(subscriptionUrl);
        h.setRequestMethod(METHOD);
        h.setRequestProperty(CONTENT_TYPE, CT_VALUE);
        h.setRequestProperty(CONN_HEADER, CONN_VALUE);

        DataOutputStream out = new DataOutputStream(h.openOutputStream());
        out.write(params.toString().getBytes());

        // Returns true only for status 200 with a body exactly equal to the expected token. Any
        // other code or body returns false.
        int code = h.getResponseCode();
        if (code == HTTP_OK) {
            StringBuffer content = new StringBuffer();
            DataInputStream in = new DataInputStream(h.openInputStream());
            long len = h.getLength();
            int ch;
            // With an unknown length (-1) nothing is read, so the body is empty and the result is
            // false. Each byte is taken as one char.
            if (len != -1) {
                for (int i = 0; i < len; i++) {
                    ch = in.read();
                    if (ch != -1) {
                        content.append((char) ch);
                    } else {
                        while (true) {
                            ch = in.read();
                            if (ch == -1) break;
                            content.append((char) ch);
                        }
                    }
                }
            }
            in.close();

            String text = content.toString();
            if ("X".equals(text)) {
                return false;
            } else if ("S20500101".equals(text)) {
                return true;
            }
        }
        // fallthrough → false
        return false;
    }

    /**
     * A tap in the bottom-right 50 x 20 px corner, where "#Exit" is drawn, acts like the left soft
     * key.
     */
    public final void pointerPressed(int x, int y) {
        int screenWidth = getWidth();
        int screenHeight = getHeight();
        int rightOffset = 50;
        int bottomOffset = 20;
        if (x > screenWidth - rightOffset && y > screenHeight - bottomOffset) {
            keyPressed(KEY_LEFT_SOFT);
        }
    }
}
