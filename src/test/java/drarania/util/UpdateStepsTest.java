/*
 * Runs the update steps in order against a local HTTP server that serves bytes from a map keyed by
 * path. The first test builds a zip and a manifest that names it with its SHA-256 checksum, then
 * points sys.updatesServer at the manifest. It then downloads and parses the manifest, collects
 * its entries, downloads, verifies and extracts the archive, and lets applyUpdates record the
 * pending version. finally restores the setting, stops the server and deletes the updates folder.
 * The second test checks that ChecksumVerifier picks the algorithm from the checksum's length.
 */
package drarania.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

import com.sun.net.httpserver.HttpServer;

import drarania.resources.download.ArchiveExtractor;
import drarania.resources.download.ChecksumVerifier;
import drarania.resources.download.UpdateManifest;
import drarania.config.ConfigurationManager;
import drarania.resources.download.BannerDownloader;

/**
 * Job 17: UpdateThread's file names are left empty on purpose, so its steps are run here one by
 * one, in its order, against a local updates server.
 */
class UpdateStepsTest {
	/**
	 * b & 0xff turns each byte into 0 to 255, so each becomes exactly two lowercase digits; -1
	 * becomes "ff".
	 */
	static String hex(String algorithm, byte[] data) throws Exception {
		StringBuilder sb = new StringBuilder();
		for (byte b : MessageDigest.getInstance(algorithm).digest(data))
			sb.append(String.format("%02x", b & 0xff));
		return sb.toString();
	}

	@Test
	void job17ManifestDownloadVerifyExtract() throws Exception {
		ByteArrayOutputStream zip = new ByteArrayOutputStream();
		ZipOutputStream out = new ZipOutputStream(zip);
		out.putNextEntry(new ZipEntry("lib/new.jar"));
		out.write("NEW".getBytes());
		out.close();
		Map<String, byte[]> files = new HashMap<String, byte[]>();
		// The handler reads the map on every request, so the manifest added after the server
		// starts is served too.
		files.put("/dist/u.zip", zip.toByteArray());
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			byte[] body = files.get(ex.getRequestURI().getPath());
			// A path not in the map gets 404 with length -1, meaning no body.
			ex.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
			if (body != null)
				ex.getResponseBody().write(body);
			ex.close();
		});
		server.start();
		// Port 0 let the system pick a free port, which is read back here.
		String base = "http://127.0.0.1:" + server.getAddress().getPort();
		String before = ConfigurationManager.getInstance().getUpdatesServer();
		// Manifest for version 99.0: one archive dist whose source is base/dist, holding u.zip
		// with the zip's SHA-256.
		files.put("/manifest.xml", ("<updates version=\"99.0\"><dist type=\"archive\" source=\"" + base + "/dist\">"
				+ "<file name=\"u.zip\" checksum=\"" + hex("SHA-256", zip.toByteArray()) + "\"/></dist></updates>").getBytes());
		try {
			ConfigurationManager.getInstance().setProperty("sys.updatesServer", base + "/manifest.xml");
			UpdateChecker checker = new UpdateChecker();
			checker.directory.mkdirs();
			BannerDownloader downloader = new BannerDownloader();
			File manifest = new File(checker.directory, "manifest.xml");
			// Downloading from checker.baseUrl must yield the manifest served above; parsing fails
			// otherwise.
			downloader.download(manifest.getPath(), checker.baseUrl);
			Document doc = new UpdateManifest(manifest.getPath()).getDocument();
			Node dist = doc.getElementsByTagName("dist").item(0);
			// For an archive dist, this gives one entry whose fileName, baseUrl and checksum drive
			// the next steps.
			List entries = UpdateChecker.collectEntries(checker, dist, dist.getAttributes(), base + "/dist", UpdateType.ARCHIVE);
			assertEquals(1, entries.size());
			UpdateEntry entry = (UpdateEntry) entries.get(0);
			File archive = new File(checker.directory, entry.fileName);
			downloader.download(archive.getPath(), entry.baseUrl + "/" + entry.fileName);
			// The checksum has 64 hex digits, so it is checked as SHA-256.
			assertTrue(new ChecksumVerifier().verify(archive.getPath(), entry.checksum));
			File unpacked = new File(checker.directory, "dist");
			new ArchiveExtractor().extract(unpacked.getPath(), archive.getPath());
			assertEquals("NEW", new String(Files.readAllBytes(new File(unpacked, "lib/new.jar").toPath())));
			UpdateChecker.applyUpdates(checker, doc);
			// applyUpdates writes the manifest version and a newline to updates-pending.
			assertEquals("99.0\n", new String(Files.readAllBytes(new File(checker.directory, "updates-pending").toPath())));
		} finally {
			// A setting that was unset comes back as "", since setProperty gets a string.
			ConfigurationManager.getInstance().setProperty("sys.updatesServer", before == null ? "" : before);
			server.stop(0);
			drarania.ProgramHarness.deleteTree(new File(Environment.getAppDataPath(), "updates"));
		}
	}

	@Test
	void checksumIsCheckedWithTheAlgorithmItsLengthNames(@TempDir File dir) throws Exception {
		File f = new File(dir, "f");
		Files.write(f.toPath(), "data".getBytes());
		ChecksumVerifier v = new ChecksumVerifier();
		// 32 digits are checked as MD5, and uppercase is accepted; 40 digits as SHA-1. A SHA-256
		// of other data fails, and so does a null checksum.
		assertTrue(v.verify(f.getPath(), hex("MD5", "data".getBytes()).toUpperCase()));
		assertTrue(v.verify(f.getPath(), hex("SHA-1", "data".getBytes())));
		assertFalse(v.verify(f.getPath(), hex("SHA-256", "other".getBytes())), "a wrong checksum fails");
		assertFalse(v.verify(f.getPath(), null));
	}
}
