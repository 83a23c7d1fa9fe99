/*
 * Holds one ranking-field setting read from a configuration tree node: a referenced field name, a
 * float weight, a weight type string and a list of match values. setConfig fills these from the
 * node's attributes and reports whether the required pair is present, and reset clears every field
 * back to null.
 */
package com.valletra.configuration;

import com.valletra.utils.StringUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.configuration.tree.ConfigurationNode;

public class ConfigRankField implements Serializable {

	private String refFieldName;
	private Float weight;
	private String weightType;
	private List<String> matchValues;
	
	/**
	 * Attribute names match ignoring case, and unknown names are ignored. Earlier values are not
	 * cleared, so call reset before reusing an instance. Returns true only when ref is non-empty
	 * and weight was set. A non-numeric weight makes Float.parseFloat throw NumberFormatException.
	 */
	public Boolean setConfig(ConfigurationNode config){
		List<ConfigurationNode> attributes = config.getAttributes();
		for (ConfigurationNode attr : attributes)
			if ("ref".equalsIgnoreCase(attr.getName()))
				refFieldName = attr.getValue().toString();
			else if ("weightType".equalsIgnoreCase(attr.getName()))
				weightType = attr.getValue().toString();
			else if ("weight".equalsIgnoreCase(attr.getName()))
				weight = Float.parseFloat(attr.getValue().toString());
			else if ("matchValues".equalsIgnoreCase(attr.getName())){
				// The list is created lazily, so it stays null when no matchValues attribute
				// appears. Each such attribute appends one entry, so two matchValues attributes
				// give a two-element list.
				if(matchValues == null)
					matchValues = new ArrayList<String>();
				matchValues.add(attr.getValue().toString());
			}
		return (!StringUtil.isNullOrEmpty(refFieldName) && weight != null);		
	}
	
	public String getRefFieldName() {
		return refFieldName;
	}
	public void setRefFieldName(String refFieldName) {
		this.refFieldName = refFieldName;
	}
	public Float getWeight() {
		return weight;
	}
	public void setWeight(Float weight) {
		this.weight = weight;
	}
	public String getWeightType() {
		return weightType;
	}
	public void setWeightType(String weightType) {
		this.weightType = weightType;
	}
	public List<String> getMatchValues() {
		return matchValues;
	}
	public void setMatchValues(List<String> matchValues) {
		this.matchValues = matchValues;
	}

	public void reset() {
		refFieldName = null;
		weight = null;
		weightType = null;
		matchValues = null;
	}
}
