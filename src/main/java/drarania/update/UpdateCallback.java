package drarania.update;

/**
 * Receives the update process's questions and results.
 */
public interface UpdateCallback {

	/** Asks whether the updates found may be installed. */
	boolean promptForUpdate();

	/** Called when the updates are downloaded and wait for a restart. */
	void notifyUpdateReady();
}
