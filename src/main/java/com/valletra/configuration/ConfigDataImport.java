/*
 * Parses a data import configuration node: a synchronize attribute plus any number of repository
 * and folder children, each parsed by its own config class. Children whose own setConfig returns
 * false are dropped, and other child names are ignored. Each call starts from reset, so
 * synchronize defaults to true and both lists to null.
 */
package com.valletra.configuration;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.configuration.tree.ConfigurationNode;

public class ConfigDataImport {

    private Boolean synchronize;
    private List<ConfigRepository> repositories;
    private List<ConfigFolder> folders;

    /**
     * Always returns true, even with no valid children; check getRepositories and getFolders for
     * null rather than relying on the result.
     */
    public Boolean setConfig(ConfigurationNode config) {
        reset();
        List<ConfigurationNode> attributes = config.getAttributes();
        for (ConfigurationNode attr : attributes) {
            String attrName = attr.getName();
            if ("synchronize".equalsIgnoreCase(attrName)) {
                this.synchronize = Boolean.parseBoolean(attr.getValue().toString());
            }
        }
        List<ConfigurationNode> nodes = config.getChildren();
        if (nodes != null) {
            for (ConfigurationNode node : nodes) {
                if ("repository".equalsIgnoreCase(node.getName())) {
                    ConfigRepository cr = new ConfigRepository();
                    if (cr.setConfig(node)) {
                        // Lists are created on the first accepted entry, so a kind with no
                        // accepted child stays null rather than empty.
                        if (this.repositories == null) {
                            this.repositories = new ArrayList<ConfigRepository>();
                        }
                        this.repositories.add(cr);
                    }
                } else if ("folder".equalsIgnoreCase(node.getName())) {
                    ConfigFolder cf = new ConfigFolder();
                    if (cf.setConfig(node)) {
                        if (this.folders == null) {
                            this.folders = new ArrayList<ConfigFolder>();
                        }
                        this.folders.add(cf);
                    }
                }
            }
        }
        return true;
    }

    public Boolean getSynchronize() {
        return synchronize;
    }

    public void setSynchronize(Boolean synchronize) {
        this.synchronize = synchronize;
    }
    
    public List<ConfigRepository> getRepositories() {
        return repositories;
    }

    public void setRepositories(List<ConfigRepository> repositories) {
        this.repositories = repositories;
    }

    public List<ConfigFolder> getFolders() {
        return folders;
    }

    public void setFolders(List<ConfigFolder> folders) {
        this.folders = folders;
    }

    public void reset() {
        // A missing synchronize attribute therefore means synchronize is on; only an explicit
        // value other than "true" turns it off.
        this.synchronize = true;
        this.repositories = null;
        this.folders = null;
    }

}
