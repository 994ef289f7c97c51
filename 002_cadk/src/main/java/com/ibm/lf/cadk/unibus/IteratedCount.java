/*
 * Tracks one open array during deserialization: the bytes left of its declared length, plus two
 * flags recording whether iteration has moved past the start and whether an alignment has already
 * been charged to it. Neither flag is ever cleared once set.
 */
package com.ibm.lf.cadk.unibus;

final class IteratedCount{

	private int count;
	private int start_count;
	private boolean alreadyIterated;
	private boolean calledalign;
	
	
	public IteratedCount(int newCount){
		this.count = newCount;
		//used to check and see if we've called next more than once in a row
		this.start_count =newCount;
		this.alreadyIterated = false;
		this.calledalign = false;
	}
	
	public void setAlreadyIterated(){
		// Set only once count has moved from its starting value, so a check made before any
		// element is read leaves it false.
		if (this.start_count != this.count){
			this.alreadyIterated = true;
		}
	}
	public void setCalledAlign(){
		this.calledalign = true;
	}
	
	public void decrementCount(int decrement){
		// May go below zero; callers test for count > 0.
		this.count -= decrement;
	}
	
	public int getCount(){
		return this.count;
	}
	public boolean isAlreadyIterated(){
		return this.alreadyIterated;
	}
	public boolean calledAlign(){
		return this.calledalign;
	}
	
}
