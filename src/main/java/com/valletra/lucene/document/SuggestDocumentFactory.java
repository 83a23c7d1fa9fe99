/*
 * Builds suggestion documents from a SuggestModel: doc type, language and lowercased body are
 * indexed as single untokenized terms, and the original body is stored for display.
 * Simplified-Chinese entries get extra pinyin terms under the same suggest field. The
 * configuration methods of the interface do nothing here, and no per-field state is kept between
 * calls.
 */
package com.valletra.lucene.document;

import com.valletra.configuration.ConfigRank;
import com.valletra.lucene.index.Index;
import com.valletra.model.DataModel;
import com.valletra.model.SuggestModel;
import com.valletra.utils.PinYinConverter;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;

public class SuggestDocumentFactory implements DocumentFactory {
	public static final String FN_SUGGEST_FIELD = "suggest";
	public static final String FN_SUGGEST_TEXT="text";
	public static final String FN_SUGGEST_DOC_TYPE = "docType";
	public static final String FN_SUGGEST_LANG = "lang";
	private PinYinConverter pinYinConverter=new PinYinConverter();
	

	public void init() {
	}

	/**
	 * The model must be a SuggestModel, otherwise the cast throws ClassCastException.
	 */
	public Document create(DataModel model) {
		SuggestModel suggestModel = (SuggestModel) model;
		Document doc = new Document();

		doc.add(new Field(FN_SUGGEST_DOC_TYPE, suggestModel.getDocType(),
				Field.Store.NO, Field.Index.NOT_ANALYZED));
		doc.add(new Field(FN_SUGGEST_LANG, suggestModel.getLang(),
				Field.Store.NO, Field.Index.NOT_ANALYZED));
		// Lowercasing makes suggestion matching case-insensitive, because NOT_ANALYZED skips the
		// analyzer.
		doc.add(new Field(FN_SUGGEST_FIELD, suggestModel.getBody()
				.toLowerCase(), Field.Store.NO, Field.Index.NOT_ANALYZED));
		// Only the exact language code zh_CN triggers pinyin terms.
		if ("zh_CN".equals(suggestModel.getLang())) {
			createFieldForCN(doc, suggestModel.getBody().toLowerCase());
		}
		// Stored but not indexed, so the original casing is returned with hits without being
		// searchable.
		doc.add(new Field(FN_SUGGEST_TEXT, suggestModel.getBody(),
				Field.Store.YES, Field.Index.NO));
		return doc;
	}

	/**
	 * Full pinyin and its head form are added as further values of the suggest field, so a lookup
	 * by either spelling finds the same document; a null part is skipped.
	 */
	private void createFieldForCN(Document doc, String text) {

		PinYinConverter.PinYinResult pinyin = pinYinConverter
				.getPinYin(text);
		if (pinyin.getFull() != null)
			doc.add(new Field(FN_SUGGEST_FIELD, pinyin.getFull(),
					Field.Store.YES, Field.Index.NOT_ANALYZED));
		if (pinyin.getHead() != null)
			doc.add(new Field(FN_SUGGEST_FIELD, pinyin.getHead(),
					Field.Store.YES, Field.Index.NOT_ANALYZED));
	}

	public void release() {
	}

	public void setFieldStore(Field.Store fieldStore) {
	}
	public void setCollection(String collection){
		
	}
	public void setRank(ConfigRank rank){
		
	}
	public Analyzer getAnalyzer(Index index){
		return null;
	}
}
