import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * Singleton that drives the app lifecycle through an integer state: 0 before startup, 1 starting,
 * 2 started, 3 paused, 4 after a resume, 5 destroying, 6 shut down.
 */
public class AppManager implements EventHandler {

    // --- singleton state ---
    public static J2JStart midlet;
    private static AppManager instance;

    /**
     * Volatile so the watchdog thread and the lifecycle callbacks see each change without taking
     * the lock.
     */
    private static volatile int state = 0;
    public static EventBus eventBus = new EventBus(); // hub for events
    private static volatile Scene currentScene = null;
    private volatile Screen currentScreen = null;
    public static Runnable watchdog;


    // --- constants for text wrapping ---
    private static final char[] breakChars;
    private static final int[] breakAfter;

    // --- lifecycle flags ---
    public static volatile boolean landscape;
    public static volatile boolean pausedForLandscape;
    public static volatile boolean paused;

    static {
        // unused tables
        int[] colors = { 0xFFFFFF, 0x000000, 0x0F0F0F, 0xFFFFFF, 0xDDDDFF, 0x0022FF };
        // breakChars and breakAfter are parallel tables and must keep the same length and order.
        // wrapWord tries them from the last entry back, so '(' is tried before ','.
        breakChars = new char[] { ',', '.', '@', ':', '*', '&', '?', '\\', '/', '=', '-', '{', '[', '(' };
        // 1 splits after the character, which stays on the first line. 0 splits before it, so it
        // starts the next line.
        breakAfter = new int[] { 1,1,0,1,1,0,1,0,0,1,1,0,0,0 };
        landscape      = false;
        pausedForLandscape  = false;
        paused     = false;
        int[] crcTable = {
            0x00000000,0x1db71064,0x3b6e20c8,0x26d930ac,0x76dc4190,0x6b6b51f4,0x4db26158,0x5005713c,
            0xedb88320,0xf00f9344,0xd6d6a3e8,0xcb61b38c,0x9b64c2b0,0x86d3d2d4,0xa00ae278,0xbdbdf21c
        };
    }

    public static final Display getDisplay() { return Display.getDisplay(midlet.getMidlet()); }

    /** Stores the MIDlet and creates the singleton on first call. */
    public static final synchronized void init( J2JStart midlet ) {
        AppManager.midlet = midlet;
        // init runs from the MIDlet constructor and again from every startApp. Only the first call
        // creates the runner, because the constructor sets instance.
        if ( instance == null ) {
            new AppRunner();
        }
    }

    /** Instance-level initializer (invoked by AppRunner constructor). */
    public AppManager() {
        // Must be set before startup, since setScreen synchronizes on instance and a null instance
        // would throw.
        instance = this;
        eventBus.register( this );

        // start everything immediately
        eventBus.dispatch( 10006, null );
        startup();
    }

    /** Shows the first scene and starts the watchdog thread. */
    private static synchronized void startup() {
        state = 1;
        try {
            Scene sc = new Scene();
            // setScreen disposes the current scene, so currentScene is assigned only afterwards.
            // Assigning it first would dispose the new scene at once.
            setScreen( sc );
            currentScene = sc;

            // spin up watchdog thread
            watchdog = new Runnable() {
                private int lastCheck;
                private boolean running = true;

                private void checkWatchdog() {
                    int now = AppManager.currentTimeMillisInt();
                    // A gap of more than 2000 ms between checks means the loop was stalled, and a
                    // pause/resume cycle follows. The modulo ignores whole minutes: a 2500 ms gap
                    // triggers, a 60500 ms gap gives 500 and does not.
                    if (( now - lastCheck ) % 60000 > 2000
                        && !AppManager.isPaused()
                        && running )
                    {
                        AppManager.pause();
                        AppManager.resume();
                        // Time is read again so the pause/resume itself is not counted as the next
                        // stall.
                        lastCheck = AppManager.currentTimeMillisInt();
                    } else {
                        lastCheck = now;
                    }
                }

                public final void run() {
                    lastCheck = AppManager.currentTimeMillisInt();
                    // Runs until shutdown sets state 6; state 5 alone does not end the loop. 0x85
                    // is a 133 ms sleep.
                    while ( AppManager.getState() < 6 ) {
                        AppManager.sleep( 0x85 );
                        checkWatchdog();
                    }
                }
            };
            startThread( watchdog );
            midlet.initGame();
        } catch ( Throwable th ) {
            midlet.requestExit();
            return;
        }
        // Reached only when the scene, watchdog and game were all created without throwing.
        state = 2;
    }

    /** Called on application teardown. */
    private synchronized void shutdown() {
        try {
            midlet.shutdown( true );
        } catch ( MIDletStateChangeException e ) {
            // ignore
        } finally {
            // Set in finally so state reaches 6 even if the MIDlet shutdown throws.
            state = 6;
        }
        // unregister & clear
        eventBus.unregister( this );
        EventBus.clear();
    }

    /** Posts the resume event. */
    public static void resume() {
        eventBus.post( 10001, null );
    }

    /** Handles the resume event while in state 2 or 3. */
    private synchronized void resumeLocked() {
        // State becomes 4 before the busy check, so a busy scene leaves state 4 without stopGame
        // or showing the screen.
        if ( state == 2 || state == 3 ) {
            state = 4;
            if ( currentScene != null ) {
                if ( currentScene.busy ) {
                    return;
                }
                currentScene.cancel();
            }
            try {
                midlet.stopGame();
            } catch ( MIDletStateChangeException ex ) {
                // ignore
            }
            // Local copy so the null check and the call use the same reference of the volatile
            // field.
            Screen c = currentScreen;
            if ( c != null ) {
                c.show( true );
            }
        }
    }

    /** Public entry point for pausing. */
    public static void pause() {
        // Requires init to have run; instance is null before that.
        instance.pauseLocked();
    }

    /** Only acts in state 4; always leaves state 3 behind. */
    private synchronized void pauseLocked() {
        // Outside state 4 nothing happens. When the scene is busy, hiding and pauseGame are
        // skipped but state still becomes 3.
        if ( state == 4 ) {
            try {
                if ( currentScene == null || !currentScene.busy ) {
                    Screen c = currentScreen;
                    if ( c != null ) {
                        c.hide();
                    }
                    midlet.pauseGame();
                    // A zero duration stops any running vibration.
                    vibrate2( 0 );
                }
            } finally {
                state = 3;
            }
        }
    }

    /** Initiates application destruction. */
    public static void destroy() {
        instance.destroyLocked();
    }

    private synchronized void destroyLocked() {
        // State 5 is stored before shutdown, so a repeated destroy sees prev 5 and does nothing
        // more. From states 0 and 1 no shutdown runs.
        int prev = state;
        state = 5;
        try {
            if ( prev == 2 || prev == 4 || prev == 3 ) {
                shutdown();
            }
        } catch ( Throwable e ) {
            // ignore
        }
    }

    /** Is the game in “running” state? */
    public static final boolean isPaused() {
        // True only in state 3, which pauseLocked sets.
        return state == 3;
    }

    public static final AppRunner getInstance() {
        return (AppRunner) instance;
    }
    public static final Screen getCurrentScreen() {
        return instance.currentScreen;
    }

    /**
     * The current scene is always disposed, even for a null screen. Setting the same screen again
     * skips hide/show but still restores the shared canvas.
     */
    public static final void setScreen( Screen screen ) {
        synchronized ( instance ) {
            if ( currentScene != null ) {
                currentScene.dispose();
                currentScene = null;
            }
            if ( instance.currentScreen != screen && screen != null ) {
                if ( instance.currentScreen != null ) {
                    instance.currentScreen.hide();
                }
                instance.currentScreen = screen;
                getDisplay().setCurrent( Screen.getCanvas() );
                screen.show( false );
            }
            // Brings the canvas back when setDisplayable had replaced it and the same screen is
            // set again.
            if ( screen != null && getDisplay().getCurrent() != Screen.getCanvas() ) {
                getDisplay().setCurrent( Screen.getCanvas() );
            }
        }
    }

    public static final void setDisplayable( Displayable displayable ) {
        // Clearing currentScreen makes a later setScreen of that screen run hide/show again.
        clearCurrent();
        getDisplay().setCurrent( displayable );
    }

    private static final void clearCurrent() {
        synchronized ( instance ) {
            if ( instance.currentScreen != null ) {
                instance.currentScreen.hide();
                instance.currentScreen = null;
            }
        }
    }

	public static final boolean vibrate2( int iLen ) {
		if ( iLen < 0 )
			throw new IllegalArgumentException();
		return getDisplay().vibrate( iLen );
    }

    public static void notifyDestroyed() {
        midlet.requestExit();
    }

	public static String getAppProperty( String propertyName ) {
		return midlet.readAppProperty( propertyName );
	}

	public static synchronized boolean platformRequest( final String url )
			throws ConnectionNotFoundException {
		return midlet.openPlatformUrl( url );
	}

	/**
	 * Cuts one over-wide string at the last break character whose prefix fits. Failing that, it
	 * cuts at the last character that fits. With no break character and room for "abc", "abcdef"
	 * yields "abc", then "def" is measured again.
	 */
	private static final void wrapWord( final int width, final String str, final Vector lines, final Font aFont ) {
        String remaining = str;
        while ( aFont.stringWidth( remaining ) > width ) {
            final int len = remaining.length();
            boolean wrapped = false;
            for ( int c = breakChars.length - 1; c >= 0 && !wrapped; c-- ) {
                int pos = len;
                // pos must stay above 0, so no empty first line is produced. A split at the end of
                // the string is skipped, because it would leave an empty remainder.
                while ( !wrapped && ( pos = remaining.lastIndexOf( breakChars[ c ], pos - 1 ) ) > 0 ) {
                    int split = pos + breakAfter[ c ];
                    if ( split >= len )
                        continue;
                    if ( aFont.substringWidth( remaining, 0, split ) <= width ) {
                        lines.addElement( remaining.substring( 0, split ) );
                        remaining = remaining.substring( split );
                        wrapped = true;
                    }
                }
            }
            // Starting at 2 keeps at least one character per line, even when a single character is
            // wider than width. This keeps the loop moving forward.
            for ( int i = 2; !wrapped && i <= len; i++ ) {
                if ( aFont.substringWidth( remaining, 0, i ) > width ) {
                    lines.addElement( remaining.substring( 0, i - 1 ) );
                    remaining = remaining.substring( i - 1 );
                    wrapped = true;
                }
            }
            if ( !wrapped )
                break;
        }
        lines.addElement( remaining );
    }

	/**
	 * Appends lines to the vector, packing space-separated words greedily and ending a line at
	 * each newline. Null text or width <= 0 adds nothing. Leading spaces are kept at the start and
	 * after a newline, but dropped between words.
	 */
	public static final void wrapText(  final  int  width,  final  String  s, final Vector lines, final Font aFont ) {
        if ( s == null || width <= 0 )
            return;
        final int len = s.length();
        int nextStart = 0;
        boolean isNewline = true;
        String lastPart = "";
        final StringBuffer sb = new StringBuffer();
        do {
            int advance = nextStart;
            while ( advance < len && s.charAt( advance ) == ' ' ) {
                ++advance;
            }
            int end = s.indexOf( 32, advance );
            if ( end == -1 ) {
                end = s.length();
            }
            if ( isNewline ) {
                advance = nextStart;
            }
            String part = s.substring( advance, end );
            final int newlinePos = part.indexOf( 10 );
            isNewline = (newlinePos != -1);
            if ( isNewline ) {
                part = part.substring( 0, newlinePos );
                end = advance + newlinePos;
            }
            nextStart = end + 1;
            sb.setLength( 0 );
            sb.append( lastPart );
            if ( lastPart.length() != 0 && part.length() != 0 ) {
                sb.append( ' ' );
            }
            sb.append( part );
            final String joined = sb.toString();
            // When the next word overflows, the text gathered so far is flushed and the word
            // starts a new line.
            if (aFont.stringWidth( joined ) > width )
            {
                if ( lastPart.length() != 0 ) {
                    wrapWord( width, lastPart, lines, aFont );
                }
                lastPart = part;
            } else {
                lastPart = joined;
            }
            // A newline flushes even an empty part, so blank lines come out as empty entries.
            if ( isNewline ) {
                wrapWord( width, lastPart, lines, aFont );
                lastPart = "";
            }
        } while( nextStart < len );
        if ( lastPart.length() != 0 ) {
            wrapWord( width, lastPart, lines, aFont );
        }
    }

    public static final void sleep( final long millis ) {
        try {
            Thread.sleep( millis );
        } catch ( final Throwable ex ) {
            // ignore
        }
    }

    /**
     * Truncated to int. Differences of two readings stay correct across wraparound for gaps under
     * about 24 days.
     */
    public static final int currentTimeMillisInt() { return (int) System.currentTimeMillis(); }

    public static final void startThread( Runnable r ) {
        Thread t = new Thread( r );
        // Priority failures are ignored so the thread still starts.
        try { t.setPriority( Thread.MAX_PRIORITY ); } catch ( Throwable ex ) { /*ignore*/ }
        t.start();
        try { t.setPriority( Thread.MAX_PRIORITY ); } catch ( Throwable ex ) { /*ignore*/ }
    }

    /** EventHandler callback for all posted events. */
    public final void onEvent( int key, Object[] args ) {
        if ( key == 10001 ) {
            instance.resumeLocked();
        }
        // Repaints only while paused by the lifecycle, not while the system has paused the MIDlet.
        if ( key == 10006 && state == 3 && !paused ) {
            Screen.repaintCanvas(); // to display new content
        }
    }

    /** External accessor for current state. */
    public static int getState() { return state; }
}
