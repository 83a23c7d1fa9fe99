/*
 * Tests the Index lifecycle on collections obtained from IndexCollection: writing, updating and
 * deleting documents, version changes, reload and reopen, swapping in an index built elsewhere,
 * and refusing writes on a read-only collection. Documents are built by doc and counted through
 * hits, which borrows a searcher from the index and hands it back afterwards. Every count
 * assertion comes right after a commitAll, reload, reopen or dropIndex call. Two tests share the
 * "direct" collection; one empties it with dropIndex and the other replaces its content through
 * exchangeIndex.
 */
package com.valletra.lucene.index;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.valletra.configuration.ConfigDataSource;
import com.valletra.configuration.ConfigIndex;

import java.io.File;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.TermQuery;
import org.junit.Assume;
import org.junit.Test;
import org.springframework.beans.BeanUtils;

public class IndexTest {

	/**
	 * Builds a two-field document: id is stored as one untokenized term so it can be matched and
	 * deleted exactly, while title is analyzed, so a term such as 天气 is expected to match inside
	 * "上海 天气".
	 */
	static Document doc(String id, String title) {
		Document d = new Document();
		d.add(new Field("id", id, Field.Store.YES, Field.Index.NOT_ANALYZED));
		d.add(new Field("title", title, Field.Store.YES, Field.Index.ANALYZED));
		return d;
	}

	/**
	 * Returns the total hit count of the term query, not just the up to 10 documents fetched; the
	 * finally block returns the searcher even when the search throws, so a failing search never
	 * leaves it borrowed.
	 */
	private static int hits(Index index, String field, String text) throws Exception {
		IndexSearcher searcher = index.getIndexSearcher();
		try {
			return searcher.search(new TermQuery(new Term(field, text)), 10).totalHits;
		} finally {
			index.releaseIndexSearcher(searcher);
		}
	}

	@Test
	public void writeCommitAndCount() throws Exception {
		Index index = IndexCollection.getInstance().get("direct");
		// Starts from an empty index whatever earlier runs left, and records the version of that
		// empty state so the first commit can be shown to change it.
		index.dropIndex();
		assertFalse(index.exists());
		long version = index.getIndexVersion();

		// A null analyzer is passed; two of these three titles contain 天气, which the first hits
		// check expects.
		index.addDocument(doc("1", "中华人民共和国 成立"), null);
		index.addDocument(doc("2", "上海 天气"), null);
		index.addDocument(doc("3", "北京 天气"), null);
		index.commitAll();
		assertTrue(index.exists());
		assertEquals(3, index.getDocumentsCount());
		assertNotEquals(version, index.getIndexVersion());
		assertEquals(2, hits(index, "title", "天气"));

		// The update replaces document 2 by its id and document 1 is deleted, leaving 2 (上海 新闻)
		// and 3 (北京 天气): two documents, one for 天气 and one for 新闻.
		index.updateDocument("2", doc("2", "上海 新闻"));
		index.deleteDocumentByDocID("1");
		index.commitAll();
		assertEquals(2, index.getDocumentsCount());
		assertEquals(1, hits(index, "title", "天气"));
		assertEquals(1, hits(index, "title", "新闻"));

		// Deletes by an LQL query instead of by id; this removes document 3, so one document
		// remains after the commit.
		index.deleteDocumentByLql("title:北京");
		index.optimize();
		index.commitAll();
		assertEquals(1, index.getDocumentsCount());

		// The test expects reload to keep the committed count and reopen to show document 4, which
		// was added without a commitAll.
		index.reload();
		assertEquals(1, index.getDocumentsCount());
		index.addDocument(doc("4", "广州"), null);
		index.reopen();
		assertEquals(2, index.getDocumentsCount());

		assertTrue(index.dropIndex());
		assertEquals(0, index.getDocumentsCount());
	}

	@Test
	public void exchangeAndReloadKeepTheIndexUsable() throws Exception {
		// Skipped where /dev/shm is absent, since the replacement index is placed there.
		Assume.assumeTrue(new File("/dev/shm").isDirectory());
		final Index index = IndexCollection.getInstance().get("direct");
		// 新索引在另一个文件系统上（/dev/shm）：交换后旧索引位置上是新索引的文档
		ConfigIndex config = new ConfigIndex();
		// Copies the bean properties of the live config, then gives the copy its own data source,
		// so the new index shares the settings but not the location; the nanoTime suffix keeps
		// runs apart.
		BeanUtils.copyProperties(index.getConfig(), config);
		config.setDataSource(new ConfigDataSource());
		config.getDataSource().setPath("/dev/shm/ksearch-test-" + System.nanoTime());
		config.getDataSource().setReadOnly(false);
		Index newIndex = new Index(config, false);
		newIndex.addDocument(doc("1", "上海"), null);
		newIndex.addDocument(doc("2", "北京"), null);
		newIndex.commitAll();
		index.exchangeIndex(newIndex);
		assertEquals(2, index.getDocumentsCount());
		new File(config.getDataDir()).delete();

		// 检索期间重新加载：检索等到加载完成
		final List<Throwable> errors = new Vector<Throwable>();
		final AtomicBoolean done = new AtomicBoolean();
		// Counts documents in a loop while the main thread reloads 20 times; each exception goes
		// into a Vector, whose synchronized add lets both threads use it.
		Thread searching = new Thread() {
			public void run() {
				while (!done.get())
					try {
						index.getDocumentsCount();
					} catch (Throwable t) {
						errors.add(t);
					}
			}
		};
		searching.start();
		for (int i = 0; i < 20; i++)
			index.reload();
		// done is atomic so the searching thread sees the flag; join ensures every error is
		// recorded before the size check.
		done.set(true);
		searching.join();
		assertEquals(0, errors.size());
	}

	@Test
	public void readOnlyIndexRefusesWrites() throws Exception {
		// The readonly collection is expected to be empty; adding or deleting must throw, and fail
		// breaks the test if either call returns normally.
		Index index = IndexCollection.getInstance().get("readonly");
		assertEquals(0, index.getDocumentsCount());
		try {
			index.addDocument(doc("1", "x"), null);
			fail();
		} catch (Exception expected) {
		}
		try {
			index.deleteDocumentByLql("title:x");
			fail();
		} catch (Exception expected) {
		}
	}
}
