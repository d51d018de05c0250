package com.assaabloy.dsr.net;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 
 * IP Utility class to determine host IP.
 * 
 *
 */
public class IPUtils {
    private static final int ORDINAL_3 = 3;
    private static final int ORDINAL_2 = 2;
    private static final int ORDINAL_1 = 1;
    private static final Log LOGGER = LogFactory.getLog(IPUtils.class);

    /**
     * Returns host IP which is in same subnet as specified lock IP.
     * 
     * @param lockIp
     *            Lock IP.
     * @return string format of Host IP
     */
    public static String getHostIpInSameSubnet(final String lockIp) {
        Map<String, String> allIps;

        try {
            allIps = getAllIps();
        } catch (SocketException e) {
            LOGGER.error("Unable to get host Ip address :{}", e);
            // A failure to list interfaces yields an empty string rather than an exception.
            return "";
        }

        if (StringUtils.isBlank(lockIp)) {
            // A blank lockIp skips prefix matching altogether.
            return getFirstIp(allIps);
        }

        // lockIp needs at least three dots. With fewer, ordinalIndexOf returns -1 and substring
        // throws StringIndexOutOfBoundsException.
        // Look for exact subnet match.
        String matchingIp = allIps.get(getFirstThreeIpOctetString(lockIp));

        // look for less restrictive matching
        if (StringUtils.isBlank(matchingIp)) {
            matchingIp = allIps.get(getFirstTwoIpOctetString(lockIp));
        }

        if (StringUtils.isBlank(matchingIp)) {
            matchingIp = allIps.get(getFirstIpOctetString(lockIp));
        }

        // None of ips are matching to lock's subnet, return back first IP of
        // host.
        if (StringUtils.isBlank(matchingIp)) {
            matchingIp = getFirstIp(allIps);
        }

        return matchingIp;
    }

    /**
     * HashMap iteration order decides which IP comes first, so the choice is arbitrary. A null or
     * empty map gives "".
     */
    private static String getFirstIp(final Map<String, String> allIps) {
        String ip = "";

        if (allIps != null) {
            // Just choose first IP from map.
            Iterator<Map.Entry<String, String>> iterator = allIps.entrySet()
                .iterator();
            if (iterator.hasNext()) {
                ip = iterator.next().getValue();
            }
        }
        return ip;
    }

    /**
     * The key is the text before the first dot, for example "10" for 10.1.2.3.
     */
    private static String getFirstIpOctetString(final String lockIp) {
        return lockIp
            .substring(0, StringUtils.ordinalIndexOf(lockIp, ".", ORDINAL_1));
    }

    private static String getFirstTwoIpOctetString(final String lockIp) {
        return lockIp
            .substring(0, StringUtils.ordinalIndexOf(lockIp, ".", ORDINAL_2));
    }

    private static String getFirstThreeIpOctetString(final String lockIp) {
        return lockIp
            .substring(0, StringUtils.ordinalIndexOf(lockIp, ".", ORDINAL_3));
    }

    /**
     * Returns map of the first one, two and three octet strings of each IPV4
     * address as keys and the IP address as value.
     * 
     * @return map of octet prefix to host IP
     * @throws SocketException
     */
    private static Map<String, String> getAllIps() throws SocketException {
        // Get all the IPs of host.
        Map<String, String> ipAddresses = new HashMap<String, String>();
        Enumeration<NetworkInterface> nets = NetworkInterface.getNetworkInterfaces();
        for (NetworkInterface netint : Collections.list(nets)) {
            Enumeration<InetAddress> inetAddresses = netint
                .getInetAddresses();
            for (InetAddress inetAddress : Collections.list(inetAddresses)) {
                // Only non-loopback IPv4 addresses are stored, so a host with none gives an empty
                // map.
                if (inetAddress instanceof Inet4Address
                    && !inetAddress.isLoopbackAddress()) {
                    String hostAddress = inetAddress
                        .getHostAddress();
                    // Store first one, two and three octets as matching keys
                    ipAddresses.put(getFirstIpOctetString(hostAddress),
                        hostAddress);
                    ipAddresses.put(getFirstTwoIpOctetString(hostAddress),
                        hostAddress);
                    ipAddresses.put(getFirstThreeIpOctetString(hostAddress),
                        hostAddress);
                }
            }
        }

        return ipAddresses;
    }

}
