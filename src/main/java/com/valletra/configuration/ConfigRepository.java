/*
 * Describes one data source read from a configuration node: an implementation class path, a
 * database type string, a read mode and an optional rank block. setConfig first resets all fields,
 * then reads the node's attributes ignoring case, then parses any rank children into ConfigRank.
 * It reports success when both class path and db type are set.
 */
package com.valletra.configuration;

import java.util.List;

import org.apache.commons.configuration.tree.ConfigurationNode;

/**
 * 设置一个数据源信息
 * 
 * @see com.valletra.configuration.ConfigIndex
 */
public class ConfigRepository {

	/**
	 * 读取方式
	 * 
	 * @see ConfigRepository
	 */
	public enum ReadMode {
		/**
		 * 一次读完(不使用分页查询)
		 */
		Once,
		/**
		 * 分页查询
		 */
		ByPage
	}

	/**
	 * 数据映射类实现类名
	 */
	private String classPath;
	/**
	 * sql类型
	 */
	private String dbType;

	private ReadMode readMode;

	private ConfigRank rank;

	public ConfigRepository() {
	}

	/**
	 * 读取配置
	 * 
	 * @param config
	 *            当前Node对应ksearch-config.xml中的&lt;repository
	 *            classPath=...></repository>
	 */
	public Boolean setConfig(ConfigurationNode config) {
		// Resetting first keeps a reused instance free of leftover values and makes ByPage the
		// mode whenever no readMode attribute is given.
		reset();
		List<ConfigurationNode> attributes = config.getAttributes();
		String attrName;
		for (ConfigurationNode attr : attributes) {
			attrName = attr.getName();
			if ("classPath".equalsIgnoreCase(attrName))
				classPath = attr.getValue().toString();
			else if ("dbType".equalsIgnoreCase(attrName))
				dbType = attr.getValue().toString();
			else if ("readMode".equalsIgnoreCase(attrName)) {
				String strReadMode = attr.getValue().toString();
				// Enum names match ignoring case, so "once" selects Once. An unrecognized value
				// leaves the mode at ByPage from reset.
				for (ReadMode rm : ReadMode.values())
					if (rm.name().equalsIgnoreCase(strReadMode)) {
						readMode = rm;
						break;
					}
			}
		}

		// Each rank child is parsed into a fresh ConfigRank and kept only if its setConfig returns
		// true. With several valid rank children, the last one wins.
		List<ConfigurationNode> nodes = config.getChildren();
		if (nodes != null)
			for (ConfigurationNode node : nodes)
				if ("rank".equalsIgnoreCase(node.getName())) {
					ConfigRank rk = new ConfigRank();
					if (rk.setConfig(node))
						rank = rk;
				}

		// readMode and rank are optional, so success depends only on classPath and dbType.
		return (classPath != null && dbType != null);
	}

	/**
	 * 数据映射类实现类名
	 */
	public String getClassPath() {
		return classPath;
	}

	/**
	 * 数据映射类实现类名
	 */
	public void setClassPath(String classPath) {
		this.classPath = classPath;
	}

	/**
	 * sql类型
	 */
	public String getDbType() {
		return dbType;
	}

	/**
	 * sql类型
	 */
	public void setDbType(String dbType) {
		this.dbType = dbType;
	}

	/**
	 * 读取方式
	 * 
	 * @see ConfigRepository.ReadMode
	 */
	public ReadMode getReadMode() {
		return readMode;
	}

	/**
	 * 读取方式
	 */
	public void setReadMode(ReadMode readMode) {
		this.readMode = readMode;
	}

	public ConfigRank getRank() {
		return rank;
	}

	public void setRank(ConfigRank rank) {
		this.rank = rank;
	}

	public void reset() {
		classPath = null;
		dbType = null;
		readMode = ReadMode.ByPage;
		rank = null;
	}
}
