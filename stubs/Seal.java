// Stand-in for the vendor's packaging step: encrypts the client-side files it ships in the app data
// folder (servers.conf.spf, default.ca/crt/key.spf) with the product's own EncryptedFileOpener.
// Usage: java -cp target/classes stubs/Seal.java KEY_NAME PLAIN_FILE ENCRYPTED_FILE [PLAIN ENCRYPTED ...]
import java.io.FileInputStream;
import java.io.FileOutputStream;

import drarania.util.EncryptedFileOpener;

public class Seal {
	public static void main(String[] args) throws Exception {
		EncryptedFileOpener opener = new EncryptedFileOpener(args[0]);
		for (int i = 1; i + 1 < args.length; i += 2) {
			opener.encrypt(new FileInputStream(args[i]), new FileOutputStream(args[i + 1]));
		}
	}
}
