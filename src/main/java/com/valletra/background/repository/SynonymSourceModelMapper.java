/*
 * Declares the persistence operations for synonym source records: insert, lookup by id or source
 * text, update, delete, activation toggling, list all, and a filtered search with its count.
 */
package com.valletra.background.repository;

import com.valletra.background.model.SynonymSourceModel;

import java.util.HashMap;
import java.util.List;

public interface SynonymSourceModelMapper {

	SynonymSourceModel findSynonymSourceById(Integer sourceID);
	
	void addSynonymSource(SynonymSourceModel ssModel);

	void deleteSynonymSourceById(Integer sourceID);

	List<SynonymSourceModel> findSynonymSourceBySource(String source);

	void modSynonymSource(SynonymSourceModel ssModel);
	
	List<SynonymSourceModel> getAllSynonym();

	List<SynonymSourceModel> searchSynonym(HashMap searchParams);

    /**
     * Takes the same HashMap criteria as searchSynonym, so the count matches that search.
     */
    Integer getSearchSynonymCount(HashMap searchParams);

	void changeSynonymSourceActive(SynonymSourceModel ssModel);
	
}
