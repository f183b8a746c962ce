package root;

import static c5277_interfaces.enums.ECommandType.*;
import static c5277_interfaces.enums.EProcResult.*;
import static org.junit.Assert.*;

import c5277_interfaces.*;
import c5277_interfaces.enums.*;
import c5277_interfaces.instances.*;
import c5277_interfaces.interfaces.Interface;
import java.util.HashMap;
import org.junit.*;
import ru.p5277.cip.xiaomi.*;
import standin.Bulb;

public class x000ex0002_xiaomi_led_smart_bulbTest {
	private static final String	TOKEN	= "00112233445566778899aabbccddeeff";
	private static final int	POWER	= 0x01000000 | EMeasureType.CNTR_PORT.getId();
	private static final int	BRIGHT	= 0x01000000 | EMeasureType.BRIGHT.getId();

	/**
	 * JUnit creates a new test object for each test, so every test gets a fresh driver and
	 * measures map.
	 */
	private x000ex0002_xiaomi_led_smart_bulb	driver		= new x000ex0002_xiaomi_led_smart_bulb(new LogHandler(), null, 0);
	private HashMap<Integer, Object>			measures	= new HashMap<>();
	private Bulb								bulb;

	@Before
	public void startBulb() throws Exception {
		bulb = new Bulb(0, Utils.parseHexBinary(TOKEN), 0x1f);
	}

	@After
	public void stop() {
		driver.shutdown();
		bulb.socket.close();
	}

	private EProcResult init(Instance _parent, String _address, String _token) {
		HashMap<Integer, String>	params = new HashMap<>();
		Interface					iface = new Interface(bulb.socket.getLocalPort());

		params.put(EParamType.UID.getId(), "1f");
		params.put(EParamType.TOKEN.getId(), _token);
		iface.getParams().put(EParamType.IP_ADDR.getId(), _address);
		return driver.init(_parent, iface, params);
	}

	private void waitForPoll(int _key, Object _value) throws InterruptedException {
		// Tries up to 60 times, 50 ms apart, which is about three seconds. It stops once inquire
		// succeeds with the expected value, so on a timeout the assert shows the last value seen.
		for(int i = 0; i < 60 && !(OK == driver.inquire(measures, null) && _value.equals(measures.get(_key))); i++) {
			Thread.sleep(50);
		}
		assertEquals(_value, measures.get(_key));
	}

	@Test
	public void buildsAndReadsTheKnownPacket() throws Exception {
		byte[]	token = Utils.parseHexBinary(TOKEN);
		// Header fields: 0x2131, length 0x60 = 96, zero, device id 0x0123abcd, stamp 0x65, then
		// the checksum. 96 is the 32-byte header plus 64 bytes of ciphertext, the 56-byte JSON
		// padded to 64.
		byte[]	packet = Utils.parseHexBinary("21310060000000000123abcd000000654f92c73fa3558e7daacae4e00366cfa2a5516ec6151955dc2bb2d43e7c84c1833ad6abd2560c09de4318b095b7713e2323b0713b633cb6f6df65bddd011b48e83ab6f366967a6f9c6f494b53fdb2e69f");
		byte[]	json = "{\"id\":1,\"method\":\"get_prop\",\"params\":[\"power\",\"bright\"]}".getBytes();
		// The key and IV depend only on the token, so the built packet must match byte for byte.
		assertArrayEquals(packet, new MiPacket(0x0123abcdL, 0x65, token, new MiData(token, json)).getData());
		MiPacket	read = new MiPacket(token, new Packet(packet, OK));
		assertEquals(0x0123abcdL, read.getDeviceId());
		assertEquals(0x65, read.getTimestamp());
		assertArrayEquals(json, read.getMidata().getData());
	}

	@Test
	public void pollsTheBulbFoundByPnp() throws Exception {
		ControllerInstance	ci = new ControllerInstance();
		ServiceInstance		pnp = new ServiceInstance();

		// Maps device id 0x1f, the UID passed to init, to loopback, so init with an empty address
		// can still reach the bulb.
		pnp.put(0x1fL, "127.0.0.1");
		ci.getServiceInstances(0x000e, 0x0001).add(pnp);
		assertEquals(INVALID_DATA, driver.inquire(measures, null));
		assertEquals(OK, init(ci, "", TOKEN));
		waitForPoll(BRIGHT, 40);
		assertEquals(true, measures.get(POWER));
		assertEquals("127.0.0.1", measures.get(EMeasureType.IP_ADDRESS.getId()));
		// Nothing calls inquire during the 1.5 s sleep, so touch turning true shows that the
		// driver polls by itself and notices the new brightness.
		assertFalse(driver.touch());
		bulb.bright = 60;
		Thread.sleep(1500);
		assertTrue(driver.touch());
	}

	@Test
	public void runsCommandsOnChannelOne() throws Exception {
		assertEquals(OK, init(new ControllerInstance(), "127.0.0.1", TOKEN));
		assertEquals(OK, driver.exec(TURN_OFF, 1, null));
		assertFalse(bulb.power);
		assertEquals(OK, driver.exec(TURN_ON, 1, null));
		assertTrue(bulb.power);
		waitForPoll(POWER, true);
		assertEquals(OK, driver.exec(SWITCH, 1, null));
		assertFalse(bulb.power);
		assertEquals(OK, driver.exec(SET_POWER, 1, "70".getBytes()));
		assertTrue(bulb.power);
		assertEquals(70, bulb.bright);
		// Each pair is a brightness set on the bulb and the level expected after one INC or DEC:
		// 40 moves by 5, 1 goes up to 5, 95 up to 100 and 5 down to 1.
		for(int[] step : new int[][] {{1, 5}, {40, 45}, {95, 100}, {40, 35}, {5, 1}}) {
			bulb.bright = step[0];
			waitForPoll(BRIGHT, step[0]);
			driver.exec(step[0] < step[1] ? INC_POWER : DEC_POWER, 1, null);
			assertEquals(step[1], bulb.bright);
		}
	}

	@Test
	public void refusesWhatItCannotDo() {
		// Only a ControllerInstance parent is accepted. A null token fails init, while a null
		// address passes init and fails only when exec tries to send.
		assertEquals(REJECTED, init(new Instance(), "127.0.0.1", TOKEN));
		assertEquals(INVALID_DATA, init(new ControllerInstance(), "127.0.0.1", null));
		assertEquals(OK, init(new ControllerInstance(), null, TOKEN));
		// Channels other than 1 give UNSUPPORTED even without a connection, so the channel is
		// checked before sending.
		assertEquals(UNSUPPORTED, driver.exec(TURN_ON, 4, null));
		assertEquals(UNSUPPORTED, driver.exec(TURN_ON, 2, null));
		assertEquals(BAD_CONNECTION, driver.exec(TURN_ON, 1, null));
	}
}
