/*
 * Counts distinct non-null values of one column, converted with Util.ntol, and keeps them in
 * first-seen order so printResult can list them one per line.
 */
package DalriRo;

import global.util.Util;

import java.util.ArrayList;

public class CountDistinct extends SummaryStats{

	private static final long serialVersionUID = 3371676393071677582L;
	
	ArrayList<Long> list = new ArrayList<Long>();
	
	public CountDistinct(){
		this.num = 0;
	}
	
	
	public CountDistinct(String stats, String sumCol, int col){
		this.stats = stats;
		this.sumCol = sumCol;
		this.column_ind = col;
		this.num = 0;
	}
	
	public void sum(Object d) throws Exception{
		if(d == null)
			return;
		Long d0 = Util.ntol(d);
		// The contains check scans the whole list, so each call costs time linear in the number of
		// distinct values seen so far.
		if(!list.contains(d0)){
			list.add(d0);
			num++;
		}
	}
	
	public String printResult(){
		StringBuilder sb = new StringBuilder();
		for(Long l : list)
			sb.append("\n" + l);
		return sb.toString();
	}
}
