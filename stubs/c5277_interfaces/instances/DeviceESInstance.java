// Stand-in: c5277 plug-in API.
package c5277_interfaces.instances;

import c5277_interfaces.DeviceInfo;
import c5277_interfaces.DeviceStorage;
import c5277_interfaces.LogHandler;
import c5277_interfaces.enums.ECommandType;
import c5277_interfaces.enums.ELogType;
import c5277_interfaces.enums.EProcResult;
import c5277_interfaces.events.Event;
import c5277_interfaces.interfaces.Interface;
import java.util.HashMap;

public abstract class DeviceESInstance {
	protected		String						version;
	protected		Interface					iface;
	protected		HashMap<Integer, String>	params;
	private final	LogHandler					logHandler;

	public DeviceESInstance(LogHandler _log, DeviceStorage _storage, long _timeDelta) {
		logHandler = _log;
	}

	protected void log(ELogType _type, Exception _ex) {
		logHandler.log(_type, _ex);
	}

	public abstract EProcResult init(Instance _parentGateway, Interface _iface, HashMap<Integer, String> _params);
	public abstract EProcResult inquire(HashMap<Integer, Object> _measures, HashMap<Integer, Event> _events);
	public abstract EProcResult exec(ECommandType _command, int _channelNum, byte[] _param);
	public abstract void shutdown();
	public abstract boolean touch();
	public abstract EProcResult info(DeviceInfo _info, boolean _uidAddressing);
}
