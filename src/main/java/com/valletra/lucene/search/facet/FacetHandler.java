/*
 * One facet field's counter: FacetCollector hands it each segment reader through setNextReader,
 * then gathers its items from getResult under the name that getField returns.
 */
package com.valletra.lucene.search.facet;

import com.valletra.model.CodeItem;
import com.valletra.result.FacetResultItem;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;

import org.apache.lucene.index.IndexReader;

public interface FacetHandler {

    public String getField();

    public List<FacetResultItem> getResult();

    public void setOrder(FacetResultItemQueue.QueueOrder order);

    public void setCodeMap(HashMap<String, CodeItem> codeMap);

    public void setNextReader(IndexReader indexReader) throws IOException;
}
