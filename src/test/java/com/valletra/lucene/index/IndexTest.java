package com.valletra.lucene.index;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.TermQuery;
import org.junit.Test;

public class IndexTest {

	static Document doc(String id, String title) {
		Document d = new Document();
		d.add(new Field("id", id, Field.Store.YES, Field.Index.NOT_ANALYZED));
		d.add(new Field("title", title, Field.Store.YES, Field.Index.ANALYZED));
		return d;
	}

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
		index.dropIndex();
		assertFalse(index.exists());
		long version = index.getIndexVersion();

		index.addDocument(doc("1", "中华人民共和国 成立"), null);
		index.addDocument(doc("2", "上海 天气"), null);
		index.addDocument(doc("3", "北京 天气"), null);
		index.commitAll();
		assertTrue(index.exists());
		assertEquals(3, index.getDocumentsCount());
		assertNotEquals(version, index.getIndexVersion());
		assertEquals(2, hits(index, "title", "天气"));

		index.updateDocument("2", doc("2", "上海 新闻"));
		index.deleteDocumentByDocID("1");
		index.commitAll();
		assertEquals(2, index.getDocumentsCount());
		assertEquals(1, hits(index, "title", "天气"));
		assertEquals(1, hits(index, "title", "新闻"));

		index.deleteDocumentByLql("title:北京");
		index.optimize();
		index.commitAll();
		assertEquals(1, index.getDocumentsCount());

		index.reload();
		assertEquals(1, index.getDocumentsCount());
		index.addDocument(doc("4", "广州"), null);
		index.reopen();
		assertEquals(2, index.getDocumentsCount());

		assertTrue(index.dropIndex());
		assertEquals(0, index.getDocumentsCount());
	}

	@Test
	public void readOnlyIndexRefusesWrites() throws Exception {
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
