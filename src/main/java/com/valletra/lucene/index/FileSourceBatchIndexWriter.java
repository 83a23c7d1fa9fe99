/*
 * Batch index writer that passes the index to the base class and keeps a file-system root, given
 * at construction, as its source location.
 */
package com.valletra.lucene.index;

import java.io.File;

public class FileSourceBatchIndexWriter extends AbstractBatchIndexWriter {
    private final File executeRoot;

    public FileSourceBatchIndexWriter(Index index, File path) {
        super(index);
        executeRoot = path;
    }

    @Override
    protected void toIndex() {
    }

    public ReturnStatus addDoc(String docID) {
        return ReturnStatus.Failed;
    }
}
