/*
 * Builds Lucene documents by reusing one prepared Field per name: init asks the subclass to
 * register its fields, and create asks it to fill a fresh Document through getField. While fields
 * are filled, each value is also fed to a cloned ConfigRank, whose accumulated result becomes the
 * document boost. The Field objects are shared across all create calls, so each returned document
 * holds instances the next create overwrites.
 */
package com.valletra.lucene.document;

import com.valletra.configuration.ConfigRank;
import com.valletra.configuration.IndexConfig;
import com.valletra.lucene.analysis.IDForPayload;
import com.valletra.lucene.analysis.IPathTokenizer;
import com.valletra.lucene.index.Index;
import com.valletra.model.DataModel;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.miscellaneous.SingleTokenTokenStream;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.util.NumericUtils;

public abstract class SimpleDocumentFactory implements DocumentFactory {
	private static Logger logger = Logger
	.getLogger(SimpleDocumentFactory.class);
	protected static final String DUMMY_VALUE = "";
	
	public static final String FN_ID="id";
	public static final String FN_TITLE="title";
	public static final String FN_BODY="body";
	
	public enum DocFieldType{
		Normal,
		Payload,
		PathToken
	}
	
	/**
	 * Keyed by field name; it is null before init and after release, so getField and addField only
	 * work between those calls.
	 */
	protected Map<String, Field> fields;
	protected Field.Store fieldStore=DF_FIELD_STORE;
	protected String collection;
	protected ConfigRank rank;

	/**
	 * Boosts are applied as fields are registered, so setRank or setCollection must be called
	 * before init for field weights to take effect.
	 */
	public void init() {
		fields = new HashMap<String, Field>();
		loadDocFields();
	}

	public void release() {
		fields.clear();
		fields = null;
	}

	protected void addField(String name, Field.Index index) {
		addField(name, fieldStore, index);
	}

	protected void addField(String name, Field.Store store, Field.Index index) {
		addField(new Field(name, DUMMY_VALUE, store, index));
	}

	protected void addField(String name, TokenStream tokenStream) {
		addField(new Field(name, tokenStream));
	}
	/**
	 * A later field with the same name replaces the earlier one in the map.
	 */
	protected void addField(Field field){
		setFieldBoost(field);
		fields.put(field.name(), field);
	}

	/**
	 * The name must have been registered in loadDocFields, otherwise the lookup yields null and
	 * reading its token stream fails.
	 */
	protected Field getField(String name, Object value) {
		Field field = fields.get(name);
		TokenStream ts = field.tokenStreamValue();
		String strValue = value instanceof String ? (String) value : value
				.toString();

		// Reuse the prepared field: plain fields get a new value, token stream fields get new text
		if (ts == null) {
			if (value instanceof String) {
				field.setValue(strValue);
			}
			else if (value instanceof Integer) {
				field.setValue(NumericUtils.intToPrefixCoded((Integer) value));
			}
		}
		else {
			if (ts instanceof SingleTokenTokenStream)
				((SingleTokenTokenStream) ts).setToken(IDForPayload
						.getToken(strValue));
			else if (ts instanceof IPathTokenizer)
				((IPathTokenizer) ts).setText(strValue);
		}
		// Every value offered to a document also feeds the rank computation; a failure is logged
		// and the field is still returned.
		if(rank!=null){
			try {
				rank.toCompute(name, strValue);
			} catch (Exception e) {
				logger.error(e.getMessage(), e);
			}
		}
		return field;
	}

	public void setFieldStore(Field.Store fieldStore) {
		this.fieldStore = fieldStore;
	}
	public void setCollection(String collection){
		this.collection=collection;
		// The default rank is cloned so per-factory compute state is not shared; when the
		// collection has no default, any rank set earlier stays.
		ConfigRank cr=IndexConfig.getInstance().getConfigIndex(collection).getDefaultRank();
		if(cr!=null)
			this.rank=(ConfigRank)cr.clone();
	}
	/**
	 * Clears first, so passing null removes ranking entirely.
	 */
	public void setRank(ConfigRank rank){
		this.rank=null;
		if(rank!=null){
			this.rank=(ConfigRank)rank.clone();
		}
	}
	public Analyzer getAnalyzer(Index index){
		return null;
	}
	protected void addToDocument(Document doc, String field, String value) {
		if (value != null)
			doc.add(this.getField(field, value));
	}

	protected void addToDocument(Document doc, String field, Integer value) {
		if (value != null)
			doc.add(this.getField(field, value));
	}
	protected void setFieldBoost(Field field){
		if(rank!=null){
			Map<String,Float> allFieldWeight=rank.getAllFieldWeight();
			if(allFieldWeight.containsKey(field.name())){
				field.setBoost(allFieldWeight.get(field.name()));
			}else{
				// When a rank is set, fields absent from its weight map get boost 0 rather than
				// keeping the default.
				field.setBoost(0);
			}
		}
	}
	protected abstract void loadDocFields();
	protected abstract void fillDocFields(DataModel model, Document doc);

	/**
	 * Rank state is reset after each document so the next one starts its computation from scratch.
	 */
	public Document create(DataModel model) {
		Document doc = new Document();
		
		fillDocFields(model, doc);
		if(rank!=null&&rank.getComputeResult()!=null){
			doc.setBoost(rank.getComputeResult());
			rank.resetComputeResult();
		}
		return doc;
	}
}
