import javax.microedition.midlet.MIDletStateChangeException;

/**
 * Test code only: starts the program as J2JStart does, then launches the game as a valid
 * subscription would, so that what lies behind the check can be tried and tested.
 */
public class TryStart extends J2JStart {

	@Override
	public void startApp() throws MIDletStateChangeException {
		super.startApp();
		Game.instance.launch();
	}
}
