// A showMessage call queued while another message is on screen.
public final class PendingCall {

	public String message;
	/**
	 * The queued call's own arguments.
	 */
	public int id, duration;

	public PendingCall(String iMessage, int iId, int iDuration) {
		this.message = iMessage;
		this.id = iId;
		this.duration = iDuration;
	}
}
