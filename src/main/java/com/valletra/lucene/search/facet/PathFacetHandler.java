/*
 * Turns per-term facet counts for a field of separator-joined paths into a tree of FacetResultItem
 * nodes. getResult filters the counted terms, pops them in Term order and hands each to
 * buildTreeNode. buildTreeNode asks findFatherNode for the parent, which looks it up or creates
 * any missing ancestor with count 0. Both methods share a value-to-node index and the root list.
 * Each node's count is added to all its ancestors, and only the root level is re-sorted by the
 * configured order.
 */
package com.valletra.lucene.search.facet;

import com.valletra.lucene.search.facet.FacetResultItemQueue.QueueOrder;
import com.valletra.lucene.search.facet.TermFacetCounter.CounterItem;
import com.valletra.result.FacetResultItem;
import com.valletra.utils.StringUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

/**
 * 树形分面处理器
 * 
 *
 */
public class PathFacetHandler extends TermFacetHandler {

	public static final String DEFAULT_PATH_SPLIT = "/";
	/**
	 * When null, node text is resolved by createOneResultItem; otherwise text is the last path
	 * segment cut to this many characters.
	 */
	private Integer valueLength;

	public PathFacetHandler(String field) {
		this(field, null, null, null);
	}

	public PathFacetHandler(String field, String pathSplit) {
		this(field, null, pathSplit, null);
	}

	public PathFacetHandler(String field, Integer valueLength) {
		this(field, null, null, valueLength);
	}

	public PathFacetHandler(String field, String pathSplit, Integer valueLength) {
		this(field, null, pathSplit, valueLength);
	}

	/**
	 * 
	 * 初始化分面处理器
	 * 
	 * @param field
	 *            域名
	 * @param order
	 *            排序方式
	 * @param pathSplit
	 *            分面分割字符
	 * @param valueLength
	 *            分面值长度（为null则显示全部值，不为null则按valueLength截取）
	 */
	public PathFacetHandler(String field, QueueOrder order, String pathSplit, Integer valueLength) {
		// pathSplit set below is the inherited field, so the code-table lookup in
		// createOneResultItem splits on the same separator.
		super(field, order);
		if (pathSplit == null || pathSplit.length() == 0) {
			this.pathSplit = DEFAULT_PATH_SPLIT;
		} else {
			this.pathSplit = pathSplit;
		}
		this.valueLength = valueLength;
	}

	public List<FacetResultItem> getResult() {
		Collection<CounterItem> counterItems = facetCounter.getFacetCounters();
		// The tree is always built in Term order; the configured order is applied to the roots
		// only afterwards.
		FacetResultItemQueue<FacetResultItem> queue = FacetResultItemQueue.create(QueueOrder.Term, counterItems.size());
		for (CounterItem ci : counterItems) {
			if (ci.getCount() > 0 && !StringUtil.isNullOrEmpty(ci.getItem())) {
				if (valueLength == null) {
					queue.add(createOneResultItem(ci.getItem(), ci.getCount()));
				} else {
					queue.add(createOneResultItem(ci.getItem(), getText(ci.getItem()), ci.getCount()));
				}
			}
		}

		// 构建树形
		HashMap<String, FacetResultItem> resultIndex = new HashMap<String, FacetResultItem>();
		List<FacetResultItem> rootResult = new ArrayList<FacetResultItem>();
		int queueSize = queue.size();
		for (int i = 0; i < queueSize; i++) {
			buildTreeNode(resultIndex, rootResult, queue.pop());
		}

		// 重新排序
		if (order != QueueOrder.Term) {
			FacetResultItemQueue<FacetResultItem> orderQueue = FacetResultItemQueue.create(order, rootResult.size());
			for (FacetResultItem item : rootResult) {
				orderQueue.add(item);
			}
			rootResult.clear();
			while (orderQueue.size() > 0) {
				rootResult.add(orderQueue.pop());
			}
		}

		return rootResult;
	}

	private void buildTreeNode(HashMap<String, FacetResultItem> resultIndex, List<FacetResultItem> rootResult, FacetResultItem item) {
		FacetResultItem fatherNode = findFatherNode(resultIndex, rootResult, item);
		if (fatherNode == null)
			rootResult.add(item);
		else {
			// Example with "/": adding "a/b/c" with count 3 when neither "a/b" nor "a" is indexed
			// creates both with count 0 and links "a/b" under root "a". This loop then adds 3 to
			// "a/b" and to "a", and stops when findFatherNode reaches a value without the
			// separator.
			for (FacetResultItem f = fatherNode; f != null; f = findFatherNode(resultIndex, rootResult, f))
				f.plus(item.getCount());
			fatherNode.addChild(item);
		}
		// Indexing by value lets later paths reuse this node as their parent.
		resultIndex.put(item.getValue(), item);
	}

	private FacetResultItem findFatherNode(HashMap<String, FacetResultItem> resultIndex, List<FacetResultItem> rootResult, FacetResultItem node) {
		FacetResultItem fatherNode;
		if (node.getValue() == null || !node.getValue().contains(pathSplit)) {
			return null;
		}

		String fatherPath = node.getValue().substring(0, node.getValue().lastIndexOf(pathSplit));
		if (resultIndex.containsKey(fatherPath)) {
			return resultIndex.get(fatherPath);
		}

		if (valueLength == null) {
			fatherNode = createOneResultItem(fatherPath, 0);
		} else {
			fatherNode = createOneResultItem(fatherPath, getText(fatherPath), 0);
		}
		// Indexed at once so later paths sharing this prefix reuse this placeholder.
		resultIndex.put(fatherPath, fatherNode);
		if (fatherPath.contains(pathSplit)) {
			// 可能不知道直接父节点，需要从递归中查找
			FacetResultItem fatherFatherNode = findFatherNode(resultIndex, rootResult, fatherNode);
			fatherFatherNode.addChild(fatherNode);
		} else {
			rootResult.add(fatherNode);
		}

		return fatherNode;
	}

	private String getText(String value) {
		String lastPath = value;
		// Example: "a/bcdef" with valueLength 3 gives "bcd"; a value without a separator is cut
		// whole.
		if (value.contains(pathSplit)) {
			lastPath = value.substring(value.lastIndexOf(pathSplit) + pathSplit.length());
		}
		if (lastPath.length() > valueLength) {
			return lastPath.substring(0, valueLength);
		} else {
			return lastPath;
		}
	}
}
