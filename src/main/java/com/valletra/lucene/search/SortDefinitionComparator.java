package com.valletra.lucene.search;

import com.valletra.additions.sortdefinition.SortDefinitionItem;

import java.io.IOException;

import org.apache.lucene.index.IndexReader;
import org.apache.lucene.search.FieldComparator;

/**
 * 自定义排序比较器类
 */
public class SortDefinitionComparator extends FieldComparator<String> {
	
	  /**
	   * Order per slot; null means the document has no entry in the sort definition.
	   */
	  private final Integer[] ords;
	  
	  /** Slot in the hits gathered so far with the
	   *  "weakest" (smallest) ord value; this is what we
	   *  compare all docs to. */
	  private int bottomSlot = -1;
	  
	  /** Ord for the "weakest" (smallest) value seen so far. */
	  private Integer bottomOrd;
	  
	  /** docbase of current reader we are on. */
	  private int docBase;
	  
	  /** Sort definition providing the order of each document. */
	  private SortDefinitionItem  sortDefinition;
	  
	  
	  /**
	   * numHits sizes the slot array; orders are looked up by top-level document number.
	   */
	  public SortDefinitionComparator(int numHits, SortDefinitionItem sortDefinition) {
	    ords = new Integer[numHits];   
	    this.sortDefinition = sortDefinition;
	  }

	/**
	 * Null orders sort after every defined order; defined orders compare ascending.
	 */
	public int compare(int slot1, int slot2) {
	    // Cannot return ords[slot1] - ords[slot2] because that
	    // could overflow in corner cases:
	    final Integer ord1 = ords[slot1];
	    final Integer ord2 = ords[slot2];
	    
	    if (ord1 == null) {
	      if (ord2 == null) {
	        return 0;
	      }
	      return 1;
	    }
	    if (ord2 == null) {
	      return -1;
	    }
	    return ord1.compareTo(ord2);
	  }

	  @Override
	  public int compareBottom(int doc) {
	    assert bottomSlot != -1;
	    final int realDoc=doc+docBase;
	    // getOrders is keyed by top-level doc ID, so the segment-relative doc is offset by
	    // docBase.
	    Integer order=this.sortDefinition.getOrders().get(realDoc);
	    
	   
		    if (bottomOrd == null) {
		      if (order == null) {
		        return 0;
		      }
		      return 1;
		    }
		    if (order == null) {
		      return -1;
		    }
		    
		    return bottomOrd.compareTo(order);
	  }

	  @Override
	  public void copy(int slot, int doc) {
		  ords[slot] = this.sortDefinition.getOrders().get(this.docBase + doc);
	  }

	  @Override
	  public void setNextReader(IndexReader reader, int docBase) throws IOException {
		// docBase must be updated before any copy or compareBottom on the new segment.
		this.docBase = docBase;
		
	    if (bottomSlot != -1) {
	      setBottom(bottomSlot);
	    }
	  }

	  @Override
	  public void setBottom(final int bottom) {
		bottomSlot = bottom; 
	    bottomOrd = ords[bottomSlot];
	  }


	@Override
	public String value(int slot) {
		// documents without a defined order have no value
		return ords[slot] == null ? null : ords[slot].toString();
	}

	public int compareValues(String val1, String val2) {
	    // as in compare: numeric order, documents without a defined order last
	    if (val1 == null) {
	        if (val2 == null) {
	          return 0;
	        }
	        return 1;
	      } else if (val2 == null) {
	        return -1;
	      } else {
	        return Integer.valueOf(val1).compareTo(Integer.valueOf(val2));
	      }    
	  }
}
