/*
 * Counts distinct values of one column in a single pass, using only the largest value seen so far,
 * so the values must arrive in non-decreasing order.
 */
package DalriRo;

import global.util.Util;

public class CountDistinctSorted extends SummaryStats {

	private static final long serialVersionUID = -7141869477093532802L;
	
	double currentMax = Double.NEGATIVE_INFINITY;
	
	public CountDistinctSorted() {
		this.num = 0;
	}
	
	public CountDistinctSorted(String stats, String sumCol, int col) {
		this.stats = stats;
		this.sumCol = sumCol;
		this.column_ind = col;
		this.num = 0;
	}
	
	public void sum(Object d) throws Exception{
		if(d == null)
			return;
		double d0 = Util.ntod(d);
		// Example: inputs 1, 1, 3 give num 2 (the repeated 1 is ignored), and a following 2 throws
		// because it is below 3.
		if(d0 > this.currentMax) {
			this.currentMax = d0;
			this.num++;
		}else if(d0 < this.currentMax)
			throw new Exception("Value " + d0 + "<" + this.currentMax);
	}

}
