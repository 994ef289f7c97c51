package com.zentatec.utils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.logging.Logger;

/**
 * A DelimitedList is a list of string tokens separated by a certain delimiter.
 * 
 *<p>
 * Note that all of the java.util.ArrayList methods are available to modify the
 * list.
 */
public class DelimitedList extends ArrayList {
	//-----------------------------------------------------------------------------
	// Class variables
	//-----------------------------------------------------------------------------
	private static Logger logger = Logger.getLogger("com.zentatec.utils.DelimitedList");

	private char delimiter;

	private boolean trimWhitespace;

	private boolean omitTrailingEmptyItems;

	
	//-----------------------------------------------------------------------------
	// DelimitedList - Constructor
	//-----------------------------------------------------------------------------
	public DelimitedList(char delimiter, boolean trimWhitespace,
			boolean omitTrailingEmptyItems, String list) {
		// The settings are assigned before setList, which reads them while parsing.
		this.delimiter = delimiter;
		this.trimWhitespace = trimWhitespace;
		this.omitTrailingEmptyItems = omitTrailingEmptyItems;

		setList(list);
	}

	//-----------------------------------------------------------------------------
	// DelimitedList - Constructor
	//-----------------------------------------------------------------------------
	public DelimitedList(char delimiter, boolean trimWhitespace,
			boolean omitTrailingEmptyItems) {
		this(delimiter, trimWhitespace, omitTrailingEmptyItems, null);
	}

	//-----------------------------------------------------------------------------
	// DelimitedList - Constructor
	//-----------------------------------------------------------------------------
	public DelimitedList(char delimiter, boolean trimWhitespace, String list) {
		this(delimiter, trimWhitespace, true, list);
	}

	//-----------------------------------------------------------------------------
	// DelimitedList - Constructor
	//-----------------------------------------------------------------------------
	public DelimitedList(char delimiter, String list) {
		this(delimiter, true, true, list);
	}


	/**
	 * <p>
	 * Set the list of delimited tokens. If the input list is null,
	 * method will create empty list. Using setList(String input) function will
	 * override previous list
	 * </p>
	 * 
	 * @param list string we want to parse and store in our delimited list.
	 */
	public void setList(String list) {
		clear();

		if (list == null) {
			return;
		}

		int startIndex = 0;
		// A delimiter at the very end adds no item after it: "a,b," gives [a, b], ",a" gives ["",
		// a] and "" gives an empty list.
		while (startIndex < list.length()) {
			int endIndex = list.indexOf(delimiter, startIndex);
			if (endIndex < 0) {
				endIndex = list.length(); // to the end of the string
			}

			String item = list.substring(startIndex, endIndex);
			if (trimWhitespace) {
				item = item.trim();
			}

			add(item);

			// Steps past the delimiter; consecutive delimiters give empty items, "a,,b" gives [a,
			// "", b].
			startIndex = endIndex + 1;
		}

		// Only trailing empties are dropped: with trimming, "a, , " parses to [a, "", ""] and ends
		// as [a]; empty items in the middle stay.
		if (omitTrailingEmptyItems) {
			while (!isEmpty()) {
				// Concatenation turns any element, including ones added through ArrayList methods,
				// into a string; a null element becomes "null" and is kept.
				String item = "" + get(size() - 1);
				if (item.length() > 0) {
					break; // done iterating through items
				}

				remove(size() - 1);
			}
		}
	}

	/**
	 * <p>
	 * Returns a string composed of all of the items of the DelimitedList
	 * concatenated with the delimiter character.
	 * </p>
	 * 
	 * @return delimted list
	 */
	public String getList() {
		StringBuilder sb = new StringBuilder(100);
		boolean firstItem = true;

		for (Iterator it = this.iterator(); it.hasNext();) {
			String item = "" + it.next();
			// Elements added directly through ArrayList methods are trimmed on output as well.
			if (trimWhitespace) {
				item = item.trim();
			}

			// add a delimiter, but don't start with an empty first item.
			if (firstItem) {
				firstItem = false;
			} else {
				sb.append(delimiter);
			}

			sb.append(item);
		}

		return sb.toString();
	}

	/**
	 * <p>
	 * Returns a formatted list composed of all of the items of the
	 * DelimitedList concatenated with the delimiter character.
	 * </p>
	 * 
	 * @return the delimited list
	 */
	public String toString() {
		return this.getList();
	}

	/**
	 * <p>
	 * Adds each element of "other" to this list if and only if that element is
	 * not already contained in this list. Returns "true" if and only if this
	 * list was altered.
	 * </p>
	 * 
	 * @param other a DelimitedList to combine with the current list.
	 * @return boolean which is TRUE if and only if the list changed as a result
	 *         of the operation
	 */
	public boolean ensureListContains(DelimitedList other) {
		boolean changed = false;

		for (Iterator it = other.iterator(); it.hasNext();) {
			Object o = it.next();
			// Matching uses equals, so for strings it is exact and case-sensitive; a token
			// repeated within other is still added only once.
			if (!this.contains(o)) {
				this.add(o);
				changed = true;
			}
		}

		return changed;
	}

	/**
	 * <p>
	 * Adds each token in items to this list (if it is not already included in
	 * the list) by parsing the input string with the list delimiter. Returns
	 * "true" if and only if this list was altered.
	 * </p>
	 * 
	 * @param list is the token expression we want to add to the existing list
	 *            using the delimiter to parse the tokens.
	 * @return TRUE if and only if the list changed as a result of the operation
	 */
	public boolean ensureListContains(String list) {
		// The string is parsed with this list's own settings so its tokens compare equal to the
		// stored ones.
		return ensureListContains(new DelimitedList(delimiter,
				trimWhitespace, omitTrailingEmptyItems, list));
	}
	
	
	public boolean ensureListDoesNotContain(DelimitedList other) {
	  boolean changed = false;

    for (Iterator it = other.iterator(); it.hasNext();) {
      Object o = it.next();
      // Each occurrence in other removes one matching element; a value stored twice needs two
      // occurrences to disappear.
      changed |= this.remove(o);
    }

    return changed;
	}

	/**
	 * <p>
	 * Removes each token in items from this list by parsing the input string
	 * with the list delimiter. Returns "true" if and only if this list was
	 * altered.
	 * </p>
	 * 
	 * @param list is the token expression we want to remove from the existing
	 *            list using the delimiter to parse the tokens.
	 * @return TRUE if and only if the list changed as a result of the operation
	 */
	public boolean ensureListDoesNotContain(String list) {
    return ensureListDoesNotContain(new DelimitedList(delimiter,
        trimWhitespace, omitTrailingEmptyItems, list));
  }

	/**
	 * <p>
	 * Returns a new DelimitedList with elements that are in this list or the
	 * other.
	 * </p>
	 * 
	 * @param other the DelimitedList that will be unioned with the calling
	 *            object.
	 * @return DelimitedList of union
	 */
	public DelimitedList union(DelimitedList other) {
		// The result shares this list's settings, drops duplicates and keeps the order of this
		// list, then other.
		DelimitedList union = new DelimitedList(delimiter, trimWhitespace,
				omitTrailingEmptyItems);

		// Start with this list
		for (Iterator it = this.iterator(); it.hasNext();) {
			Object o = it.next();
			if (!union.contains(o)) {
				union.add(o);
			}
		}

		// Now add any elements in other list that aren't in "this" list.
		for (Iterator it = other.iterator(); it.hasNext();) {
			Object o = it.next();
			if (!union.contains(o)) {
				union.add(o);
			}
		}

		return union;
	}

	/**
	 * <p>
	 * Returns a new DelimitedList with elements that are in this list and the
	 * other.
	 * <p/>
	 * 
	 * @param other is the DelimitedList that will be intersected with
	 *            the calling object.
	 * @return DelimiteedList with intersection.
	 */
	public DelimitedList intersection(DelimitedList other) {
		DelimitedList intersection = new DelimitedList(delimiter, trimWhitespace,
				omitTrailingEmptyItems);

		// Start with this list
		for (Iterator it = this.iterator(); it.hasNext();) {
			Object o = it.next();
			// Order and first occurrence follow this list; duplicates are dropped.
			if (other.contains(o) && !intersection.contains(o))
				intersection.add(o);
		}

		return intersection;
	}

	/**
	 * <p>
	 * Returns a new DelimitedList with elements that are in this list, but not
	 * in the other.
	 * </p>
	 * 
	 * @param other the DelimitedList that will be used to check if there are
	 *            similar elements in the calling object DelimitedList
	 * @return DelimitedList with the difference.
	 */
	public DelimitedList difference(DelimitedList other) {
		DelimitedList difference = new DelimitedList(delimiter, trimWhitespace,
				omitTrailingEmptyItems);

		// Start with this list
		for (Iterator it = this.iterator(); it.hasNext();) {
			Object o = it.next();
			if (!other.contains(o) && !difference.contains(o)) {
				difference.add(o);
			}
		}

		return difference;
	}

	/**
	 * <p>
	 * Returns a new DelimitedList with elements that are in either this list or
	 * other, but not in both.
	 * </p>
	 * 
	 * @param other is the DelimitedList that wlll be used to find the
	 *            symmetric difference of this.
	 * @return DelimitedList with the symmetric difference.
	 */
	public DelimitedList symdiff(DelimitedList other) {
		DelimitedList symdiff = new DelimitedList(delimiter, trimWhitespace,
				omitTrailingEmptyItems);

		// Start with this list
		for (Iterator it = this.iterator(); it.hasNext();) {
			Object o = it.next();
			// Elements of this absent from other come first, then elements of other absent from
			// this, each once.
			if (!other.contains(o) && !symdiff.contains(o)) {
				symdiff.add(o);
			}
		}

		// Now do the same for the "other" list
		for (Iterator it = other.iterator(); it.hasNext();) {
			Object o = it.next();
			if (!this.contains(o) && !symdiff.contains(o)) {
				symdiff.add(o);
			}
		}

		return symdiff;
	}
}
