/*
 * Orders integers from largest to smallest, e.g. 5 sorts before 3.
 */
package com.lorvitor.entity;

import java.util.Comparator;

public class IntegerComparator implements Comparator<Integer> {

	@Override
	public int compare(Integer lhs, Integer rhs) {
		return (lhs < rhs ? 1 : (lhs.intValue() == rhs.intValue() ? 0 : -1));
	}

}
