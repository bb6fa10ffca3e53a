package com.esri.arcgis.discovery.util;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Host names, addresses and ports of this machine.
 */
public class IPUtil {

  /** @return the local host's name as the resolver gives it */
  public static String getLocalHost() {
    // Resolver failures surface unchecked, so callers need no throws clause.
    try {
      return InetAddress.getLocalHost().getHostName();
    } catch (UnknownHostException e) {
      throw new UncheckedIOException(e);
    }
  }

  /** @return the local host's canonical (fully qualified) name */
  public static String getFQLocalHost() {
    try {
      return InetAddress.getLocalHost().getCanonicalHostName();
    } catch (UnknownHostException e) {
      throw new UncheckedIOException(e);
    }
  }

  /** @return whether the name or address resolves */
  public static boolean isValidHost(String host) {
    try {
      InetAddress.getByName(host);
      // getByName(null) resolves to the loopback address, so null is rejected here instead of
      // counting as valid.
      return host != null;
    } catch (UnknownHostException e) {
      return false;
    }
  }

  /** @return whether the name or address resolves to an address of this machine */
  public static boolean isLocalHost(String host) {
    try {
      // One matching address is enough. Any lookup failure, including an unresolvable name, gives
      // false.
      for (InetAddress a : InetAddress.getAllByName(host)) {
        // Loopback and wildcard addresses count as local without consulting the interfaces.
        if (a.isLoopbackAddress() || a.isAnyLocalAddress() || NetworkInterface.getByInetAddress(a) != null) {
          return true;
        }
      }
    } catch (IOException e) {
      // unresolvable: not this machine
    }
    return false;
  }

  /** @return whether the two names are equal or resolve to a common address */
  public static boolean isHostIdentical(String host1, String host2) {
    // Equal names, ignoring case, match without any lookup. A matching name is true even if it
    // does not resolve.
    if (host1.equalsIgnoreCase(host2)) {
      return true;
    }
    try {
      // A host with several addresses matches when any one of them is shared. If either name fails
      // to resolve, the result is false.
      List<InetAddress> a1 = Arrays.asList(InetAddress.getAllByName(host1));
      return !Collections.disjoint(a1, Arrays.asList(InetAddress.getAllByName(host2)));
    } catch (UnknownHostException e) {
      return false;
    }
  }

  /** @return whether the name has no domain part */
  public static boolean isShortName(String host) {
    return host.indexOf('.') < 0;
  }

  /** @return the address the name resolves to, as text */
  public static String getIPFromHost(String host) throws UnknownHostException {
    return InetAddress.getByName(host).getHostAddress();
  }

  /** @return the addresses of all network interfaces of this machine, as text */
  public static List<String> getAllIPsForLocalHost() throws IOException {
    List<String> ips = new ArrayList<String>();
    // Nothing is filtered, so loopback and IPv6 addresses are included.
    for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
      for (InetAddress a : Collections.list(ni.getInetAddresses())) {
        ips.add(a.getHostAddress());
      }
    }
    return ips;
  }

  /** @return the names of this machine: host name, canonical name and machine name */
  public static List<String> getAllNamesForLocalHost() {
    // The list is fixed-size and may repeat a name when the three sources agree.
    return Arrays.asList(getLocalHost(), getFQLocalHost(), AGSIPUtil.getFQLocalHost());
  }

  /** @return the operating system's name, version and architecture */
  public static String getPlatformString() {
    return System.getProperty("os.name") + " " + System.getProperty("os.version") + " "
        + System.getProperty("os.arch");
  }

  /** @return whether a server socket can be bound to the port on all interfaces */
  public static boolean isPortAvailable(int port) {
    // Port 0 always succeeds because it asks for any free port. A port outside 0..65535 throws
    // IllegalArgumentException, which is not caught here.
    try (ServerSocket s = new ServerSocket(port)) {
      return true;
    } catch (IOException e) {
      return false;
    }
  }

  /**
   * Checks a multicast group and port: in use when the port cannot be bound or the group cannot be
   * joined, or when a datagram arrives within a second of joining.
   */
  public static boolean isMulticastIPInUse(String group, int port) {
    // Blocks for about a second when the group is quiet.
    try (MulticastSocket s = new MulticastSocket(port)) {
      InetSocketAddress g = new InetSocketAddress(InetAddress.getByName(group), port);
      s.joinGroup(g, null);
      // The timeout must be in place before receive, or a silent group would block forever.
      s.setSoTimeout(1000);
      try {
        // Only the arrival matters, so a one-byte buffer is enough; longer datagrams are
        // truncated.
        s.receive(new DatagramPacket(new byte[1], 1));
        return true;
      } catch (SocketTimeoutException e) {
        return false;
      } finally {
        // Leaves the group before try-with-resources closes the socket.
        s.leaveGroup(g, null);
      }
    } catch (IOException e) {
      // Any failure, including an unresolvable group, reports the group as in use.
      return true;
    }
  }

  /**
   * @param ip an IPv4 address
   * @param bound the last address allowed
   * @return the address after <code>ip</code>, or null when it would pass <code>bound</code>
   */
  public static String getNextIP(String ip, String bound) {
    long next = toLong(ip) + 1;
    if (next > toLong(bound)) {
      return null;
    }
    return (next >> 24 & 255) + "." + (next >> 16 & 255) + "." + (next >> 8 & 255) + "." + (next & 255);
  }

  private static long toLong(String ip) {
    long v = 0;
    for (String part : ip.split("\\.")) {
      v = v << 8 | Integer.parseInt(part);
    }
    return v;
  }
}
