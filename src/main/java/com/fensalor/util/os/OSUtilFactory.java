/*
 * Returns a shared OSUtil built on the first call: the Windows one on Windows, the Linux one on
 * any other system.
 */
package com.fensalor.util.os;

public class OSUtilFactory {

    private static OSUtil util;

    public static OSUtil createOSUtil() {
        if (util == null) {
            if (SystemProperties.getInstance().isWindows()) {
                util = new WinOSUtil();
            } else {
                util = new LinuxOSUtil();
            }
        }
        return util;
    }

}
