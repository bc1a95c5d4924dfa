package drarania.config;

/**
 * Called on the UI thread right after a filter change starts, not when it completes.
 */
public interface FilterChangeListener {
	public void onFilterChanged();
}
