/*
 * Runs Lucene searches and turns the hits into a SearchResult with pagination, highlighted
 * summaries, facets and optional grouping. Each public entry point first calls prepareSearch,
 * which resets the per-call fields: both BooleanQuery objects, the result and the start time. It
 * then adds clauses to normalizedSearchQuery and to a parallel searchQuery, and ends in
 * completeSearch, which records the elapsed time. normalizedSearchQuery holds the plain parsed
 * input and keys sort definitions, while searchQuery holds synonym and wildcard expansions and is
 * the one executed and highlighted. Subclasses supply the data master, parameter normalization,
 * the advanced query, grouping and the filter.
 */
package com.valletra.lucene.search;

import com.valletra.additions.sortdefinition.SortDefinitionItem;
import com.valletra.additions.synonym.SynonymProcess;
import com.valletra.background.model.SearchLogModel;
import com.valletra.configuration.ConfigFacet;
import com.valletra.configuration.ConfigRepository;
import com.valletra.lucene.index.Index;
import com.valletra.lucene.queryParser.KQueryParser;
import com.valletra.lucene.queryParser.ParseException;
import com.valletra.lucene.search.facet.FacetCollector;
import com.valletra.lucene.search.facet.FacetHandler;
import com.valletra.lucene.search.grouping.GroupInfo;
import com.valletra.lucene.search.grouping.GroupTopDocs;
import com.valletra.lucene.search.grouping.GroupingCollector;
import com.valletra.master.IDataMaster;
import com.valletra.model.CodeItem;
import com.valletra.model.DataModel;
import com.valletra.query.BaseSearchParameters;
import com.valletra.query.LqlSearchParameters;
import com.valletra.query.SearchParameter;
import com.valletra.query.SearchParameters;
import com.valletra.repository.DBProcessingType;
import com.valletra.repository.DataContext;
import com.valletra.repository.DataRepository;
import com.valletra.result.DocumentSummaryField;
import com.valletra.result.GroupViewDocuments;
import com.valletra.result.Pagination;
import com.valletra.result.SearchResult;
import com.valletra.utils.ClassUtil;
import com.valletra.utils.ExtensionableObjectUtil;
import com.valletra.utils.HtmlUtil;
import com.valletra.utils.StringUtil;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang.ArrayUtils;
import org.apache.ibatis.session.SqlSession;
import org.apache.log4j.Logger;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanClause.Occur;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.Collector;
import org.apache.lucene.search.FieldCache;
import org.apache.lucene.search.Filter;
import org.apache.lucene.search.FilteredQuery;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.MatchAllDocsQuery;
import org.apache.lucene.search.MultiCollector;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.Sort;
import org.apache.lucene.search.SortField;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.search.TopFieldCollector;
import org.apache.lucene.search.TopScoreDocCollector;
import org.apache.lucene.search.highlight.SimpleHTMLFormatter;

/**
 * 检索的工具类。
 * 
 * 检索的入口为{@link #search}
 */
public abstract class Searcher extends SearcherBase {
	private static Logger logger = Logger.getLogger(Searcher.class);

	/**
	 * The formatters below are built once from these tags when the object is created.
	 * fieldHighLight rebuilds the adjacent close+open text from these fields, so the tags and
	 * formatters must stay in step.
	 */
	protected String titleHighlighterPreTag = "<font class=\"titleHL\">";
	protected String bodyHighlighterPreTag = "<font class=\"bodyHL\">";
	protected String highlighterPostTag = "</font>";
	protected SimpleHTMLFormatter titleHighlighterFormatter = new SimpleHTMLFormatter(titleHighlighterPreTag, highlighterPostTag);
	protected SimpleHTMLFormatter bodyHighlighterFormatter = new SimpleHTMLFormatter(bodyHighlighterPreTag, highlighterPostTag);

	/**
	 * Default index field names. setFieldNames may replace them, and prepareSearch copies the
	 * current title and body names into the highlight fields on every call.
	 */
	protected String field_ID = "id";
	protected String field_TITLE = "title";
	protected String field_BODY = "body";

	protected String highlightFieldTitle = field_TITLE;
	protected String highlightFieldBody = field_BODY;

	/**
	 * Used by fillActSortFields only when the caller's order string yields no sort field. When it
	 * is null and no order is given, sorting falls back to score.
	 */
	protected SortField[] defaultSortFields;

	protected boolean bodyIsHtml = false;
	/**
	 * When true, the body highlight is cut to the caller's bodyLengthLimit. The title is never
	 * limited.
	 */
	protected boolean bodyLimited = true;

	/**
	 * Chooses how getID reads a document's identifier: from a payload when true, otherwise from
	 * the stored field_ID value.
	 */
	protected boolean idIsInPayload = true;
	/**
	 * Set from the index's data-source configuration in the constructor. When true, result pages
	 * collect only IDs, and fillDocumentSummaryFromDB builds the summaries afterwards.
	 */
	protected boolean readSummaryFromDB = false; // 是否直接从数据库读取基本数据(如BODY)

	protected Date searchStart;
	protected Date searchEnd;
	
	/**
	 * Receives synonym-expanded and wildcard-expanded clauses. Its simplified form is what
	 * fillResult executes and what the highlighters filter by field.
	 */
	protected BooleanQuery searchQuery; // 检索过程中的中间结果
	/**
	 * Receives the plain parsed clauses. Its simplified toString() is the cache key for
	 * sort-definition filters.
	 */
	protected BooleanQuery normalizedSearchQuery; // 规范化的检索query
	protected SearchResult searchResult;
	/**
	 * Holds the parser set by addToQuery, so wildcard expansion uses the same field setup as the
	 * clause it expands.
	 */
	protected QueryHelper queryHelper = new QueryHelper();

	public Searcher(Index index) {
		super(index);
		readSummaryFromDB = index.getConfig().getDataSource().getSummaryFromDB();
	}

	/**
	 * Passed to the facet configuration when facet handlers are created in fillResult.
	 */
	protected abstract IDataMaster getDataMaster();

	/**
	 * Called by search(SearchParameters) after the built-in comma and whitespace normalization,
	 * and before any query is generated.
	 */
	protected abstract void normalizeSearchParams(SearchParameters searchParameters);

	/**
	 * A result with no clauses, or null, leaves the fresh empty normalizedSearchQuery in place.
	 */
	protected abstract BooleanQuery generateAdvancedQuery(SearchParameters searchParameters) throws ParseException;

	/**
	 * A non-null result switches fillResult to a GroupingCollector and the default page size to
	 * the group-view size.
	 */
	protected abstract GroupInfo getGroupInfo(BaseSearchParameters searchParameters);

	/**
	 * Returned as the Lucene filter applied during the main search in fillResult.
	 */
	protected abstract Filter getSearchFilter(BaseSearchParameters searchParameters);

	/**
	 * A null argument keeps the current name, so one field can be changed on its own.
	 */
	protected void setFieldNames(String id, String title, String body) {
		if (id != null) this.field_ID = id;
		if (title != null) this.field_TITLE = title;
		if (body != null) this.field_BODY = body;
	}

	/**
	 * Uses the literal names "title" and "body", not field_TITLE and field_BODY. Any input other
	 * than "title", including null, searches both fields, so "body" alone gives {"title","body"}.
	 */
	protected String[] getFieldsForSearch(String fieldInput) {
		if ("title".equals(fieldInput)) {
			return new String[] { fieldInput };
		} 
		return new String[] { "title", "body" };
	}

	/**
	 * The order matters. Inputs are cleaned before the subclass normalizes them, the advanced
	 * query may replace the empty normalized query, and searchQuery is cloned from it before
	 * generateCommonQuery. Common clauses then go into each query separately, so only searchQuery
	 * gets synonym and wildcard expansions.
	 */
	public SearchResult search(SearchParameters searchParameters) throws ParseException {
		prepareSearch();
		normalizeSimpleSearchParams(searchParameters);// 将用户输入的条件格式规范化
		normalizeSearchParams(searchParameters);// 子类实现
		
		// 将各自的query封装为一个检索
		BooleanQuery advancedQuery = generateAdvancedQuery(searchParameters);
		if (advancedQuery != null && advancedQuery.getClauses().length > 0) {
			this.normalizedSearchQuery = advancedQuery;
		}
		this.searchQuery = (BooleanQuery) normalizedSearchQuery.clone();// 高亮和过滤同义词使用
		
		// 将检索param转换为最终的query
		generateCommonQuery(searchParameters);

		// 检索
		executeSearch(searchParameters);
		return completeSearch();
	}

	/**
	 * The LQL string is parsed with title as the default field. Facet parameters are added as
	 * required TermQuery clauses. A parameter without a name is skipped, and one with a single
	 * value wins over its values list.
	 */
	public SearchResult search(LqlSearchParameters searchParameters) throws ParseException {
		prepareSearch();
		
		// lql query
		if (!StringUtil.isNullOrEmpty(searchParameters.getLql())) {
			KQueryParser qp = index.getKQueryParser(this.searcherAnalyzer, field_TITLE);
			Query lqlQuery = qp.parse(searchParameters.getLql());
			this.normalizedSearchQuery.add(lqlQuery, Occur.MUST);
		}
		
		// facet
		if (searchParameters.getFacetParameters() != null)
			for (SearchParameter p : searchParameters.getFacetParameters()) {
				if (StringUtil.isNullOrEmpty(p.getName())) continue;
				if (!StringUtil.isNullOrEmpty(p.getValue())) {
					this.normalizedSearchQuery.add(new TermQuery(new Term(p.getName(), p.getValue())), Occur.MUST);
				} else {
					if (p.getValues() != null && p.getValues().size() > 0) {
						for (String v : p.getValues()) {
							// Every listed value becomes a separate MUST clause, so a document
							// must carry all of them, not just one.
							this.normalizedSearchQuery.add(new TermQuery(new Term(p.getName(), v)), Occur.MUST);
						}
					}
				}
			}
		
		this.searchQuery = (BooleanQuery) this.normalizedSearchQuery.clone();// 高亮和过滤同义词使用
		
		executeSearch(searchParameters);
		return completeSearch();
	}

	/**
	 * Treats the inputs as internal Lucene document numbers and reads stored documents directly,
	 * with no query or scoring. A number that fails to load is logged and skipped, so docCount
	 * counts only loaded documents. A null list returns a result with no pagination set.
	 */
	public SearchResult searchByIndexID(List<Integer> indexDocIDs) {
		prepareSearch();
		if (indexDocIDs != null) {
			Pagination pagination = new Pagination();
			this.searchResult.setPagination(pagination);
			this.searchResult.setResultSummary(new HashMap<>());
			this.searchResult.setListViewDocuments(new ArrayList<String>());
			IndexSearcher searcher = index.getIndexSearcher();
			try {
				for (Integer doc : indexDocIDs) {
					Document d = null;
					try {
						d = searcher.doc(doc);
					} catch (IOException e) {
						logger.error(e.getMessage(), e);
					}
					if (d != null) {
						DataModel model = getDataModelByDocument(d);
						this.searchResult.getListViewDocuments().add(model.getId());
						this.searchResult.addDocumentSummary(model.getId(), model.toDocumentSummary());
						this.searchResult.addDocumentSummaryField(model.getId(), getIndexDocDSField(doc));
					}
				}
				pagination.setDocCount(this.searchResult.getListViewDocuments().size());
			} finally {
				index.releaseIndexSearcher(searcher);
			}
		}
		return completeSearch();
	}

	/**
	 * Looks up each external ID with a TermQuery on field_ID. A document is added only when
	 * exactly one hit exists, so missing IDs and IDs that occur more than once are both skipped.
	 * An IOException skips that ID alone.
	 */
	public SearchResult searchByDocID(List<String> ids) {
		prepareSearch();
		if (ids != null) {
			Pagination pagination = new Pagination();
			this.searchResult.setPagination(pagination);
			this.searchResult.setResultSummary(new HashMap<>());
			this.searchResult.setListViewDocuments(new ArrayList<String>());
			IndexSearcher searcher = index.getIndexSearcher();
			try {
				for (String id : ids) {
					try {
						TermQuery q = new TermQuery(new Term(field_ID, id));
						TopDocs tds = searcher.search(q, 1);
						if (tds.totalHits == 1) {
							int doc = tds.scoreDocs[0].doc;
							Document d = searcher.doc(doc);
							DataModel model = getDataModelByDocument(d);
							this.searchResult.getListViewDocuments().add(model.getId());
							this.searchResult.addDocumentSummary(model.getId(), model.toDocumentSummary());
							this.searchResult.addDocumentSummaryField(model.getId(), getIndexDocDSField(doc));
						}
					} catch (IOException e) {
						logger.error(e.getMessage(), e);
					}
				}
				pagination.setDocCount(this.searchResult.getListViewDocuments().size());
			} finally {
				index.releaseIndexSearcher(searcher);
			}
		}
		return completeSearch();
	}
	
	
	
	
	// 全文检索
	public List<String> fullSearch(String lql) {
		// resultType 2 returns internal document numbers. Offset 0 and row count 0 mean every
		// matching document, as partSearch resolves them.
		return partSearch(lql, 2, 0, 0);
	}
	
	public List<String> fullSearch(String lql, int resultType) {
		return partSearch(lql, resultType, 0, 0);
	}
	
	/**
	 * Parses the LQL with body as the default field and returns one string per hit. Type 1 gives
	 * the document ID, 2 the internal number, and 3 the stored "urlid" value. Any other type gives
	 * an empty list. Parse or search errors are logged and yield whatever was collected so far.
	 */
	public List<String> partSearch(String lql, int resultType, int start, int rows) {
		prepareSearch();
		List<String> idList = new ArrayList<String>();
		if (StringUtil.isNullOrEmpty(lql)) {
			completeSearch();
			return idList;
		}
		IndexSearcher searcher = index.getIndexSearcher();
		try {
			KQueryParser qp = index.getKQueryParser(this.searcherAnalyzer, field_BODY);
			Query query = qp.parse(lql);
			this.normalizedSearchQuery.add(query, Occur.MUST);
			this.searchQuery = (BooleanQuery) this.normalizedSearchQuery.clone();// 高亮和过滤同义词使用
			
			// Resolves the window. Both values ≤ 0 covers all of maxDoc. start ≤ 0 with rows > 0
			// keeps rows from offset 0. start > 0 with no rows takes the rest, e.g. start 20 with
			// maxDoc 100 gives rows 80. The collector then keeps start+rows = 100 and topDocs
			// returns hits 20 through 99.
			if (start <= 0 && rows <= 0) {
				start = 0;
				rows = searcher.maxDoc();
			} else if (start <= 0) {
				start = 0;
			} else {
				rows = rows > 0 ? rows : searcher.maxDoc() - start;
			}
			TopScoreDocCollector collector = TopScoreDocCollector.create(start + rows, false);
			searcher.search(this.searchQuery, collector);
			ScoreDoc hits[] = collector.topDocs(start, rows).scoreDocs;

			for (ScoreDoc hit : hits) {
				if (resultType == 1) {
					idList.add(getID(searcher, hit.doc));
				} else if (resultType == 2) { // 默认
					idList.add(String.valueOf(hit.doc));
				}else if (resultType == 3) {
					idList.add(getFieldValue(searcher, hit.doc, "urlid"));
				}
			}
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			logger.debug("lql:" + lql);
		} finally {
			index.releaseIndexSearcher(searcher);
		}
		completeSearch();
		return idList;
	}
	
	/**
	 * Maps external IDs to internal document numbers by position. A null or empty input returns
	 * null. An ID with no hit maps to -1. If the search throws, that entry and every later one
	 * stay -1 from the fill.
	 */
	public Integer[] getIndexDocID(String[] ids) {
		if (ids == null || ids.length == 0) {
			return null;
		}

		Integer[] indexDocIds = new Integer[ids.length];
		Arrays.fill(indexDocIds, -1); // 未查到（或出错）的为-1
		IndexSearcher searcher = index.getIndexSearcher();
		try {
			for (int i = 0; i < ids.length; i++) {
				TermQuery query = new TermQuery(new Term(field_ID, ids[i]));
				TopDocs topDocs = searcher.search(query, 1);
				if (topDocs.totalHits > 0) {
					indexDocIds[i] = topDocs.scoreDocs[0].doc;
				} else {
					indexDocIds[i] = -1;
				}
			}
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		} finally {
			index.releaseIndexSearcher(searcher);
		}
		return indexDocIds;
	}
	
	// 生成query
	public Query generateQuery(SearchParameters searchParameters) throws ParseException {
		prepareSearch();
		
		this.searchQuery = new BooleanQuery();
		generateCommonQuery(searchParameters);
		return this.getNormalizedSearchQuery();
	}

	/**
	 * 准备检索
	 */
	private void prepareSearch() {
		this.searchStart = new Date();
		this.normalizedSearchQuery = new BooleanQuery();
		this.searchResult = new SearchResult();
		// Resets the highlight fields to the current field names, in case setFieldNames changed
		// them since the last call.
		this.highlightFieldTitle = field_TITLE;
		this.highlightFieldBody = field_BODY;
	}

	/**
	 * 检索结束。
	 */
	private SearchResult completeSearch() {
		this.searchEnd = new Date();
		// Stores the elapsed milliseconds since prepareSearch on the result, so every entry point
		// must call prepareSearch first.
		this.searchResult.setPastTime(searchEnd.getTime() - searchStart.getTime());
		return this.searchResult;
	}

	/**
	 * 格式化用户输入的检索参数
	 */
	private void normalizeSimpleSearchParams(SearchParameters searchParameters) {
		if (searchParameters.getTerms() != null) {
			for (int i = 0; i < searchParameters.getTerms().size(); i++) { // 去掉输入内容里面的逗号
				searchParameters.getTerms().set(i, normalize(searchParameters.getTerms().get(i).replaceAll("[,，]", " ")));
			}
		}
		if (searchParameters.getTitle() != null) {
			searchParameters.setTitle(normalize(searchParameters.getTitle()));
		}
		if (searchParameters.getBody() != null) {
			searchParameters.setBody(normalize(searchParameters.getBody()));
		}
	}

	/**
	 * One field gives a single-field parser for that field. Two or more fields give a multi-field
	 * parser over all of them.
	 */
	protected KQueryParser getQueryParser(final String text, final String... fields) {
		if (fields.length == 1) {
			return index.getKQueryParser(this.searcherAnalyzer, fields[0]);
		}
		return index.getMultiFieldKQueryParser(this.searcherAnalyzer, fields);
	}

	/**
	 * 生成一般的query。将简单的检索条件，如term、title、body、docid等信息生成lucene 检索query其中的每一个成员。
	 * @param searchParameters 检索条件
	 */
	protected void generateCommonQuery(SearchParameters searchParameters) throws ParseException {

		// Terms take precedence. The title and body inputs are used only when the terms list is
		// null or empty.
		if (searchParameters.getTerms() != null && searchParameters.getTerms().size() > 0) {// 生成term的Query
			for (int i = 0; i < searchParameters.getTerms().size(); i++) {
				String term = searchParameters.getTerms().get(i);
				
				// Skips empty terms and a term made only of two quote characters, which would
				// otherwise parse to an empty phrase.
				if (StringUtil.isNullOrEmpty(term) || "\"\"".equals(term)) {
					continue;
				}

				String inputSearchField = null;
				// termFields lines up with terms by index. A missing, short or empty entry leaves
				// the field null, so that term searches both title and body.
				if (searchParameters.getTermFields() != null && searchParameters.getTermFields().size() > i
						&& !StringUtil.isNullOrEmpty(searchParameters.getTermFields().get(i))) {
					inputSearchField = searchParameters.getTermFields().get(i);
				}

				final String[] fieldsForSearch = getFieldsForSearch(inputSearchField);
				addToQuery(term, getQueryParser(term, fieldsForSearch), searchParameters);
			}
		} else {//生成title、body的Query 
			if (!StringUtil.isNullOrEmpty(searchParameters.getTitle())) {
				addToQuery(searchParameters.getTitle(), getQueryParser(searchParameters.getTitle(), field_TITLE), searchParameters);
			}
			if (!StringUtil.isNullOrEmpty(searchParameters.getBody())) {
				addToQuery(searchParameters.getBody(), getQueryParser(searchParameters.getBody(), field_BODY), searchParameters);
			}
		}
		
		//生成docid的Query 
		if (searchParameters.getRangeOfDocIds() != null && searchParameters.getRangeOfDocIds().size() > 0) {
			// The IDs are OR'ed inside one required clause, so a hit must match at least one
			// listed ID. The same object is added to both queries.
			BooleanQuery idQuery = new BooleanQuery();
			for (String id : searchParameters.getRangeOfDocIds()) {
				idQuery.add(new TermQuery(new Term(field_ID, id)), Occur.SHOULD);
			}
			this.searchQuery.add(idQuery, Occur.MUST);
			this.normalizedSearchQuery.add(idQuery, Occur.MUST);
		}
	}

	/**
	 * 将text生成为query，添加到 this.normalizedSearchQuery 和 this.searchQuery(可能有同义词).
	 */
	protected void addToQuery(String text, KQueryParser qp, SearchParameters searchParameters) throws ParseException {
		Query termQuery = null;
		if (searchParameters.getSynonymEnabled()) {
			boolean ignoreActive = "test".equals(searchParameters.getSearchMode());
			SynonymProcess synonymProcess = new SynonymProcess(ignoreActive);
			synonymProcess.execute(text);
			
			// 添加到 normalizedSearchQuery
			text = synonymProcess.getStrWithoutSynonym();
			termQuery = qp.parse(text);
			this.normalizedSearchQuery.add(termQuery, Occur.MUST);
			
			// 有同义词时，searchQuery使用带同义词的query
			if(synonymProcess.hasSynonym()){
				text = synonymProcess.getStrWithSynonym();
				termQuery = qp.parse(text);
			}
		} else {
			// parser返回queryString的逻辑表示(AST)
			termQuery = qp.parse(text);
			this.normalizedSearchQuery.add(termQuery, Occur.MUST);
		}

		// 将用户输入的通配符query展开为实际的query
		queryHelper.setQueryParser(qp);
		Query wildcardQuery = queryHelper.handleWildcardQuery(termQuery);
		this.searchQuery.add(wildcardQuery, BooleanClause.Occur.MUST);
	}
	
	
	
	/*  检索结果 */
	
	private void executeSearch(BaseSearchParameters searchParameters) {
		Pagination pagination = new Pagination();
		this.searchResult.setPagination(pagination);//插入分页信息
		GroupInfo groupInfo = getGroupInfo(searchParameters);

		if (searchParameters.getDataPosition() != null && searchParameters.getDataPosition() >= 0 && searchParameters.getDataRows() != null
				&& searchParameters.getDataRows() > 0) {
			pagination.setPageMode(false);// 设为数据索引模式
			pagination.setDataPosition(searchParameters.getDataPosition());
			pagination.setDataRows(searchParameters.getDataRows());
		} else {
			if (searchParameters.getPageSize() != null && searchParameters.getPageSize() > 0) {
				pagination.setPageSize(searchParameters.getPageSize());
			} else {
				if (groupInfo != null) {
					pagination.setPageSize(DEFAULT_GROUP_VIEW_PAGE_SIZE);
				} else {
					pagination.setPageSize(DEFAULT_LIST_VIEW_PAGE_SIZE);
				}
			}

			if (searchParameters.getPageNo() != null && searchParameters.getPageNo() > 0) {
				pagination.setCurrentPage(searchParameters.getPageNo());
			} else {
				pagination.setCurrentPage(1);
			}
		}
		
		// When the base class rejects the normalized query as a search, a MatchAllDocsQuery is
		// added to both queries, so the search returns every document passing the filter.
		if (!validBooleanQuery(this.normalizedSearchQuery)) {
			Query matchAllQuery = new MatchAllDocsQuery();
			this.normalizedSearchQuery.add(matchAllQuery, Occur.MUST);
			this.searchQuery.add(matchAllQuery, Occur.MUST);
		}
				
		fillResult(searchParameters, groupInfo);
		
		// The database fill runs after fillResult, because it reads the ID lists that fillResult
		// stored on the result.
		if (readSummaryFromDB && searchParameters.getHasSummary()) {
			fillDocumentSummaryFromDB(searchParameters.getCollection(), searchParameters.getBodyLengthLimit(), searchParameters.getHighlightMetadata());
		}
	}
	
	/**
	 * Works on the simplified forms of both queries. It builds the sort, picks a plain or grouping
	 * collector sized by pagination, and may add a facet collector. It then runs one search and
	 * fills the paging totals, summaries and facets. Every exception is logged and swallowed, and
	 * the searcher is always released.
	 */
	private void fillResult(BaseSearchParameters searchParameters, GroupInfo groupInfo) {		
		Query executingQuery = getSearchQuery();//取得要检索的query
		Query sortDefinitionQuery = getNormalizedSearchQuery();//规范化的query

		List<SortField> sortFields = new ArrayList<SortField>();//排序
		SortDefinitionComparatorSource comparatorSource = getSortDefinitionComparatorSource(sortDefinitionQuery, searchParameters);
		// With a sort definition, the executed query becomes an OR of the user query and every
		// document the definition's filter passes. Documents named by the definition are therefore
		// returned even if they do not match, and forbidden documents are excluded with MUST_NOT.
		// The sort-definition comparator goes first in the sort.
		if (comparatorSource != null) {
			sortFields.add(new SortField("", comparatorSource));
			
			BooleanQuery tempQuery = new BooleanQuery();
			tempQuery.add(executingQuery, Occur.SHOULD);
			
			SortDefinitionItem sortDefinitionItem = comparatorSource.getSortDefinitionItem();
			String key = sortDefinitionQuery.toString();
			
			Filter sortDefinitionFilter = SortDefinitionFilterCache.get(key, sortDefinitionItem, false);//获得排序条件中提及的docid的filter
			tempQuery.add(new FilteredQuery(new MatchAllDocsQuery(), sortDefinitionFilter), Occur.SHOULD);

			if (sortDefinitionItem.getForbiddenDocIds().size() > 0) {
				Filter forbiddenFilter = SortDefinitionFilterCache.get(key, sortDefinitionItem, true);//获得排序条件中提及的禁止的docid的filter
				tempQuery.add(new FilteredQuery(new MatchAllDocsQuery(), forbiddenFilter), Occur.MUST_NOT);
			}
			executingQuery = tempQuery;
		}

		// Passing null is used only to get the model class, whose field types decide the sort
		// types in fillActSortFields.
		DataModel model = getDataModelByDocument(null);
		fillActSortFields(sortFields, searchParameters.getOrder(), model.getClass());//检索结果排序
		if (sortFields.size() == 0) {
			sortFields.add(SortField.FIELD_SCORE);
		}
		Sort sort = new Sort(sortFields.toArray(new SortField[0]));

		Pagination pagination = this.searchResult.getPagination();// 已经填充好的分页信息
		IndexSearcher searcher = index.getIndexSearcher();
		try {
			Collector topFieldCollector = null;//返回检索结果的文档标识符
			Collector collector = null;//整体检索结果的collector
			FacetCollector facetCollector = null;
			if (groupInfo != null) {
				// When the subclass gave no group values, every distinct term of the grouping
				// field becomes a group. Null lookup entries are skipped, and groups are set only
				// if at least one term remains.
				if (groupInfo.getGroupingFields() == null) {
					List<CodeItem> groupingFields = new ArrayList<CodeItem>();
					FieldCache.StringIndex stringIndex = FieldCache.DEFAULT.getStringIndex(searcher.getIndexReader(), groupInfo.getGroupingFieldName());
					if (stringIndex.lookup != null) {
						for (String t : stringIndex.lookup) {
							if (t != null) {
								groupingFields.add(new CodeItem(t, t));
							}
						}
						if (groupingFields.size() > 0) {
							groupInfo.setGroupingFields(groupingFields.toArray(new CodeItem[0]));
						}
					}
				}
				topFieldCollector = GroupingCollector.create(sort, pagination.dataAcquirement(), groupInfo, false);
			} else {
				// The two true flags after fillFields make the collector record document scores
				// and the maximum score, so hit.score below holds a real value.
				topFieldCollector = TopFieldCollector.create(sort, pagination.dataAcquirement(), false, true, true, true);
			}

			
			collector = topFieldCollector;
			if (searchParameters.getHasFacet()) { // 返回分面信息
				ConfigFacet configFacet = this.index.getConfig().getFacet();
				if (configFacet != null) {
					List<FacetHandler> facetHandlers = configFacet.createFacetHandlers(getDataMaster(), searchParameters.getFacetFields());
					if (facetHandlers != null && facetHandlers.size() > 0) {
						facetCollector = new FacetCollector(facetHandlers);
						collector = MultiCollector.wrap(topFieldCollector, facetCollector);
					}
				}
			}

			// 检索结果的过滤条件
			Filter searchFilter = getSearchFilter(searchParameters);

			if (searchParameters.getDebugEnabled()) {
				this.searchResult.setExecutedLql(executingQuery.toString());
			}

			// 执行检索
			searcher.search(executingQuery, searchFilter, collector);

			// 返回结果插入this.searchResult，以便在页面返回
			this.searchResult.setResultSummary(new HashMap<>());
			if (topFieldCollector instanceof TopFieldCollector) {
				TopFieldCollector rTopFieldCollector = (TopFieldCollector) topFieldCollector;

				pagination.calculate(rTopFieldCollector.getTotalHits());// 检索结果总数量

				if (searchParameters.getHasSummary()) {
					int start = pagination.dataStartIndex();
					int end = pagination.dataEndIndex();
					// dataEndIndex is inclusive, so the count is end-start+1, e.g. start 10 and
					// end 19 gives 10 hits.
					ScoreDoc hits[] = rTopFieldCollector.topDocs(start, end - start + 1).scoreDocs;
					List<String> docs = new ArrayList<String>();
					for (ScoreDoc hit : hits) {
						Document d;
						String docID;
						// In database mode only the ID is read here, and fillDocumentSummaryFromDB
						// builds the summary later. Otherwise the stored document is highlighted
						// and summarised at once.
						if (readSummaryFromDB) {
							docID = getID(searcher, hit.doc);
						} else {
							d = searcher.doc(hit.doc);
							docID = d.get(field_ID);
							setModelToSummaryOfResult(getDataModelByDocument(d), searchParameters.getBodyLengthLimit(), searchParameters.getHighlightMetadata());
						}
						docs.add(docID);
						this.searchResult.addDocumentSummaryField(docID, new DocumentSummaryField("score", String.valueOf(hit.score)));
						this.searchResult.addDocumentSummaryField(docID, getIndexDocDSField(hit.doc));
						if (searchParameters.getDebugEnabled()) {
							this.searchResult.addDocumentSummaryField(docID, new DocumentSummaryField("explain", searcher.explain(executingQuery, hit.doc).toHtml()));
						}
					}
					this.searchResult.setListViewDocuments(docs);
				}
			} else if (topFieldCollector instanceof GroupingCollector) {
				GroupingCollector groupingCollector = (GroupingCollector) topFieldCollector;

				pagination.calculate(groupingCollector.getTotalHits());
				if (searchParameters.getHasSummary()) {
					int start = pagination.dataStartIndex();
					int end = pagination.dataEndIndex();
					GroupTopDocs[] groups = groupingCollector.topDocs(start, end - start + 1);
					List<GroupViewDocuments> docs = new ArrayList<GroupViewDocuments>();
					for (GroupTopDocs group : groups) {
						// Groups without hits are left out of the group view entirely.
						if (group.totalHits > 0) {
							GroupViewDocuments gvDocuments = new GroupViewDocuments(group.groupLabel, group.groupLabelName, group.totalHits);
							docs.add(gvDocuments);

							for (ScoreDoc hit : group.scoreDocs) {
								Document d;
								String docID;
								if (readSummaryFromDB) {
									docID = getID(searcher, hit.doc);
								} else {
									d = searcher.doc(hit.doc);
									docID = d.get(field_ID);
									setModelToSummaryOfResult(getDataModelByDocument(d), searchParameters.getBodyLengthLimit(), searchParameters.getHighlightMetadata());
								}

								gvDocuments.getGroupDocuments().add(docID);
								this.searchResult.addDocumentSummaryField(docID, getIndexDocDSField(hit.doc));
								if (searchParameters.getDebugEnabled()) {
									this.searchResult.addDocumentSummaryField(docID, new DocumentSummaryField("explain", searcher.explain(executingQuery, hit.doc).toHtml()));
								}
							}
						}
					}
					this.searchResult.setGroupViewDocuments(docs);
				}
			}

			if (facetCollector != null) {
				// Numeric range facets are calculated after the search, before the facet results
				// are read.
				if (facetCollector.existNumericRange()) {
					facetCollector.calcNumericRangeFacet();
				}
				this.searchResult.setFacetResults(facetCollector.getFacetResult());
			}

			if (logger.isDebugEnabled()) {
				Date logTime = new Date();
				String docType = null;
				String library = null;
				String collection = searchParameters.getCollection();
				// The collection name is split at its last dot, e.g. "lib.news" gives library
				// "lib" and type "news". Without a dot, library stays null and the whole name is
				// the type.
				int point = collection.lastIndexOf(".");
				if (point > -1) {
					library = collection.substring(0, point);
					docType = collection.substring(point + 1);
				} else {
					docType = searchParameters.getCollection();
				}
				SearchLogModel logModel = new SearchLogModel(library, docType, executingQuery.toString(), pagination.getDocCount(), (int) (logTime.getTime() - searchStart.getTime()),
						logTime);
				logger.debug(logModel.toString());
			}
		} catch (IOException e) {
			logger.error(e.getMessage(), e);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		} finally {
			index.releaseIndexSearcher(searcher);
		}
	}

	/**
	 * Parses "field [DESC], ..." into sort fields. For example "date  desc, score" collapses its
	 * spaces, then gives a descending date field followed by FIELD_SCORE. Only the exact word DESC
	 * in any case sorts descending. SCORE ignores any direction, and empty entries are skipped.
	 */
	private void fillActSortFields(List<SortField> sortFields, String order, Class modelClass) {
		boolean addDefault = true;
		if (!StringUtil.isNullOrEmpty(order)) {
			while (order.contains("  ")) {
				order = order.replace("  ", " ");
			}
			String[] splitOrders = order.split(",");
			for (String so : splitOrders) {
				so = so.trim();
				String fieldName;
				boolean isDESC = false;
				int spaceIndex;
				if ((spaceIndex = so.indexOf(" ")) > 0) {
					fieldName = so.substring(0, spaceIndex);
					isDESC = so.substring(spaceIndex + 1).equalsIgnoreCase("DESC");
				} else {
					fieldName = so;
				}

				if ("SCORE".equalsIgnoreCase(fieldName)) {
					sortFields.add(SortField.FIELD_SCORE);
					addDefault = false;
					continue;
				} else if (fieldName.length() > 0) {
					// The sort type follows the model class field's Java type. Date and Long
					// become LONG, and a field that is unknown or of any other type sorts as
					// STRING.
					Field f = ClassUtil.getField(modelClass, fieldName);
					int type;
					if (f == null) {
						type = SortField.STRING;
					} else if (f.getType() == Date.class || f.getType() == Long.class) {
						type = SortField.LONG;
					} else if (f.getType() == Integer.class) {
						type = SortField.INT;
					} else if (f.getType() == Short.class) {
						type = SortField.SHORT;
					} else if (f.getType() == Float.class) {
						type = SortField.FLOAT;
					} else if (f.getType() == Double.class) {
						type = SortField.DOUBLE;
					} else {
						type = SortField.STRING;
					}
					sortFields.add(new SortField(fieldName, type, isDESC));
					addDefault = false;
				}
			}
		}

		// Defaults apply only when no entry produced a sort field, including when the order string
		// is null or empty.
		if (addDefault && defaultSortFields != null) {
			for (SortField f : defaultSortFields) {
				sortFields.add(f);
			}
		}
	}

	/**
	 * Records the internal document number under "indexDoc" with each result, so callers can
	 * reload the document later through searchByIndexID.
	 */
	private DocumentSummaryField getIndexDocDSField(int doc) {
		return new DocumentSummaryField("indexDoc", String.valueOf(doc));
	}

	/**
	 * 将model的数据放入检索结果的摘要中，其中title和body部分会加上高亮<font></font>
	 */
	protected void setModelToSummaryOfResult(DataModel model, Integer bodyLengthLimit, Boolean highlightMetadata) {
		// HTML is converted to plain text before highlighting, so markup does not split matches or
		// clash with the inserted tags.
		if (bodyIsHtml) { // 内容是否是HTML
			model.setBody(HtmlUtil.toTextUseJsoup(model.getBody()));
		}
		
		//高亮title
		QueryHelper.FilterQuery fq = queryHelper.filterByField(this.searchQuery, highlightFieldTitle); // query中过滤出title的subquery
		searchResult.setQueryTitle(fq.getTerms());
		model.setTitle(highLight(highlightFieldTitle, fq.getQuery(), model.getTitle(), this.titleHighlighterFormatter, null, false));
		
		// 高亮body
		fq = queryHelper.filterByField(this.searchQuery, highlightFieldBody); // query中过滤出body的subquery
		searchResult.setQueryBody(fq.getTerms());
		// Uses the model's filtered body as the source. The length limit applies only when
		// bodyLimited is set.
		model.setBody(highLight(highlightFieldBody, fq.getQuery(), model.getFilteredBody(), this.bodyHighlighterFormatter, bodyLengthLimit, bodyLimited));
		
		if (highlightMetadata) {
			resetModelForHighlighter(model);
		}
		
		this.searchResult.addDocumentSummary(model.getId(), model.toDocumentSummary());
	}

	/**
	 * Hook for subclasses to highlight metadata fields. Called only when highlightMetadata is
	 * true, and does nothing by default.
	 */
	protected void resetModelForHighlighter(DataModel model) {
	}
	
	
	// protected interface
	protected String fieldHighLight(String field, BooleanQuery bq, String content) {
		return fieldHighLight(field, bq, content, this.bodyHighlighterFormatter, null, false);
	}
	
	/**
	 * After highlighting, removes a close tag that is followed right away by the same formatter's
	 * open tag, so adjacent spans merge. For example, an HL-wrapped "a" and an HL-wrapped "b"
	 * become one HL span "ab". Formatters other than the two built here are left unmerged.
	 */
	protected String fieldHighLight(String field, BooleanQuery bq, String content, SimpleHTMLFormatter formatter, Integer maxLength, boolean limitLength) {
		String h = highLight(field, bq, content, formatter, maxLength, limitLength);
		if (h != null) {
			String clearText = null;
			if (formatter == this.titleHighlighterFormatter) {
				clearText = this.highlighterPostTag + this.titleHighlighterPreTag;
			} else if (formatter == this.bodyHighlighterFormatter) {
				clearText = this.highlighterPostTag + this.bodyHighlighterPreTag;
			}
			if (clearText != null) {
				h = h.replace(clearText, "");// 去掉多个tag连在一起的情况
			}
		}
		return h;
	}
	
	private String getID(IndexSearcher searcher, int doc) {
		if (idIsInPayload) {
			return getIDInPayload(searcher, doc);
		}
		return getFieldValue(searcher, doc, field_ID);
	}
	
	/**
	 * Collects the IDs from the list view, or else from every group in order, and returns at once
	 * if there are none. Configured repositories are tried in turn until the loaded count reaches
	 * the number of IDs. Without them, a repository class is found from the config class path and
	 * collection.
	 */
	protected void fillDocumentSummaryFromDB(String collection, Integer bodyLengthLimit, Boolean highlightMetadata) {
		List<String> ids = null;
		if (this.searchResult.getListViewDocuments() != null) {
			ids = this.searchResult.getListViewDocuments();
		} else if (this.searchResult.getGroupViewDocuments() != null) {
			ids = new ArrayList<String>();
			for (GroupViewDocuments group : this.searchResult.getGroupViewDocuments()) {
				ids.addAll(group.getGroupDocuments());
			}
		}
		if (ids == null || ids.size() == 0) return;

		if (logger.isDebugEnabled()) {
			logger.debug("Reading data from db. collection:" + collection + ", id:" + ArrayUtils.toString(ids));
		}
		long loadStart = new Date().getTime();
		
		List<ConfigRepository> repositories = this.index.getConfig().getDataImport().getRepositories();
		int total = 0;
		if (repositories != null && repositories.size() > 0) { //调用set的dataRepositories，如果指定的话
			for (ConfigRepository r : repositories) {
				try {
					total += fillDocumentSummaryFromDB(ClassUtil.getClass(r.getClassPath()), ids, bodyLengthLimit, highlightMetadata);
					// Stops early once the loaded count reaches the ID count, so later
					// repositories are not queried.
					if (total >= ids.size()) {
						break;
					}
				} catch (ClassNotFoundException e) {
					logger.error(e.getMessage(), e);
				}
			}
		} else { //调用set的classPath
			Class dataRepositoryClass = ExtensionableObjectUtil.getDataRepositoryClass(index.getConfig().getClassPath(), collection);
			if (dataRepositoryClass != null) {
				total = fillDocumentSummaryFromDB(dataRepositoryClass, ids, bodyLengthLimit, highlightMetadata);
			} else {
				logger.error("DataRepository Class is not exists. path:" + index.getConfig().getClassPath() + ", collection:" + collection);
			}
		}
		if (logger.isDebugEnabled()) {
			if (total == 0) {
				logger.debug("Can not load document's data from db. cost(ms):" + (new Date().getTime() - loadStart));
			} else {
				logger.debug("Load data success. count:" + total + ", cost(ms):" + (new Date().getTime() - loadStart));
			}
		}
	}

	/**
	 * Opens a MyBatis session of the Indexing type, maps the repository class, loads the models
	 * for the IDs, and highlights each into the summary. It returns how many models came back, or
	 * 0 if anything fails. The session is closed in every case.
	 */
	protected int fillDocumentSummaryFromDB(Class dataRepositoryClass, List<String> ids, Integer bodyLengthLimit, Boolean highlightMetadata) {
		if (logger.isDebugEnabled()) {
			logger.debug("Filling document from db. Data repository class:" + dataRepositoryClass.getName() + ", id:" + ArrayUtils.toString(ids));
		}
		
		int count = 0;
		SqlSession session = null;
		try {
			session = DataContext.getInstance().getSqlSession(DBProcessingType.Indexing);
			DataRepository dbr = (DataRepository) session.getMapper(dataRepositoryClass);
			List<DataModel> dataModels = dbr.getPageDocuments(ids);
			for (DataModel model : dataModels) {
				setModelToSummaryOfResult(model, bodyLengthLimit, highlightMetadata);
			}
			count = dataModels.size();
		} catch (Exception ex) {
			logger.error("search query: " + this.searchQuery.toString(), ex);
		} finally {
			if (session != null) {
				session.close();
			}
		}
		return count;
	}

	// setter / getter
	/**
	 * 返回简化后的searchQuery，方便查看调试。
	 */
	public Query getSearchQuery() {
		// fillResult executes this simplified form, so any change to simplification changes which
		// query actually runs.
		return queryHelper.simplifyQuery(this.searchQuery);
	}

	/**
	 * 返回简化后的normalizedSearchQuery，方便查看调试。
	 */
	public Query getNormalizedSearchQuery() {
		return queryHelper.simplifyQuery(this.normalizedSearchQuery);
	}

	public SearchResult getSearchResult() {
		return searchResult;
	}

	public long getPastTime() {
		// Returns 0 until both timestamps have been set by a call that reached completeSearch.
		if (this.searchEnd != null && this.searchStart != null) {
			return this.searchEnd.getTime() - this.searchStart.getTime();
		}
		return 0;
	}
}
