/*
 * Loads one index's settings from a configuration tree node: attributes give the id, class path
 * and repository index id, and named child nodes build data source, data import, rank and facet
 * sub-configurations. Each child is kept only when its own setConfig accepts it. setConfig calls
 * reset first, so reusing an instance drops every earlier value. The index and data directories
 * both come from the data source path, so they need a successful setConfig or setDataSource first.
 */
package com.valletra.configuration;

import com.valletra.utils.StringUtil;

import java.io.File;
import java.util.List;

import org.apache.commons.configuration.tree.ConfigurationNode;

public class ConfigIndex {
    /**
     * Default subfolder name under the data source path; reset restores it.
     */
    private static final String INDEX_FOLDER_NAME = "index";

    private String id;
    private String classPath;
    private String repositoryIndexId;
    private ConfigDataSource dataSource;
    private ConfigRank defaultRank;
    private ConfigFacet facet;
    private ConfigDataImport dataImport;
    private IndexConfig.AnalyzerName analyzerName;
    private String indexFolderName = INDEX_FOLDER_NAME;
 
    /**
     * Attribute and child names match case-insensitively, and a later duplicate attribute
     * overwrites an earlier one. Returns true only when the id is non-empty and a dataSource child
     * was accepted.
     */
    public Boolean setConfig(ConfigurationNode configuration) {
        reset();
        List<ConfigurationNode> attributes = configuration.getAttributes();
        for (ConfigurationNode attr : attributes) {
            if ("id".equalsIgnoreCase(attr.getName())) {
                this.id = attr.getValue().toString();
            } else if ("classPath".equalsIgnoreCase(attr.getName())) {
                this.classPath = attr.getValue().toString();
            } else if ("repositoryIndexId".equalsIgnoreCase(attr.getName())) {
                this.repositoryIndexId = attr.getValue().toString();
            }
        }
        // Returning here skips the children, so every sub-configuration stays null.
        if (StringUtil.isNullOrEmpty(this.id)) {
            return false;
        }
        List<ConfigurationNode> nodes = configuration.getChildren();
        // A later matching child that parses replaces an earlier one; a child whose setConfig
        // fails leaves the earlier value in place.
        for (ConfigurationNode node : nodes) {
            if ("dataSource".equalsIgnoreCase(node.getName())) {
                ConfigDataSource ds = new ConfigDataSource();
                if (ds.setConfig(node)) {
                    this.dataSource = ds;
                }
            } else if ("dataImport".equalsIgnoreCase(node.getName())) {
                ConfigDataImport di = new ConfigDataImport();
                if (di.setConfig(node)) {
                    this.dataImport = di;
                }
            } else if ("rank".equalsIgnoreCase(node.getName())) {
                ConfigRank rk = new ConfigRank();
                if (rk.setConfig(node)) {
                    this.defaultRank = rk;
                }
            } else if ("facet".equalsIgnoreCase(node.getName())) {
                ConfigFacet ft = new ConfigFacet();
                if (ft.setConfig(node)) {
                    this.facet = ft;
                }
            }
        }
        // Once the id check passes, dataImport is always non-null afterwards, even when the method
        // then returns false for a missing data source.
        if (this.dataImport == null) {
            this.dataImport = new ConfigDataImport();
            this.dataImport.reset();
        }
        return this.dataSource != null;
    }
    
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getClassPath() {
        return classPath;
    }

    public void setClassPath(String classPath) {
        this.classPath = classPath;
    }

    public String getRepositoryIndexId() {
        return repositoryIndexId;
    }

    public void setRepositoryIndexId(String repositoryIndexId) {
        this.repositoryIndexId = repositoryIndexId;
    }

    public ConfigDataSource getDataSource() {
        return dataSource;
    }

    public void setDataSource(ConfigDataSource dataSource) {
        this.dataSource = dataSource;
    }

    public ConfigRank getDefaultRank() {
        return defaultRank;
    }

    public void setDefaultRank(ConfigRank defaultRank) {
        this.defaultRank = defaultRank;
    }

    public ConfigFacet getFacet() {
        return facet;
    }

    public void setFacet(ConfigFacet facet) {
        this.facet = facet;
    }

    public ConfigDataImport getDataImport() {
        return dataImport;
    }

    public void setDataImport(ConfigDataImport dataImport) {
        this.dataImport = dataImport;
    }

    public IndexConfig.AnalyzerName getAnalyzerName() {
        return analyzerName;
    }

    public void setAnalyzerName(IndexConfig.AnalyzerName analyzerName) {
        this.analyzerName = analyzerName;
    }

    public String getIndexFolderName() {
        return indexFolderName;
    }

    public void setIndexFolderName(String indexFolderName) {
        this.indexFolderName = indexFolderName;
    }

    /**
     * With a data source path of "/data/a" on a Unix-style system this yields "/data/a/index"; it
     * throws NullPointerException while dataSource is null.
     */
    public String getIndexDir() {
        return this.dataSource.getPath() + File.separatorChar + indexFolderName;
    }

    /**
     * The data directory is the data source path itself, so the index folder sits inside it.
     */
    public String getDataDir() {
        return this.dataSource.getPath();
    }

    /**
     * analyzerName is never read by setConfig, so after reset only setAnalyzerName gives it a
     * value.
     */
    public void reset() {
        this.id = null;
        this.classPath = null;
        this.repositoryIndexId = null;
        this.dataSource = null;
        this.defaultRank = null;
        this.facet = null;
        this.dataImport = null;
        this.analyzerName = null;
        this.indexFolderName = INDEX_FOLDER_NAME;
    }
}
