/*
 * Lucene deletion policy wrapper that hands the wrapped policy commit wrappers whose delete() does
 * nothing while that version is reserved or saved. After each onInit or onCommit it records the
 * commits that survived, keyed by version, and the newest commit. Reservations hold a commit until
 * a deadline; saves hold it until a matching number of releases. Both maps are checked lazily
 * inside delete(), so protection only applies at the moment the wrapped policy tries to delete.
 */
package com.valletra.lucene.index;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.lucene.index.IndexCommit;
import org.apache.lucene.index.IndexDeletionPolicy;
import org.apache.lucene.store.Directory;

/**
 * 索引删除策略的包装类。
 * 记录最新的提交点和按版本号的全部现存提交点；索引复制时可以预留一个提交点一段时间（从索引复制期间），
 * 或者保存一个提交点（直到释放），在此期间被包装的策略对它的删除不生效。
 */
public class IndexDeletionPolicyWrapper implements IndexDeletionPolicy {

    //被包装的删除策略
    private final IndexDeletionPolicy deletionPolicy;

    //最新的提交点
    private volatile IndexCommit latestCommit;

    //版本号对应的现存提交点
    private volatile Map<Long, IndexCommit> commits = new HashMap<Long, IndexCommit>();

    //预留的提交点：版本号 -> 预留截止时间(毫秒)
    private final Map<Long, Long> reserves = new ConcurrentHashMap<Long, Long>();

    //保存的提交点：版本号 -> 保存次数
    private final Map<Long, Integer> savedCommits = new ConcurrentHashMap<Long, Integer>();

    public IndexDeletionPolicyWrapper(IndexDeletionPolicy deletionPolicy) {
        this.deletionPolicy = deletionPolicy;
    }

    /**
     * The wrapped policy decides first, and only then are the survivors recorded, so the map
     * reflects its deletions minus the kept versions.
     */
    public void onInit(List<? extends IndexCommit> list) throws IOException {
        List<IndexCommitWrapper> wrappers = wrap(list);
        deletionPolicy.onInit(wrappers);
        updateCommits(wrappers);
    }

    public void onCommit(List<? extends IndexCommit> list) throws IOException {
        List<IndexCommitWrapper> wrappers = wrap(list);
        deletionPolicy.onCommit(wrappers);
        updateCommits(wrappers);
    }

    /**
     * Each wrapper forwards reads to the original commit and only intercepts delete().
     */
    private List<IndexCommitWrapper> wrap(List<? extends IndexCommit> list) {
        List<IndexCommitWrapper> wrappers = new ArrayList<IndexCommitWrapper>(list.size());
        for (IndexCommit commit : list) {
            wrappers.add(new IndexCommitWrapper(commit));
        }
        return wrappers;
    }

    //记录删除策略执行后仍然保留的提交点
    private void updateCommits(List<IndexCommitWrapper> wrappers) {
        // A new map is built and swapped in whole, so readers of the volatile field never see a
        // half-updated map.
        Map<Long, IndexCommit> map = new HashMap<Long, IndexCommit>();
        for (IndexCommitWrapper wrapper : wrappers) {
            // A kept commit whose delete() was skipped is still undeleted, so it stays reachable
            // through getCommitPoint.
            if (!wrapper.isDeleted())
                map.put(wrapper.getVersion(), wrapper.delegate);
        }
        commits = map;
        // Lucene passes commits oldest first, so the last entry is the newest; an empty list keeps
        // the previous latest commit.
        if (!wrappers.isEmpty())
            latestCommit = wrappers.get(wrappers.size() - 1).delegate;
    }

    /**
     * 预留提交点一段时间，期间不会被删除
     *
     * @param version 提交点的版本号
     * @param reserveTime 预留的时长(毫秒)
     */
    public void setReserveDuration(long version, long reserveTime) {
        // The deadline is absolute, for example now=1000 with reserveTime=500 gives 1500.
        long until = System.currentTimeMillis() + reserveTime;
        synchronized (reserves) {
            Long previous = reserves.get(version);
            // Only a later deadline replaces the stored one: after 1500, a call at 1100 with 200
            // gives 1300 and is ignored.
            if (previous == null || previous < until)
                reserves.put(version, until);
        }
    }

    /**
     * 保存提交点，直到releaseCommitPoint释放之前不会被删除
     */
    public synchronized void saveCommitPoint(long version) {
        // Saves are counted, so two saves need two releases before the commit can be deleted.
        Integer count = savedCommits.get(version);
        savedCommits.put(version, count == null ? 1 : count + 1);
    }

    /**
     * 释放saveCommitPoint保存的提交点
     */
    public synchronized void releaseCommitPoint(long version) {
        // Releasing a version that was never saved is a no-op.
        Integer count = savedCommits.get(version);
        if (count == null)
            return;
        if (count <= 1)
            savedCommits.remove(version);
        else
            savedCommits.put(version, count - 1);
    }

    /**
     * 返回最新的提交点，索引尚无提交时为null
     */
    public IndexCommit getLatestCommit() {
        // Set by the last onInit or onCommit that had commits.
        return latestCommit;
    }

    /**
     * 返回指定版本号的现存提交点，不存在时为null
     */
    public IndexCommit getCommitPoint(long version) {
        return commits.get(version);
    }

    /**
     * 返回现存的全部提交点（版本号 -> 提交点）
     */
    public Map<Long, IndexCommit> getCommits() {
        // The view wraps the current snapshot; a later commit swaps in a new map, and the view
        // keeps showing the old one.
        return Collections.unmodifiableMap(commits);
    }

    //判断提交点是否处于预留或保存中
    private boolean isKept(long version) {
        // A save wins over an expired reservation.
        if (savedCommits.containsKey(version))
            return true;
        Long until = reserves.get(version);
        if (until == null)
            return false;
        if (until > System.currentTimeMillis())
            return true;
        // Expired reservations are removed only when checked here, so they can linger in the map
        // until the next delete attempt for that version.
        reserves.remove(version);
        return false;
    }

    /**
     * 提交点的包装类，预留或保存中的提交点忽略删除
     */
    private class IndexCommitWrapper extends IndexCommit {
        /**
         * The wrapped commit; updateCommits stores this object rather than the wrapper.
         */
        private final IndexCommit delegate;

        IndexCommitWrapper(IndexCommit delegate) {
            this.delegate = delegate;
        }

        public String getSegmentsFileName() {
            return delegate.getSegmentsFileName();
        }

        public Collection<String> getFileNames() throws IOException {
            return delegate.getFileNames();
        }

        public Directory getDirectory() {
            return delegate.getDirectory();
        }

        /**
         * Skipping the call leaves the underlying commit's files in place for this round; the
         * wrapped policy may try again on a later commit.
         */
        public void delete() {
            if (!isKept(delegate.getVersion()))
                delegate.delete();
        }

        public boolean isDeleted() {
            return delegate.isDeleted();
        }

        public int getSegmentCount() {
            return delegate.getSegmentCount();
        }

        public long getVersion() {
            return delegate.getVersion();
        }

        public long getGeneration() {
            return delegate.getGeneration();
        }

        public long getTimestamp() throws IOException {
            return delegate.getTimestamp();
        }

        public Map<String, String> getUserData() throws IOException {
            return delegate.getUserData();
        }
    }
}
