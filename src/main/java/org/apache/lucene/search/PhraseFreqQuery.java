/*
 * Builds a phrase of terms at given positions in one field and scores each matching document by
 * how often the phrase occurs. It stores only the terms and positions. At search time createWeight
 * copies them into a standard PhraseQuery that uses the frequency similarity, then wraps that
 * query's weight in TermFreqQuery.FreqWeight. rewrite first reduces empty and one-term phrases to
 * simpler queries.
 */
package org.apache.lucene.search;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.Term;
import org.apache.lucene.util.ToStringUtils;

/**
 * 按短语频率打分的短语查询
 * 
 * 匹配与PhraseQuery相同，文档得分为短语在文档中出现的次数（有slop时为PhraseQuery的近似频率，乘以boost），
 * 不计idf、长度归一和查询归一。不继承PhraseQuery，以便QueryHelper等处与普通短语查询区分。
 */
public class PhraseFreqQuery extends Query {

	private static final long serialVersionUID = 1L;

	private String field;
	private final List<Term> terms = new ArrayList<Term>(4);
	private final List<Integer> positions = new ArrayList<Integer>(4);
	private int maxPosition = 0;
	private int slop = 0;

	public PhraseFreqQuery() {
	}

	public void setSlop(int slop) {
		this.slop = slop;
	}

	public int getSlop() {
		return slop;
	}

	/**
	 * 在短语末尾加入一个词，位置为上一个词的位置加1
	 */
	public void add(Term term) {
		int position = 0;
		if (positions.size() > 0) {
			// Without an explicit position a term follows the last one added, e.g. terms at 0 and
			// 3 put the next at 4.
			position = positions.get(positions.size() - 1).intValue() + 1;
		}
		add(term, position);
	}

	/**
	 * 加入一个指定位置的词，所有词须在同一字段
	 */
	public void add(Term term, int position) {
		// The first term fixes the field; a term from another field is rejected before anything is
		// stored, so the query is unchanged on failure.
		if (terms.size() == 0) {
			field = term.field();
		} else if (!term.field().equals(field)) {
			throw new IllegalArgumentException("All phrase terms must be in the same field: " + term);
		}
		terms.add(term);
		positions.add(Integer.valueOf(position));
		// maxPosition sizes the slot array in toString.
		if (position > maxPosition) {
			maxPosition = position;
		}
	}

	public Term[] getTerms() {
		return terms.toArray(new Term[terms.size()]);
	}

	public int[] getPositions() {
		int[] result = new int[positions.size()];
		for (int i = 0; i < positions.size(); i++) {
			result[i] = positions.get(i).intValue();
		}
		return result;
	}

	/**
	 * 没有词时为空的BooleanQuery，只有一个词时为TermFreqQuery
	 */
	@Override
	public Query rewrite(IndexReader reader) throws IOException {
		if (terms.isEmpty()) {
			// The boost is copied so the replacement scores with the same factor.
			BooleanQuery bq = new BooleanQuery();
			bq.setBoost(getBoost());
			return bq;
		} else if (terms.size() == 1) {
			TermFreqQuery tq = new TermFreqQuery(terms.get(0));
			tq.setBoost(getBoost());
			return tq;
		}
		return this;
	}

	@Override
	public Weight createWeight(Searcher searcher) throws IOException {
		PhraseQuery query = new PhraseQuery() {
			private static final long serialVersionUID = 1L;

			@Override
			public Similarity getSimilarity(Searcher s) {
				return TermFreqQuery.FreqSimilarity.INSTANCE;
			}
		};
		for (int i = 0; i < terms.size(); i++) {
			query.add(terms.get(i), positions.get(i).intValue());
		}
		query.setSlop(slop);
		// The anonymous subclass scores by raw phrase frequency, while FreqWeight reports this
		// query and its boost.
		return new TermFreqQuery.FreqWeight(this, query.createWeight(searcher));
	}

	@Override
	public void extractTerms(Set<Term> queryTerms) {
		queryTerms.addAll(terms);
	}

	@Override
	public String toString(String f) {
		StringBuilder buffer = new StringBuilder();
		if (field != null && !field.equals(f)) {
			buffer.append(field);
			buffer.append(":");
		}

		buffer.append("\"");
		// One slot for each position from 0 to maxPosition: terms sharing a position are joined
		// with |, and empty positions print ?, e.g. terms at 0 and 2 print "a ? b".
		String[] pieces = new String[maxPosition + 1];
		for (int i = 0; i < terms.size(); i++) {
			int pos = positions.get(i).intValue();
			String s = pieces[pos];
			if (s == null) {
				s = terms.get(i).text();
			} else {
				s = s + "|" + terms.get(i).text();
			}
			pieces[pos] = s;
		}
		for (int i = 0; i < pieces.length; i++) {
			if (i > 0) {
				buffer.append(' ');
			}
			buffer.append(pieces[i] == null ? "?" : pieces[i]);
		}
		buffer.append("\"");

		if (slop != 0) {
			buffer.append("~");
			buffer.append(slop);
		}

		buffer.append(ToStringUtils.boost(getBoost()));
		return buffer.toString();
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof PhraseFreqQuery))
			return false;
		PhraseFreqQuery other = (PhraseFreqQuery) o;
		// The lists are compared in order, so the same terms added in a different order are not
		// equal.
		return (this.getBoost() == other.getBoost()) && (this.slop == other.slop) && this.terms.equals(other.terms)
				&& this.positions.equals(other.positions);
	}

	@Override
	public int hashCode() {
		return Float.floatToIntBits(getBoost()) ^ slop ^ terms.hashCode() ^ positions.hashCode() ^ 0x5046;
	}
}
