/*
 * Bounded Lucene priority queues of facet result items, one subclass per ordering, chosen by
 * create from QueueOrder. Lucene's PriorityQueue keeps the least item by lessThan at the top, so
 * an insertion that overflows the full queue drops that item, and pops come out least first. Each
 * subclass's lessThan therefore decides which items survive and their order.
 */
package com.valletra.lucene.search.facet;

import com.valletra.result.FacetResultItem;
import com.valletra.utils.PinYinConverter;

import org.apache.lucene.util.PriorityQueue;

public abstract class FacetResultItemQueue<T extends FacetResultItem> extends PriorityQueue<T> {

    public FacetResultItemQueue(int size) {
        // initialize allocates the heap for size items; Lucene's PriorityQueue needs it before any
        // add or pop.
        initialize(size);
    }

    /**
     * Returns null only for a null order; each of the five enum values has its own branch.
     */
    public static FacetResultItemQueue create(QueueOrder order, int size) {
        if (order == QueueOrder.Count) {
            return new FacetResultItemQueueByCount(size);
        } else if (order == QueueOrder.Term) {
            return new FacetResultItemQueueByTerm(size);
        } else if (order == QueueOrder.Order) {
            return new FacetResultItemQueueByOrderField(size);
        } else if (order == QueueOrder.OrderAndCount) {
            return new FacetResultItemQueueByOrderFieldAndCount(size);
        } else if (order == QueueOrder.TermPinyin) {
            return new FacetResultItemQueueByTermPinyin(size);
        }
        return null;
    }

    private static class FacetResultItemQueueByCount<T extends FacetResultItem> extends FacetResultItemQueue<T> {

        public FacetResultItemQueueByCount(int size) {
            super(size);
        }

        @Override
        protected boolean lessThan(T a, T b) {
            // Lower counts are less, so the queue keeps the highest counts and pops the lowest
            // first.
            return a.getCount() < b.getCount();
        }
    }

    private static class FacetResultItemQueueByTerm<T extends FacetResultItem> extends FacetResultItemQueue<T> {

        public FacetResultItemQueueByTerm(int size) {
            super(size);
        }

        @Override
        protected boolean lessThan(T a, T b) {
            // Natural order of the value; on overflow the smallest value is the one dropped.
            return a.getValue().compareTo(b.getValue()) < 0;
        }
    }
    private static class FacetResultItemQueueByTermPinyin<T extends FacetResultItem> extends FacetResultItemQueue<T> {
        /**
         * One converter per queue, reused on every comparison.
         */
        private PinYinConverter pinYinConverter = new PinYinConverter();
        
        public FacetResultItemQueueByTermPinyin(int size) {
            super(size);
        }

        @Override
        protected boolean lessThan(T a, T b) {
            // Both values are converted again on every comparison, and their getFull strings are
            // compared instead of the raw values.
            String aPinyin = pinYinConverter.getPinYin(a.getValue()).getFull();
            String bPinyin = pinYinConverter.getPinYin(b.getValue()).getFull();
            return aPinyin.compareTo(bPinyin) < 0;
        }
    }
    private static class FacetResultItemQueueByOrderField<T extends FacetResultItem> extends FacetResultItemQueue<T> {

        public FacetResultItemQueueByOrderField(int size) {
            super(size);
        }

        @Override
        protected boolean lessThan(T a, T b) {
            // For any item x that has an order, lessThan(x, nullOrder) is true and
            // lessThan(nullOrder, x) is false, so null-order items rank highest, pop last and
            // survive overflow.
            if (a.getOrder() == null || b.getOrder() == null) {
                if (b.getOrder() == null) {
                    return true;
                } else {
                    return false;
                }
            }
            return a.getOrder().compareTo(b.getOrder()) < 0;
        }
    }

    private static class FacetResultItemQueueByOrderFieldAndCount<T extends FacetResultItem> extends FacetResultItemQueue<T> {

        public FacetResultItemQueueByOrderFieldAndCount(int size) {
            super(size);
        }

        @Override
        protected boolean lessThan(T a, T b) {
            // Same null rule as the order-field queue: an item without an order is never less than
            // one that has it.
            if (a.getOrder() == null && b.getOrder() != null) return false;
            else if (a.getOrder() != null && b.getOrder() == null) return true;
            else if (a.getOrder() != null && b.getOrder() != null) {
                int cmp = a.getOrder().compareTo(b.getOrder());
                // Equal orders fall back to count: among items with order 3, one with count 5 is
                // less than one with count 8.
                if (cmp == 0) {
                    return a.getCount() < b.getCount();
                }
                return cmp < 0;
            }
            // Both orders null: compare by count alone.
            return a.getCount() < b.getCount();
        }
    }

    /**
     * Names differ from FacetResultItemComparator.QueueOrder (Count here, ByCount there), so the
     * two enums do not interchange.
     */
    public enum QueueOrder {
        Term, TermPinyin, Count, Order, OrderAndCount
    }
}
