/*
 * Declares a single insert operation for search log records.
 */
package com.valletra.background.repository;

import com.valletra.background.model.SearchLogModel;

public interface SearchLogMapper {

	void addSearchLog(SearchLogModel searchLogModel);

}
