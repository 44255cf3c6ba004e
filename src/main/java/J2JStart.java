import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class J2JStart extends MIDlet {

    private Game game;

    public J2JStart() {
        // Called again in startApp. Only the first call creates the manager; later calls just
        // store this MIDlet.
        AppManager.init( this );
    }

    @Override
    public void startApp() throws MIDletStateChangeException {
        // Cleared before resume so the repaint check in onEvent sees the MIDlet as active.
        AppManager.paused = false;
        AppManager.init( this );
        AppManager.resume();
    }

    @Override
    public void pauseApp() {
        AppManager.paused = true;
        AppManager.pause();
    }

    @Override
    public void destroyApp( boolean unconditional ) throws MIDletStateChangeException {
        // The unconditional flag is not used; destroy ignores it.
        AppManager.destroy();
    }

    public final void initGame() {
        if ( game == null ) {
            game = new Game();
        }
    }

    public final MIDlet getMidlet() {
        return this;
    }

    public final void requestExit() {
        notifyDestroyed();
    }

    public final String readAppProperty( String key ) {
        return getAppProperty( key );
    }

    /**
     * Called on resume by AppManager. It does nothing until initGame has created the game.
     */
    public final void stopGame() throws MIDletStateChangeException {
        if ( game != null ) {
            game.start();
        }
    }

    public final void shutdown( boolean unconditional ) throws MIDletStateChangeException {
        if ( game != null ) {
            Game.shutdown();
        }
    }

    public final void pauseGame() {
        if ( game != null ) {
            game.pause();
        }
    }

    public final boolean openPlatformUrl( String url ) throws ConnectionNotFoundException {
        return platformRequest( url );
    }
}
