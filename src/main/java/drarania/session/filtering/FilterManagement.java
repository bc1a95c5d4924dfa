package drarania.session.filtering;

/**
 * The web filter service: filter schemes for the VPN session.
 */
public interface FilterManagement {

	void applyFilter(int scheme) throws FilterException;

	void applyDefaultFilter() throws FilterException;

	/** Turns the filters off. */
	void reconfigure() throws FilterException;
}
