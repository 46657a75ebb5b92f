/*
 * Reads and sets the host name and restarts networking on Linux through shell commands, and lists
 * network interfaces through the Java API. Host name calls go through executeCmdWithResult, which
 * returns standard output without its final line separator and throws IOException if the command
 * wrote anything to standard error.
 */
package com.fensalor.util.os;

import java.io.FileWriter;
import java.io.IOException;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

public class LinuxNetworkConfigurator implements NetworkConfigurator {

    /**
     * Defaults to the Red Hat family; only LINUX_DEBIAN_SERIES changes the restart script name.
     */
    private OSSeries osSeries = OSSeries.LINUX_REDHAT_SERIES;

    @Override
    public String getHostName() throws IOException {
        return executeHostName();
    }

    private String executeHostName(String... args) throws IOException {
        CommandUtil util = CommandUtil.newInstance();
        String cmd = "hostname";
        // Each argument is appended after a space, so "hostname" with "web1" becomes "hostname
        // web1".
        if (args != null) {
            for (String arg : args) {
                cmd += " " + arg;
            }
        }
        return util.executeCmdWithResult(cmd, null, null);
    }

    @Override
    public void restartNetworkService() throws IOException {
        String script = osSeries == OSSeries.LINUX_DEBIAN_SERIES ? "networking" : "network";
        CommandUtil.newInstance().executeCmdWithResult("/etc/init.d/" + script + " restart", null, null);
    }

    @Override
    public void setOSSeries(OSSeries osSeries) {
        this.osSeries = osSeries;
    }

    @Override
    public List<String> getNIFNames() {
        try {
            Enumeration<NetworkInterface> nifs = NetworkInterface.getNetworkInterfaces();
            List<String> nifNames = new ArrayList<String>();
            while (nifs.hasMoreElements()) {
                NetworkInterface nif = nifs.nextElement();
                // Loopback interfaces are left out; null is returned if the interfaces cannot be
                // listed.
                if (!nif.isLoopback()) {
                    nifNames.add(nif.getName());
                }
            }
            return nifNames;
        } catch (SocketException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public void setHostName(String hostName, String mappingIp) throws IOException {
        executeHostName(hostName);
        FileWriter hosts = new FileWriter("/etc/hosts", true);
        try {
            hosts.write(mappingIp + " " + hostName + "\n");
        } finally {
            hosts.close();
        }
    }
}
