/*
 * Turns strings into Base64 ciphertext and back with PBEWithMD5AndDES. The key is derived from the
 * caller's password, and the salt and iteration count are fixed per device. decrypt only reverses
 * encrypt when it gets the same password on a device with the same ANDROID_ID. Both methods
 * rebuild the key and cipher on every call and read the application context, so that context must
 * already be available.
 */
package com.belsaro.synthesis.auth;

import android.provider.Settings;
import android.util.Base64;

import com.belsaro.synthesis.SynthesisApplication;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

/**
 * This class consists exclusively of static methods used for encrypting and decrypting
 * strings using a PBE salted with the device's android id
 */
public class PbeCipher {

	/**
	 * Encrypt a string with a PBE using the device's android id as a salt
	 * @param data Data to encrypt
	 * @param password Password to use as part of PBE
	 * @return Encrypted data
	 */
	public static String encrypt(String data, char[] password) {
		// Null data is treated as empty, so it encrypts to a single padding block and decrypts
		// back to "" rather than null. Any failure from encoding, key derivation or the cipher is
		// rethrown unchecked.
		try {
			byte[] dataBytes = {};
			if (data != null) {
				dataBytes = data.getBytes("utf-8");
			}
			PBEKeySpec keySpec = new PBEKeySpec(password);
			SecretKeyFactory keyFac = javax.crypto.SecretKeyFactory.getInstance("PBEWithMD5AndDES");
			SecretKey key = keyFac.generateSecret(keySpec);
			Cipher pbeCipher = Cipher.getInstance("PBEWithMD5AndDES");
			// The salt is the UTF-8 bytes of the ANDROID_ID string, used with 20 iterations.
			// decrypt must use exactly the same pair, which is why it repeats this line.
			PBEParameterSpec pbeParams = new PBEParameterSpec(Settings.Secure.getString(SynthesisApplication.getAppContext().getContentResolver(), Settings.Secure.ANDROID_ID).getBytes("utf-8"), 20);
			pbeCipher.init(Cipher.ENCRYPT_MODE, key, pbeParams);
			byte[] encryptedBytes = pbeCipher.doFinal(dataBytes);
			// NO_WRAP keeps the Base64 on one line. decrypt decodes with DEFAULT, which accepts
			// that form.
			return new String(Base64.encode(encryptedBytes, Base64.NO_WRAP), "utf-8");
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Decrypt data encrypted with PbeCipher.encrypt()
	 * @param encryptedData Data to decrypt
	 * @param password Password to use to decrypt
	 * @return Decrypted data
	 */
	public static String decrypt(String encryptedData, char[] password) {
		try {
			byte[] encryptedBytes = {};
			if (encryptedData != null) {
				// Text that is not valid Base64 makes decode throw IllegalArgumentException, which
				// surfaces as the RuntimeException below.
				encryptedBytes = Base64.decode(encryptedData, Base64.DEFAULT);
			}
			PBEKeySpec keySpec = new PBEKeySpec(password);
			SecretKeyFactory keyFac = javax.crypto.SecretKeyFactory.getInstance("PBEWithMD5AndDES");
			SecretKey key = keyFac.generateSecret(keySpec);
			Cipher pbeCipher = Cipher.getInstance("PBEWithMD5AndDES");
			PBEParameterSpec pbeParams = new PBEParameterSpec(Settings.Secure.getString(SynthesisApplication.getAppContext().getContentResolver(), Settings.Secure.ANDROID_ID).getBytes("utf-8"), 20);
			pbeCipher.init(Cipher.DECRYPT_MODE, key, pbeParams);
			// A different password or ANDROID_ID gives a different key, so doFinal either fails or
			// yields bytes that are not the original.
			byte[] decryptedBytes = pbeCipher.doFinal(encryptedBytes);
			return new String(decryptedBytes, "utf-8");
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
