// Stand-in: c5277 plug-in API.
package c5277_interfaces.enums;

public enum EMeasureType {
	CNTR_PORT, BRIGHT, IP_ADDRESS;

	public int getId() {
		return ordinal();
	}
}
