/*
 * Hands Lucene's sorting a comparator source that carries one SortDefinitionItem, so each sort on
 * a custom definition creates comparators built from that same item.
 */
package com.valletra.lucene.search;

import com.valletra.additions.sortdefinition.SortDefinitionItem;

import java.io.IOException;

import org.apache.lucene.search.FieldComparator;
import org.apache.lucene.search.FieldComparatorSource;

/**
 * 自定义排序对应的比较器源类
 */
public class SortDefinitionComparatorSource extends FieldComparatorSource {
	private final SortDefinitionItem sortDefinitionItem;
	
	public SortDefinitionComparatorSource(SortDefinitionItem sortDefinitionItem){
		this.sortDefinitionItem = sortDefinitionItem;
	}

	@Override
	public FieldComparator newComparator(String fieldname, int numHits,
			int sortPos, boolean reversed) throws IOException {
		// Only numHits and the stored item reach the comparator; fieldname, sortPos and reversed
		// are not passed on.
		return new SortDefinitionComparator(numHits, this.sortDefinitionItem);
	}
	
	public SortDefinitionItem getSortDefinitionItem(){
		return this.sortDefinitionItem;
	}
	
	

}
