/*
 * Wraps another collection and passes every Collection call straight to it, while add-type calls
 * stamp lastAdd and remove-type calls stamp lastRemove with the current wall-clock milliseconds.
 * lastModified reports the later of the two, and untouched resets both to zero.
 */
package com.zentatec.utils;

import java.util.Collection;
import java.util.Iterator;
import java.util.logging.Logger;

/** 
 ** A Collection wrapper that keeps track of when anything was added or removed.
 **/
public class TimestampedCollection implements Collection {

	private static Logger	logger	= Logger.getLogger("com.zentatec.utils.TimestampedCollection");

    private Collection wrappedCollection;


	public TimestampedCollection(Collection wrappedCollection) {
		this.wrappedCollection = wrappedCollection;
	}

	public Collection getWrappedCollection() {
		return this.wrappedCollection;
	}

	/**
	 * Zero means no change recorded since construction or the last untouched() call.
	 */
	private long lastAdd;
    private long lastRemove;

	public long lastAdd() {
		return lastAdd;
	}
	public long lastRemove() {
		return lastRemove;
	}
	/**
	 * For example, lastAdd 1000 and lastRemove 1500 give 1500; if both are zero, the result is 0.
	 */
	public long lastModified() {
		return lastAdd > lastRemove ? lastAdd : lastRemove;
	}

	public void untouched() {
		lastAdd = lastRemove = 0;
	}

	/**
	 * The stamp only moves forward: if the clock reads earlier than the stored value, the stored
	 * value is kept.
	 */
	public void touchAdd() {
		long now = System.currentTimeMillis();
		if (now > lastAdd) {
			lastAdd = now;
		}
	}

	public void touchRemove() {
		long now = System.currentTimeMillis();
		if (now > lastRemove) {
			lastRemove = now;
		}
	}

	/**
	 * The stamp is set before delegating, so a call that adds nothing, or that throws, still
	 * updates lastAdd.
	 */
	public boolean add(Object o)          { touchAdd(); return wrappedCollection.add(o);         }
	public boolean addAll(Collection c)   { touchAdd(); return wrappedCollection.addAll(c);      }
	public void clear()                   { touchRemove();       wrappedCollection.clear();      }

	public boolean contains(Object o)     { return wrappedCollection.contains(o); }
	public boolean containsAll(Collection c) { return wrappedCollection.containsAll(c); }
	public boolean equals(Object o)       { return wrappedCollection.equals(o); }
	public int     hashCode()             { return wrappedCollection.hashCode(); }
	public boolean isEmpty()              { return wrappedCollection.isEmpty(); }
	public Iterator iterator()            { return wrappedCollection.iterator(); }

	/**
	 * clear and retainAll also count as removals.
	 */
	public boolean remove(Object o)        { touchRemove(); return wrappedCollection.remove(o);   }
	public boolean removeAll(Collection c) { touchRemove(); return wrappedCollection.removeAll(c); }
	public boolean retainAll(Collection c) { touchRemove(); return wrappedCollection.retainAll(c); }

	public int     size() { return wrappedCollection.size(); }
	public Object[] toArray() { return wrappedCollection.toArray(); }
	public Object[] toArray(Object[] a) { return wrappedCollection.toArray(a); }
}
