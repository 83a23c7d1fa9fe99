/*
 * Checks the analyzers and tokenizers by comparing the token lists that
 * AnalyzerHelper.splitToWords produces. It covers mmseg with and without stop words, IK's Searcher
 * and Writer modes, and the path, split and distinct-split tokenizers. The tokenizers are checked
 * through a real in-memory index, followed by the space-keeping letter analyzer, and finally
 * AnalyzerHelper's null handling and console output.
 */
package com.valletra.lucene.analysis;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.valletra.configuration.IndexConfig.AnalyzerName;
import com.valletra.configuration.IndexConfig.AnalyzerType;
import com.valletra.lucene.analysis.mmseg.IntegrateAnalyzer;
import com.valletra.lucene.document.SimpleDocumentFactory;
import com.valletra.lucene.index.AnalyzerHelper;
import com.valletra.lucene.index.Index;
import com.valletra.lucene.index.IndexCollection;
import com.valletra.model.DataModel;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.WhitespaceAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.Term;
import org.apache.lucene.index.TermDocs;
import org.apache.lucene.store.RAMDirectory;
import org.apache.lucene.util.Version;
import org.junit.Test;

public class AnalysisTest {
	/**
	 * Phrase shared by several tests, whose expected splits differ by analyzer and mode.
	 */
	static final String LAW = "中华人民共和国个人所得税法";

	/**
	 * A new AnalyzerHelper per call; the result is an ordered list of token texts.
	 */
	static List<String> split(Analyzer analyzer, String text) {
		return new AnalyzerHelper(analyzer).splitToWords(text);
	}

	@Test
	public void mmsegSplitsAndDropsStopWords() {
		String text = "我们的研究所在北京，The fox";
		// The expected list shows Latin letters lowercased and the comma dropped, while
		// single-character words stay.
		assertEquals(asList("我们", "的", "研究所", "在", "北京", "the", "fox"), split(new IntegrateAnalyzer(), text));
		// 配置为 mmseg4j 的索引带停止词（mmseg4j 词典目录下的 words-stop.dic）
		Analyzer stop = IndexCollection.getInstance().get("direct").getDefaultAnalyzer();
		assertEquals(asList("研究所", "北京", "fox"), split(stop, text));
		// 同一线程复用分词器，从新文本开始
		assertEquals(asList("中华人民共和国", "个人所得税法"), split(stop, LAW));
	}

	@Test
	public void ikSmartForSearchFinestForWriting() {
		Index index = IndexCollection.getInstance().get("direct");
		// Searcher mode must give exactly these three words, in this order.
		assertEquals(asList("中华人民共和国", "个人", "所得税法"),
				split(index.getAnalyzer(AnalyzerName.IK, AnalyzerType.Searcher), LAW));
		List<String> finest = split(index.getAnalyzer(AnalyzerName.IK, AnalyzerType.Writer), LAW);
		// Writer mode produces overlapping words, so only their presence is checked; order and
		// extra words are left open.
		assertTrue(finest.containsAll(asList("中华人民共和国", "人民", "共和国", "个人所得税", "所得税", "税法")));
	}

	/** 路径、分隔、去重分隔三个字段的文档工厂 */
	public static class TagDocumentFactory extends SimpleDocumentFactory {
		/**
		 * Each field gets its own tokenizer instance, and the factory reuses it for every document
		 * it creates.
		 */
		protected void loadDocFields() {
			addField("path", new PathTokenizer());
			addField("tags", new SplitTokenizer());
			addField("dtags", new DistinctSplitTokenizer());
		}

		/**
		 * Both tag fields receive the same body text, so the split and distinct-split results can
		 * be compared term by term.
		 */
		protected void fillDocFields(DataModel model, Document doc) {
			addToDocument(doc, "path", model.getTitle());
			addToDocument(doc, "tags", model.getBody());
			addToDocument(doc, "dtags", model.getBody());
		}
	}

	/**
	 * Puts the path in title and the tags in body; the factory must already have been initialized.
	 */
	static Document doc(SimpleDocumentFactory factory, String path, String tags) {
		DataModel model = new DataModel();
		model.setTitle(path);
		model.setBody(tags);
		return factory.create(model);
	}

	/**
	 * Gives one frequency per document containing the term, in document order, and an empty list
	 * when no document has it.
	 */
	static List<Integer> freqs(IndexReader reader, String field, String text) throws Exception {
		List<Integer> freqs = new ArrayList<Integer>();
		TermDocs td = reader.termDocs(new Term(field, text));
		while (td.next())
			freqs.add(td.freq());
		return freqs;
	}

	@Test
	public void pathAndSplitTokenizersInIndexedDocuments() throws Exception {
		TagDocumentFactory factory = new TagDocumentFactory();
		// init has to run before the first create.
		factory.init();
		RAMDirectory dir = new RAMDirectory();
		IndexWriter writer = new IndexWriter(dir, new IndexWriterConfig(Version.LUCENE_35, new WhitespaceAnalyzer(Version.LUCENE_35)));
		// 工厂的字段逐篇复用，如批量写入
		writer.addDocument(doc(factory, "法律/税法/个税", "x,y/x"));
		writer.addDocument(doc(factory, "法律/民法", "x"));
		writer.close();
		IndexReader reader = IndexReader.open(dir);
		// The path tokenizer emits every leading prefix: "法律/税法/个税" gives 法律, 法律/税法 and 法律/税法/个税.
		// So 法律 is in both documents, while a middle segment alone, such as 税法, is never a term.
		assertEquals(2, reader.docFreq(new Term("path", "法律")));
		assertEquals(1, reader.docFreq(new Term("path", "法律/税法")));
		assertEquals(1, reader.docFreq(new Term("path", "法律/税法/个税")));
		assertEquals(1, reader.docFreq(new Term("path", "法律/民法")));
		assertEquals(0, reader.docFreq(new Term("path", "税法")));
		// "x,y/x" splits on both ',' and '/', so x occurs twice in the first document and once in
		// the second, giving [2, 1].
		assertEquals(asList(2, 1), freqs(reader, "tags", "x"));
		assertEquals(1, reader.docFreq(new Term("tags", "y")));
		// The distinct version keeps one x per document, giving [1, 1].
		assertEquals(asList(1, 1), freqs(reader, "dtags", "x"));
		assertEquals(1, reader.docFreq(new Term("dtags", "y")));
		reader.close();
	}

	@Test
	public void withSpaceLetterKeepsWordsWithSpaces() {
		// Words made of letters keep their inner spaces, '/' separates them, and the digits in
		// "2012北京" are dropped.
		assertEquals(asList("New York", "Los Angeles", "北京"),
				split(new WithSpaceLetterAnalyzer(Version.LUCENE_35), "New York/Los Angeles/2012北京"));
	}

	@Test
	public void analyzerHelperSplitsAndMainPrints() throws Exception {
		AnalyzerHelper helper = new AnalyzerHelper(new IntegrateAnalyzer());
		// Both null and empty text give null, not an empty list.
		assertNull(helper.splitToWords(null));
		assertNull(helper.splitToWords(""));
		// Standard output is swapped for a UTF-8 buffer to capture main's printing, and restored
		// in finally even if main throws.
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf, true, "UTF-8"));
		try {
			AnalyzerHelper.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		List<String> words = split(IndexCollection.getInstance().get("direct").getAnalyzer(AnalyzerName.IK, AnalyzerType.Writer), LAW);
		// main's output must equal the IK Writer-mode words of the law phrase joined by " | " with
		// a trailing " |"; words a and b would print as "a | b |".
		assertEquals(String.join(" | ", words) + " |", buf.toString("UTF-8").trim());
	}
}
