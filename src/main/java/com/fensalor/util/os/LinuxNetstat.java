/*
 * Answers port questions by running netstat -nlptu from a temporary shell script and parsing its
 * table. executeNetstat feeds the command's standard output to a fresh NetstatParser, which finds
 * the header row, records each column's character offset, and turns each following row into a
 * NetstatLine. Each public query runs netstat anew and scans the parsed rows for the first one
 * whose local port matches; an IOException yields false or null.
 */
package com.fensalor.util.os;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LinuxNetstat implements Netstat {

    private CommandUtil util = CommandUtil.newInstance();
    private static String LINE_SEPARATOR = SystemProperties.getInstance().getLineSeparator();

    @Override
    public boolean isListen(int port) {
        try {
            NetstatParser parser = executeNetstat();
            for (NetstatLine line : parser.getNetstatLines()) {
                // Only rows in LISTEN state count here, while isUsing accepts a matching row in
                // any state.
                if (line.getLocalPort() == port && "LISTEN".equals(line.getState())) {
                    return true;
                }
            }
            return false;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public boolean isUsing(int port) {
        try {
            NetstatParser parser = executeNetstat();
            for (NetstatLine line : parser.getNetstatLines()) {
                // Any row with this local port counts, whatever its protocol or state.
                if (line.getLocalPort() == port) {
                    return true;
                }
            }
            return false;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    private NetstatParser executeNetstat() throws IOException {
        NetstatParser parser = new NetstatParser();
        StringBuilder sb = new StringBuilder();
        sb.append("#! /bin/sh" + LINE_SEPARATOR);
        // An English locale keeps the header words Proto, Local Address, Foreign Address, State
        // and PID that the title pattern needs.
        sb.append("export LANG=en_US " + LINE_SEPARATOR);
        sb.append("netstat -nlptu" + LINE_SEPARATOR);
        // executeCmd reads standard output on this thread before it returns, so the parser already
        // holds every row when it is handed back.
        util.executeCmd(sb.toString(), null, null, parser);
        return parser;
    }

    @Override
    public String getPidByPort(int port) {
        try {
            NetstatParser parser = executeNetstat();
            for (NetstatLine line : parser.getNetstatLines()) {
                if (line.getLocalPort() == port) {
                    // The pid was cut at its first '/', so a cell like 1234/sshd yields 1234; the
                    // first matching row wins.
                    return line.getPid();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Prints whether the port given as the first argument is listening.
     */
    public static void main(String[] args) {
        Netstat stat = new LinuxNetstat();
        System.out.println(stat.isListen(Integer.parseInt(args[0])));
    }

    /**
     * Parses in three phases: skip lines until the header, parse each row after it, then ignore
     * everything once a blank line, an "Active" heading or the stream end is reached.
     */
    static class NetstatParser extends CommandExecListenerAdapter {

        /**
         * Matches only a header that holds Proto, Local Address, Foreign Address, State and PID in
         * that order.
         */
        private static Pattern titlePattern = Pattern.compile(".*(Proto).+(Local Address).+(Foreign Address).+(State).+(PID).*");
        List<NetstatLine> netstatLines = new ArrayList<NetstatLine>();
        private boolean beginParser;
        private boolean endParser;
        /**
         * Column start offsets taken from the header line; they stay -1 until it is seen.
         */
        private int protoIndex = -1;
        private int localAddrIndex = -1;
        private int foreignAddrIndex = -1;
        private int stateIndex = -1;
        private int pidIndex = -1;

        @Override
        public void newInputStreamLine(String line) {
            if (endParser) {
                return;
            }
            // Header and rows are trimmed alike, so offsets count from the same first non-space
            // character.
            line = line.trim();
            if (!beginParser) {
                Matcher matcher = titlePattern.matcher(line);
                if (matcher.matches()) {
                    markKeyIndex(line);
                    beginParser = true;
                }
                return;
            } else {
                // A blank line or a further "Active ..." section ends the first table; later
                // sections are never parsed.
                if (line.equals("") || line.startsWith("Active")) {
                    endParser = true;
                } else {
                    NetstatLine netstatLine = parseLine(line);
                    netstatLines.add(netstatLine);
                    return;
                }
            }
        }

        /**
         * Each field is read at its header column's offset; with Local Address at offset 20, the
         * token starting at character 20 up to the next space is taken.
         */
        private NetstatLine parseLine(String line) {
            char[] chs = line.toCharArray();
            String proto = findSeriesString(chs, protoIndex);
            String localAddrAndPort = findSeriesString(chs, localAddrIndex);
            String foreignAddrAndPort = findSeriesString(chs, foreignAddrIndex);
            String state = findSeriesString(chs, stateIndex);
            String pid = findSeriesString(chs, pidIndex);
            return createLine(proto, localAddrAndPort, foreignAddrAndPort, state, pid);
        }

        private NetstatLine createLine(String proto, String localAddrAndPort, String foreignAddrAndPort, String state,
                String pid) {
            NetstatLine netstatLine = new NetstatLine();
            netstatLine.setProto(proto);
            netstatLine.setState(state);
            netstatLine.setPid(pid);
            // Splitting at the last colon keeps IPv6 addresses whole: ":::22" gives address "::"
            // and port 22.
            int lastColonIndex = localAddrAndPort.lastIndexOf(":");
            String localAddr = localAddrAndPort.substring(0, lastColonIndex);
            String localPort = localAddrAndPort.substring(lastColonIndex + 1);
            netstatLine.setLocalAddr(localAddr);
            if ("*".equals(localPort)) {
                netstatLine.setLocalPort(-1);
            } else {
                netstatLine.setLocalPort(Integer.valueOf(localPort));
            }
            int lastColonIndex2 = foreignAddrAndPort.lastIndexOf(":");
            String foreignAddr = foreignAddrAndPort.substring(0, lastColonIndex2);
            String foreignPort = foreignAddrAndPort.substring(lastColonIndex2 + 1);
            netstatLine.setForeignAddr(foreignAddr);
            if ("*".equals(foreignPort)) {
                netstatLine.setForeignPort(-1);
            } else {
                netstatLine.setForeignPort(Integer.valueOf(foreignPort));
            }
            return netstatLine;
        }

        /**
         * Collects characters from startIndex until a space, a '/' or the row's end; if startIndex
         * holds a space the result is empty.
         */
        private String findSeriesString(char[] chs, int startIndex) {
            StringBuilder sb = new StringBuilder();
            for (int i = startIndex; i < chs.length && !Character.isSpaceChar(chs[i])
                    && chs[i] != '/'; i++) {
                sb.append(chs[i]);
            }
            return sb.toString();
        }

        @Override
        public void inputStreamEnd() {
            // Stops parsing when output ends, even if no blank or "Active" line came.
            endParser = true;
        }

        private void markKeyIndex(String line) {
            this.protoIndex = line.indexOf("Proto");
            this.localAddrIndex = line.indexOf("Local Address");
            this.foreignAddrIndex = line.indexOf("Foreign Address");
            this.stateIndex = line.indexOf("State");
            this.pidIndex = line.indexOf("PID");
        }

        public List<NetstatLine> getNetstatLines() {
            return netstatLines;
        }
    }
}
