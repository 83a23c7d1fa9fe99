/*
 * Tests that a search on the news collection takes its hits from the index but its summaries from
 * the database, and that a search log entry is stored in a table. The first test fills the news
 * table, runs the collection's batch writer and waits for it, then changes a row only in the
 * database so the summary can be told apart from anything indexed. The second writes a log entry
 * and reads it back over a plain JDBC connection from the Background session.
 */
package com.valletra.lucene.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.valletra.background.model.SearchLogModel;
import com.valletra.example.NewsTable;
import com.valletra.lucene.index.BatchIndexWriters;
import com.valletra.lucene.index.IBatchIndexWriter;
import com.valletra.lucene.index.IndexCollection;
import com.valletra.query.SearchParameters;
import com.valletra.repository.DBProcessingType;
import com.valletra.repository.DataContext;
import com.valletra.result.SearchResult;
import com.valletra.webservices.WSArg;

import java.sql.ResultSet;
import java.util.Arrays;
import java.util.Date;

import org.apache.ibatis.session.SqlSession;
import org.junit.Test;

public class SearchFromDBTest {

	@Test
	public void summariesAreReadFromDatabaseByPayloadId() throws Exception {
		NewsTable.reset();
		NewsTable.insert("a1", "上海 天气", "今天晴朗", 1700000000000L);
		NewsTable.insert("a2", "北京 新闻", "会议召开", 1700000000000L);
		IBatchIndexWriter w = BatchIndexWriters.getInstance().getIndexWriter("news");
		// start is called with a synchronizeTable argument, and isRunning is polled every 20 ms
		// until the batch writer has finished indexing the table.
		w.start(Arrays.asList(new WSArg("synchronizeTable", "1")));
		while (w.isRunning())
			Thread.sleep(20);
		// 索引中不存储标题和正文，摘要只能来自数据库
		NewsTable.execute("UPDATE news SET body = ? WHERE id = ?", "数据库里的正文", "a1");

		SearchParameters sp = new SearchParameters();
		sp.setCollection("news");
		sp.setTerms(Arrays.asList("天气"));
		// Only a1 has 天气 in its title, so it is the only hit; the body equals the updated column,
		// so it was read after indexing, and the title is checked with contains so markup around
		// the term does not matter.
		SearchResult result = new SimpleSearcher(IndexCollection.getInstance().get("news")).search(sp);
		assertEquals(Arrays.asList("a1"), result.getListViewDocuments());
		assertEquals(1, result.getPagination().getDocCount());
		assertEquals("数据库里的正文", result.getDocumentSummary("a1").getValue("body"));
		assertTrue(result.getDocumentSummary("a1").getValue("title").contains("天气"));
	}

	@Test
	public void searchLogIsStored() throws Exception {
		// The nanoTime suffix makes the query text unique, so the SELECT finds only the row
		// written by this run.
		String query = "+title:日志" + System.nanoTime();
		new SimpleSearcher(IndexCollection.getInstance().get("news"))
				.writeSearchLog(new SearchLogModel("lib", "news", query, 7, 12, new Date()));
		// The values 7 and 12 passed to SearchLogModel are expected back in the collect and past
		// columns.
		SqlSession session = DataContext.getInstance().getSqlSession(DBProcessingType.Background);
		try {
			ResultSet rs = session.getConnection().createStatement()
					.executeQuery("SELECT doc_type, collect, past FROM ks_search_log WHERE query = '" + query + "'");
			assertTrue(rs.next());
			assertEquals("news", rs.getString(1));
			assertEquals(7, rs.getInt(2));
			assertEquals(12, rs.getInt(3));
		} finally {
			session.close();
		}
	}
}
