package drarania.util;

/**
 * The kinds of entry in the update manifest.
 */
enum UpdateType {
	/** a zip archive, extracted into the dist folder */
	ARCHIVE,
	/** a single file, downloaded into the dist folder */
	CONFIG
}
