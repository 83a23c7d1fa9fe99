/*
 * Represents one entry in a sort rule: the owning sort ID, its own item ID, a forbidden flag held
 * as text, a position number, and both the document's string ID and its numeric index document ID.
 * Every field has a plain getter and setter, and the int fields read as 0 until they are set.
 */
package com.valletra.background.model;

public class SortOrderModel {

	/**
	 * 排序ID
	 * */
	private int sortID;
	
	/**
	 * 排序规则项目ID
	 * */
	private int sortOrderID;
	
	/**
	 * 禁用标记
	 * */
	private String forbidden;
	
	/**
	 * 排序
	 * */
	private int orderNum;
	
	/**
	 * DocID
	 * */
	private String docID;
	
	/**
	 * 索引中DocID
	 * */
	private int indexDocID;

	public int getSortID() {
		return sortID;
	}

	public void setSortID(int sortID) {
		this.sortID = sortID;
	}

	public int getSortOrderID() {
		return sortOrderID;
	}

	public void setSortOrderID(int sortOrderID) {
		this.sortOrderID = sortOrderID;
	}

	public String getForbidden() {
		return forbidden;
	}

	public void setForbidden(String forbidden) {
		this.forbidden = forbidden;
	}

	public int getOrderNum() {
		return orderNum;
	}

	public void setOrderNum(int orderNum) {
		this.orderNum = orderNum;
	}

	public String getDocID() {
		return docID;
	}

	public void setDocID(String docID) {
		this.docID = docID;
	}

	public int getIndexDocID() {
		return indexDocID;
	}

	public void setIndexDocID(int indexDocID) {
		this.indexDocID = indexDocID;
	}
}
