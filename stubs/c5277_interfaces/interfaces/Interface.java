// Stand-in: the c5277 controller's UDP interface, talking to IP_ADDR on its port.
package c5277_interfaces.interfaces;

import c5277_interfaces.Packet;
import c5277_interfaces.enums.EParamType;
import c5277_interfaces.enums.EProcResult;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

public class Interface {
	private final	int							port;
	private final	HashMap<Integer, String>	params	= new HashMap<>();
	private final	ReentrantLock				lock	= new ReentrantLock();
	private			DatagramSocket				socket;

	public Interface(int _port) {
		port = _port;
	}

	public HashMap<Integer, String> getParams() {
		return params;
	}

	public Interface createInstance() {
		Interface	result = new Interface(port);
		result.params.putAll(params);
		return result;
	}

	public EProcResult connect(Object _options) {
		disconnect();
		try {
			socket = new DatagramSocket();
			socket.connect(new InetSocketAddress(params.get(EParamType.IP_ADDR.getId()), port));
			return EProcResult.OK;
		}
		catch(Exception ex) {
			return EProcResult.BAD_CONNECTION;
		}
	}

	public void disconnect() {
		if(null != socket) {
			socket.close();
		}
	}

	public boolean lock(int _ms) throws InterruptedException {
		return lock.tryLock(_ms, TimeUnit.MILLISECONDS);
	}

	public void unlock() {
		if(lock.isHeldByCurrentThread()) {
			lock.unlock();
		}
	}

	public Packet communicate(Packet _packet, int _size, int _timeout, boolean _wait) {
		try {
			DatagramPacket	reply = new DatagramPacket(new byte[_size], _size);
			socket.send(new DatagramPacket(_packet.getData(), _packet.getData().length));
			socket.setSoTimeout(_timeout);
			socket.receive(reply);
			return new Packet(Arrays.copyOf(reply.getData(), reply.getLength()), _size == reply.getLength() ? EProcResult.OK : EProcResult.PARTIAL);
		}
		catch(Exception ex) {
			return new Packet(null, EProcResult.BAD_CONNECTION);
		}
	}
}
