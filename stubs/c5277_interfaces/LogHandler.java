// Stand-in: c5277 plug-in API.
package c5277_interfaces;

import c5277_interfaces.enums.ELogType;

public class LogHandler {
	public void log(ELogType _type, Exception _ex) {
		System.err.println(_type + ": " + _ex);
	}
}
