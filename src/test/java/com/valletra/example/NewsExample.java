/*
 * Runs the news collection from end to end against the configured database. It resets the table,
 * writes three rows sharing one timestamp and starts the news batch writer. It then polls until
 * the writer stops and only after that searches, printing the hit count and each hit's id, title
 * and body.
 */
package com.valletra.example;

import com.valletra.lucene.index.BatchIndexWriters;
import com.valletra.lucene.index.IBatchIndexWriter;
import com.valletra.lucene.index.IndexCollection;
import com.valletra.lucene.search.SimpleSearcher;
import com.valletra.query.SearchParameters;
import com.valletra.result.SearchResult;
import com.valletra.webservices.WSArg;

import java.util.Arrays;

/**
 * 示例：向 news 表写入几行，从表建索引，再按命令行给出的词检索并打印结果
 */
public class NewsExample {

	public static void main(String[] args) throws Exception {
		NewsTable.reset();
		long now = System.currentTimeMillis();
		NewsTable.insert("1", "上海 天气 晴朗", "上海今天天气晴朗，气温二十度。", now);
		NewsTable.insert("2", "北京 天气 有雨", "北京明天有雨，注意带伞。", now);
		NewsTable.insert("3", "广州 美食 节", "广州美食节本周末开幕。", now);

		IBatchIndexWriter writer = BatchIndexWriters.getInstance().getIndexWriter("news");
		// With synchronizeTable set to "1", the full build also creates the synchronization table;
		// BatchIndexWriterTest sees this as a SynchronizeTableCreating event.
		writer.start(Arrays.asList(new WSArg("synchronizeTable", "1")));
		// start returns while the build is still running, so searching before this loop ends could
		// see an empty or partly built index.
		while (writer.isRunning())
			Thread.sleep(50);

		SearchParameters sp = new SearchParameters();
		sp.setCollection("news");
		// Without a command-line argument, the search term falls back to the fixed word shown
		// here.
		sp.setTerms(Arrays.asList(args.length > 0 ? args[0] : "天气"));
		SearchResult result = new SimpleSearcher(IndexCollection.getInstance().get("news")).search(sp);
		System.out.println("found " + result.getPagination().getDocCount());
		// Ids come in result order, and each id's summary is looked up again to read its title and
		// body.
		for (String id : result.getListViewDocuments())
			System.out.println(id + "\t" + result.getDocumentSummary(id).getValue("title") + "\t"
					+ result.getDocumentSummary(id).getValue("body"));
	}
}
