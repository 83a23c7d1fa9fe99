/*
 * Holds one bucket of a range facet: optional start and end bounds, each inclusive or exclusive, a
 * display string and a running count that plusIfInRange raises only for values inside the bounds.
 */
package com.valletra.lucene.search.facet;

public class FacetRange<T extends Comparable<T>> {

    private String rangeString;
    private T start;
    private T end;
    private boolean inclusionStart;
    private boolean inclusionEnd;
    private int count;

    public static enum FacetDataType {
        String, Integer, Long, Double, Float, Date
    }

    public int getCount() {
        return count;
    }

    public boolean plusIfInRange(T value) {
        return plusIfInRange(value, 1);
    }

    public boolean plusIfInRange(T value, int count) {
        boolean inRange = false;
        // A null value is never counted, whatever the bounds.
        if (value != null) {
            if (start != null) {
                // With inclusionStart, start <= value passes; otherwise only start < value does,
                // so start 10 accepts value 10 only when inclusionStart is true.
                inRange = (inclusionStart && start.compareTo(value) <= 0) || start.compareTo(value) < 0;
            } else
                inRange = true;
            if (inRange) {
                // A null end leaves it open above; start 10 exclusive with end 20 inclusive
                // accepts 20 but not 10.
                if (end != null) {
                    inRange = (inclusionEnd && end.compareTo(value) >= 0) || end.compareTo(value) > 0;
                }
            }
        }
        if (inRange) {
            plus(count);
        }
        return inRange;
    }

    public void plus() {
        plus(1);
    }

    /**
     * Adds the given amount as is, so zero or negative amounts also change the count.
     */
    public void plus(int count) {
        this.count += count;
    }

    public String getRangeString() {
        return rangeString;
    }

    public void setRangeString(String rangeString) {
        this.rangeString = rangeString;
    }

    public T getStart() {
        return start;
    }

    public void setStart(T start) {
        this.start = start;
    }

    public T getEnd() {
        return end;
    }

    public void setEnd(T end) {
        this.end = end;
    }

    public boolean isInclusionStart() {
        return inclusionStart;
    }

    public void setInclusionStart(boolean inclusionStart) {
        this.inclusionStart = inclusionStart;
    }

    public boolean isInclusionEnd() {
        return inclusionEnd;
    }

    public void setInclusionEnd(boolean inclusionEnd) {
        this.inclusionEnd = inclusionEnd;
    }
}
