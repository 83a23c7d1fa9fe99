/*
 * Tests the searchers against two book collections built from the same rows of books.tsv: keyword
 * and LQL queries, summaries and highlighting, paging and sort order, field weights, facets,
 * grouping and term-frequency queries. build writes every row through the collection's document
 * factory and commits after row 3 and again at the end. setUp builds both collections once for the
 * whole class. The helpers sp, ids, value, facet and groups shorten building parameters and
 * reading results. Expected orders and counts follow from the contents of books.tsv and each
 * collection's configuration.
 */
package com.valletra.lucene.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.valletra.example.lucene.search.BookSearcher;
import com.valletra.example.model.BookDataModel;
import com.valletra.lucene.document.DocumentFactory;
import com.valletra.lucene.index.Index;
import com.valletra.lucene.index.IndexCollection;
import com.valletra.lucene.queryParser.ParseException;
import com.valletra.lucene.search.grouping.GroupInfo;
import com.valletra.lucene.search.grouping.GroupingCollector;
import com.valletra.model.CodeItem;
import com.valletra.query.LqlSearchParameters;
import com.valletra.query.SearchParameter;
import com.valletra.query.SearchParameters;
import com.valletra.result.FacetResult;
import com.valletra.result.FacetResultItem;
import com.valletra.result.GroupViewDocuments;
import com.valletra.result.SearchResult;
import com.valletra.utils.ExtensionableObjectUtil;
import com.valletra.utils.KSearchObjectCreator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;

import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause.Occur;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.MatchAllDocsQuery;
import org.apache.lucene.search.PhraseFreqQuery;
import org.apache.lucene.search.Sort;
import org.apache.lucene.search.SortField;
import org.apache.lucene.search.TermFreqQuery;
import org.apache.lucene.search.TopDocs;
import org.junit.BeforeClass;
import org.junit.Test;

public class SearcherTest {
	static Index book, ranked;

	/** 经集合的文档工厂写入 books.tsv 中的 6 本书，分两次提交（两个索引段） */
	static Index build(String id) throws Exception {
		Index index = IndexCollection.getInstance().get(id);
		// Dropping first means repeated runs start again from only the rows in the file.
		index.dropIndex();
		DocumentFactory f = KSearchObjectCreator.createDocumentFactory(index);
		f.init();
		Scanner in = new Scanner(SearcherTest.class.getResourceAsStream("/books.tsv"), "UTF-8");
		while (in.hasNextLine()) {
			// Columns are tab-separated and lines whose first column starts with # are skipped;
			// column 8 must parse as an integer price, or Integer.valueOf throws and setUp fails.
			String[] c = in.nextLine().split("\t");
			if (c[0].startsWith("#"))
				continue;
			// Each document is analyzed with the factory's analyzer for this index.
			index.addDocument(f.create(new BookDataModel(c[0], c[1], c[2], c[3], c[4], c[5], c[6], c[7], Integer.valueOf(c[8]))), f.getAnalyzer(index));
			if ("3".equals(c[0]))
				index.commitAll();
		}
		index.commitAll();
		return index;
	}

	@BeforeClass
	public static void setUp() throws Exception {
		book = build("book");
		ranked = build("ranked.book");
	}

	/**
	 * Copies the terms into a mutable ArrayList; sp() with no terms gives an empty list, which the
	 * tests use to match all six books.
	 */
	static SearchParameters sp(String... terms) {
		SearchParameters p = new SearchParameters();
		p.setCollection("book");
		p.setTerms(new ArrayList<String>(Arrays.asList(terms)));
		return p;
	}

	static List<String> ids(SearchResult r) {
		return r.getListViewDocuments();
	}

	static String value(SearchResult r, String id, String field) {
		return r.getDocumentSummary(id).getValue(field);
	}

	@Test
	public void keywordSearch() throws Exception {
		Searcher s = new SimpleSearcher(book);
		// sql is in books 5 and 4, with 5 ranked first.
		assertEquals(Arrays.asList("5", "4"), ids(s.search(sp("sql"))));
		// 默认 AND，逗号当作空格；每个词检索 title 与 body
		assertEquals(Arrays.asList("4"), ids(s.search(sp("sql，数据库"))));
		// Two list items give the same result as the comma-joined term.
		assertEquals(Arrays.asList("4"), ids(s.search(sp("sql", "数据库"))));
		SearchParameters p = sp("讲述");
		// Restricted to title, 讲述 finds nothing, so it occurs only in bodies.
		p.setTermFields(Arrays.asList("title"));
		assertEquals(0, s.search(p).getPagination().getDocCount());
		p = sp();
		// title and body each restrict their value to one field, and both must match.
		p.setTitle("数据库");
		p.setBody("sql");
		assertEquals(Arrays.asList("4"), ids(s.search(p)));
		// 词中的 * 展开为词首、词尾通配
		SearchResult r = s.search(sp("数据*念"));
		assertEquals(Arrays.asList("4"), ids(r));
		// The query title shows the expansion of 数据*念 into the terms 数据* and *念, each highlighted
		// separately in the title of book 4.
		assertEquals("数据* *念", r.getQueryTitle());
		assertEquals("<font class=\"titleHL\">数据库</font>系统<font class=\"titleHL\">概念</font>", value(r, "4", "title"));

		// 摘要来自存储的域：高亮标题、正文，正文按 bodyLengthLimit 截取；调试时返回执行的查询与 explain
		p = sp("历史", "讲述");
		// With a body limit of 8, the body summary of book 3 is cut and ends with ...; debug adds
		// the executed LQL and an explain value.
		p.setBodyLengthLimit(8);
		p.setDebugEnabled(true);
		r = s.search(p);
		assertEquals(Arrays.asList("3", "2"), ids(r));
		// Each term searches title or body, and every term is required.
		assertEquals("+(title:历史 body:历史) +(title:讲述 body:讲述)", r.getExecutedLql());
		assertEquals("<font class=\"bodyHL\">讲述</font>中国的<font class=\"bodyHL\">历史</font>...", value(r, "3", "body"));
		assertEquals("上下五千年", value(r, "3", "title"));
		assertEquals("history", value(r, "3", "category"));
		assertTrue(value(r, "3", "explain").contains("fieldWeight"));
		// Without debug the executed LQL is null.
		assertNull(s.search(sp("sql")).getExecutedLql());
	}

	@Test
	public void pagingAndOrder() throws Exception {
		Searcher s = new SimpleSearcher(book);
		// price 在数据模型中为 Integer：按整数排序（38 45 60 66 99 120）
		SearchParameters p = sp();
		p.setOrder("price");
		p.setPageSize(2);
		// Ascending prices are 38 45 60 66 99 120; page 2 of size 2 holds the third and fourth,
		// books 6 and 3, and six hits at two per page give 3 pages.
		p.setPageNo(2);
		SearchResult r = s.search(p);
		assertEquals(Arrays.asList("6", "3"), ids(r));
		assertEquals(6, r.getPagination().getDocCount());
		assertEquals(3, r.getPagination().getPageCount());
		p = sp();
		// The extra space before DESC is accepted; dataPosition is a zero-based offset, so offset
		// 3 with 2 rows gives the prices 60 and 45 (books 6 and 1), and offset 5 leaves only book
		// 2.
		p.setOrder("price  DESC");
		p.setDataPosition(3);
		p.setDataRows(2);
		assertEquals(Arrays.asList("6", "1"), ids(s.search(p)));
		p.setDataPosition(5);
		assertEquals(Arrays.asList("2"), ids(s.search(p)));
		// year 为 String：按字符串排序；SCORE 按得分
		p = sp();
		p.setOrder("year DESC");
		assertEquals(Arrays.asList("4", "6", "5", "3", "1", "2"), ids(s.search(p)));
		p = sp("讲述");
		// Books are ordered by category first and by score within a category.
		p.setOrder("category, SCORE");
		assertEquals(Arrays.asList("3", "2", "1"), ids(s.search(p)));
	}

	@Test
	public void rankUsesFieldWeights() throws Exception {
		// <rank>：SimpleSimilarity，标题权重 10、正文 1；database 在 5 的标题、6 的正文（两次）中
		SearchResult r = new SimpleSearcher(ranked).search(sp("database"));
		assertEquals(Arrays.asList("5", "6"), ids(r));
		float title = Float.parseFloat(value(r, "5", "score")), body = Float.parseFloat(value(r, "6", "score"));
		// With title weight 10, the title hit in book 5 scores over 100 times the two body hits of
		// book 6 in ranked; in book, without those weights, the ratio stays under 10.
		assertTrue(title > 100 * body);
		r = new SimpleSearcher(book).search(sp("database"));
		assertTrue(Float.parseFloat(value(r, "5", "score")) < 10 * Float.parseFloat(value(r, "6", "score")));
	}

	@Test
	public void lqlAndIdSearches() throws Exception {
		Searcher s = new SimpleSearcher(book);
		LqlSearchParameters lp = new LqlSearchParameters("body:讲述 OR category:tech");
		lp.setCollection("book");
		// The OR query matches all six books; the facet parameter then filters to category novel,
		// leaving 2.
		assertEquals(6, s.search(lp).getPagination().getDocCount());
		lp.setFacetParameters(Arrays.asList(new SearchParameter("category", "novel")));
		SearchResult r = s.search(lp);
		assertEquals(2, r.getPagination().getDocCount());
		assertEquals("红楼梦", value(r, "1", "title"));
		// 字段过滤取 * 时匹配该域有值的全部文档
		Searcher any = new BookSearcher(book) {
			@Override
			protected BooleanQuery generateAdvancedQuery(SearchParameters sp) {
				BooleanQuery q = new BooleanQuery();
				addAndListAsTermQuery(q, "category", Arrays.asList("*"));
				return q;
			}
		};
		assertEquals(6, any.search(sp()).getPagination().getDocCount());
		// An unbalanced parenthesis makes search throw ParseException.
		lp = new LqlSearchParameters("title:(");
		try {
			s.search(lp);
			fail();
		} catch (ParseException expected) {
		}

		// Without a type argument the list holds internal document numbers as strings, as the
		// getIndexDocID check below shows; type 1 gives id values and type 3 ids prefixed with
		// book-.
		List<String> docs = s.fullSearch("category:tech");
		assertEquals(Arrays.asList("4", "5", "6"), s.fullSearch("category:tech", 1));
		assertEquals(Arrays.asList("book-4", "book-5", "book-6"), s.fullSearch("category:tech", 3));
		// Here the last two arguments act as a zero-based start and a row count, 0 rows taking the
		// rest: start 1 of 4 5 6 with one row is 5, and start 1 with 0 rows is entries 1 and 2 of
		// docs.
		assertEquals(Arrays.asList("5"), s.partSearch("category:tech", 1, 1, 1));
		assertEquals(docs.subList(1, 3), s.partSearch("category:tech", 2, 1, 0));
		// An empty or unparsable query gives an empty list here instead of throwing, unlike
		// search.
		assertEquals(0, s.fullSearch("").size());
		assertEquals(0, s.fullSearch("title:(").size());

		// Internal numbers come back in input order, with -1 for an unknown id such as x.
		Integer[] indexIDs = s.getIndexDocID(new String[] { "5", "1", "x" });
		assertEquals(docs.get(1), String.valueOf(indexIDs[0]));
		assertEquals(-1, indexIDs[2].intValue());
		// The given order is kept, and the indexDoc summary value holds the internal number.
		r = s.searchByIndexID(Arrays.asList(indexIDs[0], indexIDs[1]));
		assertEquals(Arrays.asList("5", "1"), ids(r));
		assertEquals(String.valueOf(indexIDs[1]), value(r, "1", "indexDoc"));
		// Unknown ids are dropped, so the count is 2 and not 3.
		r = s.searchByDocID(Arrays.asList("5", "x", "1"));
		assertEquals(Arrays.asList("5", "1"), ids(r));
		assertEquals(2, r.getPagination().getDocCount());
		assertEquals("Database System Concepts", value(r, "5", "title"));

		SearchParameters p = sp("数据库 sql");
		p.setTermFields(Arrays.asList("title"));
		p.setRangeOfDocIds(Arrays.asList("4"));
		// With termFields set to title, 数据库 sql becomes two required title clauses, and
		// rangeOfDocIds adds a required id clause.
		assertEquals("+(+title:数据库 +title:sql) +(id:4)", s.generateQuery(p).toString());
	}

	/**
	 * Returns the item list of the facet for this field as text, or null if no facet has that
	 * field.
	 */
	static String facet(SearchResult r, String field) {
		for (FacetResult f : r.getFacetResults())
			if (f.getField().equals(field))
				return f.getItems().toString();
		return null;
	}

	@Test
	public void facets() throws Exception {
		Searcher s = ExtensionableObjectUtil.getSearcher("com.valletra.example", "book", book);
		SearchParameters p = sp();
		p.setHasFacet(true);
		SearchResult r = s.search(p);
		// The six facets come in configured order: simple at 0, split at 1, path at 2, and price
		// at 5, which the index lookups below rely on.
		assertEquals(6, r.getFacetResults().size());
		// simple：按代码表中的顺序，文本取自代码表
		List<FacetResultItem> items = r.getFacetResults().get(0).getItems();
		assertEquals("[tech(3), novel(2), history(1)]", items.toString());
		assertEquals("技术", items.get(0).getText());
		// split：分割字符 | 按字面分割，按命中数
		items = r.getFacetResults().get(1).getItems();
		assertEquals(9, items.size());
		// Nine values result; the top counts are 2, 2 and 1, and 历史 and 小说 both have count 2, so
		// either may come first.
		assertEquals("[2, 2, 1]", Arrays.asList(items.get(0).getCount(), items.get(1).getCount(), items.get(2).getCount()).toString());
		assertTrue(items.get(0).getValue().matches("历史|小说"));
		// Each path node counts the documents under it, so 技术(3) is the sum of 数据库(2) and 检索(1).
		assertEquals("[历史(1)[历史/通史(1)], 技术(3)[技术/数据库(2)[技术/数据库/教材(1), 技术/数据库/英文(1)], 技术/检索(1)], 文学(2)[文学/小说(2)]]", facet(r, "path"));
		// path：文本为最后一段的前 valueLength(2) 个字
		assertEquals("数据", r.getFacetResults().get(2).getItems().get(1).getChildren().get(0).getText());
		// multiPath：同名的段（历史/小说、文学/小说）各自计数
		assertEquals("[历史(3)[历史/小说(1), 历史/清代(1), 历史/通史(1)], 技术(3)[技术/Java(1), 技术/数据库(2), 技术/检索(1)], 文学(2)[文学/小说(2)]]",
				facet(r, "areas"));
		// * is an open end, [ includes and ) excludes a bound, so a price of 50 falls in the
		// second range; the first price range has its own text.
		assertEquals("[[* TO 1999](2), [2000 TO 2009](1), [2010 TO *](3)]", facet(r, "year"));
		assertEquals("[[0 TO 50)(2), [50 TO 100)(3), [100 TO *](1)]", facet(r, "price"));
		assertEquals("50元以下", r.getFacetResults().get(5).getItems().get(0).getText());
		// 自定分割字符的 path：代码表按最后一段取文本
		items = ExtensionableObjectUtil.getSearcher("com.valletra.example", "book", ranked).search(p).getFacetResults().get(0).getItems();
		assertEquals("小说|古典", items.get(3).getChildren().get(1).getValue());
		assertEquals("古典文学", items.get(3).getChildren().get(1).getText());

		// 在检索结果上统计；只要部分分面
		LqlSearchParameters lp = new LqlSearchParameters("category:tech");
		lp.setCollection("book");
		lp.setHasFacet(true);
		// Only path and price are returned, counted over the three tech hits instead of the whole
		// index.
		lp.setFacetFields(Arrays.asList("path", "price"));
		r = s.search(lp);
		assertEquals(2, r.getFacetResults().size());
		assertEquals("[技术(3)[技术/数据库(2)[技术/数据库/教材(1), 技术/数据库/英文(1)], 技术/检索(1)]]", facet(r, "path"));
		assertEquals("[[50 TO 100)(2), [100 TO *](1)]", facet(r, "price"));
	}

	/**
	 * Renders each group as label/labelName, total hits and its document ids, separated by spaces.
	 */
	static String groups(SearchResult r) {
		StringBuilder sb = new StringBuilder();
		for (GroupViewDocuments g : r.getGroupViewDocuments())
			sb.append(g.getLabel()).append('/').append(g.getLabelName()).append(' ').append(g.getTotalHits()).append(g.getGroupDocuments()).append(' ');
		return sb.toString().trim();
	}

	@Test
	public void grouping() throws Exception {
		BookSearcher s = (BookSearcher) ExtensionableObjectUtil.getSearcher("com.valletra.example", "book", book);
		// 一对一：分组值取自索引
		s.groupInfo = new GroupInfo("category", null, false);
		SearchParameters p = sp();
		p.setOrder("price");
		SearchResult r = s.search(p);
		// When grouping, the flat list is null and each group holds its documents in price order;
		// the total still counts all six.
		assertNull(r.getListViewDocuments());
		assertEquals("history/history 1[3] novel/novel 2[2, 1] tech/tech 3[6, 4, 5]", groups(r));
		assertEquals(6, r.getPagination().getDocCount());
		// Paging applies inside each group: page 2 of size 1 is each group's second document,
		// empty for history, which has one.
		p.setPageSize(1);
		p.setPageNo(2);
		assertEquals("history/history 1[] novel/novel 2[1] tech/tech 3[4]", groups(s.search(p)));

		// 一对多：一个文档可在多组中；不在分组中的值归入未分组（每个文档一次）
		s.groupInfo = new GroupInfo("tagList", new CodeItem[] { new CodeItem("小说", "Novels"), new CodeItem("历史", "History"),
				new CodeItem("数据库", "DB") }, true);
		p = sp();
		p.setPageSize(4);
		for (String order : new String[] { "price", "price, SCORE" }) { // 一个、多个排序域的收集器
			p.setOrder(order);
			// Both orders must give the same groups, so the collectors for one and for several
			// sort fields agree.
			assertEquals("null/null 4[1, 6, 4, 5] 小说/Novels 2[2, 1] 历史/History 2[2, 3] 数据库/DB 1[4]", groups(s.search(p)));
		}

		// 收集器按价格留每组前 3 条，topDocs(1, 1) 取第 2 条
		IndexSearcher searcher = book.getIndexSearcher();
		try {
			GroupingCollector c = GroupingCollector.create(new Sort(new SortField("price", SortField.INT)), 3,
					new GroupInfo("category", new CodeItem[] { new CodeItem("tech", "tech") }, false), false);
			// The collector runs directly on a MatchAllDocsQuery, without a searcher class.
			searcher.search(new MatchAllDocsQuery(), c);
			assertEquals("4", searcher.doc(c.topDocs(1, 1)[1].scoreDocs[0].doc).get("id"));
		} finally {
			book.releaseIndexSearcher(searcher);
		}
	}

	@Test
	public void freqQueries() throws Exception {
		IndexSearcher searcher = book.getIndexSearcher();
		try {
			// 得分为词（短语）在文档中出现的次数乘以 boost
			TermFreqQuery tq = new TermFreqQuery(new Term("body", "database"));
			TopDocs td = searcher.search(tq, 10);
			assertEquals(1, td.totalHits);
			// database occurs twice in the body of one book, so the score is 2, and boost 3 raises
			// it to 6.
			assertEquals(2.0f, td.scoreDocs[0].score, 0.0001f);
			tq.setBoost(3);
			assertEquals(6.0f, searcher.search(tq, 10).scoreDocs[0].score, 0.0001f);
			PhraseFreqQuery pq = new PhraseFreqQuery();
			pq.add(new Term("body", "relational"));
			pq.add(new Term("body", "database"));
			// The phrase relational database also occurs twice in that body; the reversed phrase
			// matches nothing, so term order counts.
			td = searcher.search(pq, 10);
			assertEquals(1, td.totalHits);
			assertEquals(2.0f, td.scoreDocs[0].score, 0.0001f);
			PhraseFreqQuery none = new PhraseFreqQuery();
			none.add(new Term("body", "database"));
			none.add(new Term("body", "relational"));
			assertEquals(0, searcher.search(none, 10).totalHits);

			BooleanQuery bq = new BooleanQuery();
			bq.add(tq, Occur.MUST);
			bq.add(pq, Occur.MUST);
			bq.add(new TermFreqQuery(new Term("title", "lucene")), Occur.SHOULD);
			bq.add(pq, Occur.SHOULD);
			// For body, the term and the phrase terms are gathered and size is 2, though pq is
			// added twice; for title only lucene is found.
			QueryHelper.FilterQuery fq = new QueryHelper().filterByField(bq, "body");
			assertEquals("database relationaldatabase", fq.getTerms());
			assertEquals(2, fq.size());
			assertEquals("lucene", new QueryHelper().filterByField(bq, "title").getTerms());
		} finally {
			book.releaseIndexSearcher(searcher);
		}
	}
}
