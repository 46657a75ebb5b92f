/*
 * Handles Windows network settings: reads the host name with the hostname command, sets it by
 * copying the bundled setHostName.bat resource to a temp file and running it with the host name,
 * mapping IP and hosts location, and lists adapter names by scanning ipconfig /all output.
 * osSeries, set through setOSSeries, only chooses which hosts location is passed to that script.
 * restartNetworkService does nothing.
 */
package com.fensalor.util.os;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class WindowsNetworkConfigurator implements NetworkConfigurator {
	/**
	 * Null until setOSSeries is called, and null is treated as a non-98 system.
	 */
	private OSSeries osSeries;

	@Override
	public String getHostName() throws IOException {
		return CommandUtil.newInstance().executeCmdWithResult("hostname", null, null);
	}

	@Override
	public void setHostName(String hostName, String mappingIp) throws IOException {
		URL batUrl = getClass().getClassLoader().getResource(SET_HOST_NAME_BAT);
		File batFile = writeToTempFile(batUrl.openStream());

		String cmd = batFile.getAbsolutePath();

		// Arguments are joined with single spaces and no quoting, so the script receives them as
		// separate positional parameters.
		cmd = cmd + " " + hostName + " " + mappingIp + " " + getLmhostLocal();

		CommandUtil.newInstance().executeCmdWithResult(cmd, null, null);

	}

	/**
	 * 本地HOST文件的存放位置.
	 * <p>
	 * 98系列: C:\Windows
	 * <p>
	 * 其他: C:\WINDOWS\system32\drivers\etc\lmhosts
	 */
	private String getLmhostLocal() {
		if (osSeries == OSSeries.WINDOWS_98_SERIES) {
			return "c:\\Windows";
		} else {
			return "C:\\WINDOWS\\system32\\drivers\\etc\\lmhosts";
		}
	}

	//得到批处理临时文件
	public File writeToTempFile(InputStream in) {
		File temp = null;
		FileOutputStream out = null;
		try {
			// A random UUID prefix gives each call its own file; if creation fails the exception
			// is printed and null is returned.
			temp = File.createTempFile(UUID.randomUUID().toString(), ".bat");
			//设置可执行权限.
			temp.setExecutable(true);
			out = new FileOutputStream(temp);
			byte[] buf = new byte[8192];
			int len = -1;
			// Copies in 8 KB chunks until read returns -1 at end of stream.
			while ((len = in.read(buf)) > 0) {
				out.write(buf, 0, len);
			}

		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return temp;
	}

	private static final String SET_HOST_NAME_BAT = "setHostName.bat";

	private static final String SET_IP_BAT = "setip.bat";
	private static final String SET_NTP_SERVER = "setNtpServer.bat";

	@Override
	public List<String> getNIFNames() {

		final List<String> nifNames = new ArrayList<String>();
		CommandUtil.newInstance().executeCmd("ipconfig /all", null, null,
				new CommandExecListenerAdapter() {
					public void newInputStreamLine(String line) {
						String prefix = "Ethernet adapter ";
						// A line "Ethernet adapter Local Area Connection:" yields "Local Area
						// Connection"; lines without this exact prefix are skipped.
						if (line.startsWith(prefix)) {
							int startIndex = prefix.length();
							int endIndex = line.indexOf(":", startIndex);
							String name = line.substring(startIndex, endIndex);
							nifNames.add(name);
						}
					}
				});
		return nifNames;
	}

	@Override
	public void restartNetworkService() {

	}

	@Override
	public void setOSSeries(OSSeries osSeries) {
		this.osSeries = osSeries;
	}

	public static void main(String[] args) {
		WindowsNetworkConfigurator config = new WindowsNetworkConfigurator();
		for (String name : config.getNIFNames()) {
			System.out.println(name);
		}

	}

}
