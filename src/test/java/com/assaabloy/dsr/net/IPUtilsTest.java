/*
 * Checks that for a lock address sharing the first three octets with one of this host's IPv4
 * addresses, that host address is returned.
 */
package com.assaabloy.dsr.net;

import static org.junit.Assert.assertEquals;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

import org.junit.Assume;
import org.junit.Test;

public class IPUtilsTest {

	@Test
	public void lockInTheSameSubnetGetsThatHostAddress() throws Exception {
		String hostAddress = null;
		// Keeps the last non-loopback IPv4 address found; the test is skipped when the host has
		// none.
		for (NetworkInterface net : Collections.list(NetworkInterface.getNetworkInterfaces())) {
			for (InetAddress address : Collections.list(net.getInetAddresses())) {
				if (address instanceof Inet4Address && !address.isLoopbackAddress()) {
					hostAddress = address.getHostAddress();
				}
			}
		}
		Assume.assumeNotNull(hostAddress);
		String subnet = hostAddress.substring(0, hostAddress.lastIndexOf('.'));
		assertEquals(hostAddress, IPUtils.getHostIpInSameSubnet(subnet + ".254"));
	}
}
