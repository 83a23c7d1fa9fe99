/*
 * Integration tests that drive the batch index writers against the news and notice tables through
 * the shared writer and index singletons. setUp resets the table to three rows dated T0 before
 * each test, and run starts a writer and waits for its final status. They cover full builds with
 * and without synchronization, incremental runs and single-document changes. They also cover the
 * archive and multi-repository indexes, and SuperIndexWriter reading by page or all at once. Index
 * contents carry over between tests unless a test drops the index.
 */
package com.valletra.lucene.index;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.valletra.configuration.ConfigRepository;
import com.valletra.events.EventArgs;
import com.valletra.events.EventListener;
import com.valletra.example.NewsTable;
import com.valletra.example.lucene.document.NewsDocumentFactory;
import com.valletra.example.repository.NewsDataRepository;
import com.valletra.example.repository.NoticeDataRepository;
import com.valletra.repository.DBProcessingType;
import com.valletra.repository.DataContext;
import com.valletra.utils.KSearchObjectCreator;
import com.valletra.webservices.WSArg;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.apache.ibatis.session.SqlSession;
import org.apache.lucene.document.DateTools;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Similarity;
import org.apache.lucene.search.TermQuery;
import org.junit.Before;
import org.junit.Test;

public class BatchIndexWriterTest {
	/**
	 * Fixed millisecond time, so row dates and the date term searched later are the same on every
	 * run.
	 */
	static final long T0 = 1700000000000L;

	@Before
	public void setUp() throws Exception {
		// Every test starts from news rows 1 to 3; the counts asserted below build on that.
		NewsTable.reset();
		NewsTable.insert("1", "上海 天气", "晴", T0);
		NewsTable.insert("2", "北京 天气", "雨", T0);
		NewsTable.insert("3", "广州 新闻", "热", T0);
	}

	/** 启动批量写入并等待结束（结束状态在 isRunning 复位之后才发出） */
	static IBatchIndexWriter.ReturnStatus run(IBatchIndexWriter w, List<WSArg> args) throws Exception {
		// A start that is not Success returns at once without waiting.
		IBatchIndexWriter.ReturnStatus rs = w.start(args);
		AbstractBatchIndexWriter aw = (AbstractBatchIndexWriter) w;
		// && binds tighter than ||, so the loop waits while the writer runs or while the status is
		// neither Success nor Error; either final status ends the wait.
		while (rs == IBatchIndexWriter.ReturnStatus.Success && (w.isRunning()
				|| aw.getWriteStatus() != IBatchIndexWriter.IndexWriteStatus.Success && aw.getWriteStatus() != IBatchIndexWriter.IndexWriteStatus.Error))
			Thread.sleep(20);
		return rs;
	}

	/**
	 * Argument list for start; tests pass "1" to create the synchronization table, "0" to skip it
	 * and "x" as an invalid value.
	 */
	static List<WSArg> sync(String value) {
		return Arrays.asList(new WSArg("synchronizeTable", value));
	}

	static boolean found(Index index, String field, String text) throws Exception {
		// The searcher is borrowed from the index and must go back through releaseIndexSearcher,
		// which finally guarantees.
		IndexSearcher searcher = index.getIndexSearcher();
		try {
			// One hit is enough to prove that the term exists.
			return searcher.search(new TermQuery(new Term(field, text)), 1).totalHits > 0;
		} finally {
			index.releaseIndexSearcher(searcher);
		}
	}

	/** 文档 title 域的 norm（含文档与域的加权） */
	static float norm(Index index, String id) throws Exception {
		IndexSearcher searcher = index.getIndexSearcher();
		try {
			// The id must be indexed; otherwise scoreDocs is empty and [0] throws.
			int doc = searcher.search(new TermQuery(new Term("id", id)), 1).scoreDocs[0].doc;
			return Similarity.getDefault().decodeNormValue(searcher.getIndexReader().norms("title")[doc]);
		} finally {
			index.releaseIndexSearcher(searcher);
		}
	}

	@Test
	public void fullBuildThenRebuildIntoNewFolder() throws Exception {
		Index index = IndexCollection.getInstance().get("news");
		// Dropping the index makes the first run a build from nothing.
		index.dropIndex();
		IBatchIndexWriter w = BatchIndexWriters.getInstance().getIndexWriter("news");
		final List<Object> events = new ArrayList<Object>();
		// The listener stays registered on the singleton and keeps only events whose source is
		// "news", in arrival order.
		BatchIndexWriters.getInstance().addListener(new EventListener<EventArgs>() {
			public void onEvent(Object source, EventArgs e) {
				if ("news".equals(source))
					events.add(e.getValue());
			}
		});
		assertEquals(IBatchIndexWriter.ReturnStatus.Success, run(w, sync("1")));
		assertEquals(3, index.getDocumentsCount());
		// After a synchronizing build, the synchronization table and the index agree.
		assertTrue(((AbstractBatchIndexWriter) w).checkSynchronize(null));
		assertEquals(IBatchIndexWriter.IndexWriteStatus.Preparing, events.get(0));
		assertEquals(IBatchIndexWriter.IndexWriteStatus.Success, events.get(events.size() - 1));
		assertTrue(events.contains(IBatchIndexWriter.IndexWriteStatus.SynchronizeTableCreating));
		// A full build leaves the last-index-time file in the index directory.
		assertTrue(new File(index.getConfig().getIndexDir(), LastIndexTime.LAST_INDEX_TIME_FILENAME).exists());
		// An invalid synchronizeTable value is refused before anything starts.
		assertEquals(IBatchIndexWriter.ReturnStatus.IllegalParameter, w.start(sync("x")));

		// 索引已有文档：在新目录中重建后交换，检索看到新的文档集合
		NewsTable.delete("1");
		NewsTable.insert("4", "深圳 天气", "风", T0);
		events.clear();
		// With "0", the rebuild skips creating the synchronization table, as the event check below
		// confirms.
		assertEquals(IBatchIndexWriter.ReturnStatus.Success, run(w, sync("0")));
		assertEquals(IBatchIndexWriter.IndexWriteStatus.Success, events.get(events.size() - 1));
		assertFalse(events.contains(IBatchIndexWriter.IndexWriteStatus.SynchronizeTableCreating));
		assertEquals(3, index.getDocumentsCount());
		assertFalse(found(index, "id", "1"));
		assertTrue(found(index, "id", "4"));
		// After the swap, the data directory must hold exactly one folder; the message lists the
		// folders when it does not.
		String[] folders = new File(index.getConfig().getDataDir()).list();
		assertEquals(Arrays.toString(folders), 1, folders.length);
		// 只建索引不同步：同步表仍是上次的 3 行，与索引数一致
		assertTrue(((AbstractBatchIndexWriter) w).checkSynchronize(null));
	}

	@Test
	public void increaseFollowsAddedChangedAndDeletedRows() throws Exception {
		Index index = IndexCollection.getInstance().get("news");
		IBatchIndexWriter w = BatchIndexWriters.getInstance().getIndexWriter("news");
		run(w, sync("1"));
		NewsTable.insert("4", "深圳", "风", T0);
		// The date moves forward by 86400000 ms, one day, so the incremental run treats row 2 as
		// changed.
		NewsTable.update("2", "北京 新闻", T0 + 86400000L);
		NewsTable.delete("3");
		// With null arguments the writer follows the row changes: 3 rows + 1 added - 1 deleted
		// leaves 3 documents.
		assertEquals(IBatchIndexWriter.ReturnStatus.Success, run(w, null));
		assertEquals(3, index.getDocumentsCount());
		assertTrue(found(index, "id", "4"));
		assertFalse(found(index, "id", "3"));
		assertTrue(found(index, "title", "新闻"));
		// 广州 appeared only in row 3, so its absence shows the deletion reached the index.
		assertFalse(found(index, "title", "广州"));
		assertTrue(((AbstractBatchIndexWriter) w).checkSynchronize(null));
	}

	@Test
	public void singleDocumentsAndSynchronizeRefusals() throws Exception {
		Index index = IndexCollection.getInstance().get("news");
		IBatchIndexWriter w = BatchIndexWriters.getInstance().getIndexWriter("news");
		run(w, sync("1"));
		NewsTable.insert("4", "深圳", "风", T0);
		assertEquals(IBatchIndexWriter.ReturnStatus.Success, w.addDoc("4"));
		// Adding the same id a second time fails, and the count stays at 4.
		assertEquals(IBatchIndexWriter.ReturnStatus.Failed, w.addDoc("4"));
		assertEquals(4, index.getDocumentsCount());
		assertEquals(IBatchIndexWriter.ReturnStatus.Success, w.deleteDoc("1"));
		// After id 1 is deleted, only doc 2 still has 天气 in its title, so the query removes it,
		// leaving documents 3 and 4.
		assertEquals(IBatchIndexWriter.ReturnStatus.Success, w.deleteDocByLql("title:天气"));
		assertEquals(2, index.getDocumentsCount());
		// Single-document changes keep the synchronization table in step with the index.
		assertTrue(((AbstractBatchIndexWriter) w).checkSynchronize(null));

		// For the archive index, start without arguments and addDoc are refused and
		// checkSynchronize throws, yet a synchronizing full build is accepted.
		IBatchIndexWriter archive = BatchIndexWriters.getInstance().getIndexWriter("archive.news");
		assertEquals(IBatchIndexWriter.ReturnStatus.IllegalParameter, archive.start(null));
		assertEquals(IBatchIndexWriter.ReturnStatus.IllegalParameter, archive.addDoc("4"));
		try {
			((AbstractBatchIndexWriter) archive).checkSynchronize(null);
			assertTrue(false);
		} catch (RuntimeException expected) {
		}
		assertEquals(IBatchIndexWriter.ReturnStatus.Success, run(archive, sync("1")));
		// The table still has rows 1 to 4, because deleteDoc earlier changed only the news index.
		assertEquals(4, IndexCollection.getInstance().get("archive.news").getDocumentsCount());
		assertEquals(IBatchIndexWriter.ReturnStatus.Success, archive.deleteDoc("4"));
		assertEquals(3, IndexCollection.getInstance().get("archive.news").getDocumentsCount());
	}

	@Test
	public void twoRepositoriesIntoOneIndex() throws Exception {
		// Writes to the notice table, which feeds the second repository.
		NewsTable.insert("notice", "n1", "通知 放假", "假期", T0);
		Index index = IndexCollection.getInstance().get("multi.news");
		IBatchIndexWriter w = BatchIndexWriters.getInstance().getIndexWriter("multi.news");
		assertTrue(w instanceof MultiDBSourceBatchIndexWriter);
		assertEquals(IBatchIndexWriter.ReturnStatus.Success, run(w, sync("1")));
		// 3 news rows + 1 notice row = 4 documents.
		assertEquals(4, index.getDocumentsCount());
		assertTrue(found(index, "id", "n1"));
		// Doc 2's title norm is kept so the rebuild below can be checked to give the same value.
		float unranked = norm(index, "2");
		// Documents from the two repositories get different title norms.
		assertTrue(norm(index, "n1") != norm(index, "1"));

		NewsTable.insert("notice", "n2", "通知 开会", "会议", T0);
		// addDoc finds n2 through the notice repository, raising the count to 5.
		assertEquals(IBatchIndexWriter.ReturnStatus.Success, w.addDoc("n2"));
		assertEquals(5, index.getDocumentsCount());

		// 已有文档时重建：两个数据仓库写入同一个新目录后交换
		NewsTable.delete("1");
		// News rows 2 and 3 plus notices n1 and n2 leave 4 documents.
		assertEquals(IBatchIndexWriter.ReturnStatus.Success, run(w, sync("1")));
		assertEquals(4, index.getDocumentsCount());
		assertFalse(found(index, "id", "1"));
		assertTrue(found(index, "id", "n2"));
		// 没有自己排名的数据仓库每次都用索引的默认排名（这里没有）
		assertEquals(unranked, norm(index, "2"), 0);

		// 数据仓库类无法加载时报告错误，不再写入后面的数据仓库
		List<ConfigRepository> repositories = new ArrayList<ConfigRepository>(index.getConfig().getDataImport().getRepositories());
		ConfigRepository missing = new ConfigRepository();
		missing.setClassPath("com.valletra.example.repository.MissingDataRepository");
		// Inserted at position 1, after the first configured repository and ahead of the rest.
		repositories.add(1, missing);
		MultiDBSourceBatchIndexWriter broken = new MultiDBSourceBatchIndexWriter(index);
		broken.setDocumentFactory(KSearchObjectCreator.createDocumentFactory(index));
		broken.setDataRepositoryClass(repositories);
		// ThreadMode.None runs the build in this thread, so the status is final when start
		// returns.
		broken.start(IBatchIndexWriter.IndexWriteType.CreateAll, IBatchIndexWriter.ThreadMode.None);
		assertEquals(IBatchIndexWriter.IndexWriteStatus.Error, broken.getWriteStatus());
		// The failed rebuild leaves the live index as it was, with 4 documents.
		assertEquals(4, index.getDocumentsCount());
	}

	@Test
	public void superIndexWriterWithThreads() throws Exception {
		Index index = IndexCollection.getInstance().get("news");
		index.dropIndex();
		// One session for the Indexing database and one for Background; both are closed in
		// finally.
		SqlSession session = DataContext.getInstance().getSqlSession(DBProcessingType.Indexing);
		SqlSession background = DataContext.getInstance().getSqlSession(DBProcessingType.Background);
		try {
			SuperIndexWriter byPage = new SuperIndexWriter(index, session, NewsDataRepository.class);
			// A page size of 2 over 3 rows makes two reads.
			byPage.setReadingPageSize(2);
			byPage.start(2);
			// commitAll runs before the count is read.
			index.commitAll();
			assertFalse(byPage.hasException());
			assertEquals(3, index.getDocumentsCount());

			index.dropIndex();
			SuperIndexWriter once = new SuperIndexWriter(index, session, NewsDataRepository.class);
			once.start(2);
			index.commitAll();
			assertFalse(once.hasException());
			assertEquals(3, index.getDocumentsCount());
			assertTrue(found(index, "title", "天气"));
			// 一次读完时日期保留时分秒，字数列写入取基本类型的 setter
			assertTrue(found(index, NewsDocumentFactory.FN_DATE, DateTools.dateToString(new Date(T0), DateTools.Resolution.SECOND)));

			// 读取失败（后台库没有 news 的语句、notice 没有计数语句）时报告异常
			SuperIndexWriter noStatement = new SuperIndexWriter(index, background, NewsDataRepository.class);
			noStatement.start(1);
			// Read failures show up through hasException instead of an exception thrown out of
			// start.
			assertTrue(noStatement.hasException());
			SuperIndexWriter noCount = new SuperIndexWriter(index, background, NoticeDataRepository.class);
			noCount.setReadingPageSize(2);
			noCount.start(1);
			assertTrue(noCount.hasException());
		} finally {
			session.close();
			background.close();
		}
	}
}
