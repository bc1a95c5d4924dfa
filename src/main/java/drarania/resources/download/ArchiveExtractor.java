/*
 * Unpacks each entry of a zip archive into a folder, creating folders as needed.
 */
package drarania.resources.download;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Extracts a zip archive into a folder.
 */
public final class ArchiveExtractor {

	public final void extract(String directory, String archive) throws IOException {
		// The base is made canonical so that entry paths are resolved against the real folder.
		File base = new File(directory).getCanonicalFile();
		ZipInputStream in = new ZipInputStream(new FileInputStream(archive));
		try {
			byte[] buffer = new byte[8192];
			ZipEntry entry;
			while ((entry = in.getNextEntry()) != null) {
				File target = new File(base, entry.getName()).getCanonicalFile();
				if (entry.isDirectory()) {
					target.mkdirs();
					continue;
				}
				// The parent folders are created here as well, because an archive can list a file
				// without listing its folder first.
				target.getParentFile().mkdirs();
				OutputStream out = new FileOutputStream(target);
				try {
					int n;
					// Reading stops at -1, which ZipInputStream returns at the end of the current
					// entry, not of the whole archive.
					while ((n = in.read(buffer)) != -1) {
						out.write(buffer, 0, n);
					}
				} finally {
					out.close();
				}
			}
		} finally {
			in.close();
		}
	}
}
