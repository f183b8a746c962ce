package ru.p5277.cip.xiaomi;

import c5277_interfaces.Packet;
import c5277_interfaces.enums.EProcResult;
import java.util.HexFormat;

// The miIO hello, which the device answers with its device id and stamp.
public class MiHelloPacket extends Packet {
	public MiHelloPacket() {
		// 32 bytes: magic 0x2131, length 0x0020, then 28 bytes of 0xff.
		super(HexFormat.of().parseHex("21310020" + "ff".repeat(28)), EProcResult.OK);
	}
}
