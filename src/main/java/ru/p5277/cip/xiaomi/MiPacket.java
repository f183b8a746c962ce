/*
 * Builds and parses miIO datagrams around MiData. Building encrypts the payload and writes the
 * 32-byte header with the token in the checksum field. It then replaces that field with the MD5 of
 * the whole packet. Parsing reads the length field and decrypts the bytes between the header and
 * that length.
 */
package ru.p5277.cip.xiaomi;

import c5277_interfaces.Packet;
import c5277_interfaces.enums.EProcResult;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import javax.crypto.Cipher;

// A miIO packet: a header (0x2131, length, 0, device id, stamp, MD5 checksum) and an encrypted payload.
public class MiPacket extends Packet {
	private static final int	HEADER_SIZE	= 0x20;

	private	MiData	midata;

	public MiPacket(Long _deviceId, long _stamp, byte[] _token, MiData _data) throws GeneralSecurityException {
		super(build(_deviceId, _stamp, _token, _data), EProcResult.OK);
	}

	public MiPacket(byte[] _token, Packet _received) throws GeneralSecurityException {
		super(_received.getData(), _received.getResult());
		// The length is read unsigned. Decryption stops at it, so extra bytes left in a larger
		// receive buffer are ignored.
		int	length = ByteBuffer.wrap(getData()).getShort(2) & 0xFFFF;

		// A packet that is only the 32-byte header, or a null token, leaves midata null.
		if(null != _token && HEADER_SIZE < length) {
			midata = new MiData(_token, MiData.crypt(Cipher.DECRYPT_MODE, _token, Arrays.copyOfRange(getData(), HEADER_SIZE, length)));
		}
	}

	private static byte[] build(Long _deviceId, long _stamp, byte[] _token, MiData _data) throws GeneralSecurityException {
		byte[]	payload = null == _data ? new byte[0] : _data.encrypt();
		byte[]	result = ByteBuffer.allocate(HEADER_SIZE + payload.length).putShort((short)0x2131).putShort((short)(HEADER_SIZE + payload.length))
								.putInt(0).putInt(_deviceId.intValue()).putInt((int)_stamp).put(_token).put(payload).array();

		System.arraycopy(MiData.md5(result), 0, result, 16, 16);
		return result;
	}

	public long getDeviceId() {
		return ByteBuffer.wrap(getData()).getInt(8) & 0xFFFFFFFFL;
	}

	public long getTimestamp() {
		return ByteBuffer.wrap(getData()).getInt(12) & 0xFFFFFFFFL;
	}

	public MiData getMidata() {
		return midata;
	}
}
