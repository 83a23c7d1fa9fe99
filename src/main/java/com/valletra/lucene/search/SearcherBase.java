/*
 * Base for searchers over one Index. The constructor fixes the index and takes its default
 * searcher and writer analyzers. Subclasses then use the protected helpers to build BooleanQuery
 * clauses from parameter lists, read stored fields or a payload-held ID from hit documents, turn
 * documents into DataModel objects, highlight matched text, look up a cached custom sort for a
 * query and write search logs to the background database. The document-reading helpers catch
 * IOException, log it and return null instead of throwing.
 */
package com.valletra.lucene.search;

import com.valletra.additions.DataCacheContainer;
import com.valletra.additions.sortdefinition.SortDefinitionItem;
import com.valletra.background.model.SearchLogModel;
import com.valletra.background.repository.SearchLogMapper;
import com.valletra.configuration.IndexConfig;
import com.valletra.lucene.analysis.IDForPayload;
import com.valletra.lucene.index.Index;
import com.valletra.model.DataModel;
import com.valletra.query.BaseSearchParameters;
import com.valletra.repository.DBProcessingType;
import com.valletra.repository.DataContext;
import com.valletra.utils.ExtensionableObjectUtil;
import com.valletra.utils.StringUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;

import org.apache.ibatis.session.SqlSession;
import org.apache.log4j.Logger;
import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.FieldSelector;
import org.apache.lucene.document.MapFieldSelector;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.Term;
import org.apache.lucene.index.TermPositions;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanClause.Occur;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.TermRangeQuery;
import org.apache.lucene.search.highlight.Fragmenter;
import org.apache.lucene.search.highlight.Highlighter;
import org.apache.lucene.search.highlight.QueryScorer;
import org.apache.lucene.search.highlight.SimpleFragmenter;
import org.apache.lucene.search.highlight.SimpleHTMLFormatter;

/**
 * 搜索器基类
 */
public abstract class SearcherBase {
	private static Logger logger = Logger.getLogger(SearcherBase.class);
	protected static final int DEFAULT_LIST_VIEW_PAGE_SIZE = 10;
	protected static final int DEFAULT_GROUP_VIEW_PAGE_SIZE = 3;
	
	/**
	 * 默认截取高亮字符串长度
	 */
	protected static final int FRAGMENT_SIZE = 150;
	/**
	 * 截取高亮字符串
	 */
	protected static final Fragmenter highlighterFragmenter = new SimpleFragmenter(FRAGMENT_SIZE);
	/**
	 * 无限制的返回高亮字节索引段
	 */
	protected static final Fragmenter highlighterFragmenterUnLimited = new SimpleFragmenter(Integer.MAX_VALUE);
	
	/**
	 * Fixed at construction; the config, class path and index ID used by the helpers are all read
	 * through it.
	 */
	protected final Index index;
	/**
	 * Both analyzers come from the index at construction; highLight re-tokenizes content with
	 * writerAnalyzer, not this one.
	 */
	protected Analyzer searcherAnalyzer;
	protected Analyzer writerAnalyzer;
	
	public SearcherBase(Index index){
		// Fails fast before getDefaultAnalyzer would be called on a null index.
		if(index==null) throw new NullPointerException("Index");
		
		this.index = index;
		searcherAnalyzer = this.index.getDefaultAnalyzer(IndexConfig.AnalyzerType.Searcher);
		writerAnalyzer=this.index.getDefaultAnalyzer(IndexConfig.AnalyzerType.Writer);
	}
	
	/**
	 * 根据文档ID获取文档
	 * @param reader
	 * @param doc
	 * @return
	 */
	protected Document getDocument(IndexReader reader,int doc){
		// Stays null when the read fails, so callers must check for null.
		Document d=null;
		try {
			d = reader.document(doc);
		} catch (IOException e) {
			logger.error(e.getMessage(),e);
		}
		return d;
	}
	
	 /**
	  * 获取指定字段的值
	  * @param searcher
	  * @param doc
	  * @param fn
	  * @return
	  */
	protected String getFieldValue(IndexSearcher searcher ,int doc ,String fn)
    {
		Document d = null;
		try {
			// Selecting only fn loads just that stored field rather than the whole document.
			FieldSelector fs = new MapFieldSelector(new String[]{ fn });
			d = searcher.doc(doc, fs);
		} catch (IOException e) {
			logger.error(e.getMessage(),e);
		}
		// Null both when the read failed and when the document has no stored value for fn.
		return d == null ? null : d.get(fn);
    }
	
	/**
	 * 获取索引中附带的ID字段值
	 * @param searcher
	 * @param doc
	 * @return
	 */
	protected String getIDInPayload(IndexSearcher searcher,int doc){
		String id=null;
		TermPositions tp = null;
		try {
			IndexReader reader = searcher.getIndexReader();
			// The ID is read from the payload of the term whose field and text are both
			// ID_PAYLOAD_FIELD.
			tp = reader.termPositions(new Term(IDForPayload.ID_PAYLOAD_FIELD, IDForPayload.ID_PAYLOAD_FIELD));
			// skipTo lands on the first document numbered doc or higher that has this term;
			// nextPosition then moves to its first position so its payload can be read.
			tp.skipTo(doc);
			tp.nextPosition();
			byte[] payloadBuffer = new byte[tp.getPayloadLength()];
			tp.getPayload(payloadBuffer, 0);		
			// The payload bytes are decoded with the platform default charset.
			id=new String(payloadBuffer);
		} catch (IOException e) {
			logger.error(e.getMessage(),e);
		} finally {
			try {
				// tp is null here when termPositions itself threw; otherwise the enumerator is
				// closed whether or not the read succeeded.
				if (tp != null) tp.close();
			} catch (IOException e) {
				logger.error(e.getMessage(),e);
			}
		}
		return id;
	}
	
	/**
	 * 在查询对象中增加一个OR关系条件
	 * @param query
	 * @param name
	 * @param value
	 */
	protected void addOrListAsTermQuery(BooleanQuery query,String name,List<String> value){
		// The values become SHOULD clauses in a nested query that is added as MUST, so at least
		// one must match: ["a","b"] on field f gives +(f:a f:b). If every value is blank, the
		// nested query is still added with no clauses.
		if(value!=null && value.size()>0){
			BooleanQuery tempQuery=new BooleanQuery();
			for(String v:value){
				addTermQuery(tempQuery,name,v,Occur.SHOULD);
			}
			query.add(tempQuery,Occur.MUST);
		}	
	}
	
	/**
	 * 在查询对象中增加AND条件
	 * @param query
	 * @param name
	 * @param value
	 */
	protected void addAndListAsTermQuery(BooleanQuery query,String name,List<String> value){
		// Each value is its own MUST clause, so every value must match; a null or empty list adds
		// nothing.
		if(value!=null && value.size()>0){
			for(String v:value){
				addTermQuery(query,name,v,Occur.MUST);
			}
		}	
	}
	
	/**
	 * 在查询对象中，增加一个NOT AND条件
	 * @param query
	 * @param name
	 * @param value
	 */
	protected void addNotAndListAsTermQuery(BooleanQuery query,String name,List<String> value){
		// Each value is a MUST_NOT clause, so a document matching any one of them is excluded.
		if(value!=null && value.size()>0){
			for(String v:value){
				addTermQuery(query,name,v,Occur.MUST_NOT);
			}
		}
	}
	
	/**
	 * 在查询对象中，创建一个新的Term
	 * @param query
	 * @param name
	 * @param value
	 * @param occur
	 */
	protected void addTermQuery(BooleanQuery query,String name,String value,Occur occur){
		// Null or empty values are skipped, so blank list entries contribute no clause.
		if(StringUtil.isNullOrEmpty(value))return;
		
		// "*" becomes a range with both bounds null, matching any document that has some term in
		// the field.
		if("*".equals(value)){
			query.add(new TermRangeQuery(name, null, null, true, true), occur);
		}else{
			query.add(new TermQuery(new Term(name, value)),occur);
		}		
	}
	
	/**
	 * 在查询对象中增加TermRangeQuery对象
	 * @param query
	 * @param name
	 * @param start
	 * @param end
	 * @param defaultStart
	 * @param defaultEnd
	 */
	protected void addRangeAsTermRangeQuery(BooleanQuery query,String name,String start,String end,String defaultStart,String defaultEnd){
		// Both bounds give an inclusive [start, end] range. Only start gives [start, defaultEnd],
		// and only end gives [defaultStart, end]. With neither, nothing is added. Example: start
		// "b", empty end and defaultEnd "z" give [b TO z].
		if(!StringUtil.isNullOrEmpty(start) && !StringUtil.isNullOrEmpty(end)){
				query.add(new TermRangeQuery(name,start, end,true,true),Occur.MUST );
		}
		else{
			if(!StringUtil.isNullOrEmpty(start))
				query.add(new TermRangeQuery(name,start, defaultEnd,true,true),Occur.MUST );
			else if(!StringUtil.isNullOrEmpty(end))
				query.add(new TermRangeQuery(name,defaultStart, end,true,true),Occur.MUST );
		}
	}
	
	/**
	 * 根据文档信息获取文档模型
	 * @param doc
	 * @return
	 */
	protected DataModel getDataModelByDocument(Document doc){
		// The model class is chosen from the index config's class path and the index ID; a plain
		// DataModel is the fallback when none is returned.
		DataModel model=ExtensionableObjectUtil.getDataModel(index.getConfig().getClassPath(),index.getIndexID());
		if(model == null){
			model = new DataModel();
		}
		
		// A null document yields an empty model rather than null.
		if(doc!=null){
			model.fillByDocument(doc);
		}
		
		return model;
	}
	
	/**
	 * 高亮显示文本
	 * @param fieldName
	 * @param query
	 * @param content
	 * @param formatter
	 * @param maxLength
	 * @param limitLength
	 * @return
	 */
	protected String highLight(String fieldName,BooleanQuery query,String content,SimpleHTMLFormatter formatter,Integer maxLength,boolean limitLength){
		// Null or empty content returns null, not an empty string.
		if(content==null || content.length()==0) return null;
		
		int fragmentSize;
		Fragmenter fragmenter;
		
		// A positive maxLength replaces FRAGMENT_SIZE with a fresh fragmenter; otherwise the
		// shared 150-character fragmenter is used.
		if(maxLength!=null && maxLength>0){
			fragmentSize = maxLength;
			fragmenter = new SimpleFragmenter(fragmentSize);
		}else{
			fragmentSize = FRAGMENT_SIZE;
			fragmenter = highlighterFragmenter;
		}
		
		String text = null;
        // A query with no clauses has nothing to highlight, so the content is returned whole, or
        // cut to fragmentSize when limitLength is set.
        if (query.clauses().size() == 0) {
            if (limitLength && content.length() > fragmentSize){
            	text = StringUtil.cutString(content, fragmentSize);
            }else {
            	text = content;
            }
        } else {
            try {
            	Highlighter highlighter = new Highlighter(formatter, new QueryScorer(query));
            	if(limitLength){
            		 highlighter.setTextFragmenter(fragmenter);
            	}else{
            		// A fragmenter of Integer.MAX_VALUE keeps the whole content as a single
            		// fragment.
            		highlighter.setTextFragmenter(highlighterFragmenterUnLimited);
            	}
            	// Returns null when no term of the query occurs in the re-analyzed content.
            	text = highlighter.getBestFragment(writerAnalyzer, fieldName, content);
            } catch (Exception e) {
            	logger.error(e.getMessage(),e);
            }
            // A null text means no match or a highlighter exception; both fall back to the same
            // plain-text rule as the no-clause case.
            if (text == null) {
            	 if (limitLength && content.length() > fragmentSize){
            		 text = StringUtil.cutString(content,  fragmentSize);
                 }else {
                	 text = content;
                 }
            }else{
            	// In limited mode, one trailing ASCII or full-width period, comma or exclamation
            	// mark is dropped before "..." is appended. For example, "price rose。" becomes
            	// "price rose...".
            	if(limitLength){
            		if(StringUtil.isMatch(text,"[.。,，!！]$"))
            			text = text.substring(0, text.length()-1);
            		text += "...";
            	}
            }
         }
		
		
		return text;
	}
	
	/**
	 * 对查询语句进行规定化
	 * @param s – the string to check for special characters
	 * @return
	 */
	protected String normalize(String s){
		// Trims, then escapes Lucene query syntax characters; a null argument throws
		// NullPointerException at trim.
		s=s.trim();	
		return StringUtil.escapeLuceneKeywords(s);	
	}
	
	/**
	 * 根据查询语句及参数,获取存在的自定义排序的比较器对象
	 * @param query
	 * @param sp
	 * @return
	 */
	protected SortDefinitionComparatorSource getSortDefinitionComparatorSource(Query query,BaseSearchParameters sp){
		if(query!=null){
			// Only the search mode "test" lets inactive sort definitions apply.
			boolean ignoreActived="test".equals(sp.getSearchMode());
			// The cache holds one HashMap per collection, keyed by query.toString(), so a
			// definition applies only to a query with an identical string form.
			Object obj=DataCacheContainer.getInstance().get(DataCacheContainer.CachingDataName.Sort, sp.getCollection());
			if(obj!=null && obj instanceof HashMap){
				Object item= ((HashMap)obj).get(query.toString());
				if(item!=null && item instanceof SortDefinitionItem){
					//测试模式下，即使是未激活的自定义排序对象，也会正常排序
					SortDefinitionItem sd=(SortDefinitionItem)item;
					if(ignoreActived || sd.getActived())
						return new SortDefinitionComparatorSource(sd);
				}
			}
		}
		
		// Null when the query is null, no map is cached, no entry matches or the entry is inactive
		// outside test mode.
		return null;
	}
	
	/**
	 * 判断查询条件是否有效
	 * @param query
	 * @return
	 */
	protected boolean validBooleanQuery(BooleanQuery query){
		// True when at least one clause is MUST or SHOULD. With only MUST_NOT clauses, or none,
		// the query is invalid, since a purely negative BooleanQuery matches nothing.
		for(BooleanClause bc:query.clauses()){
			if(bc.getOccur()==Occur.MUST || bc.getOccur()==Occur.SHOULD)
				return true;
		}
		
		return false;
	}
	
	/**
	 * 将搜索日志记录到数据库
	 * @param logModel
	 */
	protected void writeSearchLog(SearchLogModel logModel){
		// Uses the background database session. Insert failures are logged and not rethrown, and
		// the session is closed in every case.
		SqlSession session = DataContext.getInstance().getSqlSession(DBProcessingType.Background);
		try{
			SearchLogMapper mapper = session.getMapper(SearchLogMapper.class);
			mapper.addSearchLog(logModel);
		}catch(Exception ex){
			logger.error(ex.getMessage(),ex);
		}finally{
			session.close();
		}
	}
}
