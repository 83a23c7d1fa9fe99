/*
 * Parses a cache configuration node into an enabled flag and a list of server URLs, and reports
 * whether any URL was found. setConfig first calls reset, so each call replaces earlier settings
 * rather than merging with them.
 */
package com.valletra.configuration;

import com.valletra.utils.StringUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.configuration.tree.ConfigurationNode;

public class ConfigCache {
    private boolean enabled;
    private List<String> serverUrls;

    public Boolean setConfig(ConfigurationNode config) {
        reset();
        List<ConfigurationNode> attributes = config.getAttributes();
        for (ConfigurationNode attr : attributes) {
            String attrName = attr.getName();
            if ("enabled".equalsIgnoreCase(attrName)) {
                // Boolean.parseBoolean yields true only for "true" in any letter case; any other
                // value, such as "yes", leaves the cache disabled.
                this.enabled = Boolean.parseBoolean(attr.getValue().toString());
            }
        }
        List<ConfigurationNode> nodes = config.getChildren();
        if (nodes != null) {
            for (ConfigurationNode node : nodes) {
                if ("serverUrl".equalsIgnoreCase(node.getName())) {
                    String s = node.getValue().toString();
                    if (!StringUtil.isNullOrEmpty(s)) {
                        // The list is created lazily, so it stays null, not empty, when no
                        // non-blank serverUrl child exists; callers of getServerUrls must handle
                        // null.
                        if (this.serverUrls == null) {
                            this.serverUrls = new ArrayList<String>();
                        }
                        this.serverUrls.add(s);
                    }
                }
            }
        }
        return this.serverUrls != null && this.serverUrls.size() > 0;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public List<String> getServerUrls() {
        return serverUrls;
    }

    public void setServerUrls(List<String> serverUrls) {
        this.serverUrls = serverUrls;
    }

    public void reset() {
        this.enabled = false;
        this.serverUrls = null;
    }
}
