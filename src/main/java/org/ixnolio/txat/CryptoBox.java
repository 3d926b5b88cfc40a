/*
 * Provides AES-GCM encryption helpers. encrypt returns a fresh 12-byte IV followed by the
 * ciphertext and its 128-bit tag, and decrypt expects exactly that layout. generateKey makes the
 * 256-bit AES key that both methods take.
 */
package org.ixnolio.txat;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

public class CryptoBox {

	/**
	 * Splits the input into the IV (first 12 bytes) and the ciphertext with its tag (the rest).
	 * Input shorter than 12 bytes makes buffer.get throw BufferUnderflowException. A wrong key or
	 * altered bytes make doFinal throw AEADBadTagException, a subclass of BadPaddingException.
	 */
	public static String decrypt(byte[] encrypted, SecretKey key) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
		ByteBuffer buffer = ByteBuffer.wrap(encrypted);
		byte[] iv = new byte[12];
		buffer.get(iv);
		byte[] ciphertext = new byte[buffer.remaining()];
		buffer.get(ciphertext);
		Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
		cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, iv));
		byte[] plainText = cipher.doFinal(ciphertext);
		return new String(plainText, StandardCharsets.UTF_8);
	}

	/**
	 * Uses a new random IV on every call, so encrypting the same text twice gives different
	 * output. For example, 5 bytes of UTF-8 text give 12 + 5 + 16 = 33 bytes.
	 */
	public static byte[] encrypt(String plainText, SecretKey key) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
		Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
		byte[] iv = new byte[12];
		new SecureRandom().nextBytes(iv);
		cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(128, iv));
		byte[] ciphertext = cipher.doFinal(plainText.getBytes(StandardCharsets.UTF_8));
		ByteBuffer byteBuffer = ByteBuffer.allocate(iv.length + ciphertext.length);
		byteBuffer.put(iv);
		byteBuffer.put(ciphertext);
		return byteBuffer.array();
	}

	/**
	 * Produces a 256-bit AES key from the default provider's KeyGenerator.
	 */
	public static SecretKey generateKey() throws NoSuchAlgorithmException {
		KeyGenerator keyGen = KeyGenerator.getInstance("AES");
		keyGen.init(256);
		return keyGen.generateKey();
	}

}
