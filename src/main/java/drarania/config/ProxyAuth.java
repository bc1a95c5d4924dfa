/*
 * Stores proxy credentials as an encrypted two-line file, username then password, in the
 * application home directory. save writes the lines through an EncryptedFileOpener, and load
 * decrypts them back into a new instance's public fields. exportToTempFile writes the decrypted
 * content to a temporary file, and delete removes the stored file. Each operation builds its
 * cipher through createCipher, so all of them use the same key name and the same file path.
 */
package drarania.config;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.InvalidParameterSpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import drarania.Drarania;
import drarania.util.EncryptedFileOpener;

public final class ProxyAuth {

	public String username;
	public String password;
	
	private static String cache = null;
	
	private static File passwordFile() {
		return new File(Drarania.getHomeDir(),"pa.pwd");
	}
	
	private ProxyAuth(File toLoadFrom)
		throws InvalidAlgorithmParameterException,
			   InvalidKeyException,
			   NoSuchAlgorithmException,
			   InvalidKeySpecException,
			   BadPaddingException,
			   IllegalBlockSizeException,
			   NoSuchPaddingException {

		try {
			EncryptedFileOpener efo = createCipher();
			ByteArrayOutputStream bout = new ByteArrayOutputStream();
			efo.decrypt(new FileInputStream(toLoadFrom),bout);
			// new String uses the platform default charset, matching getBytes in save. On an
			// IOException, fields not yet read stay null, and a file with fewer lines leaves
			// password null because readLine returns null at the end.
			StringReader fr = new StringReader(new String(bout.toByteArray()));
			BufferedReader br = new BufferedReader(fr);
			username = br.readLine();
			password = br.readLine();
			br.close();
		}
		catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public static ProxyAuth load()
		throws InvalidAlgorithmParameterException,
		InvalidKeyException,
		NoSuchAlgorithmException,
		InvalidKeySpecException,
		BadPaddingException,
		IllegalBlockSizeException,
		NoSuchPaddingException {
		return new ProxyAuth(passwordFile());
	}
	
	public static void delete() {
		File f = passwordFile();
		f.delete();
	}
	
	public static void save(String username, String password)
		throws IOException,
		InvalidKeyException,
		NoSuchAlgorithmException,
		InvalidKeySpecException,
		InvalidParameterSpecException,
		BadPaddingException,
		IllegalBlockSizeException,
		NoSuchPaddingException {
		
		StringBuilder sb = new StringBuilder();
		// Each value ends with a newline so load can split the values back with readLine; a null
		// value is written as the text null.
		sb.append(username).append("\n");
		sb.append(password).append("\n");
		
		ByteArrayInputStream bin = new ByteArrayInputStream(sb.toString().getBytes());
		
		EncryptedFileOpener efo = createCipher();
		efo.encrypt(bin, new FileOutputStream(passwordFile()));
	}
	
	public static File exportToTempFile()
		throws IOException,
		InvalidAlgorithmParameterException,
		InvalidKeyException,
		NoSuchAlgorithmException,
		InvalidKeySpecException,
		BadPaddingException,
		IllegalBlockSizeException,
		NoSuchPaddingException {
		File in = passwordFile();
		File out = File.createTempFile("sfpa",".pxy");
		// The temporary copy holds the decrypted content and is removed only when the JVM exits
		// normally, so callers can reopen it until then.
		out.deleteOnExit();
		
		EncryptedFileOpener efo = createCipher();
		efo.decryptFile(in.getAbsolutePath(),out.getAbsolutePath());
		
		return out;
	}
	
	private static EncryptedFileOpener createCipher()
		throws NoSuchAlgorithmException
	{
		return new EncryptedFileOpener("PROXY_AUTH_KEY");
	}

}
