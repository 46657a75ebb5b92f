/*
 * Controls a Linux service through "service <name> start", "stop" and "status". query runs the
 * status command and scans its standard output for the word running or stopped to fill a
 * ServiceState. Each command has its standard output read on the calling thread, so query's state
 * is settled when returned and start and stop return a process whose output has been read.
 */
package com.fensalor.util.os;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LinuxOSService implements OSService {

    private String serviceName;
    /**
     * Matches runs of word characters, splitting a line into words.
     */
    private Pattern pattern = Pattern.compile("[\\S&&\\w]+");
    private CommandUtil util = CommandUtil.newInstance();

    public LinuxOSService(String name) {
        this.serviceName = name;
    }

    public String getServiceName() {
        return serviceName;
    }

    @Override
    public ServiceState query() {

        final ServiceState state = new ServiceState();
        CommandExecListenerAdapter listener = new CommandExecListenerAdapter() {

            @Override
            public void newInputStreamLine(String result) {
                // Once a line has set RUNNING or STOPPED, later lines are ignored.
                if (state.getState() != ServiceState.INVALID) {
                    return;
                }
                Matcher match = pattern.matcher(result);
                String type;
                // For "sshd (pid 123) is running..." the words are sshd, pid, 123, is and running,
                // giving RUNNING.
                while (match.find()) {
                    type = match.group();
                    if ("running".equals(type)) {
                        state.setState(ServiceState.RUNNING);
                        return;
                    } else if ("stopped".equals(type)) {
                        state.setState(ServiceState.STOPPED);
                        return;
                    }

                }
                // A line with neither word leaves the state INVALID, so the next line is still
                // examined.
                state.setState(ServiceState.INVALID);
            }
        };
        try {
            util.execute("service " + getServiceName() + " status", null,
                    null, false, listener);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return state;
    }

    @Override
    public Process start() {
        try {
            return util.execute("service " + getServiceName() + " start", null,
                    null, false);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public Process stop() {
        try {
            return util.execute("service " + getServiceName() + " stop", null,
                    null, false);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }
}
