/*
 * Plain record for one search suggestion phrase, scoped by a document type name and a language
 * code such as zh_CN. The id is an Integer, so it stays null until assigned rather than defaulting
 * to 0.
 */
package com.valletra.background.model;

import java.io.Serializable;

/** 
 * 功能概要：搜索提示词
 */
public class SuggestPhraseModel implements Serializable {

	/**
	 * 提示词ID
	 * */
	private Integer phraseID;
	
	/**
	 * 提示词
	 * */
	private String phrase;
	
	/**
	 * 文档类型名
	 * */
	private String docType;
	
	/**
	 * 语言（如 zh_CN）
	 * */
	private String lang;

	public Integer getPhraseID() {
		return phraseID;
	}

	public void setPhraseID(Integer phraseID) {
		this.phraseID = phraseID;
	}

	public String getPhrase() {
		return phrase;
	}

	/**
	 * The phrase is stored as given, with no trimming or case folding.
	 */
	public void setPhrase(String phrase) {
		this.phrase = phrase;
	}

	public String getDocType() {
		return docType;
	}

	public void setDocType(String docType) {
		this.docType = docType;
	}

	public String getLang() {
		return lang;
	}

	/**
	 * The language is free text, and no format is enforced here.
	 */
	public void setLang(String lang) {
		this.lang = lang;
	}
}
