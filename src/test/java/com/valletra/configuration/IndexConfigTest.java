/*
 * Checks that the loaded index configuration and the index collection match the test
 * configuration, and that ConfigRank combines weighted rank fields. The first two tests read the
 * IndexConfig and IndexCollection singletons, so their expectations follow whatever configuration
 * those singletons load. The rank test builds ConfigRank objects on its own from inline XML
 * through the rank helper.
 */
package com.valletra.configuration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.StringReader;

import com.valletra.lucene.analysis.mmseg.IntegrateAnalyzer;
import com.valletra.lucene.index.Index;
import com.valletra.lucene.index.IndexCollection;

import org.apache.commons.configuration.XMLConfiguration;
import org.apache.lucene.analysis.SimpleAnalyzer;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.junit.Test;
import org.wltea.analyzer.lucene.IKAnalyzer;

public class IndexConfigTest {

	@Test
	public void configOpensEnabledIndexesWithNamedAnalyzer() {
		// Every expected value in this test comes from the configuration that getInstance loads,
		// so changing that configuration means changing these assertions too.
		IndexConfig config = IndexConfig.getInstance();
		assertEquals(IndexConfig.AnalyzerName.MMSEG4J, config.getAnalyzerName());
		assertNull(config.getConfigReplication());
		ConfigIndex news = config.getConfigIndex("news");
		assertEquals("com.valletra.example", news.getClassPath());
		assertTrue(news.getDataImport().getSynchronize());
		assertTrue(config.getConfigIndex("readonly").getDataSource().getReadOnly());
		ConfigRepository suggest = config.getConfigIndex("suggest").getDataImport().getRepositories().get(0);
		assertEquals(ConfigRepository.ReadMode.Once, suggest.getReadMode());

		Index index = IndexCollection.getInstance().get("direct");
		assertNotNull(index);
		assertTrue(index.getDefaultAnalyzer() instanceof IntegrateAnalyzer);
		// An index name that is not configured yields null from get rather than an exception.
		assertNull(IndexCollection.getInstance().get("nothing"));
	}

	@Test
	public void analyzerNameChoosesAnalyzer() {
		Index index = IndexCollection.getInstance().get("direct");
		assertTrue(index.getAnalyzer(IndexConfig.AnalyzerName.IK, IndexConfig.AnalyzerType.Searcher) instanceof IKAnalyzer);
		// SIMPLE and STANDARD are looked up with a null analyzer type, and the test expects that
		// to be accepted.
		assertTrue(index.getAnalyzer(IndexConfig.AnalyzerName.SIMPLE, null) instanceof SimpleAnalyzer);
		assertTrue(index.getAnalyzer(IndexConfig.AnalyzerName.STANDARD, null) instanceof StandardAnalyzer);
	}

	@Test
	public void rankWeighsTypedFields() throws Exception {
		ConfigRank rank = rank("<rank><authority weight=\"1\"><rankField ref=\"hits\" weight=\"1\" weightType=\"reciprocal\"/>"
				+ "</authority></rank>");
		rank.toCompute("hits", "0");
		rank.toCompute("hits", "4");
		// The expected result is written as 0.5f / 1.5f, about 0.3333, after two hits values were
		// fed in; the 1e-6 tolerance absorbs float rounding.
		assertEquals(0.5f / 1.5f, rank.getComputeResult(), 1e-6f);

		// 权重为0的字段没有标准权重，不参与计算
		rank = rank("<rank><authority weight=\"1\"><rankField ref=\"kind\" weight=\"0\" weightType=\"order\" matchValues=\"a\"/>"
				+ "</authority></rank>");
		rank.toCompute("kind", "a");
		assertNull(rank.getComputeResult());
	}

	/**
	 * Parses the XML string into an XMLConfiguration and hands its root node to
	 * ConfigRank.setConfig. The assertion on its return value makes a rank definition that is not
	 * accepted fail here, before any compute call.
	 */
	private static ConfigRank rank(String xml) throws Exception {
		XMLConfiguration config = new XMLConfiguration();
		config.load(new StringReader(xml));
		ConfigRank rank = new ConfigRank();
		assertTrue(rank.setConfig(config.getRoot()));
		return rank;
	}
}
