package drarania.resources.download;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Downloads a URL into a local file: the banner images and the updates.
 */
public final class BannerDownloader {

	private String path;

	private String url;

	public BannerDownloader() {
	}

	public BannerDownloader(String path, String url) {
		this.path = path;
		this.url = url;
	}

	public final void download() throws IOException {
		download(path, url);
	}

	/**
	 * Saves the resource at the URL to the path. A failed download leaves no file behind.
	 */
	public final void download(String path, String url) throws IOException {
		File file = new File(path);
		InputStream in = null;
		OutputStream out = null;
		boolean done = false;
		try {
			in = new URL(url).openStream();
			out = new FileOutputStream(file);
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
			done = true;
		} finally {
			if (in != null) {
				in.close();
			}
			if (out != null) {
				out.close();
				if (!done) {
					file.delete();
				}
			}
		}
	}
}
