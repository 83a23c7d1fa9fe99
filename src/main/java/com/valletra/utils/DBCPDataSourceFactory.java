/*
 * Adapts MyBatis's DataSourceFactory to a Commons DBCP pool. MyBatis passes the configured
 * properties to setProperties, which maps them onto one BasicDataSource, and getDataSource then
 * returns that same pool instance.
 */
package com.valletra.utils;

import java.util.Properties;

import javax.sql.DataSource;

import org.apache.commons.dbcp.BasicDataSource;
import org.apache.ibatis.datasource.DataSourceFactory;

public class DBCPDataSourceFactory implements DataSourceFactory  
{
	private final BasicDataSource datasource = new BasicDataSource(); 
	
	/**
	 * 通过该方法，把数据传递到该DataSource实例，
	 * 如果需要更改其它数据库连接池，则只需要改这个方法，完成相应的功能即可
	 */
	public void setProperties(Properties ps) 
	{
		datasource.setDriverClassName(ps.getProperty("driver"));
		datasource.setUsername(ps.getProperty("username"));
		datasource.setPassword(ps.getProperty("password"));
		datasource.setUrl(ps.getProperty("url"));
		
		// Missing keys fall back to 10 active and 5 idle connections, and a non-numeric value
		// throws NumberFormatException.
		datasource.setMaxActive(Integer.parseInt(ps.getProperty("poolMaximumActiveConnections", "10")));
		datasource.setMaxIdle(Integer.parseInt(ps.getProperty("poolMaximumIdleConnections", "5")));
		datasource.setValidationQuery(ps.getProperty("poolPingQuery"));
		
		// parseBoolean gives false for null or anything but "true" (any case), so all three
		// connection tests stay off unless poolPingEnabled says so.
		Boolean poolPingEnabled = Boolean.parseBoolean(ps.getProperty("poolPingEnabled"));
		datasource.setTestOnBorrow(poolPingEnabled);
		datasource.setTestOnReturn(poolPingEnabled);
		datasource.setTestWhileIdle(poolPingEnabled);
		
		datasource.setMaxWait(Long.parseLong(ps.getProperty("poolTimeToWait", "60000")));
		// Connections held longer than poolMaximumCheckoutTime seconds (default 180) are reclaimed
		// by the pool.
		datasource.setRemoveAbandoned(true);
		datasource.setRemoveAbandonedTimeout(Integer.parseInt(ps.getProperty("poolMaximumCheckoutTime", "180")));
		datasource.setInitialSize(Integer.parseInt(ps.getProperty("initialSize", "3")));
		// Only the exact string "1" turns auto-commit on; the default "0" or a value like "true"
		// leaves it off.
		datasource.setDefaultAutoCommit(ps.getProperty("defaultAutoCommit", "0").equals("1"));//1/0
	}
    /**
     * 获取DataSource连接池对象
     */
	public DataSource getDataSource()
	{
		return datasource;
	}

}
