/*
 * Maps any DataModel onto the news fields: loadDocFields declares id, title, body, date and the
 * payload field once, and fillDocFields fills them for each model. The date is written only when
 * the model has one.
 */
package com.valletra.example.lucene.document;

import com.valletra.lucene.analysis.IDForPayload;
import com.valletra.lucene.document.SimpleDocumentFactory;
import com.valletra.model.DataModel;

import org.apache.lucene.document.DateTools;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;

/**
 * news 集合的文档工厂：id、标题、正文、日期和携带id的payload字段
 */
public class NewsDocumentFactory extends SimpleDocumentFactory {
	/**
	 * Tests search this field by the same DateTools string, so the name and format must stay in
	 * step with them.
	 */
	public static final String FN_DATE = "date";

	@Override
	protected void loadDocFields() {
		addField(FN_ID, Field.Store.YES, Field.Index.NOT_ANALYZED);
		addField(FN_TITLE, Field.Index.ANALYZED);
		addField(FN_BODY, Field.Index.ANALYZED);
		addField(FN_DATE, Field.Store.YES, Field.Index.NOT_ANALYZED);
		// DUMMY_VALUE only sets up the payload stream; the real id is supplied in fillDocFields.
		addField(IDForPayload.ID_PAYLOAD_FIELD, IDForPayload.getTokenStream(DUMMY_VALUE));
	}

	@Override
	protected void fillDocFields(DataModel model, Document doc) {
		addToDocument(doc, FN_ID, model.getId());
		addToDocument(doc, FN_TITLE, model.getTitle());
		addToDocument(doc, FN_BODY, model.getBody());
		// A null date leaves the field out. At SECOND resolution DateTools writes yyyyMMddHHmmss,
		// which BatchIndexWriterTest rebuilds from T0 to find the document.
		if (model.getLastUpdatedDate() != null)
			addToDocument(doc, FN_DATE, DateTools.dateToString(model.getLastUpdatedDate(), DateTools.Resolution.SECOND));
		addToDocument(doc, IDForPayload.ID_PAYLOAD_FIELD, model.getId());
	}
}
