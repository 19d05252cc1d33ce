package org.bririlio.util;

import java.net.NetworkInterface;
import java.util.Enumeration;
import java.util.Random;

/**
 * The machine, process and start-time parts of a UniqueId. They are read once and stay the same
 * for the life of the JVM. Nothing here may throw or log, because UniqueId and MicroLogger build a
 * seed while they load.
 */
public class UniqueIdSeed {
	private static final byte[] MAC_ADDRESS = readMacAddress();
	private static final long PROCESS_ID = ProcessHandle.current().pid();
	private static final long TIME = System.currentTimeMillis();

	public byte[] getMacAddress() {
		return MAC_ADDRESS.clone();
	}

	public long getProcessId() {
		return PROCESS_ID;
	}

	public long getTime() {
		return TIME;
	}

	/**
	 * The first hardware address of a non-loopback interface. A machine with none (only loopback,
	 * or no permission to ask) gets six random bytes with the locally administered bit set, so they
	 * can not be mistaken for a real card's address.
	 */
	private static byte[] readMacAddress() {
		try {
			Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
			while (interfaces != null && interfaces.hasMoreElements()) {
				NetworkInterface ni = interfaces.nextElement();
				if (ni.isLoopback()) {
					continue;
				}
				byte[] mac = ni.getHardwareAddress();
				if (mac != null && mac.length > 0) {
					return mac;
				}
			}
		} catch (Exception e) {
			// fall back below
		}
		byte[] ret = new byte[6];
		new Random().nextBytes(ret);
		ret[0] = (byte) ((ret[0] | 0x02) & 0xfe);
		return ret;
	}
}
