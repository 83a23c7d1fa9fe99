/*
 * Declares storage for synonym targets, which are listed and deleted in bulk by their source id,
 * or fetched, updated and deleted singly by their own id.
 */
package com.valletra.background.repository;

import com.valletra.background.model.SynonymTargetModel;

import java.util.List;

public interface SynonymTargetModelMapper {

	List<SynonymTargetModel> findSynonymTargetBySourceID(Integer sourceID);

	void addSynonymTarget(SynonymTargetModel stModel);

	void deleteSynonymTargetBySourceID(Integer sourceID);

	void modSynonymTarget(SynonymTargetModel sourceTarget);

	SynonymTargetModel findSynonymTargetByID(Integer targetID);

	void deleteSynonymTargetByID(Integer targetID);

	Integer getSearchSynonymTargetTotal(SynonymTargetModel example);
	
}
