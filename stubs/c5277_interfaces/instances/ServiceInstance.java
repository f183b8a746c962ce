// Stand-in: the c5277 controller's Xiaomi Wi-Fi PnP service, device id to IP address.
package c5277_interfaces.instances;

import java.util.HashMap;

public class ServiceInstance extends HashMap<Long, String> {}
