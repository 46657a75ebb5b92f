/*
 * Factory for the OS-specific helpers: process killer, netstat, services, password changer and
 * network configurator.
 */
package com.fensalor.util.os;

public interface OSUtil {

    Killer createKiller();

    Netstat createNetstat();

    OSService createOSService(String serviceName);

    Passwd createPasswd();

    String fillExecuteableFileSuffix(String name);

    NetworkConfigurator getNetworkConfigurator();

}
