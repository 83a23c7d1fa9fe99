/*
 * Describes one sort definition for a library and document type: its condition string, display
 * text, activation flag and times, plus lists of sort-order and sort-condition items. Both lists
 * start empty rather than null, and the setters replace them by reference. The two time getters
 * return formatted strings rather than Dates, and they differ when the value is unset:
 * getActiveTime gives null while getUpdateTime gives an empty string.
 */
package com.valletra.background.model;

import com.valletra.utils.DateFormatUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang.StringEscapeUtils;

/** 
 * 功能概要：SortDefinition类
 */
public class SortDefinitionModel {

    /**
     * 排序ID
     */
    private int sortID;

    /**
     * 库
     */
    private String library;
    
    /**
     * 排序定义
     */
    private String conditionString;

    /**
     * 显示文字
     */
    private String displayText;

    /**
     * 文档类型名
     */
    private String docType;

    /**
     * 是否启用
     */
    private String actived;

    /**
     * 启用时间
     */
    private Date activeTime;

    /**
     * 更新时间
     */
    private Date updateTime;

    /*
     * 对应的排序规则项目
     * */
    private List<SortOrderModel> sortOrderModels = new ArrayList<SortOrderModel>(); 
    
    /** 
     * 对应排序条件项目列表 
     */
    private List<SortConditionModel> sortConditionModels = new ArrayList<SortConditionModel>();
    
	/**
	 * This is a primitive int, so an unassigned ID reads as 0.
	 */
	public int getSortID() {
		return sortID;
	}

	public void setSortID(int sortID) {
		this.sortID = sortID;
	}

	public String getConditionString() {
		return conditionString;
	}

	public void setConditionString(String conditionString) {
		this.conditionString = conditionString;
	}

	public String getDisplayText() {
		return displayText;
	}
	
	/**
	 * HTML-escapes the display text with Commons Lang StringEscapeUtils, so "a<b" becomes
	 * "a&lt;b"; a null display text yields null.
	 */
	public String getDisplayTextEscaped() {
		return StringEscapeUtils.escapeHtml(displayText); 
	}

	public void setDisplayText(String displayText) {
		this.displayText = displayText;
	}

	public String getDocType() {
		return docType;
	}

	public void setDocType(String docType) {
		this.docType = docType;
	}

	public String getActived() {
		return actived;
	}

	public void setActived(String actived) {
		this.actived = actived;
	}

	/**
	 * The value goes in as a Date through setActiveTime but comes back as a formatted String, or
	 * null when no activation time is set.
	 */
	public String getActiveTime() {
	    if (activeTime != null) {
            return DateFormatUtil.dateFormat(activeTime);
        }
		return null;
	}

	public void setActiveTime(Date activeTime) {
		this.activeTime = activeTime;
	}

	public String getUpdateTime() {
	    if (updateTime != null) {
            return DateFormatUtil.dateFormat(updateTime);
        }
		return "";
	}

	public void setUpdateTime(Date updateTime) {
		this.updateTime = updateTime;
	}
	
	/**
	 * Returns the live list, so changes the caller makes to it show up in this model.
	 */
	public List<SortOrderModel> getSortOrderModels() {
		return sortOrderModels;
	}

	public void setSortOrderModels(List<SortOrderModel> sortOrderModels) {
		this.sortOrderModels = sortOrderModels;
	}
	
	public List<SortConditionModel> getSortConditionModels() {
		return sortConditionModels;
	}

	public void setSortConditionModels(List<SortConditionModel> sortConditionModels) {
		this.sortConditionModels = sortConditionModels;
	}

    /**
     * @return the library
     */
    public String getLibrary() {
        return library;
    }

    /**
     * @param library the library to set
     */
    public void setLibrary(String library) {
        this.library = library;
    }

}
