// Stand-in: c5277 plug-in API.
package c5277_interfaces.instances;

import java.util.HashMap;
import java.util.LinkedList;

public class ControllerInstance extends Instance {
	private final	HashMap<Integer, LinkedList<ServiceInstance>>	services	= new HashMap<>();

	public LinkedList<ServiceInstance> getServiceInstances(int _vendor, int _service) {
		return services.computeIfAbsent((_vendor << 16) | _service, k -> new LinkedList<>());
	}
}
