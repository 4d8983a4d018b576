/*
 * Signs a string with SHA1withRSA using a Base64-encoded PKCS#8 private key, and returns the
 * signature Base64-encoded.
 */
package com.zenmenix.weekly.utils;

import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;

public class RsaSigner {

	private static final String KEY_ALGORITHM = "RSA";

	private static final String SIGNATURE_ALGORITHM = "SHA1WithRSA";

	public static String sign(String content, String privateKey) {
		try {
			PKCS8EncodedKeySpec priPKCS8 = new PKCS8EncodedKeySpec(
					Base64Utils.decode(privateKey));
			KeyFactory keyf = KeyFactory.getInstance(KEY_ALGORITHM);
			PrivateKey priKey = keyf.generatePrivate(priPKCS8);

			Signature signature = Signature
					.getInstance(SIGNATURE_ALGORITHM);

			signature.initSign(priKey);
			// The content is hashed as UTF-8 bytes, so a verifier must encode the same text the
			// same way.
			signature.update(content.getBytes(CHARSET));

			byte[] signed = signature.sign();

			return Base64Utils.encode(signed);
		} catch (Exception e) {
			// Any failure, such as a malformed key or null content, is printed, and the method
			// falls through to return null.
			e.printStackTrace();
		}

		return null;
	}

	private static final String CHARSET = "UTF-8";

}
