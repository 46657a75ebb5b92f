/*
 * Holds the fields of one connection row through plain setters and getters. Only local port, state
 * and pid can be read back; the rest are write-only.
 */
package com.fensalor.util.os;

/**
 * one row of netstat's output
 */
public class NetstatLine {

    private String proto;
    private String localAddr;
    /**
     * Stays 0 until set, so an unset port reads back as 0.
     */
    private int localPort;
    private String foreignAddr;
    private int foreignPort;
    private String state;
    /**
     * Kept as a String, not a number, and null until set.
     */
    private String pid;

    public void setProto(String proto) {
        this.proto = proto;
    }

    public void setLocalAddr(String localAddr) {
        this.localAddr = localAddr;
    }

    public int getLocalPort() {
        return localPort;
    }

    public void setLocalPort(int localPort) {
        this.localPort = localPort;
    }

    public void setForeignAddr(String foreignAddr) {
        this.foreignAddr = foreignAddr;
    }

    public void setForeignPort(int foreignPort) {
        this.foreignPort = foreignPort;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getPid() {
        return pid;
    }

    public void setPid(String pid) {
        this.pid = pid;
    }
}
