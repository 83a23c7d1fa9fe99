/*
 * Carries the search hits for one group: optional label fields, the total hit count, the ScoreDoc
 * array and the highest score.
 */
package com.valletra.lucene.search.grouping;

import org.apache.lucene.search.ScoreDoc;

public class GroupTopDocs {

    public String groupLabel;
    public String groupLabelName;
    public int totalHits;
    public ScoreDoc[] scoreDocs;
    private float maxScore;

    /**
     * Leaves groupLabel and groupLabelName null.
     */
    public GroupTopDocs(int totalHits, ScoreDoc[] scoreDocs, float maxScore) {
        this.totalHits = totalHits;
        this.scoreDocs = scoreDocs;
        this.maxScore = maxScore;
    }

    /**
     * Sets the two label fields as well as the hit data.
     */
    public GroupTopDocs(String groupLabel, String groupLabelName, int totalHits, ScoreDoc[] scoreDocs, float maxScore) {
        this.groupLabel = groupLabel;
        this.groupLabelName = groupLabelName;
        this.totalHits = totalHits;
        this.scoreDocs = scoreDocs;
        this.maxScore = maxScore;
    }

}
