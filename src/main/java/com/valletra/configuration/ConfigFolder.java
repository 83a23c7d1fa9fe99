/*
 * Reads one folder path from a configuration node's path attribute, matched ignoring case;
 * setConfig clears any earlier path first and reports success only when a non-empty path was
 * found.
 */
package com.valletra.configuration;

import com.valletra.utils.StringUtil;

import java.util.List;

import org.apache.commons.configuration.tree.ConfigurationNode;

public class ConfigFolder {

    /* the path of folder */
    private String path;

    public Boolean setConfig(ConfigurationNode config) {
        reset();
        List<ConfigurationNode> attributes = config.getAttributes();
        for (ConfigurationNode attr : attributes) {
            String attrName = attr.getName();
            if ("path".equalsIgnoreCase(attrName)) {
                this.path = attr.getValue().toString();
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

    public void reset() {
        this.path = null;
    }
}
