/*
 * Drives a Wi-Fi LED bulb found through a parent controller's service lookup. init reads the
 * device id and token from the parameters, then starts a timer that polls the bulb's power and
 * brightness over a separate interface instance. The timer thread stores the polled values in
 * shared fields and sets inquireSuccess and isChanged, which inquire and touch read on the
 * caller's side. exec builds a JSON command and sends it over the main interface using the same
 * exchange: a hello packet first, whose reply gives the timestamp, then a request built with the
 * token. Both paths call connect first, which resolves the IP address.
 */
package root;

import c5277_interfaces.DeviceInfo;
import c5277_interfaces.DeviceStorage;
import c5277_interfaces.LogHandler;
import c5277_interfaces.Packet;
import c5277_interfaces.Utils;
import c5277_interfaces.enums.ECommandType;
import c5277_interfaces.enums.ELogType;
import c5277_interfaces.enums.EMeasureType;
import c5277_interfaces.enums.EParamType;
import c5277_interfaces.enums.EProcResult;
import c5277_interfaces.events.Event;
import c5277_interfaces.instances.ControllerInstance;
import c5277_interfaces.instances.DeviceESInstance;
import c5277_interfaces.instances.Instance;
import c5277_interfaces.instances.ServiceInstance;
import c5277_interfaces.interfaces.Interface;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

import ru.p5277.cip.xiaomi.MiData;
import ru.p5277.cip.xiaomi.MiHelloPacket;
import ru.p5277.cip.xiaomi.MiPacket;
import ru.pp.w5277c.json.JObject;

public class x000ex0002_xiaomi_led_smart_bulb extends DeviceESInstance {
	/**
	 * exec returns UNSUPPORTED for any command outside this list before it does any network work.
	 */
	private static final ECommandType	SUPPORTED_CMDS[] = {
																		ECommandType.TURN_OFF, ECommandType.TURN_ON,
																		ECommandType.SWITCH,
																		ECommandType.SET_POWER,
																		ECommandType.INC_POWER, ECommandType.DEC_POWER};

	private static final int	XIAOMI_VENDOR					= 0x000e;
	private static final int	XIAOMI_WIFI_PNP_SERVICE			= 0x0001;
 	/**
 	 * TIMEOUT is the reply wait passed to every communicate call; INQUIRE_PERIOD is both the poll
 	 * interval in milliseconds and the lock duration.
 	 */
 	private static final int	TIMEOUT							= 500;
	private static final int	INQUIRE_PERIOD					= 1000;

	/**
	 * Null until a UID parameter is given or the first hello reply supplies one; connect uses it
	 * to look up the address.
	 */
	private Long                deviceId			= null;
	private byte[]				token;
	private ControllerInstance	ci;
	private Timer				inquireTimer;
	/**
	 * Last polled power state and brightness, written by the timer thread and read by inquire and
	 * by exec's SWITCH, INC_POWER and DEC_POWER.
	 */
	private boolean				channelState;
	private int					bright;

	/**
	 * Address used by the last connect call, or an empty string when none was found; reported as
	 * the IP measure.
	 */
	private String				addr;
	/**
	 * True only while the latest poll cycle got a complete reply; atomic because the timer thread
	 * writes it.
	 */
	private AtomicBoolean		inquireSuccess		= new AtomicBoolean(false);
	private boolean				isChanged			= false;
	/**
	 * Made by iface.createInstance() so that polling does not reuse the command interface.
	 */
	private Interface			inquireIface;

	public x000ex0002_xiaomi_led_smart_bulb(LogHandler _log, DeviceStorage _storage, long _timeDelta) {
		super(_log, _storage, _timeDelta);
		version = "0.1.0";
	}

	/**
	 * Rejects any parent that is not a ControllerInstance. The UID is parsed as hex, so "1a2b"
	 * becomes 6699. Any exception during parsing leaves the result INVALID_DATA, and then no timer
	 * is started.
	 */
	@Override
	public EProcResult init(Instance _parentGateway, Interface _iface, HashMap<Integer, String> _params) {
		EProcResult	result = EProcResult.INVALID_DATA;
		iface = _iface;
		params = _params;
		if(!(_parentGateway instanceof ControllerInstance)) {
			return EProcResult.REJECTED;
		}
		ci = (ControllerInstance)_parentGateway;

		try {
			String				uid = _params.get(EParamType.UID.getId());

			if(null != uid && !uid.trim().isEmpty()) {
				deviceId = Long.parseLong(uid, 16);
			}

			token = Utils.parseHexBinary(_params.get(EParamType.TOKEN.getId()));
			inquireIface = _iface.createInstance();
			result = EProcResult.OK;
		}
		catch(Exception ex) {
		}

		if(EProcResult.OK == result) {
			inquireTimer = new Timer();
			// The first poll runs at once (delay 0) and then every INQUIRE_PERIOD on the Timer's
			// single background thread.
			inquireTimer.schedule(new TimerTask() {
				@Override
				public void run() {
				    if(EProcResult.OK == connect(inquireIface)) {
						try {
							Packet			reqvPacket,packet;

							// The hello reply gives the device timestamp, and the next request
							// must carry it plus one; for example, 1000 becomes 1001.
							reqvPacket = new MiHelloPacket();
							iface.lock(INQUIRE_PERIOD);
							packet = inquireIface.communicate(reqvPacket, 0x0020, TIMEOUT, false);
							iface.unlock();
							if(EProcResult.OK == packet.getResult()) {
								MiPacket		respPacket = new MiPacket(null, packet);
								long			timestamp = respPacket.getTimestamp();

								if(null == deviceId) {
									deviceId = respPacket.getDeviceId();
								}

								// The request id is the current milliseconds masked to 31 bits, so
								// it is never negative.
								StringBuilder	data = new StringBuilder("{\"id\": " + Long.toString(System.currentTimeMillis() & 0x7FFFFFFF));

								data.append(",\"method\":\"get_prop\",\"params\": [\"power\", \"bright\"]}");
								MiData	midata = new MiData(token, data.toString().getBytes("ASCII"));

								reqvPacket = new MiPacket(deviceId, timestamp + 0x0001, token, midata);
								iface.lock(INQUIRE_PERIOD);
								packet = inquireIface.communicate(reqvPacket, 0x0080, TIMEOUT, false);
								iface.unlock();
								// The property request counts as answered only on PARTIAL, while
								// the hello exchange needs OK.
								if(EProcResult.PARTIAL == packet.getResult()) {
									respPacket = new MiPacket(token, packet);
									if(null != respPacket.getMidata()) {
										BufferedReader	br = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(respPacket.getMidata().getData())));
										JObject			jObj = new JObject(br);
										br.close();

										// The "result" array is read in request order: item 0 is
										// power, compared to "on", and item 1 is brightness as
										// integer text. A missing or malformed item throws, and
										// the catch clears inquireSuccess.
										boolean	_channelState = jObj.get("result").getItems().get(0).getValue().equalsIgnoreCase("on");
										int		_bright = Integer.parseInt(jObj.get("result").getItems().get(1).getValue());


										// The !inquireSuccess term makes the first success after a
										// failure always set the change flag, even when the values
										// are unchanged.
										if(	_channelState != channelState ||
											_bright != bright ||
											!inquireSuccess.get()
										) {
											channelState = _channelState;
											bright = _bright;
											isChanged = true;
										}

										inquireSuccess.set(true);
									}
									else {
										inquireSuccess.set(false);
									}
								}
								else {
									inquireSuccess.set(false);
								}
							}
							else {
								inquireSuccess.set(false);
							}
						}
						catch(Exception ex) {
							inquireSuccess.set(false);
						}
						// Reached after every cycle whose connect succeeded, whatever the exchange
						// returned.
						inquireIface.disconnect();
				    }
				    else {
						inquireSuccess.set(false);
				    }
				}
			}, 0l, INQUIRE_PERIOD);
		}
		return result;
	}

	@Override
	public EProcResult inquire(HashMap<Integer, Object> _measures, HashMap<Integer, Event> _events) {
		// Reading clears the change flag, so touch returns false until the next poll finds a
		// difference.
		isChanged = false;
		if(inquireSuccess.get()) {
			// The state and brightness keys carry the 0x01000000 prefix; the address key has none.
			_measures.put(0x01000000 | EMeasureType.CNTR_PORT.getId(), channelState);
			_measures.put(0x01000000 | EMeasureType.BRIGHT.getId(), bright);
			_measures.put(0x00000000 | EMeasureType.IP_ADDRESS.getId(), addr);
			return EProcResult.OK;
		}
		return EProcResult.INVALID_DATA;
	}

	@Override
	public synchronized EProcResult exec(ECommandType _command, int _channelNum, byte[] _param) {
		try {
			// Channels above 3 are rejected. Only channel 1 builds a command; any other channel
			// passes only SET_POWER.
			if(3 < _channelNum) {
				return EProcResult.UNSUPPORTED;
			}

			if(!Arrays.asList(SUPPORTED_CMDS).contains(_command)) {
				return EProcResult.UNSUPPORTED;
			}

			if(	ECommandType.SET_POWER == _command ||
				ECommandType.INC_POWER == _command ||
				ECommandType.DEC_POWER == _command
			) {
				// Any brightness command first runs a nested TURN_ON on channel 1, and its result
				// is ignored. The nested call works because synchronized locks are reentrant.
				exec(ECommandType.TURN_ON, 1, null);
			}

			// Steps from the last polled brightness, so two quick INC_POWER calls before the next
			// poll both send the same value.
			int						_bright = bright;
			StringBuilder			data = new StringBuilder("{\"id\": " + Long.toString(System.currentTimeMillis() & 0x7FFFFFFF));

			if(1 == _channelNum) {
				if(ECommandType.TURN_OFF == _command) {
					data.append(", \"method\": \"set_power\", \"params\": [\"off\"]}");
				}
				else if(ECommandType.TURN_ON == _command) {
					data.append(", \"method\": \"set_power\", \"params\": [\"on\"]}");
				}
				else if(ECommandType.SWITCH == _command) {
					if(channelState){
						data.append(", \"method\": \"set_power\", \"params\": [\"off\"]}");
					}
					else {
						data.append(", \"method\": \"set_power\", \"params\": [\"on\"]}");
					}
				}
				else if(ECommandType.SET_POWER == _command) {
					// The parameter is decimal text, trimmed and parsed again, so " 40 " sends 40.
					// Non-numeric text throws and returns FAULT.
					data.append(", \"method\": \"set_bright\", \"params\": [" + Integer.toString(Integer.parseInt(new String(_param, "UTF-8").trim())) + "]}");
				}
				else if(ECommandType.INC_POWER == _command) {
					// Examples: 1 becomes 5, 50 becomes 55, 93 becomes 98, and 95 or more becomes
					// 100.
					if(_bright < 95) {
						if(1 == _bright) {
							_bright = 5;
						}
						else {
							_bright += 5;
						}
					}
					else {
						_bright = 100;
					}
					data.append(", \"method\": \"set_bright\", \"params\": [" + Integer.toString(_bright) + "]}");
				}
				else if(ECommandType.DEC_POWER == _command) {
					// Examples: 7 becomes 2, 5 or less becomes 1. The floor is 1.
					if(_bright > 5) {
						_bright -= 5;
					}
					else {
						_bright = 1;
					}
					data.append(", \"method\": \"set_bright\", \"params\": [" + Integer.toString(_bright) + "]}");
				}
				else {
					return EProcResult.UNSUPPORTED;
				}
			}
			else {
				if(ECommandType.SET_POWER != _command) {
					return EProcResult.UNSUPPORTED;
				}
			}

		    if(EProcResult.OK == connect(iface)) {
				try {
					Packet			reqvPacket,packet;

					reqvPacket = new MiHelloPacket();
					iface.lock(INQUIRE_PERIOD);
					packet = iface.communicate(reqvPacket, 0x0020, TIMEOUT, false);
					iface.unlock();
					if(EProcResult.OK == packet.getResult()) {
						MiPacket		respPacket = new MiPacket(null, packet);
						long			timestamp = respPacket.getTimestamp();

						if(null == deviceId) {
							deviceId = respPacket.getDeviceId();
						}

						MiData	midata = new MiData(token, data.toString().getBytes("ASCII"));

						reqvPacket = new MiPacket(deviceId, timestamp + 0x0001, token, midata);
						iface.lock(INQUIRE_PERIOD);
						packet = iface.communicate(reqvPacket, 0x0080, TIMEOUT, false);
						iface.unlock();
						// PARTIAL maps to OK and any other reply to INVALID_DATA. A failed hello
						// falls through to disconnect and then BAD_CONNECTION.
						if(EProcResult.PARTIAL == packet.getResult()) {
							return EProcResult.OK;
						}
						return EProcResult.INVALID_DATA;
					}
				}
				catch(Exception ex) {
					log(ELogType.ERR, ex);
				}
				iface.disconnect();
			}
 		}
		catch(Exception ex) {
			log(ELogType.ERR, ex);
			return EProcResult.FAULT;
		}
		return EProcResult.BAD_CONNECTION;
	}

	/**
	 * On every call, an address from the first matching service instance overwrites the
	 * interface's IP_ADDR parameter. When the lookup gives nothing, the value already stored is
	 * used. With no address at all, addr is cleared and BAD_CONNECTION is returned without
	 * connecting.
	 */
	EProcResult connect(Interface _iface) {
		if(null != ci) {
			LinkedList<ServiceInstance>		serviceInstances = ci.getServiceInstances(XIAOMI_VENDOR, XIAOMI_WIFI_PNP_SERVICE);

			if(null != serviceInstances && !serviceInstances.isEmpty()) {
				ServiceInstance		si = serviceInstances.getFirst();
				String				addr = si.get(deviceId);

				if(null != addr) {
					_iface.getParams().put(EParamType.IP_ADDR.getId(), addr);
				}
			}
		}

		if(	null != _iface.getParams().get(EParamType.IP_ADDR.getId()) &&
			!_iface.getParams().get(EParamType.IP_ADDR.getId()).isEmpty()
		) {
			addr = _iface.getParams().get(EParamType.IP_ADDR.getId());
			return _iface.connect(null);
		}

		addr = "";
		return EProcResult.BAD_CONNECTION;
	}

	@Override
	public void shutdown() {
		if(null != inquireTimer) {
			try {inquireTimer.cancel();} catch(Exception ex) {}
			inquireTimer = null;
		}
	}

	@Override
	public boolean touch() {
		return isChanged;
	}

	@Override
	public EProcResult info(DeviceInfo _info, boolean _uidAddressing) {
		throw new UnsupportedOperationException("Not supported yet.");
	}
}
