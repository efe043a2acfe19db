package com.quadavex.notebook.utils;

import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AESEncryptUtil {

    private static byte[] toKeyBytes(String key) {
        byte[] ky = new byte[24];
        if (key != null) {
            ky = key.getBytes();
        }
        return ky;
    }
    
	private static byte[] encrypt(String content, String key) {
		byte[] rslt = null;
		try {
			byte[] ky = toKeyBytes(key);
			SecretKeySpec sky = new SecretKeySpec(ky, "AES");
			// GCM with a fresh random IV per message: equal blocks encrypt differently and altered
			// cipher text fails to decrypt. The 12-byte IV is put in front of the cipher text.
			Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
			byte[] byteContent = content.getBytes("utf-8");
			byte[] iv = new byte[12];
			new SecureRandom().nextBytes(iv);
			cipher.init(Cipher.ENCRYPT_MODE, sky, new GCMParameterSpec(128, iv));
			byte[] sealed = cipher.doFinal(byteContent);
			rslt = new byte[iv.length + sealed.length];
			System.arraycopy(iv, 0, rslt, 0, iv.length);
			System.arraycopy(sealed, 0, rslt, iv.length, sealed.length);
		} catch (Exception e) {
		}
		return rslt;
	}

	private static byte[] decrypt(byte[] binCont, String key) {
		byte[] rslt = null;
		try {
			byte[] ky = toKeyBytes(key);
			SecretKeySpec sky = new SecretKeySpec(ky, "AES");
			Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
			cipher.init(Cipher.DECRYPT_MODE, sky, new GCMParameterSpec(128, binCont, 0, 12));
			rslt = cipher.doFinal(binCont, 12, binCont.length - 12);
		} catch (Exception e) {
		}
		return rslt;
	}

	private static String decryptFromHex(String hexStr) {
		String rstStr = null;
		if (hexStr != null) {
			byte[] binCont = null;
			if (hexStr.length() > 0) {
				binCont = new byte[hexStr.length() / 2];
				for (int n = 0; n < hexStr.length() / 2; n++) {
					binCont[n] = (byte) Integer.parseInt(hexStr.substring(
							n * 2, n * 2 + 1), 16);
					binCont[n] = (byte) (binCont[n] * 16 + Integer
							.parseInt(hexStr.substring(n * 2 + 1,
									n * 2 + 2), 16));
				}
			}
			byte[] decodedBin = decrypt(binCont, "YOUR_AES_KEY_16B");
			if (decodedBin != null) {
				rstStr = new String(decodedBin);
			}
		}
		return rstStr;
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
