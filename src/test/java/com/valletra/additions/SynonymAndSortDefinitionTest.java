/*
 * Integration tests for synonym expansion and pinned sort orders on the "additions" collection.
 * build fills the index with six titled documents over two commits, clears the four background
 * tables, and writes synonym rows through the background mappers. Each test reloads or edits
 * DataCacheContainer and checks which ids search returns: found ignores order, and ordered keeps
 * it. defineSort rewrites the sort tables and reloads the cache. Because refreshItem and
 * removeItem change the shared cache, tests begin with reload or defineSort instead of relying on
 * earlier state.
 */
package com.valletra.additions;

import static org.junit.Assert.assertEquals;

import com.valletra.additions.DataCacheContainer.CachingDataName;
import com.valletra.additions.synonym.SynonymProcess;
import com.valletra.background.model.SortDefinitionModel;
import com.valletra.background.model.SortOrderModel;
import com.valletra.background.model.SynonymSourceModel;
import com.valletra.background.model.SynonymTargetModel;
import com.valletra.background.repository.SortDefinitionModelMapper;
import com.valletra.background.repository.SortOrderModelMapper;
import com.valletra.background.repository.SynonymSourceModelMapper;
import com.valletra.background.repository.SynonymTargetModelMapper;
import com.valletra.example.NewsTable;
import com.valletra.lucene.index.Index;
import com.valletra.lucene.index.IndexCollection;
import com.valletra.lucene.search.SimpleSearcher;
import com.valletra.query.SearchParameters;
import com.valletra.repository.DBProcessingType;
import com.valletra.repository.DataContext;
import com.valletra.result.SearchResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.TreeSet;

import org.apache.ibatis.session.SqlSession;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * 检索中的同义词与人工排序定义：表中的行由测试经由后台映射写入
 */
public class SynonymAndSortDefinitionTest {
	static final String PRICE = "title:价格 body:价格"; // 检索“价格”的规范化LQL
	static Index index;
	static Integer[] docs; // d0..d5 在索引中的文档号

	@BeforeClass
	public static void build() throws Exception {
		// The collection is emptied so the six documents below are the only ones searched.
		index = IndexCollection.getInstance().get("additions");
		index.dropIndex();
		String[] titles = { "手机 价格", "移动电话 价格", "第十二条 规定", "第12条 规定", "电脑 价格", "笔记本 报价" };
		for (int i = 0; i < titles.length; i++) {
			Document d = new Document();
			d.add(new Field("id", "d" + i, Field.Store.YES, Field.Index.NOT_ANALYZED));
			d.add(new Field("title", titles[i], Field.Store.YES, Field.Index.ANALYZED));
			index.addDocument(d, null);
			if (i == 3) index.commitAll(); // d4、d5 在第二个段中
		}
		index.commitAll();
		// These index doc numbers are read after the final commit, so defineSort and the
		// refreshItem test can store the real internal ids alongside d0..d5.
		docs = new SimpleSearcher(index).getIndexDocID(new String[] { "d0", "d1", "d2", "d3", "d4", "d5" });
		// Rows left by an earlier run are removed before the synonym rows are inserted.
		clean();
		// The arguments are source, searchMode, actived, then targets. The tests below check the
		// modes: "1" one-way, "2" both ways, "3" targets only. The inactive "规定" row only applies
		// in test mode, and "价格" has no targets.
		synonym("手机", "1", "1", "移动电话");
		synonym("电脑", "2", "1", "笔记本");
		synonym("报价", "3", "1", "规定");
		synonym("规定", "1", "0", "报价");
		synonym("价格", "1", "1");
	}

	/** addSynonymSource 与 addSynonymTarget 写入源词及其目标词 */
	static void synonym(String source, String searchMode, String actived, String... targets) {
		SqlSession session = DataContext.getInstance().getSqlSession(DBProcessingType.Background);
		try {
			SynonymSourceModel s = new SynonymSourceModel();
			s.setSource(source);
			s.setSearchMode(searchMode);
			s.setActived(actived);
			session.getMapper(SynonymSourceModelMapper.class).addSynonymSource(s);
			for (String target : targets) {
				SynonymTargetModel t = new SynonymTargetModel();
				// Each target links to the source's id as read back from s after addSynonymSource.
				t.setSourceID(s.getSourceID());
				t.setTarget(target);
				session.getMapper(SynonymTargetModelMapper.class).addSynonymTarget(t);
			}
		} finally {
			session.close();
		}
	}

	@AfterClass
	public static void clean() throws Exception {
		// Target and order rows are deleted before their source and definition rows, and the cache
		// is then reloaded so it no longer holds the deleted entries.
		for (String t : new String[] { "ks_synonym_target", "ks_synonym_source", "ks_sort_order", "ks_sort_definition" })
			sql("DELETE FROM " + t);
		DataCacheContainer.getInstance().reload();
	}

	static void sql(String sql, Object... args) throws Exception {
		NewsTable.execute(sql, args);
	}

	static SearchResult search(String term, String mode, boolean synonym, int pageSize) throws Exception {
		SearchParameters p = new SearchParameters();
		p.setCollection("additions");
		// A single term string may carry several words and an exclusion, such as "价格 -手机".
		p.setTerms(new ArrayList<String>(Arrays.asList(term)));
		p.setSearchMode(mode);
		p.setSynonymEnabled(synonym);
		p.setPageSize(pageSize);
		return new SimpleSearcher(index).search(p);
	}

	/** 命中的文档，不计顺序 */
	static String found(String term, String mode, boolean synonym) throws Exception {
		// The ids are sorted so the assertion compares sets, not ranking. Ten per page is enough
		// for all six documents.
		return new TreeSet<String>(search(term, mode, synonym, 10).getListViewDocuments()).toString();
	}

	static String ordered(String mode) throws Exception {
		// Synonyms are off, so only the sort definition for PRICE changes the order.
		return search("价格", mode, false, 10).getListViewDocuments().toString();
	}

	/** 写入“价格”的排序定义：d4 第一，未命中的 d2 第二，d1 第三，d0 禁止显示 */
	static void defineSort(String actived) throws Exception {
		// Earlier definitions are removed so exactly one definition for PRICE exists.
		sql("DELETE FROM ks_sort_order");
		sql("DELETE FROM ks_sort_definition");
		SqlSession session = DataContext.getInstance().getSqlSession(DBProcessingType.Background);
		try {
			SortDefinitionModel sd = new SortDefinitionModel();
			sd.setDocType("additions");
			sd.setConditionString(PRICE);
			sd.setActived(actived);
			session.getMapper(SortDefinitionModelMapper.class).addSortDefinition(sd);
			// Positions 1..4 go to d4, d2, d1 and d0. Only i == 3 (d0) is marked forbidden. d2
			// does not contain 价格 but is still pinned.
			int[] order = { 4, 2, 1, 0 };
			for (int i = 0; i < order.length; i++) {
				SortOrderModel so = new SortOrderModel();
				so.setSortID(sd.getSortID());
				so.setDocID("d" + order[i]);
				so.setIndexDocID(docs[order[i]]);
				so.setOrderNum(i + 1);
				so.setForbidden(i == 3 ? "1" : "0");
				session.getMapper(SortOrderModelMapper.class).addSortOrder(so);
			}
		} finally {
			session.close();
		}
		DataCacheContainer.getInstance().reload();
	}

	@Test
	public void synonymEnabledFindsTargetsAndDigitForms() throws Exception {
		// The cache is reloaded from the tables because other tests edit it in memory.
		DataCacheContainer.getInstance().reload();
		assertEquals("[d0]", found("手机", null, false));
		assertEquals("[d0, d1]", found("手机", null, true));
		assertEquals("[d1]", found("移动电话", null, true)); // 单向
		assertEquals("[d2, d3]", found("第12条", null, true)); // 也找“第十二条”
		// 两处数字：变换后长度不同，后一处仍在原位变换
		SynonymProcess p = new SynonymProcess(false);
		p.execute("第10条第2款");
		assertEquals("+(第10条第2款 OR 第十条第二款)", p.getStrWithSynonym());
	}

	@Test
	public void synonymSearchModesAndActivation() throws Exception {
		DataCacheContainer.getInstance().reload();
		// 2 双向
		assertEquals("[d4, d5]", found("电脑", null, true));
		assertEquals("[d4, d5]", found("笔记本", null, true));
		// 3 忽略来源词：只找目标词
		assertEquals("[d2, d3]", found("报价", null, true));
		// 未启用的同义词只在 test 模式下生效
		assertEquals("[d2, d3]", found("规定", null, true));
		assertEquals("[d2, d3, d5]", found("规定", "test", true));
		// 排除的词连同其同义词一起排除；没有目标词的来源词（价格）不影响检索
		assertEquals("[d4]", found("价格 -手机", null, true));
	}

	/** 缓存中的源词及其一个目标词 */
	static SynonymSourceModel source(String source, String searchMode, String target) {
		SynonymSourceModel s = new SynonymSourceModel();
		s.setSource(source);
		s.setSearchMode(searchMode);
		s.setActived("1");
		SynonymTargetModel t = new SynonymTargetModel();
		t.setTarget(target);
		s.setSynonymTargetModels(Arrays.asList(t));
		return s;
	}

	@Test
	public void synonymCacheChanges() throws Exception {
		DataCacheContainer.getInstance().reload();
		// refreshItem：手机 的目标词改为 电脑，原目标词 移动电话 不再生效
		DataCacheContainer.getInstance().refreshItem(CachingDataName.Synonym, source("手机", "1", "电脑"));
		assertEquals("[d0, d4]", found("手机", null, true));
		// removeItem：去掉双向的 电脑 后，笔记本 也不再找 电脑
		DataCacheContainer.getInstance().removeItem(CachingDataName.Synonym, source("电脑", "2", "笔记本"));
		assertEquals("[d5]", found("笔记本", null, true));
	}

	@Test
	public void sortDefinitionPinsOrderAndHidesForbidden() throws Exception {
		defineSort("1");
		// With page size 2, the first page is d4 and d2. The count is 3: the 价格 hits d0, d1 and
		// d4, plus the pinned d2, minus the forbidden d0.
		SearchResult r = search("价格", null, false, 2);
		assertEquals("[d4, d2]", r.getListViewDocuments().toString());
		assertEquals(3, r.getPagination().getDocCount());
		assertEquals("[d4, d2, d1]", ordered(null));
	}

	@Test
	public void sortDefinitionActivationAndCacheChanges() throws Exception {
		// An inactive definition leaves normal search untouched but is applied in test mode.
		defineSort("0");
		assertEquals("[d0, d1, d4]", new TreeSet<String>(search("价格", null, false, 10).getListViewDocuments()).toString());
		assertEquals("[d4, d2, d1]", ordered("test"));

		// refreshItem：启用，只把 d5 排在最前
		SortDefinitionModel sd = new SortDefinitionModel();
		sd.setDocType("additions");
		sd.setConditionString(PRICE);
		sd.setActived("1");
		SortOrderModel so = new SortOrderModel();
		so.setDocID("d5");
		so.setIndexDocID(docs[5]);
		so.setOrderNum(1);
		so.setForbidden("0");
		sd.getSortOrderModels().add(so);
		DataCacheContainer.getInstance().refreshItem(CachingDataName.Sort, sd);
		SearchResult r = search("价格", null, false, 10);
		assertEquals("d5", r.getListViewDocuments().get(0));
		// The count is 4: the pinned d5 plus the three 价格 hits d0, d1 and d4, with nothing
		// forbidden.
		assertEquals(4, r.getPagination().getDocCount());

		// removeItem：回到没有排序定义的检索
		DataCacheContainer.getInstance().removeItem(CachingDataName.Sort, sd);
		// Test mode no longer shows a pinned order once the cached definition is removed.
		assertEquals("[d0, d1, d4]", new TreeSet<String>(search("价格", "test", false, 10).getListViewDocuments()).toString());

		// reload：读回表中（未启用）的定义
		DataCacheContainer.getInstance().reload();
		// reload reads back the inactive definition written by defineSort("0"), so test mode shows
		// its order again.
		assertEquals("[d4, d2, d1]", ordered("test"));
	}
}
