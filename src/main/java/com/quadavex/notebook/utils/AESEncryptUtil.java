/*
 * Encrypts strings with AES in GCM mode and decrypts hex text back to strings, with a main method
 * that runs a round trip. encrypt returns the 12-byte IV followed by the cipher text and tag. main
 * turns that result into upper-case hex, and decryptFromHex parses the hex, splits off the IV and
 * decrypts. Every exception inside encrypt or decrypt is caught and reported as a null result.
 */
package com.quadavex.notebook.utils;

import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AESEncryptUtil {

    /**
     * Uses the key string's bytes in the platform default charset; AES accepts only 16-, 24- or
     * 32-byte keys, so other lengths make cipher init throw and the callers return null.
     */
    private static byte[] toKeyBytes(String key) {
        byte[] keyBytes = new byte[24];
        if (key != null) {
            keyBytes = key.getBytes();
        }
        return keyBytes;
    }
    
	private static byte[] encrypt(String content, String key) {
		byte[] result = null;
		try {
			byte[] keyBytes = toKeyBytes(key);
			SecretKeySpec keySpec = new SecretKeySpec(keyBytes, "AES");
			// GCM with a fresh random IV per message: equal blocks encrypt differently and altered
			// cipher text fails to decrypt. The 12-byte IV is put in front of the cipher text.
			Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
			byte[] byteContent = content.getBytes("utf-8");
			byte[] iv = new byte[12];
			new SecureRandom().nextBytes(iv);
			// doFinal appends a 128-bit tag, so the sealed output is 16 bytes longer than the
			// input.
			cipher.init(Cipher.ENCRYPT_MODE, keySpec, new GCMParameterSpec(128, iv));
			byte[] sealed = cipher.doFinal(byteContent);
			// For the 25-byte test string this gives 12 + 25 + 16 = 53 bytes.
			result = new byte[iv.length + sealed.length];
			System.arraycopy(iv, 0, result, 0, iv.length);
			System.arraycopy(sealed, 0, result, iv.length, sealed.length);
		} catch (Exception e) {
		}
		return result;
	}

	private static byte[] decrypt(byte[] cipherBytes, String key) {
		byte[] result = null;
		try {
			byte[] keyBytes = toKeyBytes(key);
			SecretKeySpec keySpec = new SecretKeySpec(keyBytes, "AES");
			Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
			// The first 12 bytes are read as the IV; input shorter than that, or a failed tag
			// check, throws and yields null.
			cipher.init(Cipher.DECRYPT_MODE, keySpec, new GCMParameterSpec(128, cipherBytes, 0, 12));
			result = cipher.doFinal(cipherBytes, 12, cipherBytes.length - 12);
		} catch (Exception e) {
		}
		return result;
	}

	private static String decryptFromHex(String hexStr) {
		String plainText = null;
		if (hexStr != null) {
			byte[] cipherBytes = null;
			if (hexStr.length() > 0) {
				cipherBytes = new byte[hexStr.length() / 2];
				for (int n = 0; n < hexStr.length() / 2; n++) {
					// Each pair of hex digits is combined as high * 16 + low, and the cast wraps
					// values above 127 into negative bytes, so "FF" becomes -1. An odd trailing
					// digit is ignored.
					cipherBytes[n] = (byte) Integer.parseInt(hexStr.substring(
							n * 2, n * 2 + 1), 16);
					cipherBytes[n] = (byte) (cipherBytes[n] * 16 + Integer
							.parseInt(hexStr.substring(n * 2 + 1,
									n * 2 + 2), 16));
				}
			}
			// Empty input leaves cipherBytes null, which makes decrypt fail and return null.
			byte[] decodedBin = decrypt(cipherBytes, "YOUR_AES_KEY_16B");
			if (decodedBin != null) {
				// Decodes with the platform default charset, although encrypt encoded with UTF-8.
				plainText = new String(decodedBin);
			}
		}
		return plainText;
	}
	
    // 测试该工具类是否可用
	public static void main(String[] args) {
		String content = "hello abcdefggsdfasdfasdf";
		String encryptCode = null;
		byte[] encryptResult = encrypt(content, "YOUR_AES_KEY_16B");
		if(encryptResult == null) {
		    encryptCode = null;
		} else {
		    StringBuffer sb = new StringBuffer();
		    for(int i = 0; i < encryptResult.length; i++) {
                // Masking with 0xFF keeps negative bytes in 0 to 255, and the leading zero below
                // makes every byte exactly two characters, which decryptFromHex relies on.
                String hex = Integer.toHexString(encryptResult[i] & 0xFF);
                if(hex.length() == 1) {
                    hex = '0' + hex;
                }
                sb.append(hex.toUpperCase());
            }
		    encryptCode = sb.toString();
		}
		
		System.out.println("加密前：" + content);
        System.out.println("加密后:" + encryptCode);    
        String decryptResult = decryptFromHex(encryptCode);
        System.out.println("解密后：" + decryptResult);
	}
}
