// Stand-in: a Xiaomi LED smart bulb on 127.0.0.1, answering miIO.
package standin;

import c5277_interfaces.Packet;
import c5277_interfaces.Utils;
import c5277_interfaces.enums.EProcResult;
import java.io.BufferedReader;
import java.io.StringReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import ru.p5277.cip.xiaomi.MiData;
import ru.p5277.cip.xiaomi.MiPacket;
import ru.pp.w5277c.json.JObject;

public class Bulb extends Thread {
	public final	DatagramSocket	socket;
	private final	byte[]			token;
	private final	long			deviceId;
	public volatile	boolean			power	= true;
	public volatile	int				bright	= 40;

	public Bulb(int _port, byte[] _token, long _deviceId) throws Exception {
		socket = new DatagramSocket(_port, InetAddress.getLoopbackAddress());
		token = _token;
		deviceId = _deviceId;
		start();
	}

	public static void main(String[] _args) throws Exception {
		new Bulb(Integer.parseInt(_args[0]), Utils.parseHexBinary(_args[1]), Long.parseLong(_args[2], 16));
	}

	@Override
	public void run() {
		byte[]	buffer = new byte[0x400];

		while(!socket.isClosed()) {
			try {
				DatagramPacket	request = new DatagramPacket(buffer, buffer.length);
				socket.receive(request);
				MiData			midata = new MiPacket(token, new Packet(buffer, EProcResult.OK)).getMidata();
				if(null != midata) {
					String	json = new String(midata.getData(), "UTF-8");
					System.out.println("bulb got: " + json);
					midata = new MiData(token, answer(new JObject(new BufferedReader(new StringReader(json)))).getBytes("UTF-8"));
				}
				byte[]			reply = new MiPacket(deviceId, System.currentTimeMillis() / 1000, token, midata).getData();
				socket.send(new DatagramPacket(reply, reply.length, request.getSocketAddress()));
			}
			catch(Exception ex) {
			}
		}
	}

	private String answer(JObject _command) {
		String	method = _command.get("method").getValue();
		String	result = "[\"ok\"]";

		if("get_prop".equals(method)) {
			result = "[\"" + (power ? "on" : "off") + "\"," + bright + "]";
		}
		else if("set_power".equals(method)) {
			power = "on".equals(_command.get("params").getItems().get(0).getValue());
		}
		else if("set_bright".equals(method)) {
			bright = Integer.parseInt(_command.get("params").getItems().get(0).getValue());
		}
		else {
			result = null;
		}
		return "{\"id\":" + _command.get("id").getValue() + (null == result ? ",\"error\":{\"code\":-32601}}" : ",\"result\":" + result + "}");
	}
}
