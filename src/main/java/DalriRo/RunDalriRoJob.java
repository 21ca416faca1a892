/*
 * Computes grouped summaries of a data table and writes them to a delimited file laid out by a
 * summary table's columns. A job is configured with setTable, addGroupSet and addSummaryStats.
 * Then start opens a work connection and a separate logging connection and calls runProcess.
 * runProcess finds column indexes, then the maximum row index, reads the table in row-index ranges
 * to accumulate a SummaryStats array per group key, and finally writes one output line per group
 * key.
 */
package DalriRo;

import QueueManager.Job;

import global.database.DBConnect;
import global.database.DataWriter;
import global.util.DataSet;
import global.util.DataTable;
import global.util.Util;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

public class RunDalriRoJob extends Job{

	private static final long serialVersionUID = 4673176850270000844L;
	
	/**
	 * Created only by setTable. start hands it to the work connection, and the column lists
	 * fetched by getColumnIndex are read back from it.
	 */
	private DataSet ds;
	
	public String tempPath;
	public String dataTable;
	public String summaryTable;
	
	public String rowInd = "row_ind";
	
	/**
	 * A negative value means runProcess queries the table's maximum before summarising.
	 */
	protected long maxRowInd = Long.MIN_VALUE;
	
	/**
	 * Each entry is a comma-separated column list, and each column may be written as
	 * "dataColumn|summaryColumn".
	 */
	protected ArrayList<String> groupSet = new ArrayList<String>();
	/**
	 * Holds, at the same position as each groupSet entry, the 0-based data-table indexes of its
	 * columns.
	 */
	protected ArrayList<ArrayList<Integer>> groupSetCol = new ArrayList<ArrayList<Integer>>();
	/**
	 * Maps a data column name to "METHOD" or "METHOD|summaryColumn". Sorted keys give every stats
	 * array the same member order.
	 */
	protected SortedMap<String, String> summaryStats = new TreeMap<String, String>();
	
	/**
	 * The outer key is the group set's position in groupSet. The inner map goes from the joined
	 * group key to that group's stats.
	 */
	protected SortedMap<Integer, SortedMap<String, SummaryStats[]>> summary;
	
	public static String SUM = "SUM";
	public static String DISTINCT = "DISTINCT";
	public static String DISTINCT_SORTED = "DISTINCT_SORTED";
	
	protected static String TEMP_DATA_COL = "TEMP_DATA_COL";
	protected static String TEMP_SUMMARY_COL = "TEMP_SUMMARY_COL";
	
	protected static long db_load_Size = 1000000;
	
	public RunDalriRoJob(int jobID){
		this.setJobId(jobID);
		this.setName("DalriRo");
		this.setType("GROUPSET_SUMMARY");
	}
	
	public RunDalriRoJob setTable(String dataTable, String summaryTable, String rowInd){
		this.dataTable = dataTable;
		this.summaryTable = summaryTable;
		this.rowInd = rowInd;
		this.ds = new DataSet("ds");
		return this;
	}
	
	public RunDalriRoJob setMaxRowInd(long maxRowInd){
		this.maxRowInd = maxRowInd;
		return this;
	}
	
	public RunDalriRoJob addGroupSet(String cols){
		this.groupSet.add(cols);
		return this;
	}
	
	/**
	 * Adding the same column again replaces its method.
	 */
	public RunDalriRoJob addSummaryStats(String stats, String method){
		this.summaryStats.put(stats, method);
		return this;
	}
	
	public void start() throws Exception {
		DalriRoDBConn conn = new DalriRoDBConn();
		conn.setErrorType("JQUEUE_JOB");
		conn.setDatabaseConnection(this.datasetKey, this.datasetName, this.schemaName, 
				this.databaseType, this.databaseURL, this.databaseName, this.databasePort);
		conn.setJobID(this.jobid);
		conn.setDataSet(this.ds);

		DalriRoDBConn logConn = new DalriRoDBConn();
		logConn.setDatabaseConnection(this.datasetKey, this.datasetName, this.schemaName, 
				this.databaseType, this.databaseURL, this.databaseName, this.databasePort);
		
		try{
			this.runProcess(conn, logConn);
		}catch(Exception ex){
			// Failures from any step are logged rather than rethrown, and both connections are
			// then closed.
			this.logDB(logConn, "Cannot run job DalriRo " + ex.toString());
		}
		conn.closeConnection();
		logConn.closeConnection();
	}

	public boolean runProcess(DalriRoDBConn conn, DalriRoDBConn logConn) throws Exception{
		/*
		 * get group sets
		 */
		this.logDB(logConn, "Getting column indexes");
		// getColumnIndex must run first, because it fills groupSetCol and creates summary, which
		// runSummary reads.
		if(!this.getColumnIndex(conn, logConn)) return false;
		if(this.maxRowInd < 0){
			this.logDB(logConn, "Getting the maximum row ind");
			if(!this.getMaxRowInd(conn, logConn)) return false;
		}else{
			this.logDB(logConn, "The maximum row ind is set to " + this.maxRowInd);
		}
		
		this.logDB(logConn, "Running summary");
		if(!this.runSummary(conn, logConn)) return false;
		
		this.logDB(logConn, "Writting out result");
		if(!this.writeResult(conn, logConn)) return false;
		return true;
	}
	
	/**
	 * Reads one row from each table only to learn their column names. For each group set it keeps
	 * the part of each column before "|", so "region|area,year" looks up "region" and "year" in
	 * the data table.
	 */
	protected boolean getColumnIndex(DalriRoDBConn conn, DalriRoDBConn logConn) throws Exception{
		if(!conn.getTableColumn(this.dataTable, TEMP_DATA_COL)){
			this.logDB(logConn, "Cannot get data table columns " + conn.getErrorMsg());
			return false;
		}
		if(!conn.getTableColumn(this.summaryTable, TEMP_SUMMARY_COL)){
			this.logDB(logConn, "Cannot get summary table columns " + conn.getErrorMsg());
			return false;
		}
		DataTable dt = this.ds.getTable(TEMP_DATA_COL);
		int j = 0;
		summary = new TreeMap<Integer, SortedMap<String, SummaryStats[]>>();
		for(String g : this.groupSet){
			ArrayList<Integer> group = new ArrayList<Integer>();
			// An empty group set gets no columns, so all its rows share the key "" and it yields
			// one grand-total row.
			if(!Util.strEmpty(g)){
				for(String col : g.split("\\,")){
					int ind = col.indexOf("|");
					String cc = ind >= 0 ? col.substring(0, ind) : col;
					int i = dt.getColumnIndex(cc);
					if(i < 0){
						throw new Exception("Cannot find column " + cc + " in table " + this.dataTable);
					}
					group.add(i);
				}
			}
			this.groupSetCol.add(group);
			summary.put(j, new TreeMap<String, SummaryStats[]>());
			j++;
		}
		return true;
	}
	
	protected boolean getMaxRowInd(DalriRoDBConn conn, DalriRoDBConn logConn) throws Exception{
		long[] max = new long[1];
		if(!conn.getTableMaxRowInd(this.dataTable, this.rowInd, max)){
			this.logDB(logConn, "Cannot get table max " + rowInd + ", " + conn.getErrorMsg());
			return false;
		}
		this.maxRowInd = max[0];
		return true;
	}

	/**
	 * Builds a fresh stats array for a new group key. "SUM|total_x" gives a SUM over the key
	 * column written to total_x, while a bare "DISTINCT" writes to a column named like the key.
	 */
	protected SummaryStats[] newSummaryStats() throws Exception{
		DataTable dt = this.ds.getTable(TEMP_DATA_COL);
		SummaryStats[] stats = new SummaryStats[this.summaryStats.size()];
		int j = 0;
		for(Map.Entry<String, String> entry : this.summaryStats.entrySet()){
			String key = entry.getKey();
			String val = entry.getValue();
			String sumCol;
			int ind = val.indexOf("|");
			if(ind >= 0){
				sumCol = val.substring(ind + 1);
				val = val.substring(0, ind);
			}else{
				sumCol = key;
			}
			if(val.equalsIgnoreCase(SUM)){
				stats[j] = new SummaryStats(key, sumCol, dt.getColumnIndex(key));
			}else if(val.equalsIgnoreCase(DISTINCT_SORTED)){
				stats[j] = new CountDistinctSorted(key, sumCol, dt.getColumnIndex(key));
			}else if(val.equalsIgnoreCase(DISTINCT)) {
				stats[j] = new CountDistinct(key, sumCol, dt.getColumnIndex(key));
			}else{
				throw new Exception("Unknown summary type " + entry.getValue());
			}
			j++;
		}
		return stats;
	}
	
	/**
	 * Reads rows in ranges of db_load_Size starting at index 0. With a maximum of 2,500,000, three
	 * ranges are read, ending at 999,999, 1,999,999 and 2,999,999, and rows with a negative index
	 * are never fetched.
	 */
	protected boolean runSummary(DalriRoDBConn conn, DalriRoDBConn logConn) throws Exception{
		long start = 0;
		conn.setWatchingQuery(DBConnect.LOG_QUERY_NONE);
		int j = 0;
		// BETWEEN is inclusive, so each chunk ends one before the next chunk's start
		while(start <= this.maxRowInd){
			this.logDB(logConn, "Loading Rows, lines: " + start + "/" + this.maxRowInd);
			if(!conn.getTableRows(this.dataTable, this.rowInd, start, start + db_load_Size - 1)){
				this.logDB(logConn, "Cannot get table rows, start:" + start + conn.getErrorMsg());
				return false;
			}
			this.logDB(logConn, "Loaded Rows, lines: " + start + " " + ((start / db_load_Size) + 1) + "/" + (Math.ceil(this.maxRowInd / (db_load_Size * 1.0))));
			ResultSet rs = conn.getResultSet();
			while(rs.next()){
				// The counter is reset for each row because it pairs each groupSetCol entry with
				// its summary map.
				j = 0;
				for(ArrayList<Integer> columns : this.groupSetCol){
					SortedMap<String, SummaryStats[]> stats = this.summary.get(j);
					String key = "";
					String pipe = "";
					for(Integer col : columns){
						// JDBC columns are 1-based, hence col + 1. Values are joined with "|", so
						// ("EU", 2020) gives "EU|2020", and a null becomes the text "null".
						key += pipe + rs.getObject(col + 1);
						pipe = "|";
					}
					if(stats.containsKey(key)){
						// do nothing
					}else{
						SummaryStats[] ss = this.newSummaryStats();
						stats.put(key, ss);
					}
					for(SummaryStats s0 : stats.get(key)){
						// Every stats object of the group receives the row's value from its own
						// data column.
						s0.sum(rs.getObject(s0.getColInd() + 1));
					}
					j++;
				}
			}
			rs.close();
			start += db_load_Size;
		}
		// Long-query logging, switched off for the bulk reads, is restored here.
		conn.setWatchingQuery(DBConnect.LOG_QUERY_LONG);
		conn.closeResultSet();
		int count = 0;
		for(SortedMap<String, SummaryStats[]> ss0 : this.summary.values()){
			count += ss0.size();
		}
		this.logDB(logConn, "Group sets: " + this.summary.size() + " result rows: " + count);
		return true;
	}
	
	/**
	 * Rebuilds each group key into summary-table columns: the key is split on "|" and each part
	 * goes to the column named after "|" in the group spec. So "region|area,year" with key
	 * "EU|2020" fills area and year, and columns not filled stay null.
	 */
	protected boolean writeResult(DalriRoDBConn conn, DalriRoDBConn logConn) throws Exception{
		this.logDB(logConn, "Outputing result");
		DataTable dt = this.ds.getTable(TEMP_SUMMARY_COL);
		ArrayList<Object[]> output = new ArrayList<Object[]>();
		int j = 0;
		int num_col = dt.getColumnCount();
		for(String columns : this.groupSet){
			SortedMap<String, SummaryStats[]> stats = this.summary.get(j);
			for(Map.Entry<String, SummaryStats[]> ss : stats.entrySet()){
				Object[] dr = new Object[num_col];
				String key = ss.getKey();
				if(!Util.strEmpty(key)){
					// The -1 limit keeps trailing empty parts, so the key still lines up with the
					// group columns.
					String[] k = key.split("\\|", -1);
					int i = 0;
					for(String c : columns.split("\\,")){
						int ind = c.indexOf("|");
						String cc = ind >= 0 ? c.substring(ind + 1) : c;
						ind = dt.getColumnIndex(cc);
						if(ind < 0){
							throw new Exception("Cannot find group key column " + cc + " in table " + this.summaryTable);
						}
						dr[ind] = k[i];
						i++;
					}
				}
				for(SummaryStats sum : ss.getValue()){
					int ind = dt.getColumnIndex(sum.getSummaryColumn());
					if(ind < 0){
						throw new Exception("Cannot find stats column " + sum.getSummaryColumn() + " in table " + this.summaryTable);
					}
					// Each stat's result goes into its summary column as a double.
					dr[ind] = sum.getNum();
				}
				output.add(dr);
			}
			j++;
		}
		
		DataWriter dw1 = new DataWriter(conn);
        dw1.fileName = this.summaryTable;
        dw1.path = this.tempPath;
        dw1.openWriter(true);
        final String SEP = dw1.SEP;
        String line = "";
        String pipe = "";
        // The header row lists the summary table's columns in order, joined by the writer's
        // separator, and each data row follows that same order.
        for(String col : dt.getColumns()){
                line += pipe + col;
                pipe = SEP;
        }
        dw1.writeln(line);
        for(Object[] dr : output){
        	line = "";
            pipe = "";
            for(Object o : dr){
            	line += pipe;
    			// Null cells are written as empty fields between separators.
    			if(o != null) line += o;
                    pipe = SEP;
            }
        	dw1.writeln(line);
        }
        dw1.flush();
        dw1.closeWriter();
        this.logDB(logConn, "Write to file:" + dw1.path);
		return true;
	}

	private void logDB(DalriRoDBConn logConn, String msg) throws Exception{
		logConn.logProcess(msg, "DalriRo", jobid + "");
	}
	
	public void stopJob() throws Exception {
		this.stopJobQuery();
	}

}
