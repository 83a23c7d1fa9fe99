/*
 * Comparators for facet result items, picked by create from this class's own QueueOrder: by count,
 * by term value or by the order field. Each compares ascending through the compared field's
 * compareTo.
 */
package com.valletra.lucene.search.facet;

import com.valletra.result.FacetResultItem;

import java.util.Comparator;

public abstract class FacetResultItemComparator<T extends FacetResultItem> implements Comparator<T> {

    /**
     * Any value that is neither ByCount nor ByTerm, null included, falls through to the
     * order-field comparator.
     */
    public static FacetResultItemComparator create(QueueOrder order) {
        if (order == QueueOrder.ByCount) {
            return new FacetResultItemComparatorByCount();
        } else if (order == QueueOrder.ByTerm) {
            return new FacetResultItemComparatorByTerm();
        } else {
            return new FacetResultItemComparatorByOrderField();
        }
    }

    private static class FacetResultItemComparatorByCount<T extends FacetResultItem> extends FacetResultItemComparator<T> {
        @Override
        public int compare(FacetResultItem i1, FacetResultItem i2) {
            // Fewer hits sort first.
            return i1.getCount().compareTo(i2.getCount());

        }
    }

    private static class FacetResultItemComparatorByTerm<T extends FacetResultItem> extends FacetResultItemComparator<T> {
        @Override
        public int compare(FacetResultItem i1, FacetResultItem i2) {
            return i1.getValue().compareTo(i2.getValue());

        }
    }

    private static class FacetResultItemComparatorByOrderField<T extends FacetResultItem> extends FacetResultItemComparator<T> {
        @Override
        public int compare(FacetResultItem i1, FacetResultItem i2) {
            return i1.getOrder().compareTo(i2.getOrder());

        }
    }

    /**
     * Not the enum that FacetHandler.setOrder takes; that one is FacetResultItemQueue.QueueOrder,
     * with different constant names.
     */
    public enum QueueOrder {
        ByTerm, ByCount, ByOrderField
    }
}
