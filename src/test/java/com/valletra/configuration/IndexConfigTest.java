package com.valletra.configuration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.valletra.lucene.analysis.mmseg.IntegrateAnalyzer;
import com.valletra.lucene.index.Index;
import com.valletra.lucene.index.IndexCollection;

import org.apache.lucene.analysis.SimpleAnalyzer;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.junit.Test;
import org.wltea.analyzer.lucene.IKAnalyzer;

public class IndexConfigTest {

	@Test
	public void configOpensEnabledIndexesWithNamedAnalyzer() {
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
		assertNull(IndexCollection.getInstance().get("nothing"));
	}

	@Test
	public void analyzerNameChoosesAnalyzer() {
		Index index = IndexCollection.getInstance().get("direct");
		assertTrue(index.getAnalyzer(IndexConfig.AnalyzerName.IK, IndexConfig.AnalyzerType.Searcher) instanceof IKAnalyzer);
		assertTrue(index.getAnalyzer(IndexConfig.AnalyzerName.SIMPLE, null) instanceof SimpleAnalyzer);
		assertTrue(index.getAnalyzer(IndexConfig.AnalyzerName.STANDARD, null) instanceof StandardAnalyzer);
	}
}
