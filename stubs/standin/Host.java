// Stand-in: the c5277 controller's part. Arguments: IP PORT TOKEN [COMMAND CHANNEL [VALUE]]
package standin;

import c5277_interfaces.LogHandler;
import c5277_interfaces.enums.ECommandType;
import c5277_interfaces.enums.EParamType;
import c5277_interfaces.instances.ControllerInstance;
import c5277_interfaces.interfaces.Interface;
import java.util.HashMap;
import root.x000ex0002_xiaomi_led_smart_bulb;

public class Host {
	public static void main(String[] _args) throws Exception {
		x000ex0002_xiaomi_led_smart_bulb	driver = new x000ex0002_xiaomi_led_smart_bulb(new LogHandler(), null, 0);
		Interface							iface = new Interface(Integer.parseInt(_args[1]));
		HashMap<Integer, String>			params = new HashMap<>();

		iface.getParams().put(EParamType.IP_ADDR.getId(), _args[0]);
		params.put(EParamType.TOKEN.getId(), _args[2]);
		System.out.println("init: " + driver.init(new ControllerInstance(), iface, params));
		inquire(driver);
		if(4 < _args.length) {
			System.out.println("exec: " + driver.exec(ECommandType.valueOf(_args[3]), Integer.parseInt(_args[4]), 5 < _args.length ? _args[5].getBytes() : null));
			inquire(driver);
		}
		driver.shutdown();
	}

	static void inquire(x000ex0002_xiaomi_led_smart_bulb _driver) throws InterruptedException {
		HashMap<Integer, Object>	measures = new HashMap<>();

		Thread.sleep(1500);
		System.out.println("inquire: " + _driver.inquire(measures, null) + " " + measures);
	}
}
