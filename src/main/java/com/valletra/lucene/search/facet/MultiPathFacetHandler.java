/*
 * Builds a tree of facet items from terms that are themselves paths, such as "a/b/c", where one
 * field value may join several terms with a term separator. getResult first adds up a count for
 * each path prefix across the counter items. It then feeds the full terms, in Term order, through
 * buildTreeNode, which uses findFatherNode to find or create each missing ancestor and
 * setTreeNodeCount to copy the totals onto the node and its ancestors. The root list is then
 * narrowed by rootKey or rootLevel when one is set, and finally reordered by the configured order.
 */
package com.valletra.lucene.search.facet;

import com.valletra.result.FacetResultItem;
import com.valletra.utils.StringUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Builds a tree of facet items from path-like terms; a field value may hold
 * several terms separated by termSplit, each term a path separated by pathSplit.
 */
public class MultiPathFacetHandler extends TermFacetHandler {

    public static final String DEFAULT_PATH_SPLIT = "/";
    public static final String DEFAULT_TERM_SPLIT = ";";

    /**
     * Splits terms within one field value, while pathSplit splits segments within one term; the
     * constructor falls back to the defaults when either one is null or empty.
     */
    private String termSplit;

    public MultiPathFacetHandler(String field) {
        this(field, null, null, null);
    }

    public MultiPathFacetHandler(String field, String pathSplit, String termSplit) {
        this(field, null, pathSplit, termSplit);
    }


    public MultiPathFacetHandler(String field, FacetResultItemQueue.QueueOrder order, String pathSplit, String termSplit) {
        super(field, order);
        if (StringUtil.isNullOrEmpty(pathSplit)) {
            this.pathSplit = DEFAULT_PATH_SPLIT;
        } else {
            this.pathSplit = pathSplit;
        }
        if (StringUtil.isNullOrEmpty(termSplit)) {
            this.termSplit = DEFAULT_TERM_SPLIT;
        } else {
            this.termSplit = termSplit;
        }
    }

	@Override
	public List<FacetResultItem> getResult() {
		// treeSplitResult holds one item with count zero for each distinct full term;
		// countSplitResult holds the summed count of each path prefix; tempDictionary records the
		// prefixes already counted for the current counter item.
		HashMap<String, FacetResultItem> treeSplitResult = new HashMap<String, FacetResultItem>();
		HashMap<String, FacetResultCounter> countSplitResult = new HashMap<String, FacetResultCounter>();
		List<String> tempDictionary = new ArrayList<String>();
		
		Collection<TermFacetCounter.CounterItem> counterItems = facetCounter.getFacetCounters();
		for (TermFacetCounter.CounterItem ci : counterItems) {
			if (ci.getCount() > 0 && !StringUtil.isNullOrEmpty(ci.getItem())) {
				// Pattern.quote makes the separator literal, so a separator such as "." or "|" is
				// not read as a regex.
				for (String t : ci.getItem().split(Pattern.quote(termSplit))) {
					if (!treeSplitResult.containsKey(t)) {
						treeSplitResult.put(t,
								createOneResultItem(t, Integer.valueOf(0)));
					}
					// each path (the term up to one of its segments) is counted at most once per counter item
					String p = null;
					for (String segment : t.split(Pattern.quote(pathSplit))) {
						// Builds cumulative prefixes: for the item "a/b;a/c" with count 3 the
						// prefixes are "a", "a/b", "a", "a/c", and because "a" is counted once the
						// totals become a=3, a/b=3, a/c=3; a later item "a/b" with count 2 raises
						// a and a/b to 5.
						p = p == null ? segment : p + pathSplit + segment;
						if (!tempDictionary.contains(p)) {
							if (countSplitResult.containsKey(p)) {
								countSplitResult.get(p).plus(ci.getCount());
							} else {
								countSplitResult.put(p,
										new FacetResultCounter(ci.getCount()));
							}
							tempDictionary.add(p);
						}
					}
				}
				// Clearing here limits the once-only rule to one counter item, so the same prefix
				// in the next item is counted again.
				tempDictionary.clear();
			}
		}
		
		FacetResultItemQueue<FacetResultItem> queue = FacetResultItemQueue
				.create(FacetResultItemQueue.QueueOrder.Term, treeSplitResult.size());
		for (FacetResultItem item : treeSplitResult.values()) {
			queue.add(item);
		}
		
		HashMap<String, FacetResultItem> resultIndex = new HashMap<String, FacetResultItem>();
		List<FacetResultItem> rootResult = new ArrayList<FacetResultItem>();
		
		// The size is taken before the loop because each pop shrinks the queue.
		int queueSize = queue.size();
		for (int i = 0; i < queueSize; i++) {
			FacetResultItem item = queue.pop();
			buildTreeNode(resultIndex, rootResult, item, countSplitResult);
		}
		
		List<FacetResultItem> finalTree;
		if (this.rootKey != null) {
			finalTree = findChildrenByRootKey(rootResult);
		} else if (this.rootLevel != null) {
			finalTree = findChildrenByRootLevel(rootResult, 0);
		} else {
			finalTree = rootResult;
		}
		// Only the top-level list is reordered here, emptied and refilled in place from the queue;
		// children keep the order in which buildTreeNode attached them.
		if (finalTree != null && this.order != FacetResultItemQueue.QueueOrder.Term) {
			FacetResultItemQueue<FacetResultItem> orderQueue = FacetResultItemQueue
					.create(this.order, finalTree.size());
			for (FacetResultItem item : finalTree) {
				orderQueue.add(item);
			}
			finalTree.clear();
			while (orderQueue.size() > 0) {
				finalTree.add(orderQueue.pop());
			}
		}
		return finalTree;
	}
	
	/**
	 * The node is attached before its counts are set, so setTreeNodeCount can walk up from it to
	 * its ancestors; indexing it by value lets later terms that extend this path find it as their
	 * father.
	 */
	private void buildTreeNode(HashMap<String, FacetResultItem> resultIndex,
			List<FacetResultItem> rootResult, FacetResultItem item,
			HashMap<String, FacetResultCounter> countSplitResult) {
		FacetResultItem fatherNode = findFatherNode(resultIndex, rootResult,
				item);
		if (fatherNode == null) {
			rootResult.add(item);
		} else {
			fatherNode.addChild(item);
		}
		setTreeNodeCount(item, countSplitResult);
		resultIndex.put(item.getValue(), item);
	}
	
	private void setTreeNodeCount(FacetResultItem item,
			HashMap<String, FacetResultCounter> countSplitResult) {
		// Each path total is removed once it is applied, so it is written to at most one node, and
		// the empty-map check stops the upward walk once every total has been used.
		if (countSplitResult.size() == 0) {
			return;
		}
		String tempNodeValue = item.getValue();
		if (countSplitResult.containsKey(tempNodeValue)) {
			item.setCount(countSplitResult.get(tempNodeValue).getCount());
			countSplitResult.remove(tempNodeValue);
		}
		if (item.getFather() != null) {
			setTreeNodeCount(item.getFather(), countSplitResult);
		}
	}
	
	private FacetResultItem findFatherNode(
			HashMap<String, FacetResultItem> resultIndex,
			List<FacetResultItem> rootResult, FacetResultItem node) {
		// The father path is the value up to the last separator, so "a/b/c" gives "a/b"; a value
		// without the separator is a root and gets null.
		if (node.getValue() != null && node.getValue().contains(pathSplit)) {
			String fatherPath = node.getValue().substring(0,
					node.getValue().lastIndexOf(pathSplit));
			if (resultIndex.containsKey(fatherPath)) {
				return resultIndex.get(fatherPath);
			} else {
				// A missing father is created with count zero and indexed before the recursion, so
				// the chain is built upward from the node, with each new level hung under its own
				// father or placed in rootResult when it has no separator; its count is filled in
				// later by setTreeNodeCount.
				FacetResultItem fatherNode = createOneResultItem(fatherPath,
						Integer.valueOf(0));
				resultIndex.put(fatherPath, fatherNode);
				if (fatherPath.contains(pathSplit)) {
					FacetResultItem fatherFatherNode = findFatherNode(
							resultIndex, rootResult, fatherNode);
					fatherFatherNode.addChild(fatherNode);
				} else {
					rootResult.add(fatherNode);
				}
				return fatherNode;
			}
		}
		return null;
	}


	/**
	 * A mutable running total, so plus can raise a map entry in place without putting a new value.
	 */
	private class FacetResultCounter {
		private int count = 0;
		
		public FacetResultCounter(int count) {
			this.count = count;
		}

		public void plus(int count) {
			this.count += count;
		}

		public int getCount() {
			return count;
		}
	}
}
