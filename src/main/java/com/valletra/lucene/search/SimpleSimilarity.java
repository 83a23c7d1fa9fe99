/*
 * Scores matches by field boost alone: term frequency becomes a 0/1 presence flag, inverse
 * document frequency is fixed at 1, and the norm depends only on the field's boost.
 */
package com.valletra.lucene.search;

import org.apache.lucene.index.FieldInvertState;
import org.apache.lucene.search.DefaultSimilarity;

/**
 * 简单的相似度计算类
 * 
 * 忽略词频和逆文档频率,只按字段权重计算
 */
public class SimpleSimilarity extends DefaultSimilarity {

	/* (non-Javadoc)
	 * @see org.apache.lucene.search.DefaultSimilarity#tf(float)
	 */
	@Override
	public float tf(float freq) {
		// Any nonzero frequency counts the same, so a term matched five times scores like one
		// matched once.
		if(freq == 0)
			return 0.0f;
		else
			return 1.0f;
	}

	/* (non-Javadoc)
	 * @see org.apache.lucene.search.DefaultSimilarity#idf(int, int)
	 */
	@Override
	public float idf(int docFreq, int numDocs) {
		return 1.0f;
	}

	/* (non-Javadoc)
	 * @see org.apache.lucene.search.DefaultSimilarity#computeNorm(java.lang.String, org.apache.lucene.index.FieldInvertState)
	 */
	@Override
	public float computeNorm(String field, FieldInvertState state) {
		float b = state.getBoost();
		// The boost is cubed and divided by ten, with no length factor; boost 2 gives 8 / 10 =
		// 0.8, boost 1 gives 0.1.
		return (float)Math.pow(b,3) / 10;
	}
	
	

}
