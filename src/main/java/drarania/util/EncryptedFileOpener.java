package drarania.util;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Reads and writes files encrypted with a key named by the caller. The AES key is derived from
 * the key name with PBKDF2 (HmacSHA256); a file is the 16-byte IV followed by the
 * AES/CBC/PKCS5Padding cipher text.
 */
public class EncryptedFileOpener {
	private static final byte[] SALT = "drarania.efo".getBytes(StandardCharsets.US_ASCII);
	private static final int ITERATIONS = 10000;
	private static final int IV_LENGTH = 16;

	private final String keyName;
	private final SecretKeyFactory factory;

	public EncryptedFileOpener(String keyName) throws NoSuchAlgorithmException {
		this.keyName = keyName;
		this.factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256");
	}

	private SecretKeySpec key() throws InvalidKeySpecException {
		PBEKeySpec spec = new PBEKeySpec(keyName.toCharArray(), SALT, ITERATIONS, 128);
		return new SecretKeySpec(factory.generateSecret(spec).getEncoded(), "AES");
	}

	/** Decrypts the whole file and gives a reader over its text (UTF-8). */
	public BufferedReader open(File file) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			decrypt(new FileInputStream(file), out);
		} catch (GeneralSecurityException e) {
			throw new IOException("Could not decrypt " + file, e);
		}
		return new BufferedReader(new InputStreamReader(
				new ByteArrayInputStream(out.toByteArray()), StandardCharsets.UTF_8));
	}

	/** Writes the IV and the cipher text of all of in to out; closes both streams. */
	public void encrypt(InputStream in, OutputStream out)
			throws IOException, InvalidKeyException, InvalidKeySpecException, NoSuchAlgorithmException,
			NoSuchPaddingException, BadPaddingException, IllegalBlockSizeException {
		try {
			byte[] iv = new byte[IV_LENGTH];
			new SecureRandom().nextBytes(iv);
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			try {
				cipher.init(Cipher.ENCRYPT_MODE, key(), new IvParameterSpec(iv));
			} catch (InvalidAlgorithmParameterException e) {
				throw new InvalidKeyException(e);
			}
			out.write(iv);
			out.write(cipher.doFinal(in.readAllBytes()));
		} finally {
			in.close();
			out.close();
		}
	}

	/** Reads the IV and cipher text from in and writes the plain text to out; closes both streams. */
	public void decrypt(InputStream in, OutputStream out)
			throws IOException, InvalidAlgorithmParameterException, InvalidKeyException,
			InvalidKeySpecException, NoSuchAlgorithmException, NoSuchPaddingException,
			BadPaddingException, IllegalBlockSizeException {
		try {
			byte[] iv = in.readNBytes(IV_LENGTH);
			if (iv.length != IV_LENGTH) {
				throw new IOException("Encrypted data too short");
			}
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, key(), new IvParameterSpec(iv));
			out.write(cipher.doFinal(in.readAllBytes()));
		} finally {
			in.close();
			out.close();
		}
	}

	/** Decrypts the file at path in into a new plain file at path out. */
	public void decryptFile(String in, String out)
			throws IOException, InvalidAlgorithmParameterException, InvalidKeyException,
			InvalidKeySpecException, NoSuchAlgorithmException, NoSuchPaddingException,
			BadPaddingException, IllegalBlockSizeException {
		decrypt(new FileInputStream(in), new FileOutputStream(out));
	}
}
