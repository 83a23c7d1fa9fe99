/*
 * Base for handlers that facet one field: collect and setNextReader forward to a TermFacetCounter,
 * and subclasses turn its counts into results. createOneResultItem fills text and order from an
 * optional code table keyed by a value's last path segment. The two findChildren methods pick a
 * subtree of a built tree by key or by depth.
 */
package com.valletra.lucene.search.facet;

import com.valletra.lucene.search.facet.FacetResultItemQueue.QueueOrder;
import com.valletra.model.CodeItem;
import com.valletra.result.FacetResultItem;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.lucene.index.IndexReader;

public abstract class TermFacetHandler implements FacetHandler {
	protected TermFacetCounter facetCounter;
	protected HashMap<String, CodeItem> codeMap;
	protected String defaultText;
	protected String rootKey;
	protected Integer rootLevel;
	protected QueueOrder order;
	/**
	 * Subclasses may overwrite this in their constructors.
	 */
	protected String pathSplit = "/"; // 路径分割字符，代码表按路径的最后一段查找

	public static final QueueOrder DEFAULT_ORDER = QueueOrder.Term;

	public TermFacetHandler(String field) {
		this(field, null);
	}

	public TermFacetHandler(String field, QueueOrder order) {
		this.facetCounter = new TermFacetCounter(field);
		if (order == null) {
			this.order = DEFAULT_ORDER;
		} else {
			this.order = order;
		}
	}

	public String getField() {
		return facetCounter.getFacetField();
	}

	public void collect(int doc) {
		facetCounter.collect(doc);
	}

	public void setNextReader(IndexReader reader) throws IOException {
		facetCounter.setIndexReader(reader);
	}

	protected FacetResultItem createOneResultItem(String value, Integer count) {
		return createOneResultItem(value, null, count);
	}

	protected FacetResultItem createOneResultItem(String value, String text, Integer count) {
		// Without a code table, the text stays as given, possibly null, and no order is set.
		if (codeMap == null) {
			return new FacetResultItem(value, count, text);
		}

		String key = value;
		// Example: "01/0203" with "/" looks up "0203".
		if (value.contains(pathSplit)) {
			key = value.substring(value.lastIndexOf(pathSplit) + pathSplit.length());
		}
		CodeItem item = codeMap.get(key);
		// Explicit text wins; otherwise the code text is used, or defaultText when the code or its
		// text is missing.
		if (text == null) {
			if (item == null || item.getText() == null) {
				text = defaultText;
			} else {
				text = item.getText();
			}
		}

		Integer order = null;
		if (item != null) {
			order = item.getOrder();
		}
		return new FacetResultItem(value, count, text, order);
	}

	protected List<FacetResultItem> findChildrenByRootKey(List<FacetResultItem> nodes) {
		if (rootKey == null) {
			return nodes;
		}

		// Each level is scanned for the key before descending depth-first. The children of the
		// first match are returned, and null is returned when nothing matches.
		for (FacetResultItem node : nodes) {
			if (rootKey.equals(node.getValue()))
				return node.getChildren();
		}
		for (FacetResultItem node : nodes) {
			if (node.getChildren() != null) {
				List<FacetResultItem> found = findChildrenByRootKey(node.getChildren());
				if (found != null)
					return found;
			}
		}

		return null;
	}

	protected List<FacetResultItem> findChildrenByRootLevel(List<FacetResultItem> nodes, int currentLevel) {
		if (rootLevel == null) {
			return nodes;
		} else if (currentLevel > rootLevel) {
			return null;
		}

		List<FacetResultItem> result = new ArrayList<FacetResultItem>();
		for (FacetResultItem node : nodes) {
			if (node.getChildren() != null) {
				// Example: starting at currentLevel 0 with rootLevel 1 recurses one level down and
				// gathers the children there, meaning the grandchildren of the given nodes. An
				// empty gathering returns null.
				if (currentLevel == rootLevel) {
					result.addAll(node.getChildren());
				} else {
					List<FacetResultItem> children = findChildrenByRootLevel(node.getChildren(), currentLevel + 1);
					if (children != null)
						result.addAll(children);
				}
			}
		}
		return result.size() > 0 ? result : null;
	}

	public void setCodeMap(HashMap<String, CodeItem> codeMap) {
		this.codeMap = codeMap;
	}

	public void setRootKey(String rootKey) {
		this.rootKey = rootKey;
	}

	public void setRootLevel(Integer rootLevel) {
		this.rootLevel = rootLevel;
	}

	public void setDefaultText(String defaultText) {
		this.defaultText = defaultText;
	}

	/**
	 * Unlike the constructor, no default replaces a null order here.
	 */
	public void setOrder(QueueOrder order) {
		this.order = order;
	}
}
