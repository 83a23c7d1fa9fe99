/*
 * Suggestion data that adds only a language code to the fields inherited from DataModel.
 */
package com.valletra.model;

/**
 * 提示语数据：body为提示语文本，docType为所属文档类型，lang为语言（如zh_CN）。
 */
public class SuggestModel extends DataModel {

	protected String lang; // 语言

	public String getLang() {
		return lang;
	}

	public void setLang(String lang) {
		this.lang = lang;
	}
}
