/*
 * Collects search hits into separate ranked lists: one for each configured value of a grouping
 * field, plus one at index 0 for documents whose value matches none of them. create checks its
 * arguments, builds one FieldValueHitQueue of numHits for each group, and picks one of four nested
 * collectors by whether a document may carry several grouping values and whether the sort has one
 * comparator or several. During a search, setNextReader maps each segment's term ordinals to group
 * indexes, setScorer hands the scorer to the comparators, and collect sends each document into its
 * group's queue, keeping only the best numHits entries per group. topDocs then pops the queues
 * into one GroupTopDocs per group, so it uses up the collected state.
 */
package com.valletra.lucene.search.grouping;

import com.valletra.lucene.search.KFieldCache;
import com.valletra.model.CodeItem;

import java.io.IOException;
import java.util.List;

import org.apache.lucene.index.IndexReader;
import org.apache.lucene.search.Collector;
import org.apache.lucene.search.FieldCache;
import org.apache.lucene.search.FieldComparator;
import org.apache.lucene.search.FieldDoc;
import org.apache.lucene.search.FieldValueHitQueue;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.Scorer;
import org.apache.lucene.search.Sort;

/**
 * 分组搜索
 *
 */
public abstract class GroupingCollector extends Collector {

    // 分组域的字符串索引
    FieldCache.StringIndex groupingSI;

    // 分组域值在groupingFields中的位置（加1，0表示未匹配的组）
    int[] indexInAll;

    // 分组域名
    protected final String groupingFieldName;

    // 分组域值
    protected final CodeItem[] groupingFields;

    // 分组后的队列结果集
    protected final FieldValueHitQueue[] queues;

    // 每组不分页的最大查询记录数
    protected final int numHits;

    // 是否完整填充FieldDoc
    protected final boolean fillFields;

    // 每个组中的结果集最大得分
    protected float[] maxScore;

    // 每个队列结果集的总命中记录数
    protected int totalHitsInGroup[];

    // 所有队列结果集总命中记录数
    protected int totalHits;

    // 每个队列的结果集是否已满
    protected boolean[] queueFull;

    /**
     * Per group, the weakest entry currently kept. It is refreshed from the queue after every add
     * or replacement, and collect reads its slot when a new document displaces it.
     */
    protected FieldValueHitQueue.Entry[] bottom;

    /**
     * Only the nested collectors below can call this private constructor. Every per-group array is
     * sized to queues.length, so index 0 is the unmatched group and index j+1 is
     * groupingFields[j].
     */
    private GroupingCollector(FieldValueHitQueue[] queues, int numHits, boolean fillFields, CodeItem[] groupingFields, String groupingFieldName) {
        this.queues = queues;
        this.numHits = numHits;
        this.fillFields = fillFields;
        this.groupingFieldName = groupingFieldName;
        this.groupingFields = groupingFields;
        this.totalHitsInGroup = new int[queues.length];
        this.queueFull = new boolean[queues.length];
        this.bottom = new FieldValueHitQueue.Entry[queues.length];
        this.maxScore = new float[queues.length];
        for (int i = 0; i < queues.length; i++) {
            bottom[i] = null;
            maxScore[i] = Float.NaN;
        }
    }

    /**
     * Rejects an empty sort, a non-positive numHits or a null groupInfo before allocating
     * anything, then returns the nested collector that fits the grouping mode and the number of
     * sort fields.
     */
    public static GroupingCollector create(Sort sort, int numHits, GroupInfo groupInfo, boolean fillFields) throws IOException{
        if (sort.getSort().length == 0) {
            throw new IllegalArgumentException("Sort must contain at least one field");
        }
        if (numHits <= 0) {
            throw new IllegalArgumentException("numHits must be > 0; please use TotalHitCountCollector if you just need the total hit count");
        }
        if (groupInfo == null) {
            throw new IllegalArgumentException("groupInfo must be not null");
        }

        // One extra queue is allocated for the unmatched group. For example, 3 grouping values
        // give 4 queues, each with its own comparators holding numHits slots.
        FieldValueHitQueue[] queues = new FieldValueHitQueue[groupInfo.getGroupingFields().length + 1];
        for (int i = 0; i < queues.length; i++) {
            queues[i] = FieldValueHitQueue.create(sort.getSort(), numHits);
        }

        // Every queue is built from the same sort, so the comparator count of queue 0 holds for
        // all of them.
        if (groupInfo.getGroupIsOneToMay()) {
            return queues[0].getComparators().length == 1 ? new OneComparatorOneToManyGroupingCollector(queues, numHits, fillFields, groupInfo.getGroupingFields(), groupInfo.getGroupingFieldName()) : new MultiComparatorOneToManyGroupingCollector(queues, numHits, fillFields, groupInfo.getGroupingFields(), groupInfo.getGroupingFieldName());
        } else {
            return queues[0].getComparators().length == 1 ? new OneComparatorOneToOneGroupingCollector(queues, numHits, fillFields, groupInfo.getGroupingFields(), groupInfo.getGroupingFieldName()) : new MultiComparatorOneToOneGroupingCollector(queues, numHits, fillFields, groupInfo.getGroupingFields(), groupInfo.getGroupingFieldName());
        }
    }

    /**
     * The caller has already copied the new document's sort values into the bottom entry's slot.
     * This sets the entry's document id and lets the heap re-sift it, then records whatever entry
     * is now weakest.
     */
    final void updateBottom(int trueDoc, int index) {
        bottom[index].doc = trueDoc;
        bottom[index] = (FieldValueHitQueue.Entry) queues[index].updateTop();
    }

    /**
     * totalHitsInGroup has already been incremented for this document, so the queue is marked full
     * on exactly the numHits-th add. For example, with numHits 2 it turns full on the second
     * document of that group.
     */
    final void add(int slot, int trueDoc, float score, int index) {
        bottom[index] = (FieldValueHitQueue.Entry) queues[index].add(new FieldValueHitQueue.Entry(slot, trueDoc, score));
        queueFull[index] = totalHitsInGroup[index] == numHits;
    }

    /**
     * Documents must arrive in increasing id order. The bottom checks in collect reject a tie, so
     * among equal sort values the earlier document keeps its place.
     */
    @Override
    public boolean acceptsDocsOutOfOrder() {
        return false;
    }

    /**
     * Start of the current segment's ids within the whole index. Adding it to a per-segment doc
     * gives the id stored in the entries.
     */
    protected int docBase;

    /**
     * Handles fields where a document may hold several grouping values. The document is offered to
     * the queue of every group that one of its values maps to.
     */
    static private class OneComparatorOneToManyGroupingCollector extends GroupingCollector {

        /**
         * These hide the outer class's fields of the same names. Only this class's setNextReader
         * fills them, and only this class's collect reads them.
         */
        KFieldCache.KStringIndex groupingSI;
        int[] indexInAll;

        public OneComparatorOneToManyGroupingCollector(FieldValueHitQueue[] queues, int numHits, boolean fillFields, CodeItem[] groupingFields, String groupingFieldName) {
            super(queues, numHits, fillFields, groupingFields, groupingFieldName);
        }

        @Override
        public void collect(int doc) throws IOException {
            // Counted before any grouping, so documents that have no grouping values are still
            // included in getTotalHits.
            totalHits++;

            int trueDoc = docBase + doc;

            List<Integer> idxes = groupingSI.order[doc];
            // With no ordinal list the document joins no group, not even the unmatched one.
            if (idxes == null) {
                return;
            }

            boolean inOther = false; // 多个值都不在分组中时，文档只计入一次未分组
            for (int idx : idxes) {
                idx = indexInAll[idx];
                // Several unmatched values must not add the document to group 0 twice. For
                // example, values mapping to 0, 0, 2 give one entry in group 0 and one in group 2.
                if (idx == 0 && inOther) continue;
                inOther |= idx == 0;

                FieldComparator comparator = queues[idx].getComparators()[0];

                // Counts every document that reaches this group, kept or not. This is the group's
                // reported hit total, and until the queue fills it also sets the next slot.
                totalHitsInGroup[idx]++;

                // 结果集已满
                if (queueFull[idx]) {
                    // 最新的值若大于最小值则继续操作
                    if (queues[idx].getReverseMul()[0] * comparator.compareBottom(doc) <= 0) {
                        // A result of zero or below means the document does not rank above the
                        // current bottom, so only this group skips it and the loop moves on to the
                        // document's other groups.
                        continue;
                    }

                    // 移除最小值
                    comparator.copy(bottom[idx].slot, doc);

                    // 填充最新的值
                    updateBottom(trueDoc, idx);

                    // 修改最小项后的队列
                    comparator.setBottom(bottom[idx].slot);
                } else {
                    // 新增项
                    // slot从0开始，但totalHitsInGroup却是从1开始计数，所以新增项，slot=totalHitsInGroup-1
                    int slot = totalHitsInGroup[idx] - 1;
                    // The queue fills at numHits, so slots run from 0 to numHits-1 and match the
                    // slots the comparators were created with.
                    comparator.copy(slot, doc);
                    // 填充新增项
                    add(slot, trueDoc, Float.NaN, idx);

                    // 若队列已满，修改最小项后的队列
                    if (queueFull[idx]) {
                        // The comparator's bottom is set only once the queue is full, because
                        // compareBottom is consulted only from then on.
                        comparator.setBottom(bottom[idx].slot);
                    }
                }
            }
        }

        @Override
        public void setNextReader(IndexReader reader, int docBase) throws IOException {
            // The stored docBase is set first, so later collect calls on this segment build their
            // global ids from it.
            this.docBase = docBase;
            for (FieldValueHitQueue queue : queues) {
                FieldComparator comparator = queue.getComparators()[0];
                comparator.setNextReader(reader, docBase);
            }

            // The ordinal table is per segment, so the ordinal-to-group map below is rebuilt for
            // each reader.
            groupingSI = KFieldCache.DEFAULT.getKStringIndex(reader, groupingFieldName);
            indexInAll = new int[groupingSI.lookup.length];
            // Entry 0 is never filled and stays 0, so ordinal 0 maps to the unmatched group. Each
            // remaining term is matched against the codes by a linear scan, and the first equal
            // code wins.
            for (int i = 1; i < indexInAll.length; i++) {
                String code = groupingSI.lookup[i];
                for (int j = 0; j < groupingFields.length; j++) {
                    if (code.equals(groupingFields[j].getCode())) {
                        indexInAll[i] = j + 1;
                        break;
                    }
                }
            }
        }

        @Override
        public void setScorer(Scorer scorer) throws IOException {
            // Only comparator 0 exists, because create picks this class only for a single-field
            // sort.
            for (FieldValueHitQueue queue : queues) {
                queue.getComparators()[0].setScorer(scorer);
            }
        }

    }

    /**
     * Same routing as the single-comparator one-to-many collector, but ranks by every sort field
     * in turn.
     */
    static private class MultiComparatorOneToManyGroupingCollector extends GroupingCollector {

        KFieldCache.KStringIndex groupingSI;
        int[] indexInAll;

        public MultiComparatorOneToManyGroupingCollector(FieldValueHitQueue[] queues, int numHits, boolean fillFields, CodeItem[] groupingFields, String groupingFieldName) {
            super(queues, numHits, fillFields, groupingFields, groupingFieldName);
        }

        @Override
        public void collect(int doc) throws IOException {
            totalHits++;

            int trueDoc = docBase + doc;

            List<Integer> idxes = groupingSI.order[doc];
            if (idxes == null) {
                return;
            }

            boolean inOther = false; // 多个值都不在分组中时，文档只计入一次未分组
            // The same dedupe applies as above: group 0 takes the document at most once, while
            // matched groups each take it.
            for (int idx : idxes) {
                idx = indexInAll[idx];
                if (idx == 0 && inOther) continue;
                inOther |= idx == 0;

                FieldComparator[] comparators = queues[idx].getComparators();

                totalHitsInGroup[idx]++;

                // 结果集已满
                if (queueFull[idx]) {
                    boolean isContinue = false;
                    // Compares sort fields in order until one decides. For example, if field 0
                    // ties and field 1 gives c > 0, the document replaces the bottom.
                    for (int i = 0; ; i++) {
                        final int c = queues[idx].getReverseMul()[i] * comparators[i].compareBottom(doc);

                        // 当前排序项的值与最小项的值比较，候选项更小，则不操作当前文档
                        if (c < 0) {
                            isContinue = true;
                            break;
                        }

                        // 当前排序项的值与最小项的值比较，候选项更大，则继续操作当前文档
                        if (c > 0) {
                            break;
                        }

                        // If every field ties, the document is treated as no better than the
                        // bottom and is skipped.
                        if (i == comparators.length - 1) {
                            isContinue = true;
                            break;
                        }
                    }

                    if (isContinue) {
                        continue;
                    }

                    // 移除最小值
                    for (int i = 0; i < comparators.length; i++) {
                        // Every comparator writes the new document's value into the same slot the
                        // evicted bottom entry used, which keeps all sort fields of an entry
                        // together.
                        comparators[i].copy(bottom[idx].slot, doc);
                    }

                    // 填充最新的值
                    updateBottom(trueDoc, idx);

                    // 修改最小项后的队列
                    for (int i = 0; i < comparators.length; i++) {
                        // Each comparator must learn the new bottom slot, because any of them may
                        // be consulted when the next document arrives.
                        comparators[i].setBottom(bottom[idx].slot);
                    }
                } else {
                    // 新增项
                    // slot从0开始，但totalHitsInGroup却是从1开始计数，所以新增项，slot=totalHitsInGroup-1
                    int slot = totalHitsInGroup[idx] - 1;
                    // All comparators fill the same slot so that the entry's fields stay aligned.
                    for (int i = 0; i < comparators.length; i++) {
                        comparators[i].copy(slot, doc);
                    }
                    // 填充新增项
                    add(slot, trueDoc, Float.NaN, idx);

                    // 若队列已满，修改最小项后的队列
                    if (queueFull[idx]) {
                        for (int i = 0; i < comparators.length; i++) {
                            comparators[i].setBottom(bottom[idx].slot);
                        }
                    }
                }
            }
        }

        @Override
        public void setNextReader(IndexReader reader, int docBase) throws IOException {
            this.docBase = docBase;
            for (FieldValueHitQueue queue : queues) {
                for (FieldComparator comparator : queue.getComparators()) {
                    comparator.setNextReader(reader, docBase);
                }
            }

            groupingSI = KFieldCache.DEFAULT.getKStringIndex(reader, groupingFieldName);
            // The same ordinal-to-group mapping as the single-comparator variant: ordinal 0 stays
            // in group 0 and the first equal code wins.
            indexInAll = new int[groupingSI.lookup.length];
            for (int i = 1; i < indexInAll.length; i++) {
                String code = groupingSI.lookup[i];
                for (int j = 0; j < groupingFields.length; j++) {
                    if (code.equals(groupingFields[j].getCode())) {
                        indexInAll[i] = j + 1;
                        break;
                    }
                }
            }
        }

        @Override
        public void setScorer(Scorer scorer) throws IOException {
            for (FieldValueHitQueue queue : queues) {
                // Every comparator of every group queue gets the scorer, because any of them may
                // rank by score.
                for (FieldComparator comparator : queue.getComparators()) {
                    comparator.setScorer(scorer);
                }
            }
        }

    }

    /**
     * Single-valued grouping with one sort field. It declares no fields of its own and uses the
     * outer class's groupingSI and indexInAll.
     */
    static private class OneComparatorOneToOneGroupingCollector extends GroupingCollector {

        public OneComparatorOneToOneGroupingCollector(FieldValueHitQueue[] queues, int numHits, boolean fillFields, CodeItem[] groupingFields, String groupingFieldName) {
            super(queues, numHits, fillFields, groupingFields, groupingFieldName);
        }

        @Override
        public void collect(int doc) throws IOException {
            totalHits++;

            int trueDoc = docBase + doc;

            // Each document has one ordinal. In Lucene's StringIndex, ordinal 0 means the document
            // has no value, and indexInAll sends it to group 0 the same way as an unmatched value.
            int idx = groupingSI.order[doc];
            idx = indexInAll[idx];

            FieldComparator comparator = queues[idx].getComparators()[0];

            // Counted before the full check, so a document that is rejected still adds to its
            // group's total.
            totalHitsInGroup[idx]++;

            // 结果集已满
            if (queueFull[idx]) {
                // 最新的值若大于最小值则继续操作
                if (queues[idx].getReverseMul()[0] * comparator.compareBottom(doc) <= 0) {
                    // Not better than the bottom, so nothing changes. With a single group per
                    // document, returning ends the work for this document.
                    return;
                }

                // 移除最小值
                comparator.copy(bottom[idx].slot, doc);

                // 填充最新的值
                updateBottom(trueDoc, idx);

                // 修改最小项后的队列
                comparator.setBottom(bottom[idx].slot);
            } else {
                // 新增项
                // slot从0开始，但totalHitsInGroup却是从1开始计数，所以新增项，slot=totalHitsInGroup-1
                int slot = totalHitsInGroup[idx] - 1;
                comparator.copy(slot, doc);
                // 填充新增项
                add(slot, trueDoc, Float.NaN, idx);

                // 若队列已满，修改最小项后的队列
                if (queueFull[idx]) {
                    comparator.setBottom(bottom[idx].slot);
                }
            }
        }

        @Override
        public void setNextReader(IndexReader reader, int docBase) throws IOException {
            this.docBase = docBase;
            for (FieldValueHitQueue queue : queues) {
                FieldComparator comparator = queue.getComparators()[0];
                comparator.setNextReader(reader, docBase);
            }

            // Uses the standard Lucene FieldCache, which allows one term per document.
            groupingSI = FieldCache.DEFAULT.getStringIndex(reader, groupingFieldName);
            indexInAll = new int[groupingSI.lookup.length];
            for (int i = 1; i < indexInAll.length; i++) {
                String code = groupingSI.lookup[i];
                for (int j = 0; j < groupingFields.length; j++) {
                    if (code.equals(groupingFields[j].getCode())) {
                        indexInAll[i] = j + 1;
                        break;
                    }
                }
            }
        }

        @Override
        public void setScorer(Scorer scorer) throws IOException {
            for (FieldValueHitQueue queue : queues) {
                queue.getComparators()[0].setScorer(scorer);
            }
        }

    }

    /**
     * Single-valued grouping with a multi-field sort. It keeps its own groupingSI and indexInAll,
     * which hide the outer fields.
     */
    static private class MultiComparatorOneToOneGroupingCollector extends GroupingCollector {

        FieldCache.StringIndex groupingSI;
        int[] indexInAll;

        public MultiComparatorOneToOneGroupingCollector(FieldValueHitQueue[] queues, int numHits, boolean fillFields, CodeItem[] groupingFields, String groupingFieldName) {
            super(queues, numHits, fillFields, groupingFields, groupingFieldName);
        }

        @Override
        public void collect(int doc) throws IOException {
            totalHits++;

            int trueDoc = docBase + doc;

            // An unmatched or missing value resolves to queue 0 through indexInAll.
            int idx = groupingSI.order[doc];
            idx = indexInAll[idx];

            totalHitsInGroup[idx]++;

            FieldComparator[] comparators = queues[idx].getComparators();

            // 结果集已满
            if (queueFull[idx]) {
                // Returns directly where the one-to-many variant sets a flag, because this
                // document has no other group to try.
                for (int i = 0; ; i++) {
                    final int c = queues[idx].getReverseMul()[i] * comparators[i].compareBottom(doc);

                    // 当前排序项的值与最小项的值比较，候选项更小，则不操作当前文档
                    if (c < 0) {
                        return;
                    }

                    // 当前排序项的值与最小项的值比较，候选项更大，则继续操作当前文档
                    if (c > 0) {
                        break;
                    }

                    // A full tie on all fields rejects the later document.
                    if (i == comparators.length - 1) {
                        return;
                    }
                }

                // 移除最小值
                for (int i = 0; i < comparators.length; i++) {
                    comparators[i].copy(bottom[idx].slot, doc);
                }

                // 填充最新的值
                updateBottom(trueDoc, idx);

                // 修改最小项后的队列
                for (int i = 0; i < comparators.length; i++) {
                    comparators[i].setBottom(bottom[idx].slot);
                }
            } else {
                // 新增项
                // slot从0开始，但totalHitsInGroup却是从1开始计数，所以新增项，slot=totalHitsInGroup-1
                int slot = totalHitsInGroup[idx] - 1;
                for (int i = 0; i < comparators.length; i++) {
                    comparators[i].copy(slot, doc);
                }
                // 填充新增项
                add(slot, trueDoc, Float.NaN, idx);

                // 若队列已满，修改最小项后的队列
                if (queueFull[idx]) {
                    for (int i = 0; i < comparators.length; i++) {
                        comparators[i].setBottom(bottom[idx].slot);
                    }
                }
            }
        }

        @Override
        public void setNextReader(IndexReader reader, int docBase) throws IOException {
            this.docBase = docBase;
            for (FieldValueHitQueue queue : queues) {
                for (FieldComparator comparator : queue.getComparators()) {
                    comparator.setNextReader(reader, docBase);
                }
            }

            // The per-segment mapping is rebuilt here exactly as in the other variants.
            groupingSI = FieldCache.DEFAULT.getStringIndex(reader, groupingFieldName);
            indexInAll = new int[groupingSI.lookup.length];
            for (int i = 1; i < indexInAll.length; i++) {
                String code = groupingSI.lookup[i];
                for (int j = 0; j < groupingFields.length; j++) {
                    if (code.equals(groupingFields[j].getCode())) {
                        indexInAll[i] = j + 1;
                        break;
                    }
                }
            }
        }

        @Override
        public void setScorer(Scorer scorer) throws IOException {
            for (FieldValueHitQueue queue : queues) {
                for (FieldComparator comparator : queue.getComparators()) {
                    comparator.setScorer(scorer);
                }
            }
        }
    }

    /**
     * Shared zero-length array given to groups that return no hits.
     */
    private static final ScoreDoc[] EMPTY_SCOREDOCS = new ScoreDoc[0];

    /**
     * When results is null the group reports no hits and a NaN max score, but still reports its
     * full hit count. Group 0 is built without a code or text, and any other index takes its code
     * and text from groupingFields[index-1].
     */
    protected GroupTopDocs newTopDocs(int index, ScoreDoc[] results, int start) {
        if (results == null) {
            results = EMPTY_SCOREDOCS;
            maxScore[index] = Float.NaN;
        }

        if (index > 0) {
            CodeItem f = groupingFields[index - 1];
            return new GroupTopDocs(f.getCode(), f.getText(), totalHitsInGroup[index], results, maxScore[index]);
        } else {
            return new GroupTopDocs(totalHitsInGroup[index], results, maxScore[index]);
        }
    }

    /**
     * Pops howMany entries from the queue, weakest first, and writes them from the back of the
     * array forward, so results[0] ends up the best ranked. Each score is the NaN that collect
     * stored.
     */
    protected void populateResults(int index, ScoreDoc[] results, int howMany) {
        if (fillFields) {
            FieldComparator[] comparators = queues[index].getComparators();
            // With fillFields, each hit also carries its sort values, read from the comparators at
            // the entry's slot before that slot can be reused.
            for (int i = howMany - 1; i >= 0; i--) {
                FieldValueHitQueue.Entry entry = (FieldValueHitQueue.Entry) queues[index].pop();

                Object[] fields = new Object[comparators.length];
                for (int j = 0; j < comparators.length; j++) {
                    fields[j] = comparators[j].value(entry.slot);
                }

                results[i] = new FieldDoc(entry.doc, entry.score, fields);
            }
        } else {
            for (int i = howMany - 1; i >= 0; i--) {
                FieldValueHitQueue.Entry entry = (FieldValueHitQueue.Entry) queues[index].pop();
                results[i] = new FieldDoc(entry.doc, entry.score);
            }
        }
    }

    /**
     * Builds one page for every group, including groups that got no hits. This pops entries from
     * the queues, so a second call on the same collector sees fewer or none.
     */
    public GroupTopDocs[] topDocs(int start, int howMany) {
        GroupTopDocs[] groupTopDocs = new GroupTopDocs[queues.length];
        for (int i = 0; i < groupTopDocs.length; i++) {
            // The queue never holds more than numHits entries, and it holds fewer when the group
            // had fewer hits.
            final int size = totalHitsInGroup[i] < queues[i].size() ? totalHitsInGroup[i] : queues[i].size();

            // An offset outside the kept entries or an empty page gives that group an empty
            // result, but its totalHitsInGroup is still returned.
            if (start < 0 || start >= size || howMany <= 0) {
                groupTopDocs[i] = newTopDocs(i, null, start);
                continue;
            }

            // This clamps the page to what remains after start. For example, size 10, start 2 and
            // howMany 5 give 5 results.
            int acHowMany = Math.min(size - start, howMany);
            ScoreDoc[] results = new ScoreDoc[acHowMany];

            // 队列先弹出最小项，丢弃排在所取范围之后的项
            for (int j = queues[i].size() - start - acHowMany; j > 0; j--) {
                // Drops the entries ranked after the page. With the example above, 10 - 2 - 5 = 3
                // pops leave 7 entries, and populateResults takes the next 5.
                queues[i].pop();
            }
            populateResults(i, results, acHowMany);

            groupTopDocs[i] = newTopDocs(i, results, start);
        }

        return groupTopDocs;
    }

    /**
     * Includes every collected document, whether it joined a group or not.
     */
    public int getTotalHits() {
        return totalHits;
    }
}
