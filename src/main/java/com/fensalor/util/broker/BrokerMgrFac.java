/*
 * Decides whether broker lookup is in use and hands out the broker manager. useBroker reads
 * broker.list from the directory named by a system property and reports true when the file holds a
 * connect_addr entry. If the file is missing or cannot be read, it falls back to the license
 * address stored by setExtraAtts. getInstance returns the shared BrokerMgrZK singleton.
 */
package com.fensalor.util.broker;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Map;
import java.util.Properties;

/**
 * 工厂
 * 
 * 
 */
public class BrokerMgrFac
{
	//从license里获取的broker
	private static Map<String, String> extraAttrs = null;
	private static String lic_authAddStr = null;
	
	public static BrokerMgr getInstance()
	{
		return BrokerMgrZK.getInstance(); 
	}
	
	public static boolean useBroker()
	{
		File brokerFile = new File(System.getProperty("com.fensalor.aas.installRoot") + "/broker.list");
		if(brokerFile.exists())
		{
			FileInputStream fis = null;
			try
			{
				fis = new FileInputStream(brokerFile);
				Properties pro = new Properties();
				pro.load(fis);
				
				// When the file loads but has no connect_addr, this returns false and never looks
				// at the license address.
				return (pro.size()>0&&(pro.getProperty("connect_addr")!=null));
				
			}catch(Exception ex)
			{
				// 不打印异常，从license判断
				return BrokerMgrFac.getBrokerFromLicense()!=null && BrokerMgrFac.getBrokerFromLicense().length()>0;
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
		}else
			
			return BrokerMgrFac.getBrokerFromLicense()!=null && BrokerMgrFac.getBrokerFromLicense().length() > 0;
				
	}
	
	/**
	 * Stores both values in static fields shared by all callers. The address becomes what
	 * getBrokerFromLicense returns to useBroker and to BrokerMgrZK.init.
	 */
	public static void setExtraAtts(String _authAddStr,Map<String, String> extras)
	{
		lic_authAddStr = _authAddStr;
		extraAttrs = extras;
	}
	
	public static String getBrokerFromLicense()
	{
		return lic_authAddStr;
	}
	
}
