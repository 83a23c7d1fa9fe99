/*
 * Deletion policy that deletes every commit except the newest, both when the index opens and on
 * each commit. Wrapped by IndexDeletionPolicyWrapper, its delete calls can be skipped for reserved
 * or saved versions.
 */
package com.valletra.lucene.index;

import java.util.List;

import org.apache.lucene.index.IndexCommit;
import org.apache.lucene.index.IndexDeletionPolicy;

/**
 * 默认的索引删除策略：只保留最后一个提交点，其它提交点全部删除。
 * 被IndexDeletionPolicyWrapper包装时，预留或保存中的提交点不会被真正删除。
 */
public class KSearchDeletionPolicy implements IndexDeletionPolicy {

    /**
     * 打开索引时，只保留最后一个提交点
     */
    public void onInit(List<? extends IndexCommit> commits) {
        // Opening the index uses the same rule as a commit.
        onCommit(commits);
    }

    /**
     * 提交时，删除最后一个以外的提交点
     */
    public void onCommit(List<? extends IndexCommit> commits) {
        int size = commits.size();
        // With 3 commits, indexes 0 and 1 are deleted; with 0 or 1 commits the loop does nothing.
        for (int i = 0; i < size - 1; i++) {
            commits.get(i).delete();
        }
    }
}
