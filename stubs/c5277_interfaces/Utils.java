// Stand-in: c5277 plug-in API.
package c5277_interfaces;

import java.util.HexFormat;

public class Utils {
	public static byte[] parseHexBinary(String _hex) {
		return HexFormat.of().parseHex(_hex);
	}
}
