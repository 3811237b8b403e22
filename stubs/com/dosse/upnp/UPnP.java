/*
 * Stand-in for the UPnP port-forwarding library and the network's router together: that library is not on
 * Maven Central and these machines have no router. It keeps the TCP ports it has mapped in memory, counts itself
 * available and gives this machine's own address as the external one. It sends nothing on the network.
 */
package com.dosse.upnp;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class UPnP {

    private static final Set<Integer> mappedTCP = ConcurrentHashMap.newKeySet();

    public static boolean isUPnPAvailable() {
        return true;
    }

    public static boolean isMappedTCP(int port) {
        return mappedTCP.contains(port);
    }

    public static void openPortTCP(int port) {
        mappedTCP.add(port);
    }

    public static void closePortTCP(int port) {
        mappedTCP.remove(port);
    }

    public static String getExternalIP() throws UnknownHostException {
        return InetAddress.getLocalHost().getHostAddress();
    }

}
