/*
 * Contract for turning a DataModel into a Lucene Document: callers configure store mode,
 * collection and rank, call init before create, and release when finished.
 */
package com.valletra.lucene.document;

import com.valletra.configuration.ConfigRank;
import com.valletra.lucene.index.Index;
import com.valletra.model.DataModel;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;

public interface DocumentFactory {
	/**
	 * Default store mode, so field values are indexed but not kept in the stored document unless
	 * setFieldStore changes it.
	 */
	static final Field.Store DF_FIELD_STORE = Field.Store.NO;

	void init();
	Document create(DataModel model);
	void release();
	void setFieldStore(Field.Store fs);
	void setCollection(String collection);
	void setRank(ConfigRank rank);
	Analyzer getAnalyzer(Index index);
}
