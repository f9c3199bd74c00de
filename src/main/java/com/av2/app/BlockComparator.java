/*
 * Orders blocks by ascending seat, comparing the tens group (seat / 10) first when both seats
 * exceed 100; for example, 213 sorts before 221.
 */
package com.av2.app;

import com.av2.item.BlockItem;

import java.util.Comparator;

public class BlockComparator implements Comparator<BlockItem> {

	@Override
	public int compare(BlockItem lhs, BlockItem rhs) {
		int ls = lhs.seat;
		int rs = rhs.seat;
		
		if (ls > 100 && rs > 100) {
			Integer il = ls / 10;
			Integer ir = rs / 10;
			if (!il.equals(ir)) return il.compareTo(ir);
		}
		
		Integer il = ls;
		Integer ir = rs;
		
		return il.compareTo(ir);
	}

}
