/*
 * Checks whether the device has any usable network by scanning its network interfaces.
 */
package com.mitalin.sourat_al_rahman;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

public class ConnectivityChecker {

  /**
   * True when a network interface other than loopback is up.
   */
  public static boolean isConnected() {
    try {
      // The first interface that is up and not loopback ends the scan with true; if none is found
      // the result is false.
      for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
        if (networkInterface.isUp() && !networkInterface.isLoopback()) {
          return true;
        }
      }
    } catch (SocketException e) {
      // no interfaces to be read counts as offline
    }
    return false;
  }
}
