// Stand-in for the Pgyer update SDK's PgyUpdateManager; nothing registers, so there is nothing to release.
package com.pgyersdk.update;

public class PgyUpdateManager {
    public static void unregister() {
    }
}
