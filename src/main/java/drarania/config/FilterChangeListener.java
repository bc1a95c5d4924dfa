package drarania.config;

/**
 * Called on the filter change's own thread once the change has completed.
 */
public interface FilterChangeListener {
	public void onFilterChanged();
}
