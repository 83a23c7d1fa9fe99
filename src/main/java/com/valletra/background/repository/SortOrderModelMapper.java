/*
 * Declares storage for sort order entries, which are keyed by sort id and document id and carry
 * order numbers that can be read, shifted in bulk and rewritten.
 */
package com.valletra.background.repository;

import com.valletra.background.model.SortOrderModel;

import java.util.HashMap;
import java.util.List;

public interface SortOrderModelMapper {

	List<SortOrderModel> findSortOrderBySortID(Integer sortID);
		
	List<SortOrderModel> searchSortOrder();

	void addSortOrder(SortOrderModel SoModel);
	
	void modSortOrder(SortOrderModel SoModel);

	SortOrderModel findSortOrderByID(Integer orderID); 

	SortOrderModel findSortOrderByDocID(HashMap searchParams);

	/**
	 * Returns a whole model carrying the highest order number for the sort id, not a bare number.
	 */
	SortOrderModel findMaxOrderNum(Integer sortID);

	void modIndexDocIDByDocID(String docID);

	List<SortOrderModel> getAllSortOrder();
	
	void modIndexDocIDByID(SortOrderModel SoModel);

	/**
	 * Bulk order-number changes take a HashMap whose keys the mapping defines.
	 */
	void modOrderNumsBySortID(HashMap searchParams);

	void delSortOrderBySortID(Integer sortID);


}
