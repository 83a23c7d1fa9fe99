/*
 * Field cache for fields that can hold several terms per document, keyed weakly by the reader's
 * core cache key. On first request for a field it builds a term lookup table and per-document
 * ordinal lists. A placeholder guarantees one build per reader and field, while other callers wait
 * on it. purge and purgeAllCaches drop entries explicitly; otherwise an entry lasts as long as its
 * core key is strongly reachable.
 */
package com.valletra.lucene.search;

import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.Term;
import org.apache.lucene.index.TermDocs;
import org.apache.lucene.index.TermEnum;
import org.apache.lucene.search.FieldCache;

/**
 * KFieldCache的默认实现
 * 
 * 按reader的core key缓存多值域的字符串索引（每个文档可有多个词），reader被回收后缓存随之释放
 */
public class KFieldCacheImpl implements KFieldCache {

	// reader core key -> (域名 -> KStringIndex，或正在创建时的CreationPlaceholder)
	private final Map<Object, Map<String, Object>> readerCache = new WeakHashMap<Object, Map<String, Object>>();

	/**
	 * Optional log target; when null, index creation is not reported.
	 */
	private volatile PrintStream infoStream;

	public KStringIndex getKStringIndex(IndexReader reader, String field) throws IOException {
		final Object readerKey = reader.getCoreCacheKey();
		Map<String, Object> innerCache;
		Object value;
		// This short lock only finds or creates the entry; the slow build runs outside it so other
		// fields and readers are not blocked.
		synchronized (readerCache) {
			innerCache = readerCache.get(readerKey);
			if (innerCache == null) {
				innerCache = new HashMap<String, Object>();
				readerCache.put(readerKey, innerCache);
			}
			value = innerCache.get(field);
			if (value == null) {
				value = new CreationPlaceholder();
				innerCache.put(field, value);
			}
		}

		// 同一个域只创建一次，其他线程等待创建完成
		if (value instanceof CreationPlaceholder) {
			CreationPlaceholder progress = (CreationPlaceholder) value;
			// The first thread through builds the index, and later threads block here and then
			// return the same object.
			synchronized (progress) {
				if (progress.value == null) {
					// If the build throws, the value stays null and the placeholder remains, so
					// the next caller tries again.
					progress.value = createKStringIndex(reader, field);
					synchronized (readerCache) {
						// The placeholder is swapped for the result so that later calls skip the
						// second lock.
						innerCache.put(field, progress.value);
					}
					PrintStream stream = infoStream;
					if (stream != null) {
						KStringIndex created = (KStringIndex) progress.value;
						// The term count excludes slot 0 of lookup, and the doc count is maxDoc.
						stream.println("KFieldCache: created KStringIndex of field '" + field + "' (" + (created.lookup.length - 1)
								+ " terms, " + created.order.length + " docs) for reader " + readerKey);
					}
				}
				return (KStringIndex) progress.value;
			}
		}
		return (KStringIndex) value;
	}

	/**
	 * 读取域的所有词：lookup按词序排列（下标0为空，表示无值），order[doc]为该文档所有词在lookup中的下标，无值的文档为null
	 */
	@SuppressWarnings("unchecked")
	protected KStringIndex createKStringIndex(IndexReader reader, String field) throws IOException {
		// For example, field tag with doc 0 holding a and b and doc 2 holding b gives lookup
		// [null,a,b], order[0]=[1,2], order[1]=null and order[2]=[2].
		final List<Integer>[] order = new List[reader.maxDoc()];
		final List<String> lookup = new ArrayList<String>();
		// Slot 0 is reserved for "no value", so real ordinals start at 1.
		lookup.add(null);

		TermDocs termDocs = reader.termDocs();
		// The term enum starts at the first term of this field and runs in sorted order, so
		// ordinals follow term order.
		TermEnum termEnum = reader.terms(new Term(field));
		try {
			do {
				Term term = termEnum.term();
				// A null term or a term of another field means this field's terms are exhausted.
				if (term == null || !field.equals(term.field())) {
					break;
				}
				int ord = lookup.size();
				lookup.add(term.text());
				termDocs.seek(termEnum);
				while (termDocs.next()) {
					int doc = termDocs.doc();
					if (order[doc] == null) {
						// The initial capacity of 2 suits documents with few terms; the list grows
						// as needed.
						order[doc] = new ArrayList<Integer>(2);
					}
					order[doc].add(ord);
				}
			} while (termEnum.next());
		} finally {
			termDocs.close();
			termEnum.close();
		}
		return new KStringIndex(order, lookup.toArray(new String[lookup.size()]));
	}

	public FieldCache.CacheEntry[] getCacheEntries() {
		List<FieldCache.CacheEntry> entries = new ArrayList<FieldCache.CacheEntry>();
		// Only built indexes are listed; placeholders still in progress are skipped.
		synchronized (readerCache) {
			for (Map.Entry<Object, Map<String, Object>> readerEntry : readerCache.entrySet()) {
				Object readerKey = readerEntry.getKey();
				if (readerKey == null) {
					continue;
				}
				for (Map.Entry<String, Object> fieldEntry : readerEntry.getValue().entrySet()) {
					Object value = fieldEntry.getValue();
					if (value instanceof KStringIndex) {
						entries.add(new KCacheEntry(readerKey, fieldEntry.getKey(), value));
					}
				}
			}
		}
		return entries.toArray(new FieldCache.CacheEntry[entries.size()]);
	}

	public void purgeAllCaches() {
		synchronized (readerCache) {
			readerCache.clear();
		}
	}

	public void purge(IndexReader r) {
		synchronized (readerCache) {
			// All fields cached for this reader's core are dropped together.
			readerCache.remove(r.getCoreCacheKey());
		}
	}

	public void setInfoStream(PrintStream stream) {
		this.infoStream = stream;
	}

	public PrintStream getInfoStream() {
		return infoStream;
	}

	/**
	 * 缓存项
	 */
	static final class KCacheEntry extends FieldCache.CacheEntry {
		private final Object readerKey;
		private final String fieldName;
		private final Object value;

		KCacheEntry(Object readerKey, String fieldName, Object value) {
			this.readerKey = readerKey;
			this.fieldName = fieldName;
			this.value = value;
		}

		@Override
		public Object getReaderKey() {
			return readerKey;
		}

		@Override
		public String getFieldName() {
			return fieldName;
		}

		@Override
		public Class<?> getCacheType() {
			return KStringIndex.class;
		}

		@Override
		public Object getCustom() {
			return null;
		}

		@Override
		public Object getValue() {
			return value;
		}
	}
}
