/*
 * Reads the update manifest from a file as an XML DOM Document.
 */
package drarania.resources.download;

import java.io.File;
import java.io.IOException;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * The downloaded update manifest, an XML document.
 */
public final class UpdateManifest {

	private final String path;

	public UpdateManifest(String path) {
		this.path = path;
	}

	public final Document getDocument() throws ParserConfigurationException, SAXException, IOException {
		// The file is parsed again with a new default factory on every call, so nothing is cached
		// and later changes to the file are seen.
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(path));
	}
}
