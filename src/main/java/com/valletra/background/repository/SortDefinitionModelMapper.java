/*
 * Declares the persistence operations for sort definitions: list all, a filtered search with a
 * total count, insert, lookups by condition string, id, or library and doc type, activation
 * toggling, and delete.
 */
package com.valletra.background.repository;

import com.valletra.background.model.SortDefinitionModel;

import java.util.HashMap;
import java.util.List;

public interface SortDefinitionModelMapper {

	List<SortDefinitionModel> getAllSortDefinition();

	List<SortDefinitionModel> searchSortDefinition(HashMap searchParams);

	void addSortDefinition(SortDefinitionModel sdModel);

	/**
	 * Returns a single model rather than a list, so at most one definition is expected per
	 * condition string.
	 */
	SortDefinitionModel findSortDefinitionByConditionString(String conditionString);

	SortDefinitionModel findSortDefinitionByID(Integer sortID);

	Integer getSearchSortDefinitionTotal(SortDefinitionModel example);

	void changeSortDefinitionActive(SortDefinitionModel sdModel);

	void delSortDefinitionByID(Integer sortID);

	/**
	 * The filter values travel inside the passed model instead of separate parameters.
	 */
	List<SortDefinitionModel> findSortDefinitionByLibAndDocType(SortDefinitionModel sdModel);

}
