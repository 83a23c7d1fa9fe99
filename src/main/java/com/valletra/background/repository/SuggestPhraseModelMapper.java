/*
 * Declares lookup, insert, delete, update, filtered search and count operations for suggest phrase
 * records, which are identified by an Integer phrase ID.
 */
package com.valletra.background.repository;

import com.valletra.background.model.SuggestPhraseModel;

import java.util.HashMap;
import java.util.List;

/**
 * 搜索词mapper
 * */
public interface SuggestPhraseModelMapper {
	
	SuggestPhraseModel findSuggestPhraseById(Integer phraseID);

	void addSuggestPhrase(SuggestPhraseModel spModel);

	void delSuggestPhraseById(Integer phraseID);

	void updateSuggestPhrase(SuggestPhraseModel suggestPhraseModel);

	List<SuggestPhraseModel> searchSuggestPhrase(HashMap searchParams);

	/**
	 * The count takes a model as its filter, not the HashMap that searchSuggestPhrase takes.
	 */
	int getSearchSuggestPhraseTotal(SuggestPhraseModel suggestPhraseModel);

}
