/*
 * Runs master and slave replication between two indexes in one process: an embedded Jetty server
 * on a free local port serves the master's replication handler, and the slave polls or fetches
 * from it over HTTP with basic authentication. openBoth opens both indexes empty under the shared
 * id replica, installing each replication config into the IndexConfig singleton by reflection
 * before the Index is built. closeIndexes closes both and restores the slave's id and the config
 * after every test. ask sends commands straight to a handler without HTTP, and replicable reads
 * the version the master currently offers.
 */
package com.valletra.replication.handler;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.valletra.configuration.ConfigIndex;
import com.valletra.configuration.ConfigReplication;
import com.valletra.configuration.IndexConfig;
import com.valletra.lucene.index.Index;
import com.valletra.replication.request.KSearchRequestBase;
import com.valletra.replication.request.KSearchServletRequest;
import com.valletra.replication.request.MultiMapSolrParams;
import com.valletra.replication.response.BinaryKSearchResponseWriter;
import com.valletra.replication.response.KSearchResponse;
import com.valletra.replication.response.KSearchResponseWriterContainer;
import com.valletra.utils.FileUtil;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.lucene.document.Document;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.TermQuery;
import org.apache.solr.common.util.NamedList;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class ReplicationHandlerTest {
	// "Basic " + base64("repl:secret")
	static final String AUTH = "Basic cmVwbDpzZWNyZXQ=";
	static Server jetty;
	static String masterUrl;
	/**
	 * The servlet reads master from this static field, so the master must be open before the slave
	 * fetches.
	 */
	static Index master, slave;

	/** 调用方的复制Servlet：按index参数找到索引，交给其复制管理器应答，用javabin输出器写出 */
	public static class ReplicationServlet extends HttpServlet {
		protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws java.io.IOException {
			KSearchServletRequest request = new KSearchServletRequest(req);
			// Rejects with 403 unless the header matches AUTH and the index parameter is replica,
			// the id both test indexes are given.
			if (!AUTH.equals(req.getHeader("Authorization")) || !"replica".equals(request.getParams().get("index"))) {
				resp.sendError(403);
				return;
			}
			KSearchResponse response = new KSearchResponse();
			master.getReplicationHandler().handleRequest(request, response);
			// The wt parameter must select the binary writer, as the result is cast to it.
			BinaryKSearchResponseWriter writer = (BinaryKSearchResponseWriter) KSearchResponseWriterContainer
					.getInstance().getQueryResponseWriter(request.getParams().get("wt"));
			resp.setContentType(writer.getContentType(request, response));
			writer.write(resp.getOutputStream(), request, response);
		}
	}

	@BeforeClass
	public static void startJetty() throws Exception {
		// Port 0 lets the system choose a free port; the actual port is read from the first
		// connector after start to build masterUrl.
		jetty = new Server(new InetSocketAddress("127.0.0.1", 0));
		ServletContextHandler context = new ServletContextHandler();
		context.addServlet(ReplicationServlet.class, "/replication");
		jetty.setHandler(context);
		jetty.start();
		masterUrl = "http://127.0.0.1:" + ((ServerConnector) jetty.getConnectors()[0]).getLocalPort() + "/replication";
	}

	@AfterClass
	public static void stopJetty() throws Exception {
		jetty.stop();
	}

	@After
	public void closeIndexes() throws Exception {
		slave.close();
		master.close();
		// open renamed the slave config to replica, so its id is set back, and the replication
		// config is cleared so later tests start without one.
		IndexConfig.getInstance().getConfigIndex("replica.slave").setId("replica.slave");
		setReplication(null);
	}

	static void setReplication(ConfigReplication replication) throws Exception {
		// Sets the private configReplication field of the IndexConfig singleton; open calls this
		// right before new Index so each index is built with its own settings.
		Field field = IndexConfig.class.getDeclaredField("configReplication");
		field.setAccessible(true);
		field.set(IndexConfig.getInstance(), replication);
	}

	/** 以复制配置打开一个空索引（索引ID为replica） */
	static Index open(String configId, ConfigReplication replication) throws Exception {
		// Deleting the data directory first makes the index start empty.
		ConfigIndex config = IndexConfig.getInstance().getConfigIndex(configId);
		FileUtil.delTree(new File(config.getDataDir()));
		config.setId("replica");
		setReplication(replication);
		return new Index(config, true);
	}

	static void openBoth(String replicateAfter, String reserve, String poll) throws Exception {
		ConfigReplication m = new ConfigReplication();
		m.setRole("master");
		// replicateAfter takes one rule, commit or optimize in these tests; tests passing null for
		// poll call fetchIndex themselves.
		m.setReplicateAfter(Arrays.asList(replicateAfter));
		m.setCommitReserveDuration(reserve);
		master = open("replica", m);
		ConfigReplication s = new ConfigReplication();
		s.setRole("slave");
		s.setMasterUrl(masterUrl);
		s.setPollInterval(poll);
		s.setHttpConnTimeout("2000");
		s.setHttpReadTimeout("5000");
		s.setHttpBasicAuthUser("repl");
		s.setHttpBasicAuthPassword("secret");
		slave = open("replica.slave", s);
	}

	static void add(String... ids) throws Exception {
		for (String id : ids) {
			Document doc = new Document();
			doc.add(new org.apache.lucene.document.Field("id", id, org.apache.lucene.document.Field.Store.YES,
					org.apache.lucene.document.Field.Index.NOT_ANALYZED));
			master.addDocument(doc, null);
		}
		// All given ids go into one commit.
		master.commitAll();
	}

	static boolean found(Index index, String id) throws Exception {
		IndexSearcher searcher = index.getIndexSearcher();
		try {
			return searcher.search(new TermQuery(new Term("id", id)), 1).totalHits > 0;
		} finally {
			index.releaseIndexSearcher(searcher);
		}
	}

	/** 直接向索引的复制管理器发送请求 */
	static NamedList<Object> ask(Index index, String... params) {
		Map<String, String[]> map = new HashMap<String, String[]>();
		// params are read as name and value pairs; an odd count makes params[i + 1] throw.
		for (int i = 0; i < params.length; i += 2)
			map.put(params[i], new String[] { params[i + 1] });
		KSearchResponse rsp = new KSearchResponse();
		// An anonymous subclass of KSearchRequestBase carries the map as the request parameters.
		index.getReplicationHandler().handleRequest(new KSearchRequestBase(new MultiMapSolrParams(map)) {
		}, rsp);
		return rsp.getValues();
	}

	static long replicable() {
		return (Long) ask(master, "command", "indexversion").get("indexversion");
	}

	@Test
	public void slavePollsThenFetchesCommitAndOptimize() throws Exception {
		// Polls every second, and the loop waits up to 15 seconds, checking every 100 ms, for the
		// slave's details to report the master's version.
		openBoth("commit", null, "00:00:01");
		add("1", "2");
		long version = replicable();
		long until = System.currentTimeMillis() + 15000;
		while (!Long.valueOf(version).equals(ask(slave, "command", "details").get("lastReplicatedVersion"))
				&& System.currentTimeMillis() < until)
			Thread.sleep(100);
		// After destroy, fetchIndex returns false, as the slave already holds the offered version.
		slave.getReplicationHandler().destroy();
		assertFalse(slave.getReplicationHandler().fetchIndex());
		assertTrue(found(slave, "2"));
		assertEquals(version, slave.getIndexVersion());

		add("3");
		// Each later change is pulled by fetchIndex, which returns true when it installs a newer
		// commit.
		assertTrue(slave.getReplicationHandler().fetchIndex());
		assertTrue(found(slave, "3"));
		assertEquals(3, slave.getDocumentsCount());

		// Delete, optimize and commit give a two-document commit that the slave takes over with
		// the master's version.
		master.deleteDocumentByDocID("1");
		master.optimize();
		master.commitAll();
		assertTrue(slave.getReplicationHandler().fetchIndex());
		assertFalse(found(slave, "1"));
		assertEquals(2, slave.getDocumentsCount());
		assertEquals(replicable(), slave.getIndexVersion());
	}

	@Test
	public void optimizeRuleReservedCommitsAndErrors() throws Exception {
		// Only optimized commits are offered, and a commit being copied is reserved for 2 seconds.
		openBoth("optimize", "00:00:02", null);
		add("1");
		long one = replicable();
		add("2");
		assertEquals(one, replicable()); // two segments: not replicable after optimize only
		// The slave gets the one-document commit that is still offered.
		assertTrue(slave.getReplicationHandler().fetchIndex());
		assertEquals(1, slave.getDocumentsCount());

		// a commit being copied stays until its reserve ends
		long two = master.getDeletionPolicy().getLatestCommit().getVersion();
		// Finds the segments file of the newest commit; the following add creates a newer commit,
		// yet that file is still served and equals the bytes on disk.
		NamedList<Object> list = ask(master, "command", "filelist", "indexversion", "" + two);
		String segments = null;
		for (Map<?, ?> file : (List<Map<?, ?>>) list.get("filelist"))
			if (file.get("name").toString().startsWith("segments_"))
				segments = file.get("name").toString();
		add("3");
		NamedList<Object> content = ask(master, "command", "filecontent", "indexversion", "" + two, "file", segments);
		assertEquals("OK", content.get("status"));
		File file = new File(master.getConfig().getIndexDir(), segments);
		assertArrayEquals(org.apache.commons.io.FileUtils.readFileToByteArray(file), (byte[]) content.get("filecontent"));
		// After the 2-second reserve, the next commit removes the old commit, so its segments file
		// is gone and its file list fails.
		Thread.sleep(2100);
		add("4");
		assertFalse(file.exists());
		assertEquals("ERROR", ask(master, "command", "filelist", "indexversion", "" + two).get("status"));

		// A file not in the commit, a backup command and an indexversion command sent to the slave
		// each give ERROR.
		assertEquals("ERROR", ask(master, "command", "filecontent", "indexversion", "" + one, "file", "x.fdt").get("status"));
		assertEquals("ERROR", ask(master, "command", "backup").get("status"));
		assertEquals("ERROR", ask(slave, "command", "indexversion").get("status"));

		// Optimizing makes the newest commit offerable, so the slave gets all four documents.
		master.optimize();
		master.commitAll();
		assertTrue(slave.getReplicationHandler().fetchIndex());
		assertEquals(4, slave.getDocumentsCount());
	}

	@Test
	public void searchesOnSlaveWaitForInstall() throws Exception {
		openBoth("commit", null, null);
		add("0");
		assertTrue(slave.getReplicationHandler().fetchIndex());
		final Throwable[] error = new Throwable[1];
		final List<Integer> counts = new java.util.Vector<Integer>();
		final boolean[] stop = new boolean[1];
		// Counts documents in a loop during five add-and-fetch rounds; any exception is kept in
		// error[0].
		Thread searching = new Thread() {
			public void run() {
				try {
					while (!stop[0])
						counts.add(slave.getDocumentsCount());
				} catch (Throwable e) {
					error[0] = e;
				}
			}
		};
		searching.start();
		for (int i = 1; i <= 5; i++) {
			add("" + i);
			assertTrue(slave.getReplicationHandler().fetchIndex());
		}
		stop[0] = true;
		searching.join();
		assertEquals(null, error[0]);
		// 每次检索看到旧的或新的提交点
		for (int i = 1; i < counts.size(); i++)
			assertTrue(counts.get(i) >= counts.get(i - 1));
		// The slave ends with ids 0 to 5.
		assertEquals(6, slave.getDocumentsCount());
	}
}
