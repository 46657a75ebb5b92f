package com.fensalor.util.broker;

/**
 * 从服务注册组件接口
 * 
 *
 */
public interface BrokerMgr
{
	/**
	 * Value of connect_type that selects direct connection to a comma-separated address list.
	 */
	public final static String CONNECT_TYPE = "direct";
	/**
	 * 获取从服务注册组件上获取对应的broker地址
	 * @param hostID
	 * @return
	 */
	public String getBrokerAddress(String hostID);

	/**
	 * 单机模式或不使用从服务注册组件返回 false
	 */
	public boolean isUseable();

	public boolean close();

}
