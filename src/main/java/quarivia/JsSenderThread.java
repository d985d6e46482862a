/*
 * Runs a background thread that passes queued strings, one at a time and in insertion order, to
 * PhoneCore.sendToJavaScript. Producers call enqueue, which adds to a synchronized list and
 * notifies its monitor. run loops on dequeue, which waits on that same monitor while the list is
 * empty. requestStop sets the stop flag and notifies the monitor, so a waiting dequeue returns an
 * empty string and the loop exits. Items still queued at that point are not sent.
 */
package quarivia;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class JsSenderThread extends Thread {
	public List queue = null;
	boolean stopRequested = false;
	PhoneCore phone = null;
	CallController listener = null;

	public JsSenderThread(PhoneCore phone) {
		this.phone = phone;
		queue = Collections.synchronizedList(new LinkedList());
	}

	public void requestStop() {
		try {
			stopRequested = true;
			synchronized (queue) {
				queue.notifyAll(); // wakes a dequeue waiting on the empty queue
			}
		} catch (Throwable t) {
		}
	}

	/**
	 * Returns false for null or when sending throws; the exception is logged here instead of
	 * reaching run.
	 */
	boolean sendToJs(String str) {
		try {
			if (str == null) {
				return false;
			}

			phone.sendToJavaScript(str);

			return true;
		} catch (Throwable t) {
			phone.logException(2, "jssenderSend", t);
		}
		return false;
	}

	public boolean enqueue(String str) {
		if (queue == null) {
			return false;
		}
		if (str == null) {
			return false;
		}

		synchronized (queue) {
			queue.add(str);
			queue.notifyAll();
		}

		return true;
	}

	/**
	 * Returns the oldest item, or an empty string when stopping finds the queue empty. It returns
	 * null only if waiting or removal throws, for example when the thread is interrupted during
	 * wait.
	 */
	public String dequeue() {
		try {
			if (queue == null) {
				return "";
			}

			String str = "";

			synchronized (queue) {

				// block until an item arrives
				while (true) {
					if (queue == null) {
						break;
					}
					if (!queue.isEmpty() || stopRequested) {
						break;
					}
					queue.wait();
				}

				if (queue == null) {
					return "";
				}
				if (queue.isEmpty()) {
					return "";
				}

				str = (String) queue.remove(0);
			}

			if (str == null) {
				str = "";
			}
			return str;
		} catch (Throwable t) {
			if (!phone.stopping) {
				phone.logError(3, "JSSenderGetData", t);
			}
		}
		return null;
	}

	@Override
	public void run() {
		try {
			// Records the last step reached, so the error log shows where in the loop an exception
			// came from.
			int loc = 0;

			this.phone.logEvent(5, "EVENT, start jssender thread", true);

			Bootstrap.init();

			setName("jssender");

			this.phone.registerThread("jssender");

			while (true) {
				// Checked between items; requestStop also wakes a thread waiting in dequeue.
				if (stopRequested) {
					break;
				}

				try {
					loc = 17;

					String str = dequeue();

					loc = 18;
					// A null or empty result leads to a 10 ms sleep before the next try, unless a
					// stop has been requested.
					if ((str != null) && (str.length() > 0)) {
						loc = 19;

						sendToJs(str);
					} else if (!this.stopRequested)
						this.phone.sleepFor(10L);

					loc = 20;
				} catch (Throwable t) {
					this.phone.logError(3, "jssenderthread " + PhoneCore.intToString(loc), t);

					if (!this.stopRequested) {
						PhoneCore.sleepMillis(100L);
					}
				}
			}

			requestStop();

		} catch (Throwable t) {
			PhoneCore.fatal("FATALCATCH: yf5455wevt23");
		}
	}
}
