/*
 * Holds one synonym entry: a source term, its targets as a single string, a search mode, an
 * activation flag, activation and update times, and a list of target models. It is Serializable,
 * and the three constants give the string codes stored in searchMode. The ...Str getters format a
 * set date through DateFormatUtil.dateFormat and return an empty string when it is unset, while
 * the plain getters return the Date itself.
 */
package com.valletra.background.model;

import com.valletra.utils.DateFormatUtil;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

public class SynonymSourceModel implements Serializable{
	/**
	 * search_mode: 1:one way, 2:both way, 3:overwrite
	 */
	public static final String SEARCH_MODE_ONE_WAY = "1";
	/**
	 * searchMode is a String, so compare it against these constants with equals rather than ==.
	 */
	public static final String SEARCH_MODE_BOTH_WAY = "2";
	public static final String SEARCH_MODE_OVERWRITE = "3";
	
	
	/**
	 * sourceID
	 */
    private Integer sourceID;
    
    /**
     * source
     */
    private String source;
    
    /**
     * targets
     */
    private String targets;
    
    /**
     * 搜索模式:
     * <li> 1 One Way
     * <li> 2 Both Way
     * <li> 3 Overwrite
     */
    private String searchMode;
    
    /**
     * actived
     */
    private String actived;
    
    /**
     * activeTime
     */
    private Date activeTime;
    
    /**
     * updateTime
     */
    private Date updateTime;
    
    /**
     * synonymTargetModels
     */
    private List<SynonymTargetModel> synonymTargetModels;

	public Integer getSourceID() {
		return sourceID;
	}

	public void setSourceID(Integer sourceID) {
		this.sourceID = sourceID;
	}

	public String getSource() {
		return source;
	}

	public void setSource(String source) {
		this.source = source;
	}

	public String getTargets() {
		return targets;
	}

	public void setTargets(String targets) {
		this.targets = targets;
	}

	public String getSearchMode() {
		return searchMode;
	}

	public void setSearchMode(String searchMode) {
		this.searchMode = searchMode;
	}

	public String getActived() {
		return actived;
	}

	public void setActived(String actived) {
		this.actived = actived;
	}

	public Date getActiveTime() {
		return activeTime;
	}

	public String getActiveTimeStr() {
	    if (activeTime != null) {
            return DateFormatUtil.dateFormat(activeTime);
        }
		return "";
	}

	public void setActiveTime(Date activeTime) {
		this.activeTime = activeTime;
	}

	public Date getUpdateTime() {
		return updateTime;
	}

	public String getUpdateTimeStr() {
        if (updateTime != null) {
            return DateFormatUtil.dateFormat(updateTime);
        }
        return "";
    }
	
	public void setUpdateTime(Date updateTime) {
		this.updateTime = updateTime;
	}

	/**
	 * Unlike the lists in the sort definition, this field has no initializer, so it is null until
	 * setSynonymTargetModels is called.
	 */
	public List<SynonymTargetModel> getSynonymTargetModels() {
		return synonymTargetModels;
	}

	public void setSynonymTargetModels(
			List<SynonymTargetModel> synonymTargetModels) {
		this.synonymTargetModels = synonymTargetModels;
	}
}
