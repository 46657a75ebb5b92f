/*
 * Windows implementation of OSUtil: each create method returns a new Windows-specific helper, and
 * executable names get a .bat suffix, so "start" becomes "start.bat".
 */
package com.fensalor.util.os;

/**
 * windows系列
 *
 * 
 */
public class WinOSUtil implements OSUtil {

    public WinOSUtil() {
    }

    public Killer createKiller() {
        return new WinKiller();
    }

    public Netstat createNetstat() {
        return new WinNetstat();
    }

    public Passwd createPasswd() {
        return new WinPasswd();
    }

    public OSService createOSService(String serviceName) {
        return new Win32OSService(serviceName);
    }

    @Override
    public String fillExecuteableFileSuffix(String filename) {
        return filename + ".bat";
    }

    @Override
    public NetworkConfigurator getNetworkConfigurator() {
        // No OSSeries is set on the returned configurator, so it uses the non-98 hosts path until
        // setOSSeries is called.
        return new WindowsNetworkConfigurator();
    }
}
