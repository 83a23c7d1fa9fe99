/*
 * Loads a stop-word list once from the mmseg4j default dictionary directory and hands it out
 * through one shared instance. getInstance creates and loads that instance under a class-wide
 * lock.
 */
package com.valletra.lucene.analysis.mmseg;

import com.chenlb.mmseg4j.Dictionary;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.List;
import java.util.logging.Logger;

/**
 * 停止词加载器.
 */
public class StopWordsDic {
	private static final Logger log = Logger.getLogger(StopWordsDic.class.getName());

	private static StopWordsDic stopWordsDic = null;

	/**
	 * 停止词文件名
	 */
	private static final String FILE_NAME = "words-stop.dic";
	private List<String> words;

	public static synchronized StopWordsDic getInstance() {
		if (stopWordsDic == null) {
			stopWordsDic = new StopWordsDic();
			stopWordsDic.load();
		}
		return stopWordsDic;
	}

	private long now() {
		return System.currentTimeMillis();
	}

	private void load() {
		long start = now();
		File dic = Dictionary.getDefalutPath();
		// The name compares case-insensitively, so the file matches in any letter case; if several
		// files match, only the first one listed is read.
		File[] wordsFiles = dic.listFiles(new FilenameFilter() {
			public boolean accept(File dir, String name) {
				return name.equalsIgnoreCase(FILE_NAME);
			}
		});
		if (wordsFiles != null && wordsFiles.length > 0) {
			WordsLoader wordsLoader = new WordsLoader();
			try (FileInputStream input = new FileInputStream(wordsFiles[0])) {
				int line = wordsLoader.load(input);
				// A zero line count, like a missing file or an IOException, leaves words null, and
				// getWords then returns null.
				if (line > 0) {
					words = wordsLoader.getWords();
				}
				log.info("stopWords loaded time=" + (now() - start) + "ms, line=" + line + ", on file=" + wordsFiles[0]);
			} catch (IOException e) {
				log.warning("stopWords load failed, on file=" + wordsFiles[0] + ": " + e);
			}
		}
	}

	/**
	 * 停止词列表.来自 Dictionary 默认目录下的 words-stop.dic 文件.
	 * 
	 * @return 如果没有加载的停止词文件，返回null
	 */
	public List<String> getWords() {
		return words;
	}

}
