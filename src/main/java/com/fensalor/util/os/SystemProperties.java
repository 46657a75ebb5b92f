/*
 * An eager singleton that reports the line separator, the native encoding and the operating system
 * family from JVM system properties.
 */
package com.fensalor.util.os;

public class SystemProperties {

    private static SystemProperties instance = new SystemProperties();

    /**
     * Read once and lower-cased, so the checks below compare in lower case whatever the original
     * capitalisation.
     */
    private String osName = System.getProperty("os.name").toLowerCase();

    private SystemProperties() {
    }

    public static SystemProperties getInstance() {
        return instance;
    }

    public String getLineSeparator() {
        return System.getProperty("line.separator");
    }

    public boolean isWindows() {
        return osName.startsWith("windows");
    }

    public boolean isLinux() {
        return osName.startsWith("linux");
    }

    /**
     * Windows 95, 98 or Me
     */
    public boolean isWindows98Series() {
        // Needs an exact match, while isWindows checks only the prefix, so "windows 98" passes
        // both.
        return osName.equals("windows 95") || osName.equals("windows 98") || osName.equals("windows me");
    }

    /**
     * the platform's native encoding, which command output is written in
     */
    public String getSystemEncoding() {
        return System.getProperty("sun.jnu.encoding");
    }
}
