/*
 * Queries about local ports: whether one listens, which process id owns it, and whether it is in
 * use.
 */
package com.fensalor.util.os;

public interface Netstat {

    boolean isListen(int port);

    String getPidByPort(int port);

    boolean isUsing(int port);

}
