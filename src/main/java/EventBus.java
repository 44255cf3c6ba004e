import java.util.Vector;

/**
 * The one event hub (AppManager.eventBus). dispatch delivers in the caller's thread; post queues
 * the event for a worker thread, because it is called from the platform's event and paint threads.
 */
public final class EventBus implements Runnable {

	/**
	 * These are static, so every EventBus instance shares the lists and the one worker.
	 */
	private static final Vector handlers = new Vector();
	private static final Vector queue = new Vector();
	private static Thread worker;

	public void register(EventHandler h) {
		synchronized (handlers) {
			if (!handlers.contains(h)) {
				handlers.addElement(h);
			}
		}
	}

	public void unregister(EventHandler h) {
		synchronized (handlers) {
			handlers.removeElement(h);
		}
	}

	public void dispatch(int key, Object[] args) {
		EventHandler[] targets;
		synchronized (handlers) {
			targets = new EventHandler[handlers.size()];
			// Handlers run from a copy outside the lock, so a handler may register or unregister
			// during delivery.
			handlers.copyInto(targets);
		}
		for (int i = 0; i < targets.length; i++) {
			try {
				// A throwing handler is skipped, and the rest still get the event.
				targets[i].onEvent(key, args);
			} catch (Throwable t) {
			}
		}
	}

	public void post(int key, Object[] args) {
		synchronized (queue) {
			queue.addElement(new Object[] { new Integer(key), args });
			// The worker starts with the first post.
			if (worker == null) {
				worker = new Thread(this);
				worker.start();
			}
			queue.notify();
		}
	}

	/**
	 * Drops all handlers and undelivered events. The worker keeps waiting.
	 */
	public static void clear() {
		synchronized (handlers) {
			handlers.removeAllElements();
		}
		synchronized (queue) {
			queue.removeAllElements();
		}
	}

	public void run() {
		while (true) {
			Object[] event;
			synchronized (queue) {
				while (queue.isEmpty()) {
					try {
						queue.wait();
					} catch (InterruptedException e) {
						// Interrupting the worker ends it.
						return;
					}
				}
				event = (Object[]) queue.elementAt(0);
				queue.removeElementAt(0);
			}
			// Delivered outside the queue lock, so a handler may post without blocking.
			dispatch(((Integer) event[0]).intValue(), (Object[]) event[1]);
		}
	}
}
