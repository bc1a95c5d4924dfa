package drarania.resources.download;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Checks a downloaded file against the hex checksum of the update manifest: MD5, SHA-1 or
 * SHA-256, told apart by the checksum's length.
 */
public final class ChecksumVerifier {

	public final boolean verify(String path, String checksum) throws IOException {
		if (checksum == null) {
			return false;
		}
		String algorithm = checksum.length() == 32 ? "MD5" : checksum.length() == 40 ? "SHA-1" : "SHA-256";
		MessageDigest digest;
		try {
			digest = MessageDigest.getInstance(algorithm);
		} catch (NoSuchAlgorithmException e) {
			throw new IOException(e);
		}
		InputStream in = new FileInputStream(path);
		try {
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) != -1) {
				digest.update(buffer, 0, n);
			}
		} finally {
			in.close();
		}
		StringBuilder hex = new StringBuilder();
		for (byte b : digest.digest()) {
			hex.append(String.format("%02x", b & 0xff));
		}
		return hex.toString().equalsIgnoreCase(checksum.trim());
	}
}
