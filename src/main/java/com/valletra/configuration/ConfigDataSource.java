/*
 * Reads path, enabled, readOnly and summaryFromDB attributes from a configuration node, matching
 * names ignoring case and skipping unknown ones. Defaults come from reset: path null, enabled
 * true, readOnly false, summaryFromDB true.
 */
package com.valletra.configuration;

import com.valletra.utils.StringUtil;

import java.util.List;

import org.apache.commons.configuration.tree.ConfigurationNode;

/**
 * data source configuration.
 */
public class ConfigDataSource {
    /* the path of data directory */
    private String path;

    private Boolean enabled;

    private Boolean readOnly;

    private Boolean summaryFromDB;

    /**
     * Calling reset here means a new instance already holds the defaults before setConfig is ever
     * called.
     */
    public ConfigDataSource() {
        reset();
    }

    /**
     * Only a non-empty path makes the source valid; flags use Boolean.parseBoolean, so
     * enabled="yes" gives false, while an absent attribute keeps its default.
     */
    public Boolean setConfig(ConfigurationNode config) {
        reset();
        List<ConfigurationNode> attributes = config.getAttributes();
        for (ConfigurationNode attr : attributes) {
            String attrName = attr.getName();
            if ("path".equalsIgnoreCase(attrName)) {
                this.path = attr.getValue().toString();
            } else if ("enabled".equalsIgnoreCase(attrName)) {
                this.enabled = Boolean.parseBoolean(attr.getValue().toString());
            } else if ("readOnly".equalsIgnoreCase(attrName)) {
                this.readOnly = Boolean.parseBoolean(attr.getValue().toString());
            } else if ("summaryFromDB".equalsIgnoreCase(attrName)) {
                this.summaryFromDB = Boolean.parseBoolean(attr.getValue().toString());
            }
        }
        return !StringUtil.isNullOrEmpty(this.path);
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public Boolean getEnabled() {
        return enabled;
    }

    public void setEnabled(Boolean enabled) {
        this.enabled = enabled;
    }

    public Boolean getReadOnly() {
        return readOnly;
    }

    public void setReadOnly(Boolean readOnly) {
        this.readOnly = readOnly;
    }

    public Boolean getSummaryFromDB() {
        return summaryFromDB;
    }

    public void setSummaryFromDB(Boolean summaryFromDB) {
        this.summaryFromDB = summaryFromDB;
    }

    /**
     * Also called at the start of setConfig, so attributes omitted from a later node revert to
     * these values instead of keeping earlier ones.
     */
    public void reset() {
        this.path = null;
        this.enabled = true;
        this.readOnly = false;
        this.summaryFromDB = true;
    }
}
