/*
 * Gives prefix-based suggestions. suggestExecute lowercases the input and requires it as a prefix
 * of the suggest field, optionally narrowed by document type and language. It returns the stored
 * suggestion text of up to ten top hits. A searcher is borrowed from the index and returned in
 * finally, and searchStart and searchEnd bracket the work. The inherited query-building hooks are
 * stubbed to return null or do nothing; only suggestExecute searches here.
 */
package com.valletra.lucene.search;

import com.valletra.lucene.document.SuggestDocumentFactory;
import com.valletra.lucene.index.Index;
import com.valletra.lucene.queryParser.ParseException;
import com.valletra.lucene.search.grouping.GroupInfo;
import com.valletra.master.IDataMaster;
import com.valletra.query.BaseSearchParameters;
import com.valletra.query.SearchParameters;
import com.valletra.utils.StringUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.Filter;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.PrefixQuery;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.TopDocs;

/**
 * 建议查询与搜索查询有所不同,它主要是在suggest字段上进行前缀搜索,所以这里为SuggestSearcher单独建立一个搜索类。
 */
public class SuggestSearcher extends Searcher {
	private static Logger logger = Logger.getLogger(SuggestSearcher.class);
	
	public SuggestSearcher(Index index){
		super(index);
		this.idIsInPayload = false;//建议索引中的ID不在payload中
	}
	
	/**
	 * 执行提示语查询
	 * @param input
	 * @param docType
	 * @param lang
	 * @return
	 */
	public List<String> suggestExecute(String input,String docType,String lang) 
	{
		// Null input returns null, whereas a search with no hits returns an empty list. An empty
		// string is a prefix of every suggest term.
		if(input == null) return null;
		
      	searchStart = new Date();//记录搜索开始时间     	
      	
      	BooleanQuery suggestQuery = new BooleanQuery();
      	// PrefixQuery terms are not analyzed, so the lowercased input matches only lowercase
      	// indexed suggest terms.
      	input = input.toLowerCase();
      	suggestQuery.add(new PrefixQuery(new Term(SuggestDocumentFactory.FN_SUGGEST_FIELD,input)), BooleanClause.Occur.MUST);      	      	
      	// Document type and language narrow the hits only when given; each adds a MUST term
      	// clause.
      	if(!StringUtil.isNullOrEmpty(docType))
      		suggestQuery.add(new TermQuery(new Term(SuggestDocumentFactory.FN_SUGGEST_DOC_TYPE,docType)), BooleanClause.Occur.MUST);        
      	if(!StringUtil.isNullOrEmpty(lang))
      		suggestQuery.add(new TermQuery(new Term(SuggestDocumentFactory.FN_SUGGEST_LANG,lang)), BooleanClause.Occur.MUST);
      	
      	List<String> suggests=new ArrayList<String>();
      	
      	IndexSearcher searcher=index.getIndexSearcher();
		try {
			// Only the ten highest-scoring matches are kept.
			TopDocs hits=searcher.search(suggestQuery, 10);
		
			ScoreDoc[] docs=hits.scoreDocs;
			for(int i=0;i<docs.length;i++){
				Document doc=searcher.doc(docs[i].doc);
				// An entry is null when a hit has no stored suggestion text.
				suggests.add(doc.get(SuggestDocumentFactory.FN_SUGGEST_TEXT));
			}    	 	
		} catch (Exception e) {
			// Errors are logged and the suggestions gathered so far are still returned.
			logger.error(e.getMessage(),e);
		}finally{
			index.releaseIndexSearcher(searcher);
		}  	      	
      	
      	// searchEnd is set even when the search failed.
      	searchEnd = new Date();  //记录搜索结束时间       	
      	return suggests;
	}

	/**
	 * Suggestions need no data master, so null is returned.
	 */
	@Override
	protected IDataMaster getDataMaster() {
		return null;
	}

	@Override
	protected void normalizeSearchParams(SearchParameters searchParameters) {
	}

	/**
	 * No advanced query is built here; suggestExecute constructs its own query.
	 */
	@Override
	protected BooleanQuery generateAdvancedQuery(SearchParameters sp)
			throws ParseException {
		return null;
	}

	@Override
	protected GroupInfo getGroupInfo(BaseSearchParameters sp) {
		// Suggestions are not grouped.
		return null;
	}

	@Override
	protected Filter getSearchFilter(BaseSearchParameters sp) {
		// No filter is applied beyond the type and language clauses in suggestExecute.
		return null;
	}

}
