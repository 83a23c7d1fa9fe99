/*
 * Plain record for one condition item of a sort definition: a field name and value pair tied to
 * its sort through sortID. The int ids start as 0 until set, so an unsaved condition and an unset
 * sort both read as 0.
 */
package com.valletra.background.model;

import java.io.Serializable;

/** 
 * 功能概要：排序定义的条件项目
 */
public class SortConditionModel implements Serializable {

	/**
	 * 排序条件ID
	 * */
	private int sortConditionID;
	
	/**
	 * 排序ID
	 * */
	private int sortID;
	
	/**
	 * 条件字段名
	 * */
	private String fieldName;
	
	/**
	 * 条件字段值
	 * */
	private String fieldValue;

	public int getSortConditionID() {
		return sortConditionID;
	}

	/**
	 * The setter only stores the value; nothing here checks that the id is unique or exists.
	 */
	public void setSortConditionID(int sortConditionID) {
		this.sortConditionID = sortConditionID;
	}

	public int getSortID() {
		return sortID;
	}

	/**
	 * This links the condition to its sort definition; a sort may own several conditions that
	 * share the same sortID.
	 */
	public void setSortID(int sortID) {
		this.sortID = sortID;
	}

	public String getFieldName() {
		return fieldName;
	}

	public void setFieldName(String fieldName) {
		this.fieldName = fieldName;
	}

	public String getFieldValue() {
		return fieldValue;
	}

	public void setFieldValue(String fieldValue) {
		this.fieldValue = fieldValue;
	}
}
