/*
 * Gathers facet counts during a Lucene search: collect passes each hit to every term handler and,
 * when numeric range handlers exist, also marks it in a bit set for the current segment.
 * setNextReader gives the new reader to all handlers and first flushes the previous segment's bits
 * to the numeric range handlers through calcNumericRangeFacet. After the search the caller must
 * call calcNumericRangeFacet once more so the last segment is counted, and only then read
 * getFacetResult.
 */
package com.valletra.lucene.search.facet;

import com.valletra.result.FacetResult;
import com.valletra.result.FacetResultItem;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.lucene.index.IndexReader;
import org.apache.lucene.search.Collector;
import org.apache.lucene.search.Scorer;
import org.apache.lucene.util.FixedBitSet;

/**
 * 仅在索引段发生变化时更新calcNumericRangeFacet
 */
public class FacetCollector extends Collector {

    private List<FacetHandler> facetHandlers;
    /**
     * Matches of the current segment by segment-relative doc id, sized to that segment's maxDoc;
     * null before the first segment and after each flush.
     */
    private FixedBitSet bits;
    private boolean numericRangeExists = false;

    public FacetCollector(List<FacetHandler> facetHandlers) {
        this.facetHandlers = facetHandlers;
        for (FacetHandler fh : facetHandlers) {
            if (fh instanceof NumericRangeFacetHandler) {
                numericRangeExists = true;
            }
        }
    }

    @Override
    public void collect(int doc) throws IOException {
        if (facetHandlers != null) {
            for (FacetHandler handler : facetHandlers) {
                // Only term handlers count document by document; numeric range handlers see
                // matches later, in bulk.
                if (handler instanceof TermFacetHandler)
                    ((TermFacetHandler) handler).collect(doc);
            }
        }
        if (this.numericRangeExists) {
            bits.set(doc);
        }
    }

    public boolean existNumericRange() {
        return numericRangeExists;
    }

    public void calcNumericRangeFacet() {
        if (bits != null) {
            for (FacetHandler handler : facetHandlers) {
                if (handler instanceof NumericRangeFacetHandler)
                    ((NumericRangeFacetHandler) handler)
                            .calcNumericRangeFacet(bits);
            }
            // Clearing it makes a repeated call do nothing, so one segment's matches are never
            // counted twice.
            bits = null;
        }
    }

    public List<FacetResult> getFacetResult() {
        List<FacetResult> results = new ArrayList<FacetResult>();
        if (facetHandlers != null) {
            for (FacetHandler handler : facetHandlers) {
                List<FacetResultItem> result = handler.getResult();
                results.add(new FacetResult(handler.getField(), result));
            }
        }
        return results;
    }

    @Override
    public void setScorer(Scorer scorer) throws IOException {

    }

    @Override
    public void setNextReader(IndexReader indexReader, int docBase) throws IOException {
        if (facetHandlers != null)
            for (FacetHandler handler : facetHandlers) {
                handler.setNextReader(indexReader);
            }
        if (this.numericRangeExists) {
            // Flush the previous segment before its bits are replaced; on the first segment bits
            // is still null, so nothing is flushed.
            this.calcNumericRangeFacet();
            bits = new FixedBitSet(indexReader.maxDoc());
        }
    }

    @Override
    public boolean acceptsDocsOutOfOrder() {
        // Marking bits does not depend on document order.
        return true;
    }
}
