/*
 * Scores each document that matches one term by the term's frequency times the boost. createWeight
 * builds a plain TermQuery whose similarity is FreqSimilarity, which uses the raw frequency as tf
 * and 1 for idf and norms. It then wraps that query's weight in FreqWeight. PhraseFreqQuery reuses
 * both nested classes in the same way.
 */
package org.apache.lucene.search;

import java.io.IOException;
import java.util.Collection;
import java.util.Set;

import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.Term;
import org.apache.lucene.util.ToStringUtils;

/**
 * 按词频打分的词查询
 * 
 * 匹配与TermQuery相同，文档得分为该词在文档中出现的次数（乘以boost），不计idf、长度归一和查询归一。
 * 不继承TermQuery，以便QueryHelper等处与普通词查询区分。
 */
public class TermFreqQuery extends Query {

	private static final long serialVersionUID = 1L;

	private final Term term;

	public TermFreqQuery(Term term) {
		this.term = term;
	}

	public Term getTerm() {
		return term;
	}

	@Override
	public Weight createWeight(Searcher searcher) throws IOException {
		TermQuery query = new TermQuery(term) {
			private static final long serialVersionUID = 1L;

			@Override
			public Similarity getSimilarity(Searcher s) {
				return FreqSimilarity.INSTANCE;
			}
		};
		return new FreqWeight(this, query.createWeight(searcher));
	}

	@Override
	public void extractTerms(Set<Term> terms) {
		terms.add(term);
	}

	@Override
	public String toString(String field) {
		StringBuilder buffer = new StringBuilder();
		if (!term.field().equals(field)) {
			buffer.append(term.field());
			buffer.append(":");
		}
		buffer.append(term.text());
		buffer.append(ToStringUtils.boost(getBoost()));
		return buffer.toString();
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof TermFreqQuery))
			return false;
		TermFreqQuery other = (TermFreqQuery) o;
		// Equal only when boost and term match; a TermQuery on the same term is a different class
		// and never equal.
		return this.getBoost() == other.getBoost() && this.term.equals(other.term);
	}

	@Override
	public int hashCode() {
		return Float.floatToIntBits(getBoost()) ^ term.hashCode() ^ 0x5446;
	}

	/**
	 * 以词频为得分的相似度：tf(freq)=freq，idf和长度归一均为1
	 */
	static final class FreqSimilarity extends DefaultSimilarity {

		private static final long serialVersionUID = 1L;

		/**
		 * One shared instance; it holds no state.
		 */
		static final FreqSimilarity INSTANCE = new FreqSimilarity();

		@Override
		public float tf(float freq) {
			// Returns the raw frequency rather than DefaultSimilarity's square root, so three
			// occurrences score 3.
			return freq;
		}

		@Override
		public float idf(int docFreq, int numDocs) {
			return 1.0f;
		}

		@Override
		public float decodeNormValue(byte b) {
			// Ignoring the stored norms removes field-length normalization from the score.
			return 1.0f;
		}

		// 短语的idf默认为各词idf之和，这里也取1
		@Override
		public Explanation.IDFExplanation idfExplain(Collection<Term> terms, Searcher searcher) throws IOException {
			return new Explanation.IDFExplanation() {
				private static final long serialVersionUID = 1L;

				@Override
				public float getIdf() {
					return 1.0f;
				}

				@Override
				public String explain() {
					return "1.0";
				}
			};
		}
	}

	/**
	 * 包装内部查询的Weight：不接受外部的查询归一，使得分=频率×boost
	 */
	static final class FreqWeight extends Weight {

		private static final long serialVersionUID = 1L;

		private final Query query;
		private final Weight inner;

		FreqWeight(Query query, Weight inner) {
			this.query = query;
			this.inner = inner;
		}

		@Override
		public Query getQuery() {
			return query;
		}

		@Override
		public float getValue() {
			return inner.getValue();
		}

		@Override
		public float sumOfSquaredWeights() throws IOException {
			// 让内部查询先算出自己的权重（为1），再报告本查询的boost
			inner.sumOfSquaredWeights();
			// Reports the boost squared as this query's share of the outer query norm, so a boost
			// of 2 adds 4.
			return query.getBoost() * query.getBoost();
		}

		/**
		 * The outer norm argument is ignored, so placing this query inside a BooleanQuery does not
		 * rescale its frequency score.
		 */
		@Override
		public void normalize(float norm) {
			// 内部查询boost为1、idf为1，以boost作归一值后权重即为boost
			inner.normalize(query.getBoost());
		}

		@Override
		public Scorer scorer(IndexReader reader, boolean scoreDocsInOrder, boolean topScorer) throws IOException {
			// Scoring, explanation and document order all come from the inner query, so each score
			// is the frequency times the weight value set by normalize.
			return inner.scorer(reader, scoreDocsInOrder, topScorer);
		}

		@Override
		public Explanation explain(IndexReader reader, int doc) throws IOException {
			return inner.explain(reader, doc);
		}

		@Override
		public boolean scoresDocsOutOfOrder() {
			return inner.scoresDocsOutOfOrder();
		}
	}
}
