package com.valletra.lucene.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.valletra.background.model.SuggestPhraseModel;
import com.valletra.background.repository.SuggestPhraseModelMapper;
import com.valletra.example.NewsTable;
import com.valletra.lucene.index.BatchIndexWriters;
import com.valletra.lucene.index.IBatchIndexWriter;
import com.valletra.lucene.index.Index;
import com.valletra.lucene.index.IndexCollection;
import com.valletra.repository.DBProcessingType;
import com.valletra.repository.DataContext;
import com.valletra.utils.ExtensionableObjectUtil;
import com.valletra.webservices.WSArg;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.ibatis.session.SqlSession;
import org.junit.Test;

public class SuggestSearcherTest {

	/**
	 * Sorts in place and returns the same list, for assertions whose hit order is not fixed.
	 */
	static List<String> sorted(List<String> list) {
		Collections.sort(list);
		return list;
	}

	/** 建议词经由 addSuggestPhrase 写入 */
	static void phrase(String phrase, String docType, String lang) {
		SqlSession session = DataContext.getInstance().getSqlSession(DBProcessingType.Background);
		try {
			SuggestPhraseModel m = new SuggestPhraseModel();
			m.setPhrase(phrase);
			m.setDocType(docType);
			m.setLang(lang);
			session.getMapper(SuggestPhraseModelMapper.class).addSuggestPhrase(m);
		} finally {
			session.close();
		}
	}

	@Test
	public void buildFromTableAndSuggest() throws Exception {
		// Clearing the table first makes the document count below exactly the seven phrases added
		// here.
		NewsTable.execute("DELETE FROM ks_suggest_phrase");
		phrase("中国银行", "law", "zh_CN");
		phrase("中国人民", "law", "zh_CN");
		phrase("中国法律", "case", "zh_CN");
		phrase("China Daily", "law", "en_US");
		phrase("上海", "law", "zh_CN");
		phrase("VIP会员", "law", "zh_CN");
		phrase("覅客气", "law", "zh_CN"); // 覅：拼音库中没有读音

		IBatchIndexWriter w = BatchIndexWriters.getInstance().getIndexWriter("suggest");
		assertEquals(IBatchIndexWriter.ReturnStatus.Success,
				w.start(Arrays.asList(new WSArg("synchronizeTable", "0"))));
		while (w.isRunning())
			Thread.sleep(20);
		Index index = IndexCollection.getInstance().get("suggest");
		// All doc types and languages share one index and are separated only by filters at query
		// time.
		assertEquals(7, index.getDocumentsCount());

		SuggestSearcher s = (SuggestSearcher) ExtensionableObjectUtil.getSearcher(
				index.getConfig().getClassPath(), "suggest", index);
		// 汉字前缀、全拼、拼音首字母；docType 与 lang 过滤
		assertEquals(Arrays.asList("中国人民", "中国银行"), sorted(s.suggestExecute("中国", "law", "zh_CN")));
		assertEquals(Arrays.asList("中国人民", "中国银行"), sorted(s.suggestExecute("zhongguo", "law", "zh_CN")));
		// A null lang or docType means no filter on that field.
		assertEquals(Arrays.asList("中国银行"), s.suggestExecute("zgy", "law", null));
		assertEquals(Arrays.asList("中国法律"), s.suggestExecute("zg", "case", null));
		assertEquals(Arrays.asList("China Daily"), s.suggestExecute("CHI", null, "en_US"));
		assertEquals(Arrays.asList("中国人民", "中国法律", "中国银行"), sorted(s.suggestExecute("zhong", null, null)));
		// sh would match 上海, but that phrase is zh_CN, not en_US.
		assertEquals(0, s.suggestExecute("sh", null, "en_US").size());
		// 英文与汉字混排：拼音字段同样是小写
		assertEquals(Arrays.asList("VIP会员"), s.suggestExecute("VIPhy", null, null));
		// 没有读音的汉字原样保留
		assertEquals(Arrays.asList("覅客气"), s.suggestExecute("覅kq", null, null));
		// A null prefix yields null, not an empty list.
		assertNull(s.suggestExecute(null, null, null));
	}
}
