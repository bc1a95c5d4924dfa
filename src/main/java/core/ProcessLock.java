package core;

/**
 * A lock held by a running process: it is busy from grab until that process ends.
 */
public final class ProcessLock {
	private Process owner;
	private String name;

	/** Ties the lock to the process; the name is the grabbing thread's. */
	public final synchronized void grab(Process process) {
		this.owner = process;
		this.name = Thread.currentThread().getName();
	}

	public final synchronized boolean busy() {
		return this.owner != null && this.owner.isAlive();
	}

	/** The owning process's id, or -1 when nothing grabbed the lock. */
	public final synchronized long getOwnerPid() {
		return this.owner == null ? -1 : this.owner.pid();
	}

	/** The name of the thread that grabbed the lock, or null. */
	public final synchronized String getName() {
		return this.name;
	}
}
