// Stand-in: c5277 plug-in API.
package c5277_interfaces;

public class DeviceInfo {}
