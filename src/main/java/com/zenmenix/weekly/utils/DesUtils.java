/*
 * Encrypts and decrypts strings with DES in ECB mode with PKCS5 padding, keying both from the
 * bytes of one fixed constant and carrying the ciphertext as Base64 text. decrypt reverses
 * encrypt. Both use the platform default charset and return an empty string when the cipher step
 * throws.
 */
package com.zenmenix.weekly.utils;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * 简单的加/解密方法
 */
public class DesUtils {

	private static final String DES_KEY = "CHANGEME";

	/**
	 * 加密
	 * 
	 * @param content 原始数据
	 * @return 返回加密后的数据
	 */
	public static String encrypt(String content) {
		SecretKeySpec key = new SecretKeySpec(DES_KEY.getBytes(), "DES");
		try {

			Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");

			cipher.init(Cipher.ENCRYPT_MODE, key);

			byte[] encrypted = cipher.doFinal(content.getBytes());

			// 通过Base64转码返回
			return Base64.encodeToString(encrypted, Base64.DEFAULT);

		} catch (Exception e) {
			e.printStackTrace();
		}

		return "";
	}

	/**
	 * 解密
	 * @param content content
	 * @return 返回解密后的数据
	 */
	public static String decrypt(String content) {
		// base64解码
		byte[] bytes = Base64.decode(content, Base64.DEFAULT);

		SecretKeySpec key = new SecretKeySpec(DES_KEY.getBytes(), "DES");
		try {
			Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, key);

			byte[] decrypted = cipher.doFinal(bytes);

			return new String(decrypted);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return "";
	}
}
