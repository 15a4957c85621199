/*
 * Two helpers: encryption of a file with AES-128 in CBC mode, keyed from a setting, and a hex
 * encoding of names.
 */
package unnamed;

import com.cs.core.AppProperties;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CryptoUtils {
	/**
	 * AES/CBC with a key made from the "crypto.key" setting; the target starts with the random IV.
	 */
	public static void encryptFile(String source, String target) throws IOException, GeneralSecurityException {
		String key = AppProperties.get("crypto.key");
		if (key == null)
			throw new GeneralSecurityException("crypto.key is not set");
		// A fresh random IV for each file; it is written in the clear ahead of the ciphertext, so
		// a reader takes the first 16 bytes as the IV.
		byte[] iv = new byte[16];
		new SecureRandom().nextBytes(iv);
		// The key is the first 16 bytes of the SHA-256 of the setting's UTF-8 bytes, which makes
		// AES-128; the same setting always gives the same key.
		byte[] keyBytes = Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8)), 16);
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(keyBytes, "AES"), new IvParameterSpec(iv));
		try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(target)) {
			out.write(iv);
			// Closing this stream writes the final padded block before the file is closed.
			try (OutputStream encrypted = new CipherOutputStream(out, cipher)) {
				in.transferTo(encrypted);
			}
		}
	}

	/**
	 * The hex of the name's UTF-8 bytes, safe in a file name.
	 */
	public static String encodeName(String name) {
		StringBuilder hex = new StringBuilder();
		for (byte b : name.getBytes(StandardCharsets.UTF_8))
			hex.append(String.format("%02x", b));
		return hex.toString();
	}
}
