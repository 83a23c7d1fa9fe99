/*
 * Builds one shared configuration on first use from an XML file named on the classpath or working
 * path. The file is read for replication, cache and analyzer settings, then for each index
 * resource file. Every index loaded takes the analyzer resolved earlier, so the analyzer must be
 * set before the indexes are read.
 */
package com.valletra.configuration;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.SubnodeConfiguration;
import org.apache.commons.configuration.XMLConfiguration;
import org.apache.commons.configuration.tree.ConfigurationNode;
import org.apache.log4j.Logger;

/**
 * 索引配置，单例模式，程序运行过程中只加载一次配置
 */
public class IndexConfig {

	/**
	 * 分词器名称
	 */
	public static enum AnalyzerName {
		/**
		 * IK分词器
		 */
		IK, 
		/**
		 * MMSeg4j分词器
		 */
		MMSEG4J, 
		/**
		 * 标准分词器
		 */
		STANDARD, 
		/**
		 * 简单分词器
		 */
		SIMPLE
	}

	public static enum AnalyzerType{
		Writer,
		Searcher
	}
	
	private static Logger logger = Logger.getLogger(IndexConfig.class);
	private static final String CONFIG_PATH_DEFAULT = "ksearch-config.xml";
	/**
	 * The single instance; stays null until the first getInstance call.
	 */
	private static IndexConfig config = null;

	/**
	 * File path of the classpath root, or an empty string when that root cannot be resolved.
	 */
	public static final String ConfigDir = IndexConfig.class.getResource("/") == null ? "" : IndexConfig.class.getResource("/").getFile();

	private ConfigReplication configReplication;
	private ConfigCache configCache;
	private Map<String, ConfigIndex> configIndexes;
	private AnalyzerName analyzerName;

	private IndexConfig() {
		init();
	}

	/**
	 * 获取单例配置实例(程序在调用这个方法的时候,已经完成了第一次加载配置文件)
	 */
	public static synchronized IndexConfig getInstance() {
		if (config == null)
			config = new IndexConfig();
		return config;
	}

	/**
	 * A failed load of the main file is only logged. The index map is then empty, and replication,
	 * cache and analyzer stay null because loadConfig never runs.
	 */
	private synchronized void init() {
		configIndexes = new HashMap<String, ConfigIndex>();
		try {
			XMLConfiguration ksearchConfig = new XMLConfiguration(
					CONFIG_PATH_DEFAULT);
			loadConfig(ksearchConfig);
		} catch (ConfigurationException e) {
			logger.warn(e.getMessage(), e);
		}
	}

	private void loadConfig(XMLConfiguration config) {
		boolean replicationExists = config.getRoot().getChildrenCount(
				"replication") > 0;
		if (replicationExists) {
			ConfigReplication cr = new ConfigReplication();
			// Kept only when its own validation passes; otherwise the getter returns null.
			if (cr.setConfig(config.configurationAt("replication").getRoot()))
				configReplication = cr;
		}

		boolean cacheExists = config.getRoot().getChildrenCount("cache") > 0;
		if (cacheExists) {
			ConfigCache cc = new ConfigCache();
			if (cc.setConfig(config.configurationAt("cache").getRoot()))
				configCache = cc;
		}

		boolean analyzerExists = config.getRoot().getChildrenCount("analyzer") > 0;
		if (analyzerExists) {
			List<ConfigurationNode> attributes = config
					.configurationAt("analyzer").getRoot().getAttributes();
			for (ConfigurationNode attr : attributes) {
				if ("name".equalsIgnoreCase(attr.getName())) {
					String value = attr.getValue().toString();
					if ("ik".equalsIgnoreCase(value))
						analyzerName = AnalyzerName.IK;
					else if ("mmseg4j".equalsIgnoreCase(value))
						analyzerName = AnalyzerName.MMSEG4J;
					else if ("simple".equalsIgnoreCase(value))
						analyzerName = AnalyzerName.SIMPLE;
				}
			}
		}
		// The value "standard" and any unrecognized or missing name all end up as STANDARD.
		if (analyzerName == null)
			analyzerName = AnalyzerName.STANDARD;

		// Collects the resource attribute of every indexes element, each one naming a further file
		// to load.
		List<String> resources = config.getList("indexes[@resource]");
		if (resources != null) {
			for (String resource : resources) {
				loadIndexes(resource);
			}
		}
	}

	/**
	 * Keeps only index entries whose setConfig succeeds, keyed by id, so a later duplicate id
	 * replaces an earlier one. A resource that fails to load is logged and skipped, and indexes
	 * already loaded from other resources remain.
	 */
	private void loadIndexes(String resource) {
		try {
			XMLConfiguration indexesConfig = new XMLConfiguration(resource);
			List<SubnodeConfiguration> subNodes = indexesConfig
					.configurationsAt("index");
			ConfigIndex item;
			if (subNodes != null) {
				for (SubnodeConfiguration subNode : subNodes) {
					item = new ConfigIndex();
					if (item.setConfig(subNode.getRoot())) {
						item.setAnalyzerName(analyzerName);
						configIndexes.put(item.getId(), item);
					}
				}
			}
		} catch (ConfigurationException e) {
			logger.warn(e.getMessage(), e);
		}
	}

	/**
	 * 获取所有索引项配置
	 * 
	 * @return Map&lt;String, ConfigIndex&gt;
	 */
	public Map<String, ConfigIndex> getConfigIndexes() {
		return configIndexes;
	}

	/**
	 * 根据索引项id获取对应配置
	 * 
	 * @return ConfigIndex
	 */
	public ConfigIndex getConfigIndex(String id) {
		// Returns null for an id that was never loaded.
		return configIndexes.get(id);
	}

	/**
	 * 获取索引同步配置
	 */
	public ConfigReplication getConfigReplication() {
		return configReplication;
	}

	/**
	 * 获取索引缓存配置
	 */
	public ConfigCache getConfigCache() {
		return configCache;
	}

	/**
	 * 获取分词器名称
	 * @see IndexConfig.AnalyzerName
	 */
	public AnalyzerName getAnalyzerName() {
		return analyzerName;
	}
}
