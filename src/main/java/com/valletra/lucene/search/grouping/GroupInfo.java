/*
 * Holds the settings for grouping search results: a grouping field name, an array of CodeItem
 * entries and a boolean flag. Either the full constructor fills all three at once, or the empty
 * constructor is used and the setters fill them afterwards.
 */
package com.valletra.lucene.search.grouping;

import com.valletra.model.CodeItem;

public class GroupInfo {

    private String groupingFieldName;

    /**
     * The constructor and setter store the caller's array itself, and the getter returns that same
     * reference, so later changes to the array show through this object.
     */
    private CodeItem[] groupingFields;

    private boolean groupIsOneToMay;

    /**
     * Leaves the name and array null and the flag false until the setters run.
     */
    public GroupInfo() {
    }

    public GroupInfo(String groupingFieldName, CodeItem[] groupingFields, boolean groupIsOneToMay) {
        this.groupingFieldName = groupingFieldName;
        this.groupingFields = groupingFields;
        this.groupIsOneToMay = groupIsOneToMay;
    }

    public String getGroupingFieldName() {
        return groupingFieldName;
    }

    public void setGroupingFieldName(String groupingFieldName) {
        this.groupingFieldName = groupingFieldName;
    }

    public CodeItem[] getGroupingFields() {
        return groupingFields;
    }

    public void setGroupingFields(CodeItem[] groupingFields) {
        this.groupingFields = groupingFields;
    }

    public boolean getGroupIsOneToMay() {
        return groupIsOneToMay;
    }

    public void setGroupIsOneToMay(boolean groupIsOneToMay) {
        this.groupIsOneToMay = groupIsOneToMay;
    }
}
