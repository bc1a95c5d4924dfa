/*
 * Keeps an ordered list of event listeners and calls each with the same argument under one lock.
 * Adding or removing while the lock is held anywhere, including by a listener running inside
 * notifyListeners, leaves the list alone: the change is queued and applied when the next
 * notifyListeners call finishes. clear() empties the list and drops queued changes.
 */
package drarania.events;

import java.util.LinkedList;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import drarania.Drarania;
import drarania.util.ListenerQueue;

public final class EventDispatcher {
	private LinkedList listeners = new LinkedList();
	private ListenerQueue pendingRemovals = new ListenerQueue();
	private ListenerQueue pendingAdditions = new ListenerQueue();
	private Lock lock = new ReentrantLock();

	public final void clear() {
		this.lock.lock();
		this.listeners.clear();
		this.pendingRemovals = new ListenerQueue();
		this.pendingAdditions = new ListenerQueue();
		this.lock.unlock();
	}

	public final void addListener(EventListener listener) {

		Drarania.getLogger().logMessage("ed: add listener");
		// isLocked is checked first so a thread already holding this reentrant lock queues the
		// change instead of altering the list mid-iteration.
		if ((((ReentrantLock) this.lock).isLocked()) || (!(this.lock.tryLock()))) {
			this.pendingAdditions.enqueue(listener);
		} else {
			try {
				this.listeners.add(listener);
			} finally {
				this.lock.unlock();
			}
		}
	}

	public final void removeListener(EventListener listener) {
		Drarania.getLogger().logMessage("ed: remove listener");
		if ((((ReentrantLock) this.lock).isLocked()) || (!(this.lock.tryLock()))) {
			this.pendingRemovals.enqueue(listener);
		} else {
			try {
				this.listeners.remove(listener);
			} finally {
				this.lock.unlock();
			}
		}
	}

	public final void notifyListeners(Object arg) {
		Drarania.getLogger().logMessage("ed: Notify all listeners");

		this.lock.lock();
		try {
			if (this.listeners.size() <= 0) {
				Drarania.getLogger().logMessage("ed: No listeners to notify!");
			}
			for (EventListener listener : (LinkedList<EventListener>) this.listeners) {
				listener.onEvent(arg);
				Drarania.getLogger()
						.logMessage("ed: notify listeners: event " + arg);
			}
			// Queued removals run before queued additions, so a listener queued for both stays in
			// the list.
			while (!(this.pendingRemovals.isEmpty())) {
				this.listeners.remove(this.pendingRemovals.dequeue());
				Drarania.getLogger().logMessage("ed: remove listener...");
			}
			while (!(this.pendingAdditions.isEmpty())) {
				this.listeners.add(this.pendingAdditions.dequeue());
				Drarania.getLogger().logMessage("ed: add listener...");
			}
		} finally {
			this.lock.unlock();
		}
	}
}
