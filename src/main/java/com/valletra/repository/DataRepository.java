/*
 * Source-side data access for indexing: document counts, paged and full loads, single and id-list
 * lookups, the ids to delete, update or add, and table synchronisation.
 */
package com.valletra.repository;

import com.valletra.model.DataModel;
import com.valletra.model.PageModel;

import java.util.List;

public interface DataRepository {

    public int getAllDocumentsCount();

    public int getAddingDocumentsCount();

    public List<DataModel>  getDocuments(PageModel page);

    public List<DataModel> getAllDocuments();

    public DataModel getDocument(String id);

    public void synchronizeTable();

    public List<DataModel> getPageDocuments(List<String> ids);

    public List<String> getDeletingIDs();

    public List<String> getUpdatingIDs();

    public List<String> getAddingIDs();

}
