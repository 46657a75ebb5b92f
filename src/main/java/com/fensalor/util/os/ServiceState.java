/*
 * Holds a service's state code and exit code as filled in by the service query listeners, with a
 * readable form for printing.
 */
package com.fensalor.util.os;

public class ServiceState {

    /**
     * Values 1 to 4 are used as they stand for the numeric STATE that Win32OSService reads from sc
     * query output.
     */
    public static final int STOPPED = 1;
    public static final int STARTING = 2;
    public static final int STOPPING = 3;
    public static final int RUNNING = 4;
    public static final int INVALID = 5;

    /**
     * Stays INVALID until a query recognizes a state.
     */
    public int state = INVALID;

    /**
     * Starts at 1, so normalExit is false until an exit code of 0 is recorded.
     */
    public int serviceExitCode = 1;

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public int getServiceExitCode() {
        return serviceExitCode;
    }

    public void setServiceExitCode(int serviceExitCode) {
        this.serviceExitCode = serviceExitCode;
    }

    public boolean normalExit() {
        return serviceExitCode == 0;
    }

    public String getStateStr() {
        switch (state) {
        case STOPPED:
            return "STOPPED";
        case STARTING:
            return "STARTING";
        case STOPPING:
            return "STOPPING";
        case RUNNING:
            return "RUNNING";
        case INVALID:
            return "INVALID";
        // Any code outside 1 to 5 prints as UNKNOW.
        default:
            return "UNKNOW";
        }
    }

    @Override
    public String toString() {
        return "serviceState:" + getStateStr() + ",exitCode:" + getServiceExitCode();
    }
}
