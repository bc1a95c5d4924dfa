package drarania.util;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import drarania.AppVersion;
import drarania.config.ConfigurationManager;
import drarania.update.UpdateCallback;

/**
 * Fetches the update manifest from the updates server and downloads, verifies and unpacks the
 * updates it names (in {@link UpdateThread}), to be installed at the next start.
 */
public final class UpdateChecker {

	static final Logger logger = Logger.getInstance();

	/** folder of the manifest, the downloads and the unpacked updates */
	final File directory;

	/** the updates server */
	final String baseUrl;

	public UpdateChecker() {
		this.directory = new File(Environment.getAppDataPath(), "updates");
		this.baseUrl = ConfigurationManager.getInstance().getUpdatesServer();
	}

	public final void checkForUpdates(UpdateCallback callback) {
		if (!directory.exists()) {
			directory.mkdirs();
		}
		new UpdateThread(this, "UpdateThread", callback).start();
	}

	/**
	 * The entries of a manifest node: each child element names a file ("name") and its
	 * "checksum". A node whose "version" is not newer than the running one gives none.
	 */
	static List collectEntries(UpdateChecker owner, Node node, NamedNodeMap attributes, String baseUrl,
			UpdateType type) {
		List entries = new LinkedList();
		Node version = attributes.getNamedItem("version");
		if (version != null && !Environment.isVersionOlder(AppVersion.getVersion(), version.getNodeValue())) {
			return entries;
		}
		NodeList children = node.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			Node child = children.item(i);
			if (child.getNodeType() != Node.ELEMENT_NODE || child.getAttributes().getNamedItem("name") == null) {
				continue;
			}
			Node checksum = child.getAttributes().getNamedItem("checksum");
			entries.add(new UpdateEntry(type, child.getAttributes().getNamedItem("name").getNodeValue(), baseUrl,
					checksum == null ? null : checksum.getNodeValue()));
		}
		return entries;
	}

	/**
	 * Records the manifest's version in the "updates-pending" marker, for the install at the next
	 * start.
	 */
	static void applyUpdates(UpdateChecker owner, Document manifest) throws IOException {
		FileWriter writer = new FileWriter(new File(owner.directory, "updates-pending"));
		try {
			writer.write(manifest.getDocumentElement().getAttribute("version") + "\n");
		} finally {
			writer.close();
		}
	}
}
