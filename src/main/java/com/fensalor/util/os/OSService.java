/*
 * Starts, stops and queries one named operating system service.
 */
package com.fensalor.util.os;

public interface OSService {

    Process start();

    Process stop();

    ServiceState query();

}
