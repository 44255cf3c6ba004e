/**
 * Receives every event of the EventBus; each handler filters by key.
 */
public interface EventHandler {
	/**
	 * Runs on dispatch's caller thread, or on the worker for post.
	 */
	void onEvent(int key, Object[] args);
}
