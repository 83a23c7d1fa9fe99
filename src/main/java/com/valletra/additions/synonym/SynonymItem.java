/*
 * Holds a list of target strings plus ignoreSource and actived flags, with getters and setters
 * that share references rather than copying.
 */
package com.valletra.additions.synonym;

import java.util.ArrayList;
import java.util.List;

/*
 * 用于在缓存中保存的同义词对象
 */
public class SynonymItem {
    private List<String> targets;
    private boolean ignoreSource;
    private boolean actived;

    public SynonymItem(){
        targets = new ArrayList<String>();
    }

    /**
     * Stores the given list itself, possibly null, whereas the no-argument constructor creates an
     * empty list; actived starts false either way.
     */
    public SynonymItem(List<String> targets, boolean ignoreSource) {
        this.targets = targets;
        this.ignoreSource = ignoreSource;
    }

    public List<String> getTargets() {
        return targets;
    }

    public void setTargets(List<String> targets) {
        this.targets = targets;
    }

    public boolean isIgnoreSource() {
        return ignoreSource;
    }

    public void setIgnoreSource(boolean ignoreSource) {
        this.ignoreSource = ignoreSource;
    }

    /**
     * Autoboxes the primitive field, so this never returns null.
     */
    public Boolean getActived() {
        return actived;
    }

    public void setActived(boolean actived) {
        this.actived = actived;
    }
}
