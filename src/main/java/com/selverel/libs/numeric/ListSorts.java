/*
 * Helpers for pairs of parallel lists, an x list and a y list, such as histogram data. sortPairs
 * reorders both lists by the x keys. groupEqualPairs collapses each run of equal x keys into one
 * averaged pair and needs sorted input, so sortPairs normally runs first. The sortGroup variants
 * supply natural ordering and copy the groups into separate outputs or back into the inputs.
 */
package com.selverel.libs.numeric;

import com.selverel.libs.numeric.arith.Numeric;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * useful list manipulation, such as for grouping pairs of lists
 * for histograms
 */
public class ListSorts {
	/**
	 * into is added to, not reset, so its starting value joins the sum; with into 0 and list 2, 4
	 * it ends as 6 / 2 = 3, and an empty list divides by zero.
	 */
	public static <T extends Numeric<T>> T average(List<T> list, T into) {
		int i=0;
	    for (T a : list) {
	    	into.add(a);
	    	i++;
	    }
	    
		into.divideScalar(i);
		
		return into;
	}
	
	/**
	 * Binds each x to its y so the sort moves both together.
	 */
	static class Pair2<X,Y> {
		public Pair2(X first,Y second) {
			this.first = first;
			this.second = second;
		}
		X first;
	    Y second;
	};
	/** sort two ArrayList (or List) in place (result is the list is cleared and where populated)
	 */
	public static <X,Y> void sortPairs(List<X> ax, List<Y> ay, Comparator<X> comparator) {
		// ay must have at least as many entries as ax; extra y values are dropped when the lists
		// are rebuilt. Arrays.sort on objects is stable, so pairs with equal keys keep their
		// order. For example ax 3,1,2 and ay a,b,c become 1,2,3 and b,c,a.
		@SuppressWarnings("unchecked")
		Pair2<X, Y> [] dup = new Pair2[ax.size()];
		for (int i=0;i<dup.length;i++) {
			dup[i] = new Pair2(ax.get(i), ay.get(i));
		}
		
		Arrays.sort(dup	, new Comparator<Object>() {
			@SuppressWarnings("unchecked")
			@Override
			public int compare(Object left, Object right) {
				Pair2<X, Y> lp = ((Pair2<X,Y>) left);
				Pair2<X, Y> lf = ((Pair2<X,Y>) right);
				
				return comparator.compare(lp.first,lf.first);
			}
		});
		
		ax.clear();
		ay.clear();
		for (int i=0;i<dup.length;i++) {
			ax.add(dup[i].first);
			ay.add(dup[i].second);
		}				
	}
	/** ax is assumed to be sorted */
	public static <X extends Numeric<X>,Y extends Numeric<Y>> void groupEqualPairs(List<X> ax, List<Y> ay, Comparator<X> comparator, List<X> into_group_ax,List<Y> into_group_ay) {
		// Empty input adds nothing. Otherwise each run is compared with its first key (cur), and
		// its x and y values are averaged. For example ax 1,1,2 and ay 4,6,10 produce groups 1,2
		// and 5,10.
		int size = ax.size();
		
		if (size>0) { 
			// Copies keep the input elements unmodified, since next and avg_y are changed in
			// place.
			X cur		= ax.get(0).copy();
			X next		= cur.copy();
			Y    avg_y	= ay.get(0).copy();
			int num = 1;
			
			for (int i=1;i<size;i++) {
				if (comparator.compare(ax.get(i),cur)==0) {
					next.add(ax.get(i));		
					avg_y.add(ay.get(i));
					num += 1;
				}
				else {
					next.divideScalar(num);
					avg_y.divideScalar(num);
					
					// next and avg_y are reused for the next run, so copies must be stored.
					into_group_ax.add(next.copy());
					into_group_ay.add(avg_y.copy());
					
					cur.assign(ax.get(i));
					next.assign(cur);
					avg_y.assign(ay.get(i));
					num = 1;
				}
			}		
			
			// The final run has no following key to close it, so it is written here.
			next.divideScalar(num);
			avg_y.divideScalar(num);
			
			into_group_ax.add(next.copy());
			into_group_ay.add(avg_y.copy());
		}
	}	
	/** ax is assumed to be sorted - assumes X implemented Comparable */
	public static <X extends Numeric<X> & Comparable<X>,Y extends Numeric<Y>> void sortGroupInto(List<X> ax, List<Y> ay, List<X> into_group_ax,List<Y> into_group_ay) {
		// Uses the keys' natural ordering through a raw Comparable cast.
		groupEqualPairs(ax, ay, new Comparator<X>() {
			@Override
			public int compare(X keyA, X keyB) {
				return ((Comparable)keyA).compareTo(keyB);
			}
		}, into_group_ax, into_group_ay);
	}
	
	/** ax and ay are replaced by their groups - assumes X implemented Comparable
	 */
	public static <X extends Numeric<X> & Comparable<X>,Y extends Numeric<Y>> void sortGroupInPlace(List<X> ax, List<Y> ay) {
		// Results go to temporaries because groupEqualPairs reads ax and ay while writing;
		// clearing them first would lose the data.
		ArrayList<X> tmp_ax = new ArrayList<X>();
		ArrayList<Y> tmp_ay = new ArrayList<Y>();
		
		groupEqualPairs(ax, ay, new Comparator<X>() {
			@Override
			public int compare(X keyA, X keyB) {
				return ((Comparable)keyA).compareTo(keyB);
			}
		}, tmp_ax, tmp_ay);
		
		ax.clear();
		ay.clear();
		
		ax.addAll(tmp_ax);
		ay.addAll(tmp_ay);
	}
	
	/** ax and ay are replaced by their groups
	 */
	public static <X extends Numeric<X> & Comparable<X>,Y extends Numeric<Y>> void sortGroupInPlaceBy(List<X> ax, List<Y> ay, Comparator<X> comparator) {
		ArrayList<X> tmp_ax = new ArrayList<X>();
		ArrayList<Y> tmp_ay = new ArrayList<Y>();
		
		groupEqualPairs(ax, ay, comparator, tmp_ax, tmp_ay);
		
		ax.clear();
		ay.clear();
		
		ax.addAll(tmp_ax);
		ay.addAll(tmp_ay);
	}
}
