/*
 * Plain record for one synonym word that belongs to a synonym source through sourceID. Several
 * targets can share one sourceID. Both ids are Integer and stay null until set.
 */
package com.valletra.background.model;

import java.io.Serializable;

public class SynonymTargetModel implements Serializable{
	
	/**
	 * targetID
	 */
    private Integer targetID;
    
    /**
     * 所属同义词来源的sourceID
     */
    private Integer sourceID;
    
    /**
     * 同义词
     */
    private String target;

	public Integer getTargetID() {
		return targetID;
	}

	public void setTargetID(Integer targetID) {
		this.targetID = targetID;
	}

	public Integer getSourceID() {
		return sourceID;
	}

	/**
	 * This links the target to the source whose synonyms it lists.
	 */
	public void setSourceID(Integer sourceID) {
		this.sourceID = sourceID;
	}

	public String getTarget() {
		return target;
	}

	public void setTarget(String target) {
		this.target = target;
	}
}
