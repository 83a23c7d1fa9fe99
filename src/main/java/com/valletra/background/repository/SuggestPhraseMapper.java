/*
 * Adds no methods of its own; every operation comes from DataRepository.
 */
package com.valletra.background.repository;

import com.valletra.repository.DataRepository;

public interface SuggestPhraseMapper extends DataRepository {

	
}
