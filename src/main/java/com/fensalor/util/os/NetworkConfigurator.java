/*
 * Host network settings: host name and its hosts mapping, network service restart and interface
 * names; setOSSeries selects the OS family where commands differ.
 */
package com.fensalor.util.os;

import java.io.IOException;
import java.util.List;

public interface NetworkConfigurator {

    enum OSSeries {
        LINUX_REDHAT_SERIES,
        LINUX_DEBIAN_SERIES,
        LINUX_SUSE_SERIES,
        WINDOWS_NT_SERIES,
        WINDOWS_98_SERIES
    }

    void setOSSeries(OSSeries osSeries);

    String getHostName() throws IOException;

    void setHostName(String hostName, String mappingIp) throws IOException;

    void restartNetworkService() throws IOException;

    List<String> getNIFNames();
}
