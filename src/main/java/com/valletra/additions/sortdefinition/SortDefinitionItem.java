/*
 * Holds sort settings as two integer-keyed maps, a list of integer IDs and an activation flag,
 * read and written only through getters and setters. Setters keep the passed reference, and
 * getters return the live collection, so changes made through either side alter this object.
 */
package com.valletra.additions.sortdefinition;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/*
* 用于在缓存中保存的排序设置对象
*/
public class SortDefinitionItem {
    Map<Integer, Integer> orders;
    Map<Integer, String> docIDs;
    List<Integer> forbiddenDocIds;
    /**
     * Boxed Boolean that stays null until setActived runs, so unboxing it earlier throws
     * NullPointerException.
     */
    Boolean actived;

    /**
     * Starting with empty collections lets callers fill them without null checks.
     */
    public SortDefinitionItem(){
        orders = new HashMap<Integer, Integer>();
        docIDs = new HashMap<Integer, String>();
        forbiddenDocIds = new ArrayList<Integer>();
    }

    public Map<Integer, Integer> getOrders() {
        return orders;
    }

    public void setOrders(Map<Integer, Integer> orders) {
        this.orders = orders;
    }

    public Map<Integer, String> getDocIDs() {
        return docIDs;
    }

    public void setDocIDs(Map<Integer, String> docIDs) {
        this.docIDs = docIDs;
    }

    public List<Integer> getForbiddenDocIds() {
        return forbiddenDocIds;
    }

    public void setForbiddenDocIds(List<Integer> forbiddenDocIds) {
        this.forbiddenDocIds = forbiddenDocIds;
    }

    public Boolean getActived() {
        return actived;
    }

    public void setActived(Boolean actived) {
        this.actived = actived;
    }
}
