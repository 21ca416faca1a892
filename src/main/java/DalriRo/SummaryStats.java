/*
 * Adds up the numeric values of one data column, skipping nulls. The subclasses reuse its fields
 * and override sum to count instead.
 */
package DalriRo;

import global.util.Util;

import java.io.Serializable;

public class SummaryStats implements Serializable{

	private static final long serialVersionUID = 7968142472938543080L;
	
	String stats;
	String sumCol;
	/**
	 * A 0-based data-table index, which the caller shifts by one when reading JDBC columns.
	 */
	int column_ind;
	/**
	 * Holds the running total here, and the count in the subclasses.
	 */
	double num = 0;
	
	public SummaryStats(){
		this.num = 0;
	}
	
	public SummaryStats(String stats, String sumCol, int col){
		this.stats = stats;
		this.sumCol = sumCol;
		this.column_ind = col;
		this.num = 0;
	}
	
	public int getColInd(){
		return column_ind;
	}

	public void sum(Object d) throws Exception{
		if(d == null)
			return;
		// Each value is converted with Util.ntod before it is added.
		this.num += Util.ntod(d);
	}
	
	public String getSummaryColumn(){
		return sumCol;
	}
	
	public double getNum(){
		return this.num;
	}
	
	public String printResult(){
		return num + "";
	}
}
