/*
 * Orders Hashtable rows by the value stored under the key strSort, ascending or descending. When
 * both values are Numbers they are compared as doubles; otherwise their strings are compared, with
 * a null value treated as "". Equal values give 0.
 */
package com.neusoft.form.manage.struts;

import java.util.Comparator;
import java.util.Hashtable;

/**
 * Hashtable的比较
 * 
 */
public class SortComparator implements Comparator {

	private String strSort;

	private boolean isAsc;

	private Hashtable h1;

	private Hashtable h2;

	public SortComparator() {

	}

	public SortComparator(String strSort, boolean isAsc) {
		this.strSort = strSort;
		this.isAsc = isAsc;
	}

	public int compare(Object o1, Object o2) {
		String str1 = "";
		String str2 = "";
		h1 = (Hashtable) o1;
		h2 = (Hashtable) o2;

		Object obj1 = h1.get(strSort);
		Object obj2 = h2.get(strSort);

		// Example: the Integers 10 and 9 compare as numbers, so ascending gives 1. As the strings
		// "10" and "9" the result would be -1.
		if (obj1 instanceof Number && obj2 instanceof Number) {
			double d1 = Double.parseDouble(obj1.toString());
			double d2 = Double.parseDouble(obj2.toString());
			if (!isAsc) {
				if (d1 > d2)
					return -1;
				if (d1 < d2)
					return 1;
			} else if (isAsc) {
				if (d1 > d2)
					return 1;
				if (d1 < d2)
					return -1;
			}

		} else {
			if (obj1 != null)
				str1 = obj1.toString();
			if (obj2 != null)
				str2 = obj2.toString();

			if (!isAsc) {
				if (str1.compareTo(str2) > 0)
					return -1;
				if (str1.compareTo(str2) < 0)
					return 1;
			} else if (isAsc) {
				if (str1.compareTo(str2) > 0)
					return 1;
				if (str1.compareTo(str2) < 0)
					return -1;
			}
		}
		return 0;
	}
}
