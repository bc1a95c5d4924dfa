package drarania.util;

/**
 * One file named by the update manifest.
 */
final class UpdateEntry {
	final UpdateType type;
	final String fileName;
	final String baseUrl;
	final String checksum;

	UpdateEntry(UpdateType type, String fileName, String baseUrl, String checksum) {
		this.type = type;
		this.fileName = fileName;
		this.baseUrl = baseUrl;
		this.checksum = checksum;
	}
}
