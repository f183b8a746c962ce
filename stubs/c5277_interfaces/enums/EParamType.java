// Stand-in: c5277 plug-in API.
package c5277_interfaces.enums;

public enum EParamType {
	UID, TOKEN, IP_ADDR;

	public int getId() {
		return ordinal();
	}
}
