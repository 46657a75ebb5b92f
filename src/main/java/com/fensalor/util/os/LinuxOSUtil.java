/*
 * Linux factory for the OS helpers, returning a new instance on each call.
 */
package com.fensalor.util.os;

public class LinuxOSUtil implements OSUtil {

    @Override
    public Killer createKiller() {
        return new LinuxKiller();
    }

    @Override
    public Netstat createNetstat() {
        return new LinuxNetstat();
    }

    @Override
    public OSService createOSService(String serviceName) {
        return new LinuxOSService(serviceName);
    }

    @Override
    public Passwd createPasswd() {
        return new LinuxPasswd();
    }

    /**
     * Linux executables need no suffix, so the name is returned unchanged.
     */
    @Override
    public String fillExecuteableFileSuffix(String name) {
        return name;
    }

    @Override
    public NetworkConfigurator getNetworkConfigurator() {
        return new LinuxNetworkConfigurator();
    }

}
