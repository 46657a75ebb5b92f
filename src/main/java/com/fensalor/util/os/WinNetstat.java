/*
 * Answers port queries on Windows by running netstat -nao filtered through find for the port
 * number, then parsing each output line into a NetstatLine. Each query makes a fresh
 * NetstatParser, hands it to CommandUtil as the line listener, and scans the lines it collected
 * once execute returns. isUsing accepts any line whose local port matches, while isListen and
 * getPidByPort also require the LISTENING state. An IOException is printed and reported as false
 * or null.
 */
package com.fensalor.util.os;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * windows下netstat
 *
 * 
 */
public class WinNetstat implements Netstat {

    private CommandUtil util = CommandUtil.newInstance();

    @Override
    public boolean isListen(int port) {
        try {
            NetstatParser parser = executeNetstat(port);
            List<NetstatLine> netstatLines = parser.getNetstatLines();
            for (NetstatLine netstatLine : netstatLines) {
                if (netstatLine.getLocalPort() == port && "LISTENING".equals(netstatLine.getState())) {
                    return true;
                }
            }
            return false;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }

    }

    @Override
    public boolean isUsing(int port) {
        try {
            NetstatParser parser = executeNetstat(port);
            List<NetstatLine> netstatLines = parser.getNetstatLines();
            for (NetstatLine netstatLine : netstatLines) {
                if (netstatLine.getLocalPort() == port) {
                    return true;
                }
            }
            return false;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }

    }

    private NetstatParser executeNetstat(int port) throws IOException {
        NetstatParser parser = new NetstatParser();
        // find keeps every line containing the port digits anywhere, so searching 80 also returns
        // lines for local port 8080 or foreign port 80; that is why callers compare getLocalPort
        // exactly. cmd.exe /C is needed so the shell handles the pipe.
        util.execute("cmd.exe /C netstat -nao | find \"" + port + "\"", null, null, false, parser);
        return parser;
    }

    @Override
    public String getPidByPort(int port) {
        try {
            NetstatParser parser = executeNetstat(port);
            List<NetstatLine> netstatLines = parser.getNetstatLines();
            for (NetstatLine netstatLine : netstatLines) {
                // UDP行没有状态
                if (netstatLine.getLocalPort() == port && "LISTENING".equalsIgnoreCase(netstatLine.getState())) {
                    return netstatLine.getPid();
                }
            }
            // Null when no line has this exact local port in the LISTENING state, including when
            // only UDP sockets use the port.
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }

    }

    /**
     * Listener that turns each line CommandUtil delivers into a NetstatLine and keeps them in
     * arrival order for the caller to read afterwards.
     */
    static class NetstatParser extends CommandExecListenerAdapter {
        List<NetstatLine> netstatLines = new ArrayList<NetstatLine>();

        @Override
        public void newInputStreamLine(String line) {
            // Trimming first makes whitespace-only lines count as blank, so they are skipped
            // rather than parsed.
            line = line.trim();
            if (line.equals("")) {
            } else {
                NetstatLine netstatLine = parseLine(line);
                netstatLines.add(netstatLine);
            }

        }

        private NetstatLine parseLine(String line) {
            String[] columns = line.split("\\s+");
            if (columns.length <= 0) {
                return null;
            }

            String proto = columns[0];
            String localAddrAndPort = null;
            String foreignAddrAndPort = null;
            String state = null;
            String pid = null;
            if ("TCP".equalsIgnoreCase(proto)) {
                localAddrAndPort = columns[1];
                foreignAddrAndPort = columns[2];
                state = columns[3];
                pid = columns[4];
            } else if ("UDP".equalsIgnoreCase(proto)) {
                localAddrAndPort = columns[1];
                foreignAddrAndPort = columns[2];
                state = null;
                pid = columns[3];
            }

            return createLine(proto, localAddrAndPort, foreignAddrAndPort, state, pid);
        }

        private NetstatLine createLine(String proto, String localAddrAndPort, String foreignAddrAndPort, String state, String pid) {
            NetstatLine netstatLine = new NetstatLine();
            netstatLine.setProto(proto);
            netstatLine.setState(state);
            netstatLine.setPid(pid);

            // Splitting at the last colon keeps IPv6 addresses whole: "[::]:6888" gives address
            // "[::]" and port 6888.
            int index = localAddrAndPort.lastIndexOf(":");
            String address = localAddrAndPort.substring(0, index);
            String port = localAddrAndPort.substring(index + 1, localAddrAndPort.length());
            netstatLine.setLocalAddr(address);
            // A "*" port, as in the "*:*" foreign column of UDP rows, is stored as -1; any other
            // non-numeric port makes Integer.valueOf throw NumberFormatException out of the
            // listener.
            if ("*".equals(port)) {
                netstatLine.setLocalPort(-1);
            } else {
                netstatLine.setLocalPort(Integer.valueOf(port));
            }
            int index2 = foreignAddrAndPort.lastIndexOf(":");
            String address2 = foreignAddrAndPort.substring(0, index2);
            String port2 = foreignAddrAndPort.substring(index2 + 1, foreignAddrAndPort.length());
            netstatLine.setForeignAddr(address2);
            if ("*".equals(port2)) {
                netstatLine.setForeignPort(-1);
            } else {
                netstatLine.setForeignPort(Integer.valueOf(port2));
            }

            return netstatLine;
        }

        public List<NetstatLine> getNetstatLines() {
            return netstatLines;
        }

    }

    /**
     * Prints the pid listening on port 6888, or null when none is found.
     */
    public static void main(String[] args) {
        WinNetstat winNetstat = new WinNetstat();
        String pid = winNetstat.getPidByPort(6888);
        System.out.println(pid);
    }
}
