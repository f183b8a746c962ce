// Stand-in: c5277 plug-in API.
package c5277_interfaces.enums;

public enum EProcResult {OK, INVALID_DATA, REJECTED, PARTIAL, UNSUPPORTED, FAULT, BAD_CONNECTION}
