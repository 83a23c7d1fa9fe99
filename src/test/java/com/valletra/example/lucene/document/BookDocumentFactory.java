/*
 * Declares the book index fields once in loadDocFields, then fills them per document from a
 * BookDataModel in fillDocFields. price is not registered among those fields; a new NumericField
 * is added to each document instead. tags goes into the document twice: as a single stored term,
 * and as analyzed text in tagList.
 */
package com.valletra.example.lucene.document;

import com.valletra.example.model.BookDataModel;
import com.valletra.lucene.analysis.IDForPayload;
import com.valletra.lucene.document.SimpleDocumentFactory;
import com.valletra.model.DataModel;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field.Index;
import org.apache.lucene.document.Field.Store;
import org.apache.lucene.document.NumericField;

/**
 * book 集合的文档工厂；tagList 为标签分词后的多个词（一对多分组），price 为数值域
 */
public class BookDocumentFactory extends SimpleDocumentFactory {

	@Override
	protected void loadDocFields() {
		addField(FN_ID, Store.YES, Index.NOT_ANALYZED);
		addField(FN_TITLE, Index.ANALYZED);
		addField(FN_BODY, Index.ANALYZED);
		// These five values are stored and indexed unanalyzed, each as a single exact term.
		for (String f : new String[] { "category", "tags", "path", "areas", "year" })
			addField(f, Store.YES, Index.NOT_ANALYZED);
		// urlid is stored for display only and cannot be searched.
		addField("urlid", Store.YES, Index.NO);
		// tagList is analyzed but not stored, so each tag is searchable while the stored form
		// stays in tags.
		addField("tagList", Store.NO, Index.ANALYZED);
		// The payload field is declared with DUMMY_VALUE; fillDocFields replaces it with the real
		// id for each document.
		addField(IDForPayload.ID_PAYLOAD_FIELD, IDForPayload.getTokenStream(DUMMY_VALUE));
	}

	@Override
	protected void fillDocFields(DataModel model, Document doc) {
		// The model must be a BookDataModel, or this cast throws ClassCastException.
		BookDataModel b = (BookDataModel) model;
		addToDocument(doc, FN_ID, b.getId());
		addToDocument(doc, FN_TITLE, b.getTitle());
		addToDocument(doc, FN_BODY, b.getBody());
		addToDocument(doc, "category", b.category);
		addToDocument(doc, "tags", b.tags);
		addToDocument(doc, "path", b.path);
		addToDocument(doc, "areas", b.areas);
		addToDocument(doc, "year", b.year);
		// The value is the id with a prefix: id 7 becomes "book-7".
		addToDocument(doc, "urlid", "book-" + b.getId());
		// Pipes become spaces before analysis, so "古典|小说" is indexed as "古典 小说"; tags must be
		// non-null here.
		addToDocument(doc, "tagList", b.tags.replace('|', ' '));
		addToDocument(doc, IDForPayload.ID_PAYLOAD_FIELD, b.getId());
		// setIntValue unboxes price, so price must not be null. The third argument, true, makes
		// the numeric field indexed as well as stored.
		doc.add(new NumericField("price", Store.YES, true).setIntValue(b.price));
	}
}
