/*
 * Describes one facet: the referenced field, its facet type and type-specific options, read from
 * the attributes of a configuration node. setConfig fills the fields after reset and accepts the
 * definition only when both ref and facetType are present. createFacetHandler then picks the
 * FacetHandler subclass for the type, resolves named range arrays and code maps through
 * IDataMaster, and applies ordering, code map and root settings to the built handler.
 */
package com.valletra.configuration;

import com.valletra.lucene.search.facet.FacetHandler;
import com.valletra.lucene.search.facet.FacetRange;
import com.valletra.lucene.search.facet.FacetResultItemQueue;
import com.valletra.lucene.search.facet.MultiPathFacetHandler;
import com.valletra.lucene.search.facet.NumericRangeFacetHandler;
import com.valletra.lucene.search.facet.PathFacetHandler;
import com.valletra.lucene.search.facet.SimpleFacetHandler;
import com.valletra.lucene.search.facet.SplitFacetHandler;
import com.valletra.lucene.search.facet.TermFacetHandler;
import com.valletra.lucene.search.facet.TermRangeFacetHandler;
import com.valletra.master.IDataMaster;
import com.valletra.utils.StringUtil;

import java.util.List;

import org.apache.commons.configuration.tree.ConfigurationNode;

public class ConfigFacetField {

    /**
     * Name of the referenced field, passed to every handler constructor;
     * ConfigFacet.createFacetHandlers also filters definitions by it.
     */
    private String refFieldName;

    private String facetType;

    private String orderField;

    private String pathSplit;

    private String termSplit;

    private Integer maxSize;

    private Integer valueLength;

    private String rootKey;

    private Integer rootLevel;

    /**
     * Key passed to IDataMaster.getStringArray, not a literal list of ranges.
     */
    private String rangeArray;

    private String rangeDataType;

    /**
     * Key passed to IDataMaster.getMap to fetch the code map given to the handler.
     */
    private String codeMap;

    /**
     * Attribute names match ignoring case and unknown ones are skipped; a repeated attribute
     * overwrites the earlier value.
     */
    public Boolean setConfig(ConfigurationNode config) {
        reset();
        List<ConfigurationNode> attributes = config.getAttributes();
        for (ConfigurationNode attr : attributes) {
            String attrName = attr.getName();
            String v = attr.getValue().toString();
            // A malformed integer, e.g. maxSize="ten", is swallowed here, so that option stays
            // null from reset and the remaining attributes are still processed.
            try {
                if ("ref".equalsIgnoreCase(attrName)) {
                    this.refFieldName = v;
                } else if ("facetType".equalsIgnoreCase(attrName)) {
                    this.facetType = v;
                } else if ("pathSplit".equalsIgnoreCase(attrName)) {
                    this.pathSplit = v;
                } else if ("termSplit".equalsIgnoreCase(attrName)) {
                    this.termSplit = v;
                } else if ("orderField".equalsIgnoreCase(attrName)) {
                    this.orderField = v;
                } else if ("maxSize".equalsIgnoreCase(attrName)) {
                    this.maxSize = Integer.parseInt(v);
                } else if ("valueLength".equalsIgnoreCase(attrName)) {
                    this.valueLength = Integer.parseInt(v);
                } else if ("rangeArray".equalsIgnoreCase(attrName)) {
                    this.rangeArray = v;
                } else if ("rootKey".equalsIgnoreCase(attrName)) {
                    this.rootKey = v;
                } else if ("rootLevel".equalsIgnoreCase(attrName)) {
                    this.rootLevel = Integer.parseInt(v);
                } else if ("rangeDataType".equalsIgnoreCase(attrName)) {
                    this.rangeDataType = v;
                } else if ("codeMap".equalsIgnoreCase(attrName)) {
                    this.codeMap = v;
                }
            } catch(NumberFormatException ignore) {
            }
        }
        // facetType is not checked against known types here; an unknown type passes this test but
        // createFacetHandler then returns null for it.
        return !StringUtil.isNullOrEmpty(this.refFieldName) && !StringUtil.isNullOrEmpty(this.facetType);
    }

    /**
     * Returns null when the type is unknown or a range type lacks its data; ConfigFacet skips null
     * handlers.
     */
    public FacetHandler createFacetHandler(IDataMaster dataMaster) {
        FacetHandler fh = null;
        // Type names match ignoring case; maxSize is applied only when it was configured,
        // otherwise the handler keeps its own setting.
        if ("simple".equalsIgnoreCase(facetType)) {
            fh = new SimpleFacetHandler(refFieldName);
            if (this.maxSize != null) {
                ((SimpleFacetHandler) fh).setMaxSize(this.maxSize);
            }
        } else if ("split".equalsIgnoreCase(facetType)) {
            fh = new SplitFacetHandler(refFieldName, this.termSplit);
            if (this.maxSize != null) {
                ((SplitFacetHandler) fh).setMaxSize(this.maxSize);
            }
        } else if ("path".equalsIgnoreCase(facetType)) {
            // valueLength may be null here when the attribute was absent or not a number.
            fh = new PathFacetHandler(refFieldName, this.pathSplit, this.valueLength);
        } else if ("multiPath".equalsIgnoreCase(facetType)) {
            fh = new MultiPathFacetHandler(refFieldName, this.pathSplit, this.termSplit);
        } else if ("termRange".equalsIgnoreCase(facetType)) {
            // dataMaster.getStringArray resolves the rangeArray name; a missing dataMaster, null
            // result or empty array means no handler.
            if (rangeArray != null && dataMaster != null) {
                String[] ranges = dataMaster.getStringArray(rangeArray);
                if (ranges != null && ranges.length > 0) {
                    fh = new TermRangeFacetHandler(refFieldName, ranges);
                }
            }
        } else if ("numericRange".equalsIgnoreCase(facetType)) {
            if (rangeArray != null && rangeDataType != null && dataMaster != null) {
                FacetRange.FacetDataType fdt = null;
                // rangeDataType is matched against FacetDataType constant names ignoring case;
                // with no match fdt stays null and no handler is built even when ranges resolve.
                for (FacetRange.FacetDataType v : FacetRange.FacetDataType.values()) {
                    if (v.name().equalsIgnoreCase(rangeDataType)) {
                        fdt = v;
                        break;
                    }
                }
                String[] ranges = dataMaster.getStringArray(rangeArray);
                if (fdt != null && ranges != null && ranges.length > 0) {
                    fh = new NumericRangeFacetHandler(refFieldName, ranges, fdt);
                }
            }
        }
        if (fh != null) {
            // orderField is matched against QueueOrder constant names ignoring case; an unmatched
            // value leaves the handler's order untouched rather than failing.
            if (!StringUtil.isNullOrEmpty(this.orderField)) {
                for (FacetResultItemQueue.QueueOrder v : FacetResultItemQueue.QueueOrder.values()) {
                    if (v.name().equalsIgnoreCase(this.orderField)) {
                        fh.setOrder(v);
                        break;
                    }
                }
            }
            // The result of getMap is passed as is; without a dataMaster the code map is skipped
            // entirely.
            if (!StringUtil.isNullOrEmpty(this.codeMap) && dataMaster != null) {
                fh.setCodeMap(dataMaster.getMap(this.codeMap));
            }
            // rootKey and rootLevel only reach handlers that are TermFacetHandler instances; for
            // other types they have no effect.
            if (fh instanceof TermFacetHandler) {
                TermFacetHandler tfh = (TermFacetHandler) fh;
                if (!StringUtil.isNullOrEmpty(this.rootKey)) {
                    tfh.setRootKey(this.rootKey);
                }
                if (this.rootLevel != null) {
                    tfh.setRootLevel(this.rootLevel);
                }
            }
        }
        return fh;
    }
    
    public String getRefFieldName() {
        return refFieldName;
    }

    public void setRefFieldName(String refFieldName) {
        this.refFieldName = refFieldName;
    }

    public String getFacetType() {
        return facetType;
    }

    public void setFacetType(String facetType) {
        this.facetType = facetType;
    }

    public String getOrderField() {
        return orderField;
    }

    public void setOrderField(String orderField) {
        this.orderField = orderField;
    }

    public String getPathSplit() {
        return pathSplit;
    }

    public void setPathSplit(String pathSplit) {
        this.pathSplit = pathSplit;
    }

    public String getTermSplit() {
        return termSplit;
    }

    public void setTermSplit(String termSplit) {
        this.termSplit = termSplit;
    }

    public Integer getMaxSize() {
        return maxSize;
    }

    public void setMaxSize(Integer maxSize) {
        this.maxSize = maxSize;
    }

    public Integer getValueLength() {
        return valueLength;
    }

    public void setValueLength(Integer valueLength) {
        this.valueLength = valueLength;
    }

    public String getRootKey() {
        return rootKey;
    }

    public void setRootKey(String rootKey) {
        this.rootKey = rootKey;
    }

    public Integer getRootLevel() {
        return rootLevel;
    }

    public void setRootLevel(Integer rootLevel) {
        this.rootLevel = rootLevel;
    }

    public String getRangeArray() {
        return rangeArray;
    }

    public void setRangeArray(String rangeArray) {
        this.rangeArray = rangeArray;
    }

    public String getRangeDataType() {
        return rangeDataType;
    }

    public void setRangeDataType(String rangeDataType) {
        this.rangeDataType = rangeDataType;
    }

    public String getCodeMap() {
        return codeMap;
    }

    public void setCodeMap(String codeMap) {
        this.codeMap = codeMap;
    }

    /**
     * Clears every option to null so a reused instance carries nothing over between setConfig
     * calls.
     */
    public void reset() {
        this.refFieldName = null;
        this.facetType = null;
        this.orderField = null;
        this.pathSplit = null;
        this.termSplit = null;
        this.maxSize = null;
        this.valueLength = null;
        this.rootKey = null;
        this.rootLevel = null;
        this.rangeArray = null;
        this.rangeDataType = null;
        this.codeMap = null;
    }

}
