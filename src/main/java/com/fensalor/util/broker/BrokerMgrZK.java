/*
 * Picks a broker address for a host ID from a comma-separated list of host:port entries. The
 * static block loads broker.list from the home directory into pro once, when the class loads. Each
 * getBrokerAddress call re-runs init, which copies settings from pro into static fields and, when
 * no connect_addr is configured, takes the license address from BrokerMgrFac. The lookup hashes
 * the host ID to choose a starting entry, probes it with a TCP connect and writes the result to a
 * cacheServer file. That file is read back when the lookup throws.
 */
package com.fensalor.util.broker;

import com.fensalor.util.Base64;
import com.fensalor.util.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.Key;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class BrokerMgrZK implements BrokerMgr
{
	//注册服务默认路径
	private static String SERVERDIR = "/root/fensalor/serverList";
	
	//缓存最后服务器地址
	private static String cacheServer = null;
	
	private static BrokerMgrZK inst = new BrokerMgrZK();
	
	/**
	 * Filled once by the static block and read by init on every call, so edits to broker.list
	 * after class load are not seen.
	 */
	private static Properties pro = new Properties();

	//临时节点等待时间
	private static int add_wait_time = 10; 
	//建立连接超时
	private static int session_timeout = 10000; 
	//最大重连次数
	private static int maxRetries = 2; 
	//重连等待时间
	private static int retries_Sleep = 1000;
	//创建tcp连接超时时间
	private static int connect_timeout = 2000;

	//注册组件地址
	private static String connect_addr = null; 

	//是否直接连接模式
	private static boolean useDirect = false;
	//直接连接模式列表地址
	private static List<String> directAddress = null;
	
	//用户名
	private static String user = null;
	//用户密码
	private static String userPass = null;
	//缓存文件存放路径
    private static String AAS_HOME = Utils.getFensalorHome();

	
	/**
	 * Static initializers run in textual order, so AAS_HOME and pro must stay declared above this
	 * block. A missing or unreadable file leaves pro empty, and init then uses the license
	 * address.
	 */
	static
	{
		//加载注册组件信息
		File brokerFile = new File(AAS_HOME + "/broker.list");
		if(brokerFile.exists())
		{
			FileInputStream fis = null;
			try
			{
				fis = new FileInputStream(brokerFile);
				pro.load(fis);
			}catch(Exception ex)
			{
				;
			}finally
			{
				if(fis!=null)
					 {
					try
					 {
						fis.close();
					} catch (IOException e)
					{
					}
					 }
			}
		}
	}
	
	 public static BrokerMgr getInstance()
	 {
		 return inst;
	 }
	 
	 private BrokerMgrZK(){};
	
	 /**
	  * Only init assigns this, and only ever to true, so once set it stays true for later calls.
	  */
	 private boolean useable = false;

	 /**
	  * 初始化参数
	  */
	private void  init(){

		//注册组件地址
		connect_addr = pro.getProperty("connect_addr");
		try
		{
			String temp = pro.getProperty("add_wait_time");
			if(temp != null)
				add_wait_time =  Integer.parseInt(temp);
			temp = pro.getProperty("maxRetries");
			if(temp != null)
				maxRetries =  Integer.parseInt(temp);
			temp = pro.getProperty("session_timeout");
			if(temp != null)
				session_timeout =  Integer.parseInt(temp);
			temp = pro.getProperty("connect_timeout");
			if(temp != null)
				connect_timeout =  Integer.parseInt(temp);
			temp = pro.getProperty("retries_Sleep");
			if(temp != null)
				retries_Sleep =  Integer.parseInt(temp);
			user = pro.getProperty("user");
			userPass = pro.getProperty("userPass");
			
			String connect_type = pro.getProperty("connect_type");
			
			// With no configured address, the license address is used and the type is forced to
			// direct.
			if(connect_addr==null||connect_addr.trim().equals(""))
			{
				//从许可证里获取
				connect_addr = BrokerMgrFac.getBrokerFromLicense();
				connect_type = CONNECT_TYPE;
			}
			
			
			// A missing connect_type also counts as direct mode.
			if(connect_type==null || connect_type.equals(CONNECT_TYPE))
				{
					directAddress = Arrays.asList(connect_addr.split(","));
					useable = true;
					useDirect = true;
					return;
				}
			// Reached only for a non-direct type. An empty address returns here and leaves useable
			// as it was.
			if(connect_addr==null||connect_addr.trim().equals(""))
				return;
		}catch(Exception ex)
		{
			ex.printStackTrace();
		}

		if(user==null)
			user = "admin";
		if(userPass==null)
			userPass = "admin";
		
		useable = true;
	}

	@Override
	public String getBrokerAddress(String hostID) {
		try {
			// init runs on every lookup, so settings are re-read from pro and the license each
			// time.
			init();
			
			if(!isUseable())
				return null;
			// Only direct mode supplies a list. Otherwise servers is null and the method returns
			// null.
			List<String> servers = (useDirect?directAddress:null);
			int size = servers==null?0:servers.size();
			
			if(size<=0)
				return null;
			
			// hashCode can be negative, so the remainder ranges from -(size-1) to size-1 and
			// Math.abs maps it into the list. For example, hash -7 with 3 entries gives -1, so
			// index 1. A null hostID throws here, and the catch path returns the cached value.
			int dest = hostID.hashCode()%size;
			cacheServer = servers.get(Math.abs(dest));
			
			
			//从直接连接检查连接是否存在
			if(useDirect)
			{
				
				// count starts at -1 so the first probe is the hashed entry. Each failure advances
				// count and tries entries 0, 1 and so on. If the last entry also fails, count
				// reaches size and the loop ends with cacheServer on the last entry, which is
				// still saved and returned. With 3 entries that is at most 4 probes.
				boolean isok = false;
				int count = -1;
				while(!isok&&count<size)
				{
					try {
						// Each entry must be host:port. A missing port makes ipPorts[1] throw,
						// which counts as a failed probe. Each probe gets half of connect_timeout,
						// so the default 2000 gives 1000 ms.
						String[] ipPorts = cacheServer.split(":");
						try (Socket socket = new Socket()) {
							InetSocketAddress address = new InetSocketAddress(ipPorts[0],Integer.parseInt(ipPorts[1]));
							socket.connect(address,connect_timeout/2);
						}
						isok = true;
					}catch(Exception ex)
					{
						count++;
						cacheServer = servers.get((count<size)?count:(size-1));
					}
				}
			}
			
			saveCache(cacheServer);
			return cacheServer;
		} catch (Exception e) {
			// Reads the file only when no in-memory value exists from this or an earlier call.
			if(cacheServer == null)
				cacheServer = getCache();
			
			System.out.println("use cache:"+cacheServer);
			if(Boolean.getBoolean("fensalor.debug"))
				e.printStackTrace();
			return cacheServer;
		}finally{
			// close does nothing and returns true.
			close();
		}
	}

	@Override
	public boolean isUseable() {
		return useable;
	}

	@Override
	public boolean close() {
		return true;
	}
	
	/**
	 * Overwrites the file with a single server property. Any write error is dropped silently.
	 */
	private static void saveCache(String value)
	{
		File cacheFile = new File(AAS_HOME + "/cacheServer");
		Properties p = new Properties();
		p.setProperty("server", value);

		FileOutputStream out = null;
		try
		{
			if(!cacheFile.exists())
				cacheFile.createNewFile();

			out = new FileOutputStream(cacheFile);
			p.store(out, null);
		}catch(Exception ex)
		{
			;
		}finally
		{
			if(out!=null)
				{
				try {
					out.close();
				} catch (IOException e) {

				}
				}
		}
	}
	
	/**
	 * Returns null when the file is missing, unreadable or has no server key.
	 */
	private static String getCache()
	{
		File cacheFile = new File(AAS_HOME + "/cacheServer");
		if(cacheFile.exists())
		{
			FileInputStream fis = null;
			try
			{
				fis = new FileInputStream(cacheFile);
				Properties p = new Properties();
				p.load(fis);
				return p.getProperty("server");
				
			}catch(Exception ex)
			{

				;
			}finally
			{
				if(fis!=null)
				{
				try {
					fis.close();
				} catch (IOException e) {
				}
				}
			}
			
		}
		return null;
	}
	
	/**
	 * Encrypts with AES in ECB mode using getSKey and returns Base64 text. On any failure it
	 * prints the error and returns the input unchanged.
	 */
	private static String serial(String src)
	{
		try
		{
			Key key = getSKey();
	        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
	        cipher.init(Cipher.ENCRYPT_MODE, key);
	        byte[] result = cipher.doFinal(src.getBytes());
	        return Base64.encode(result);
		}catch(Exception ex)
		{
			ex.printStackTrace();
			return src;
		}
	}
	
	/**
	 * Reverses serial: Base64-decodes, then AES-decrypts. On failure it prints the error and
	 * returns the input unchanged.
	 */
	private static String deSerial(String dest)
	{
		try
		{
			Key key = getSKey();
	        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
	        cipher.init(Cipher.DECRYPT_MODE, key);
	        byte[] result = cipher.doFinal(Base64.decode(dest.getBytes()));
	        return new String(result);
		}catch(Exception ex)
		{
			ex.printStackTrace();
			return dest;
		}
	}
	
	/**
	 * Builds a 16-byte AES key by parsing each colon-terminated decimal field of the literal into
	 * one byte. Each field must fit the byte range -128 to 127.
	 */
	private static Key getSKey()
	{
		StringBuffer sb = new StringBuffer("0:0:0:0:0:0:0:0:0:0:0:0:0:0:0:0:");
		byte[] result = new byte[16];
		for(int i=0;i<result.length;i++)
		{
			int j = sb.indexOf(":");
			String s = sb.substring(0,j);
			result[i] = new Byte(s);
			sb.delete(0, j+1);
		}
		
        Key key = new SecretKeySpec(result, "AES");
        return key;
	}
}
