/*
 * Controls a Windows service through sc start, stop and query. query reads the first two tokens of
 * each output line as a key and value, storing STATE and SERVICE_EXIT_CODE into a ServiceState.
 * executeCmd runs the command from a temporary batch file and reads standard output before
 * returning, so the state is complete when handed back.
 */
package com.fensalor.util.os;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Win32OSService implements OSService {

    private String serviceName;
    /**
     * Tokens are runs of characters that are neither whitespace nor colons.
     */
    private Pattern pattern = Pattern.compile("[\\S&&[^:]]+");
    private CommandUtil util = CommandUtil.newInstance();

    public String getServiceName() {
        return serviceName;
    }

    public Win32OSService(String serviceName) {
        this.serviceName = serviceName;
    }

    @Override
    public ServiceState query() {
        final ServiceState state = new ServiceState();
        CommandExecListenerAdapter listener = new CommandExecListenerAdapter() {

            @Override
            public void newInputStreamLine(String line) {
                Matcher match = pattern.matcher(line);
                String type, str;
                // For "STATE : 4 RUNNING" the tokens are STATE, 4 and RUNNING, so state becomes 4;
                // "SERVICE_EXIT_CODE : 0 (0x0)" sets the exit code to 0.
                if (match.find()) {
                    type = match.group();
                    // A line with a single token carries no value and is skipped.
                    if (!match.find()) {
                        return;
                    }
                    str = match.group();
                    if ("STATE".equals(type)) {
                        state.setState(Integer.parseInt(str));
                    } else if ("SERVICE_EXIT_CODE".equals(type)) {
                        state.setServiceExitCode(Integer.parseInt(str));
                    }
                }
            }
        };
        util.executeCmd("sc query " + getServiceName(), null, null, listener);
        return state;
    }

    @Override
    public Process start() {
        return util.executeCmd("sc start " + getServiceName(), null, null);
    }

    @Override
    public Process stop() {
        return util.executeCmd("sc stop " + getServiceName(), null, null);
    }

}
