/*
 * Builds and checks a host identity string from a network interface's hardware address. getIden
 * picks an interface, formats its MAC as upper-case hex pairs joined by dashes, and hashes a salt
 * plus that text with SHA-256. It returns a prefix plus the Base64 of "interfaceName|hash".
 * checkResult decodes such a string, recomputes it for the named interface with no id file and
 * compares. The remaining helpers locate an interface or capture the output of platform commands
 * line by line.
 */
package com.fensalor.util.kbc;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Enumeration;
import java.util.List;

public class SCUtil {

	/**
	 * Marks identity strings; checkResult strips it before decoding.
	 */
	private static String PREFIX = "sfc:";
	
	/**
	 * Read once at class load and true by default, which makes the interface scan prefer an
	 * interface that has an IPv4 address.
	 */
	private static boolean ipv4first = Boolean.parseBoolean(System.getProperty("com.fensalor.scutil.ipv4first", "true"));

	public static String getIden(String in,String idfile) {
		String result = null;
		
		try {
			String tmp = null;
			// The named interface is used directly only if it exists, is not loopback and has a
			// hardware address. Otherwise every interface is scanned.
			NetworkInterface nw = in!=null?NetworkInterface.getByName(in):null;
			if(nw!=null&&!nw.isLoopback()&&nw.getHardwareAddress()!=null)
				tmp = getMACAddress(nw.getHardwareAddress());
			else
			{
				Enumeration<NetworkInterface> all = NetworkInterface.getNetworkInterfaces();
				boolean find = false;
				while(all.hasMoreElements()&&!find)
				{
					nw = all.nextElement();
					if(nw.isLoopback())
						continue;
					
					byte[] mac = nw.getHardwareAddress();
					
					if(mac==null)
						continue;
					Enumeration<InetAddress> iparray = nw.getInetAddresses();
					
					while(iparray.hasMoreElements())
					{
						InetAddress addr = iparray.nextElement();
						// in and tmp are updated for each usable address, including IPv6 ones then
						// skipped by ipv4first. If no interface has IPv4, the last usable
						// interface seen wins.
						if(addr.isLoopbackAddress()||addr.isAnyLocalAddress()||addr.isMulticastAddress())
							continue;
						
						in = nw.getName();
						tmp = getMACAddress(mac);
						
						if(ipv4first&&addr.getAddress().length!=4)
							continue;
						
						find = true;
						break;
					}
				}
			}
		
			String tmp0 = getSalt(idfile);
			// If nothing matched, tmp is null and the digest input ends in the text "null"; in may
			// likewise be null.
			result = digest(tmp0+tmp, null);
			result = PREFIX +Base64.getEncoder().encodeToString((in+"|"+result).getBytes());
		} catch (Exception e) {
			// Any failure prints a message and leaves result null.
			System.err.println("1:"+e.getMessage());
		}
		return result;
	}
	
	/**
	 * Same selection as getIden but without the IPv4 preference, stopping at the first interface
	 * with any usable address. If none qualifies, nw ends as the last interface enumerated, which
	 * may be loopback.
	 */
	public static NetworkInterface getIdenNI(String in) {
		NetworkInterface nw = null;
		try {
			
			nw = in!=null?NetworkInterface.getByName(in):null;
			if(nw==null||nw.isLoopback()||nw.getHardwareAddress()==null)
			{
				Enumeration<NetworkInterface> all = NetworkInterface.getNetworkInterfaces();
				boolean find = false;
				while(all.hasMoreElements()&&!find)
				{
					nw = all.nextElement();
					if(nw.isLoopback())
						continue;
					
					byte[] mac = nw.getHardwareAddress();
					
					if(mac==null)
						continue;
					Enumeration<InetAddress> iparray = nw.getInetAddresses();
					
					while(iparray.hasMoreElements())
					{
						InetAddress addr = iparray.nextElement();
						if(addr.isLoopbackAddress()||addr.isAnyLocalAddress()||addr.isMulticastAddress())
							continue;
						
						find = true;
						break;
					}
				}
			}
		
		} catch (Exception e) {
			System.err.println("3:"+e.getMessage());
		}
		return nw;
	}
	
	/**
	 * Prefixes a fixed literal to idfile, or returns the literal alone for null. checkResult
	 * passes null, so identities built with an id file do not match there.
	 */
	public static String getSalt(String idfile) {
		if(idfile != null)
			return "test"+idfile;
		else
			return "test";
	}
	
    /**
     * Throws NullPointerException if no interface owns the address or it has no hardware address.
     */
    private static String getMACAddress(InetAddress ia)throws Exception{
        byte[] mac = NetworkInterface.getByInetAddress(ia).getHardwareAddress();
        //下面代码是把mac地址拼装成String
        StringBuffer sb = new StringBuffer();
        for(int i=0;i<mac.length;i++){
          if(i!=0){
            sb.append("-");
          }
          //mac[i] & 0xFF 是为了把byte转化为正整数
          String s = Integer.toHexString(mac[i] & 0xFF);
          // 0+s prepends the digit zero, so a single hex digit such as a becomes 0a before
          // upper-casing.
          sb.append(s.length()==1?0+s:s);
        }
        //把字符串所有小写字母改为大写成为正规的mac地址并返回
        return sb.toString().toUpperCase();
    }
    
    /**
     * Hashes the platform-default bytes of result with SHA-256 and Base64-encodes the digest. It
     * returns null if the algorithm is unavailable.
     */
    public static String digest(String result, String alg)
	{
		MessageDigest md = null;
		try
		{
			md = MessageDigest.getInstance("SHA-256");

			byte[] bts = md.digest(result.getBytes());
			return Base64.getEncoder().encodeToString(bts);
		}catch(Exception ex)
		{
			System.err.println("2:"+ex.getMessage());
			return null;
		}
		
	}
    
    /**
     * For example, bytes {0, 26, -1} give 00-1A-FF, since -1 & 0xFF is 255.
     */
    public static String getMACAddress(byte[] mac)throws Exception{
        //下面代码是把mac地址拼装成String
    	 StringBuffer sb = new StringBuffer();
    	 for(int i=0;i<mac.length;i++){
    	 if(i!=0){
    	 sb.append("-");
    	 }
    	 //mac[i] & 0xFF 是为了把byte转化为正整数
    	 String s = Integer.toHexString(mac[i] & 0xFF);
    	 sb.append(s.length()==1?0+s:s);
    	 }
    	 //把字符串所有小写字母改为大写成为正规的mac地址并返回
    	 return sb.toString().toUpperCase();
    }
    
    /**
     * Invalid Base64 throws IllegalArgumentException. Decoded text without '|' makes indexOf
     * return -1 and substring throw. Both propagate to the caller. getIden always adds the prefix,
     * so a result passed without it never matches.
     */
    public static boolean checkResult(String result) throws Exception
    {
    	if(result==null)
			return false;
    	
    	String hmac = result;
    	
		//处理前缀
    	if(hmac.startsWith(PREFIX))
    		hmac = hmac.substring(PREFIX.length());
    	
    	String hmacstr = new String(Base64.getDecoder().decode(hmac));
    	int flag = hmacstr.indexOf("|");
    	String in = hmacstr.substring(0,flag);
    	String iden = getIden(in,null);
    	
    	if(result.equals(iden))
    		return true;
    	else
    		return false;
    }
    
    /**
     * Runs a network listing command chosen by os.name, and on non-Windows systems tries a second
     * command if the first cannot start. It returns every output line. It reads until the command
     * closes its output, then destroys the process. On an I/O error it returns the lines read so
     * far.
     */
    public static List<String> getNetNameMAC()
    {
    	List<String> result = new ArrayList<String>();
    	Process p = null;
    	BufferedReader br = null;
    	try
    	{
    		if(System.getProperty("os.name").toLowerCase().startsWith("win"))
    			p = Runtime.getRuntime().exec(new StringBuffer("ipcon").append("fig /a").append("ll").toString());
    		else
    			try
    			{
    				p = Runtime.getRuntime().exec(new StringBuffer("ifco").append("nfig -").append("a").toString());
    			}catch(IOException e)
    			{
    				p = Runtime.getRuntime().exec(new StringBuffer("ip ad").append("dr").toString());
    			}
    		
    		InputStream os = p.getInputStream();
    		InputStreamReader bis = new InputStreamReader(os,Charset.defaultCharset());
    		br = new BufferedReader(bis);
    		
    		String line = br.readLine();
    		while(line!=null)
    		{
    			result.add(line);
    			line = br.readLine();
    		}
    	}catch(IOException e)
    	{
    		System.out.println("c"+e.getMessage());
    	}finally
    	{
    		if(br!=null)
    			try {
					br.close();
				} catch (IOException e) {
				}
    		if(p!=null)
    			p.destroy();
    	}
    	
    	return result;
    }
    
    /**
     * Runs a CPU listing command only on non-Windows systems. On Windows, or if the command cannot
     * start, it returns an empty list.
     */
    public static List<String> getCPUInfo()
    {
    	List<String> result = new ArrayList<String>();
    	Process p = null;
    	BufferedReader br = null;
    	try
    	{
    		if(!System.getProperty("os.name").toLowerCase().startsWith("win"))
    		{
    			try {
					p = Runtime.getRuntime().exec(new StringBuffer("ls").append("cpu").toString());
				} catch (IOException e) {

				}
    		}
    		
    		if(p==null)
    			return result;
    		
    		InputStream os = p.getInputStream();
    		InputStreamReader bis = new InputStreamReader(os,Charset.defaultCharset());
    		br = new BufferedReader(bis);
    		
    		String line = br.readLine();
    		while(line!=null)
    		{
    			result.add(line);
    			line = br.readLine();
    		}
    	}catch(Exception e)
    	{
    		System.out.println("d"+e.getMessage());
    	}finally
    	{
    		if(br!=null)
    			try {
					br.close();
				} catch (IOException e) {
				}
    		if(p!=null)
    			p.destroy();
    	}
    	
    	return result;
    }
 
}
