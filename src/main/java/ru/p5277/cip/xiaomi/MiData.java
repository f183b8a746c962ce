/*
 * Keeps a payload with its device token and runs the AES transform in either direction. MiPacket
 * builds outgoing payloads through encrypt, decrypts received ones through crypt, and reuses md5
 * for its header checksum.
 */
package ru.p5277.cip.xiaomi;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

// A miIO payload: JSON, sent AES-128-CBC encrypted with key MD5(token) and IV MD5(key, token).
public class MiData {
	private final	byte[]	token;
	private final	byte[]	data;

	public MiData(byte[] _token, byte[] _data) {
		token = _token;
		data = _data;
	}

	public byte[] getData() {
		return data;
	}

	byte[] encrypt() throws GeneralSecurityException {
		return crypt(Cipher.ENCRYPT_MODE, token, data);
	}

	/**
	 * The key and IV come from the token alone, so a given token and data always give the same
	 * ciphertext. When decrypting, a length that is not a multiple of 16 throws.
	 */
	static byte[] crypt(int _mode, byte[] _token, byte[] _data) throws GeneralSecurityException {
		byte[]	key = md5(_token);
		Cipher	cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");

		cipher.init(_mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(md5(key, _token)));
		return cipher.doFinal(_data);
	}

	static byte[] md5(byte[]... _parts) throws GeneralSecurityException {
		MessageDigest	md = MessageDigest.getInstance("MD5");

		for(byte[] part : _parts) {
			md.update(part);
		}
		return md.digest();
	}
}
