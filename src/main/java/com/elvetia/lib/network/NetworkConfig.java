/*
 * Holds one public, mutable global switch, enabled, which starts as true.
 */
package com.elvetia.lib.network;

public final class NetworkConfig {

  public static boolean enabled = true;

}
