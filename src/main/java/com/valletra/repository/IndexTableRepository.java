/*
 * Operations on a synchronisation table for documents: creating it, inserting, updating, deleting
 * and counting, each taking a DataModel.
 */
package com.valletra.repository;

import com.valletra.model.DataModel;

public interface IndexTableRepository {
    public void createSynchronizeTable(DataModel doc);
    public void insertDoc(DataModel doc);
    public void updateDoc(DataModel doc);
    public void deleteDoc(DataModel doc);
    public void deleteAll(DataModel doc);
    public int getCount(DataModel doc);
}
