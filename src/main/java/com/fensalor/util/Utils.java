package com.fensalor.util;

public class Utils {

    /**
     * the install root, which holds broker.list and the cacheServer file
     */
    public static String getFensalorHome() {
        return System.getProperty("com.fensalor.aas.installRoot");
    }
}
