/*
 * Builds a per-reader document set from a SortDefinitionItem: in forbidden mode it marks the
 * documents of the item's forbidden keys, otherwise it marks the documents of the ordered keys
 * that are not forbidden. Each key is mapped through getDocIDs to a value of the "id" field, and
 * the first document holding that term is set.
 */
package com.valletra.lucene.search;

import com.valletra.additions.sortdefinition.SortDefinitionItem;

import java.io.IOException;
import java.util.Map;

import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.Term;
import org.apache.lucene.index.TermDocs;
import org.apache.lucene.search.DocIdSet;
import org.apache.lucene.search.Filter;
import org.apache.lucene.util.FixedBitSet;

/**
 * 自定义排序过滤器类
 */
public class SortDefinitionFilter extends Filter {
	private SortDefinitionItem sortDefinitionItem;
	private boolean isForbidden;
	
	public SortDefinitionFilter(SortDefinitionItem sortDefinitionItem,boolean isForbidden){
		this.sortDefinitionItem = sortDefinitionItem;
		this.isForbidden = isForbidden;
	}
	
	/* (non-Javadoc)
	 * @see org.apache.lucene.search.Filter#getDocIdSet(org.apache.lucene.index.IndexReader)
	 */
	@Override
	public DocIdSet getDocIdSet(IndexReader reader) throws IOException {
		if(this.sortDefinitionItem==null){
			return DocIdSet.EMPTY_DOCIDSET;
		}else{
			// The orders check applies in both modes, so an item with no orders yields an empty
			// set even when forbidden keys exist.
			if((isForbidden&&this.sortDefinitionItem.getForbiddenDocIds().size()==0)
					||this.sortDefinitionItem.getOrders().size()==0){
				return DocIdSet.EMPTY_DOCIDSET;
			}else{
				// Sized to maxDoc so any document number the reader returns fits.
				FixedBitSet result = new FixedBitSet(reader.maxDoc());
				TermDocs termDocs = reader.termDocs();
				try {
					Term term = new Term("id");
					// One-slot buffers: read fills at most one posting, so only the first document
					// carrying an id term is marked.
					int[] docs = new int[1];
					int[] freqs = new int[1];
					if(isForbidden){
						for (Integer doc : this.sortDefinitionItem.getForbiddenDocIds()) {
							Term t = term.createTerm(this.sortDefinitionItem.getDocIDs().get(doc));
							termDocs.seek(t); 
							int cnrs = termDocs.read(docs, freqs);
							if (cnrs != 0)
								result.set(docs[0]); 
						}
						    
					}else{
						for(Map.Entry<Integer, Integer> entry:this.sortDefinitionItem.getOrders().entrySet()){
							// Example: orders keys {3, 5} with forbidden {5} looks up only key 3
							// and sets that one document's bit.
							if(!this.sortDefinitionItem.getForbiddenDocIds().contains(entry.getKey())){
								Term t = term.createTerm(this.sortDefinitionItem.getDocIDs().get(entry.getKey()));
								termDocs.seek(t); 
								int cnrs = termDocs.read(docs, freqs);
								if (cnrs != 0)
								result.set(docs[0]);
							}
						}
							
					}
				} finally {      
				// Closed in finally so the term enumeration is released even if a lookup throws.
				termDocs.close();
			    }
				return result;
			}		 		
		  }
	}

}
