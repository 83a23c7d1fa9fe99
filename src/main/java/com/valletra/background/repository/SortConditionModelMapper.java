/*
 * Declares storage for sort conditions, which are listed, added or deleted in bulk by their owning
 * sort id, or fetched singly by their own id.
 */
package com.valletra.background.repository;

import com.valletra.background.model.SortConditionModel;

import java.util.List;

public interface SortConditionModelMapper {

	List<SortConditionModel> findSortConditionBySortID(Integer sortID);
	
	SortConditionModel findSortConditionByID(Integer sortConditionID);

	void addSortCondition(SortConditionModel scModel);

	void delSortConditionBySortID(Integer sortID);

}
