/*
 * Turns a rank configuration node into normalized weights and then scores field values against
 * them. setConfig must run first: it reads the authority, keywords and proximity sections, and
 * prepareForCompute scales their weights and builds two lookup maps keyed by referenced field
 * name. Each toCompute call looks a field up in both maps, turns its value into a weight by the
 * field's weight type, and adds that weight to computeResult. The sum keeps growing until
 * resetComputeResult or reset clears it.
 */
package com.valletra.configuration;

import com.valletra.utils.StringUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.configuration.tree.ConfigurationNode;

public class ConfigRank implements Serializable {

	/**
	 * Rank fields of the authority section, keyed by referenced field name; null until parsed, or
	 * when the section has no children.
	 */
	private Map<String, ConfigRankField> authorityFields;
	private Float authorityWeight;
	private Map<String, ConfigRankField> keywordsFields;
	private Float keywordsWeight;
	private Float proximityWeight;
	private boolean isPrepared = false;
	private boolean isComputed = false;
	
	/**
	 * Section weights after prepareForCompute divides them by 1.5 times the largest of the three,
	 * so none exceeds about 0.667.
	 */
	private float actualAuthorityWeight;
	private float actualKeywordsWeight;
	private float actualProximityWeight;
	/**
	 * Per-field weight: the section weight scaled by the field's weight relative to the section's
	 * largest field weight.
	 */
	private Map<String, Float> allFieldWeight;
	/**
	 * Authority fields that declare a weight type; only these can reach a weight in toCompute.
	 */
	private Map<String, ConfigRankField> allOtherTypeFields;
	
	private Float computeResult;
	
	private final static float MAX_WEIGHT_FACTOR = 1.5f;
	private final static DateFormat DATE_FORMAT = new SimpleDateFormat("yyyy.MM.dd");
	/**
	 * Epoch millis of the lower date bound, and the span in millis up to the upper one; DATE
	 * values are scaled by this span.
	 */
	private static long MIN_DATE_TIME, MAX_DATE_TIME_INC;
	static {
		try{
			MIN_DATE_TIME = DATE_FORMAT.parse("1980.01.01").getTime();
			MAX_DATE_TIME_INC = DATE_FORMAT.parse("2020.01.01").getTime() - MIN_DATE_TIME;
		} catch (Exception e) {
		}
	}
	private final static String WEIGHT_TYPE_RECIPROCAL = "RECIPROCAL";
	private final static String WEIGHT_TYPE_MATCH = "MATCH";
	private final static String WEIGHT_TYPE_ORDER = "ORDER";
	private final static String WEIGHT_TYPE_DATE = "DATE";
	
	public ConfigRank(){}

	/**
	 * Clears all state, then reads the weight attribute and rank fields of each known child,
	 * matching names without regard to case. It succeeds when at least one section is usable: a
	 * weighted section with at least one rank field, or a proximity weight alone. Computation is
	 * prepared only on success.
	 */
	public Boolean setConfig(ConfigurationNode configuration){
		reset();
		List<ConfigurationNode> attributes;
		List<ConfigurationNode> nodes = configuration.getChildren();
		for(ConfigurationNode node : nodes){
			if("authority".equalsIgnoreCase(node.getName())){
				attributes = node.getAttributes("weight");
				if(attributes.size() > 0)
					authorityWeight = Float.parseFloat(attributes.get(0).getValue().toString());
				authorityFields = getRankFields(node);
			}else if("keywords".equalsIgnoreCase(node.getName())){
				attributes = node.getAttributes("weight");
				if(attributes.size() > 0)
					keywordsWeight = Float.parseFloat(attributes.get(0).getValue().toString());
				keywordsFields = getRankFields(node);
			}else if("proximity".equalsIgnoreCase(node.getName())){
				attributes = node.getAttributes("weight");
				if(attributes.size() > 0)
					proximityWeight = Float.parseFloat(attributes.get(0).getValue().toString());
			}
		}
		
		boolean isSuccess = ((authorityWeight != null && authorityFields != null && authorityFields.size() > 0) ||
				(keywordsWeight != null && keywordsFields != null && keywordsFields.size() > 0) || proximityWeight != null);
		if(isSuccess)
			prepareForCompute();

		return isSuccess;
	}
	
	/**
	 * Example: authority 2, keywords 1, proximity absent gives max 2 * 1.5 = 3, so 0.667, 0.333
	 * and 0. Authority fields weighted 4 and 2 then get 0.667 * 4 / 4 = 0.667 and 0.667 * 2 / 4 =
	 * 0.333.
	 */
	private void prepareForCompute() {
		actualAuthorityWeight = authorityWeight == null ? 0 : authorityWeight.floatValue();
		actualKeywordsWeight = keywordsWeight == null ? 0 : keywordsWeight.floatValue();
		actualProximityWeight = proximityWeight == null ? 0 : proximityWeight.floatValue();
		
		float maxWeight = Math.max(Math.max(actualAuthorityWeight, actualKeywordsWeight), actualProximityWeight);
		maxWeight *= MAX_WEIGHT_FACTOR;
		actualAuthorityWeight /= maxWeight;
		actualKeywordsWeight /= maxWeight;
		actualProximityWeight /= maxWeight;

		allFieldWeight = new HashMap<String, Float>();
		allOtherTypeFields = new HashMap<String, ConfigRankField>();			
		if(authorityWeight != null && authorityFields != null){
			maxWeight = Float.MIN_VALUE;
			for(ConfigRankField field : authorityFields.values()){
				if(field.getWeight() != null)
					maxWeight = Math.max(maxWeight, field.getWeight());
				if(field.getWeightType() != null)
					allOtherTypeFields.put(field.getRefFieldName(), field);
			}
			if(maxWeight != Float.MIN_VALUE){
				for(ConfigRankField field : authorityFields.values()){
					if(field.getWeight() != null)
						allFieldWeight.put(field.getRefFieldName(),
								actualAuthorityWeight * field.getWeight() / maxWeight);
				}
			}
		}
		
		// Runs after the authority pass, so a keyword field with the same referenced name replaces
		// that name's weight. Keyword fields never enter allOtherTypeFields.
		if(keywordsWeight != null && keywordsFields != null){
			maxWeight = Float.MIN_VALUE;
			for(ConfigRankField field : keywordsFields.values()){
				if(field.getWeight() != null)
					maxWeight = Math.max(maxWeight, field.getWeight());
			}
			if(maxWeight != Float.MAX_VALUE){
				for(ConfigRankField field : keywordsFields.values()){
					if(field.getWeight() != null)
						allFieldWeight.put(field.getRefFieldName(),
								actualKeywordsWeight * field.getWeight() / maxWeight);
				}
			}
		}
		
		isPrepared = true;		
	}

	/**
	 * Does nothing unless the field is in both maps and the value is non-empty; a value that
	 * yields no weight leaves the sum unchanged. The assert is checked only when assertions are
	 * enabled.
	 */
	public void toCompute(String field, String value) throws Exception{
		assert(isPrepared);
		if(!allOtherTypeFields.containsKey(field) || !allFieldWeight.containsKey(field))
			return;
		
		if(StringUtil.isNullOrEmpty(value))
			return;
		
		ConfigRankField rankField = allOtherTypeFields.get(field);
		Float standardWeight = allFieldWeight.get(field);
		Float weight = null;
		if(WEIGHT_TYPE_RECIPROCAL.equalsIgnoreCase(rankField.getWeightType())){
			// Only non-empty all-digit values above zero count; "4" gives sqrt(1/4) = 0.5 times
			// the standard weight.
			if(value.matches("\\d*") && Double.parseDouble(value) > 0)
				weight = (float) Math.sqrt(1. / Double.parseDouble(value)) * standardWeight;
		}else if(WEIGHT_TYPE_MATCH.equalsIgnoreCase(rankField.getWeightType())){
			if(rankField.getMatchValues() != null){
				for(String matchValue : rankField.getMatchValues()){
					if(value.equals(matchValue)){
						weight = standardWeight;
						break;
					}
				}
			}
		}else if(WEIGHT_TYPE_ORDER.equalsIgnoreCase(rankField.getWeightType())){
			if(rankField.getMatchValues() != null){
				// The first match in the list scores highest: index 0 gives 1.0, index 3 gives
				// sqrt(1/4) = 0.5, each times the standard weight.
				int idx = rankField.getMatchValues().indexOf(value);
				if(idx > -1)
					weight = (float) Math.sqrt(1. / (idx + 1)) * standardWeight;
			}
		}else if(WEIGHT_TYPE_DATE.equalsIgnoreCase(rankField.getWeightType())){
			try{
				Date t = DATE_FORMAT.parse(value);
				// The date's position within the span, squared; a date about halfway gives roughly
				// 0.25 times the standard weight. Dates before the lower bound are clamped to
				// zero, and unparsable values are skipped.
				weight = (float) Math.pow(((double)(t.getTime() - MIN_DATE_TIME) / MAX_DATE_TIME_INC), 2) * standardWeight;
				if(weight < 0) weight = 0.f;
			} catch (Exception e) {
			}
		}
		
		if(weight != null){
			if(computeResult == null)
				computeResult = weight;
			else
				computeResult += weight;
			if(!isComputed) isComputed = true;
		}
	}
	
	public Float getComputeResult(){
		return computeResult;
	}
	
	public void resetComputeResult(){
		computeResult = null;
	}
	
	public Map<String, Float> getAllFieldWeight() {
		assert(isPrepared);
		return allFieldWeight;
	}

	/**
	 * Returns null when the node has no children. Rank fields whose own setConfig fails are
	 * dropped, and a later field with the same referenced name replaces an earlier one.
	 */
	private Map<String, ConfigRankField> getRankFields(ConfigurationNode config){
		Map<String, ConfigRankField> rankFields = null;
		List<ConfigurationNode> nodes = config.getChildren();
		if(nodes.size() > 0){
			rankFields = new HashMap<String, ConfigRankField>();
			for(ConfigurationNode node : nodes)
				if("rankField".equalsIgnoreCase(node.getName())){
					ConfigRankField rf = new ConfigRankField();
					if(rf.setConfig(node))
						rankFields.put(rf.getRefFieldName(), rf);
				}
		}
		return rankFields;
	}
	public Map<String, ConfigRankField> getAuthorityFields() {
		return authorityFields;
	}
	public void setAuthorityFields(
			Map<String, ConfigRankField> authorityFields) {
		this.authorityFields = authorityFields;
	}
	public Float getAuthorityWeight() {
		return authorityWeight;
	}
	public void setAuthorityWeight(Float authorityWeight) {
		this.authorityWeight = authorityWeight;
	}
	public Map<String, ConfigRankField> getKeywordsFields() {
		return keywordsFields;
	}
	public void setKeywordsFields(Map<String, ConfigRankField> keywordsFields) {
		this.keywordsFields = keywordsFields;
	}
	public Float getKeywordsWeight() {
		return keywordsWeight;
	}
	public void setKeywordsWeight(Float keywordsWeight) {
		this.keywordsWeight = keywordsWeight;
	}
	public Float getProximityWeight() {
		return proximityWeight;
	}
	public void setProximityWeight(Float proximityWeight) {
		this.proximityWeight = proximityWeight;
	}

	public void reset() {
		authorityFields = null;
		authorityWeight = null;
		keywordsFields = null;
		keywordsWeight = null;
		proximityWeight = null;
		isPrepared = false;
		allFieldWeight = null;
		allOtherTypeFields = null;
		computeResult = null;
	}
	
	@Override
	public Object clone() {  
        try {
            ByteArrayOutputStream bo = new ByteArrayOutputStream();  
            ObjectOutputStream oo = new ObjectOutputStream(bo);
            oo.writeObject(this);
            ByteArrayInputStream bi = new ByteArrayInputStream(bo.toByteArray());
            ObjectInputStream oi = new ObjectInputStream(bi);
            return (oi.readObject());  
        } catch (Exception e) {  
        	e.printStackTrace();
            return null;  
        }
	}
}
