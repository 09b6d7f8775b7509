/*
 * Orders Hashtable rows by the value under one key. Values are compared numerically when both are
 * Number instances, otherwise by String.compareTo on their text, and the result is reversed when
 * isAsc is false.
 */
package com.neusoft.form.manage.struts;

import java.util.Comparator;
import java.util.Hashtable;

/**
 * Hashtable的比较
 * 
 */
public class SortComparator implements Comparator {

	private String sortColumnName;

	private boolean isAsc;

	private Hashtable row1;

	private Hashtable row2;

	public SortComparator() {

	}

	public SortComparator(String sortColumnName, boolean isAsc) {
		this.sortColumnName = sortColumnName;
		this.isAsc = isAsc;
	}

	public int compare(Object o1, Object o2) {
		String text1 = "";
		String text2 = "";
		row1 = (Hashtable) o1;
		row2 = (Hashtable) o2;

		Object value1 = row1.get(sortColumnName);
		Object value2 = row2.get(sortColumnName);

		// Numbers are compared through their text parsed to double, so 9 comes before 10, whereas
		// as text 10 would sort ahead of 9.
		if (value1 instanceof Number && value2 instanceof Number) {
			double number1 = Double.parseDouble(value1.toString());
			double number2 = Double.parseDouble(value2.toString());
			if (!isAsc) {
				if (number1 > number2)
					return -1;
				if (number1 < number2)
					return 1;
			} else if (isAsc) {
				if (number1 > number2)
					return 1;
				if (number1 < number2)
					return -1;
			}

		} else {
			// A missing value counts as empty text, so in ascending order rows lacking the column
			// come first.
			if (value1 != null)
				text1 = value1.toString();
			if (value2 != null)
				text2 = value2.toString();

			if (!isAsc) {
				if (text1.compareTo(text2) > 0)
					return -1;
				if (text1.compareTo(text2) < 0)
					return 1;
			} else if (isAsc) {
				if (text1.compareTo(text2) > 0)
					return 1;
				if (text1.compareTo(text2) < 0)
					return -1;
			}
		}
		// Equal values return 0, which leaves their relative order to the stable Collections.sort.
		return 0;
	}
}
