/*
 * Holds the facet field definitions parsed from a configuration node and turns them into
 * FacetHandler instances on request. setConfig keeps only facetField children that
 * ConfigFacetField accepts; createFacetHandlers asks each selected definition to build its
 * handler.
 */
package com.valletra.configuration;

import com.valletra.lucene.search.facet.FacetHandler;
import com.valletra.master.IDataMaster;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.configuration.tree.ConfigurationNode;

public class ConfigFacet {

    private List<ConfigFacetField> facetFields;

    public Boolean setConfig(ConfigurationNode configuration) {
        // There is no reset here: when the node has no children list, facetFields keeps whatever
        // it held before.
        List<ConfigurationNode> nodes = configuration.getChildren();
        if (nodes != null) {
            this.facetFields = new ArrayList<ConfigFacetField>();
            for (ConfigurationNode node : nodes) {
                if ("facetField".equalsIgnoreCase(node.getName())) {
                    ConfigFacetField cff = new ConfigFacetField();
                    if (cff.setConfig(node)) {
                        facetFields.add(cff);
                    }
                }
            }
        }
        return this.facetFields != null && this.facetFields.size() > 0;
    }

    public List<FacetHandler> createFacetHandlers(IDataMaster dataMaster, List<String> fields) {
        if (this.facetFields == null || this.facetFields.size() == 0) {
            return null;
        }
        if (dataMaster != null) {
            // Called once before any handler is built, so every later getStringArray or getMap
            // lookup happens after it.
            dataMaster.reInitDataRange();
        }
        List<FacetHandler> facetHandlers = new ArrayList<FacetHandler>();
        for (ConfigFacetField facetField : this.facetFields) {
            // A null fields list selects every definition; otherwise only matching ref names, e.g.
            // fields ["price"] with definitions for price and brand builds only the price handler.
            if (fields == null || fields.contains(facetField.getRefFieldName())) {
                FacetHandler fh = facetField.createFacetHandler(dataMaster);
                if (fh != null) {
                    facetHandlers.add(fh);
                }
            }
        }
        return facetHandlers.size() == 0 ? null : facetHandlers;
    }

    public List<ConfigFacetField> getFacetFields() {
        return facetFields;
    }

    public void setFacetFields(List<ConfigFacetField> facetFields) {
        this.facetFields = facetFields;
    }
}
