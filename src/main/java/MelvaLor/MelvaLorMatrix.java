/*
 * Counts, for one department or for each department in turn, how many customers bought each pair
 * of pseudo-products, then hands the pair counts to the database. runAllProcess drives
 * runDepartments, which calls runDepartment per department. loadMatrix fills distanceMatrix from
 * customer summaries read in blocks. Below 5,000,000 pairs, outputProductMatrix uploads raw counts
 * for SQL to finish; otherwise loadProductSummary and outputMelvaLorMatrix compute scores locally
 * and load them. The department fields, both maps and message are shared state overwritten per
 * department, and the public settings must be set before runAllProcess because they feed the
 * queries.
 */
package MelvaLor;

import QueueManager.JQueue;
import QueueManager.Job;

import global.database.DBConnect;
import global.database.DataWriter;
import global.util.Util;

import gnu.trove.map.hash.THashMap;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.TreeSet;

public class MelvaLorMatrix {
	/**
	 * Only pairs whose first id is smaller than the second are stored, so each unordered pair has
	 * a single entry.
	 */
	private THashMap<Integer, THashMap<Integer, Integer>> distanceMatrix; // Map<prodID1, Map<prodID2, co-occurrence count>>
	private SortedMap<Integer, Integer> productSummary; // Map<prodID, product summary count>
	Job parentJob=null;
	YulesQDBConn conn;
	YulesQDBConn logConn;
	String projID;
	int jobID;
	String deptID;
	String deptCode;
	String message;
	
	public String user;
	public String sample;
	public String minCust;
	public String minSale;
	public String tempPath;
	public String deptType;
	public String skuType;
	public String deptCol;
	public String skuCol;
	public String summaryCol="cust_sys_key";
	public String prod_matrix;
	public String transaction;

	/**
	 * Any value above 0 picks the phi variant: runProdMatrix_phi in the SQL path and an extra 1 -
	 * phi column in the local path.
	 */
	public int phi_distance=1;

	Date timer;

	/**
	 * Customer total for the department, set by loadProductSummary and used as the table total
	 * when deriving d; it stays null until that call.
	 */
	Integer dept_cust;
	/**
	 * Pair-entry count at or above which runDepartment computes scores locally instead of
	 * uploading raw counts.
	 */
	static int matrix_size_boundary=5000000;
	/**
	 * Cumulative customer-summary count that closes one customer block in loadMatrix.
	 */
	static int summary_limit=100000;
	
	public MelvaLorMatrix(Job job, YulesQDBConn conn, YulesQDBConn logConn, String projID, int jobID, String deptID, String deptCode) throws Exception {
		this.parentJob=job;
		this.projID=projID;
		this.conn=conn;
		this.jobID=jobID;
		this.deptID=deptID;
		this.deptCode=deptCode;
		this.logConn=logConn;
		
		// A logging failure is swallowed so it cannot stop construction.
		try{logDB("Starting Yules Q matrix proj:"+projID+", dept:"+deptID+", dept code:"+deptCode);
		}catch(Exception e){}

		distanceMatrix = new THashMap<Integer, THashMap<Integer, Integer>>();
	}
	
	/**
	 * Prefers this object's own failure text and falls back to the connection's error when none
	 * was set.
	 */
	public String getErrorMessage(){
		return Util.strEmpty(message)? conn.getErrorMsg(): message;
	}
	
	/**
	 * Like clearMatrix, but also asks for garbage collection and prints memory use; runAllProcess
	 * calls it once at the end.
	 */
	public void clearData(){
		for(THashMap<Integer, Integer> map: distanceMatrix.values()){
			map.clear();
		}
		distanceMatrix.clear();
		
		if(productSummary!=null){
			productSummary.clear();
		}
		
		System.gc();
		
		System.out.println(Util.showMemoryUsage());
	}
	
	public boolean runAllProcess() throws Exception {
		// After a normal return the run frees both maps and closes both connections, whether or
		// not it succeeded.
		boolean flag=runDepartments();
		
		clearData();
		conn.closeConnection();
		logConn.closeConnection();
		
		return flag;
	}
	
	private boolean runDepartments() throws Exception {
		// "-1" means every department returned by conn.getDepartment; any other id runs only that
		// department.
		if(deptID.equals("-1")){
			if(!conn.getDepartment(deptType)){
				message="Cannot get department list, "+conn.getErrorMsg();
				return false;
			}

			// The whole list is read into memory first, since each runDepartment call issues its
			// own queries on the same connection.
			ResultSet rs=conn.getResultSet();
			ArrayList<String[]> depts=new ArrayList<String[]>();
			while(rs.next()){
				String[] dr=new String[3];
				
				dr[0]=rs.getString(1);
				dr[1]=rs.getString(2);
				dr[2]=rs.getString(3);
				
				depts.add(dr);
			}
			rs.close();
			conn.setAutoCommit(true);
			conn.closeResultSet();
			
			
			int ind=1;
			int num_depts=depts.size();
			
			logDB("Start running matrix for all departments: "+num_depts);
			boolean flag=true;
			for(String[] dept: depts){
				logDB("Start running matrix for departments: "+dept[2]+" "+ind+"/"+num_depts);
				// Overwriting these fields retargets every later query to this department.
				deptID=dept[0];
				deptCode=dept[1];

				// runDepartment sits before the && so it still runs after an earlier department
				// failed, while the result stays false once any fails. When the job is no longer
				// live the department is skipped but the loop continues.
				if(parentJob==null || parentJob.isLive())
					flag=runDepartment() && flag;
				ind++;
				
				// Frees this department's counts so departments never mix.
				this.clearMatrix();
			}
			return flag;
		}else{
			boolean flag=runDepartment();
			this.clearMatrix();
			return flag;
		}
	}
	
	private boolean runDepartment() throws Exception {
		if(!loadMatrix())
			return false;
		
		// A department with no customer pairs counts as success with nothing uploaded.
		if(distanceMatrix.size()<1){
			message="No distance summary";
			logDB(message);
			return true;
		}
		
		if(getMatrixSize()<matrix_size_boundary){
			// for small data set which input matrix is less then 5M, upload the whole matrix to the server
			if(parentJob==null || parentJob.isLive())
				if(!outputProductMatrix())
					return false;
		}else{
			// The local path needs per-product totals first, since outputMelvaLorMatrix derives b,
			// c and d from them. If the job stops being live, the remaining steps are skipped and
			// the method still returns true.
			if(parentJob==null || parentJob.isLive())
				if(!loadProductSummary())
					return false;
			
			if(parentJob==null || parentJob.isLive())
				if(!outputMelvaLorMatrix())
					return false;
		}
		
		return true;
	}
	
	private boolean loadMatrix() throws Exception {
		logDB("Start creating temp customer pseudo-product summary");
		startTimer();
		if(!conn.createCustomerPPSummary(projID, transaction, deptID, deptCode, deptCol, skuCol, 
				sample, minCust, minSale, summaryCol, jobID)){
			message="Cannot create temp customer pseudo-product summary, "+conn.getErrorMsg();
			return false;
		}
		showTiming("Finished creating temp customer pseudo-product summary.");
		
		startTimer();
		logDB("Start loading customer summary");
		long row=0L;
		// Per-query logging is turned off for the long reads and switched to long-query logging at
		// the end.
		conn.setWatchingQuery(DBConnect.LOG_QUERY_NONE);
		long cust_id=-1L;
		int count=0;
		TreeSet<Long> customerList=new TreeSet<Long>();
		if(!conn.getCustomerSummary()){
			message="Cannot get temp customer summary, "+conn.getErrorMsg();
			return false;
		}

		ResultSet rs=conn.getResultSet();

		// Running sum of column 2; each time it reaches summary_limit the current customer id
		// closes a block. Example with counts 60000, 50000, 30000, 80000: sums 60000 then 110000
		// close a block at the second customer, the sum resets, then 30000 and 110000 close one at
		// the fourth.
		while(rs.next()){
			count+=Util.ntol(rs.getObject(2));
			if(count>=summary_limit){
				cust_id=Util.ntol(rs.getObject(1));
				customerList.add(cust_id);
				count=0;
			}
				
			row++;
			if(row%1000000==0)
				logDB("Loaded customer summary, row: "+row+" "+printTime());
		}
		rs.close();
		conn.setAutoCommit(true);
		conn.closeResultSet();
		// Long.MAX_VALUE closes a final block for customers after the last boundary, and yields
		// one block even when no boundary was reached.
		customerList.add(Long.MAX_VALUE);
		
		showTiming("Finished loading customer summary, num cust: "+row);
		
		
		startTimer();
		logDB("Start loading temp customer pseudo-product summary, in "+customerList.size()+" blocks");
		row=0L;
		count=0;
		TreeSet<Integer> cust_prod=new TreeSet<Integer>();
		long min_cust_id=-1;
		long max_cust_id=-1;
		// Each block is queried between the previous boundary and this one, starting from -1; in
		// the example the ranges are (-1, second), (second, fourth), (fourth, MAX).
		for(long c: customerList){
			count=count+1;
			max_cust_id=c;
			if(!conn.getCustomerClusterSummary(min_cust_id, max_cust_id)){
				message="Cannot get temp customer pseudo-product summary, "+conn.getErrorMsg();
				return false;
			}
			
			rs=conn.getResultSet();

			cust_prod.clear();
			cust_id=-1;
			// Rows are grouped by customer id: a change of id flushes the previous customer's
			// product set, so a customer whose rows are not consecutive is counted as several
			// customers.
			while(rs.next()){
				long cid=Util.ntol(rs.getObject(1));
				
				if(cid!=cust_id){
					cust_id=cid;
					
					if(cust_prod.size()>0)
						addToDistanceMatrix(cust_prod);
					
					cust_prod.clear();
				}

				// The TreeSet drops repeated products for one customer, so a customer adds at most
				// 1 to any pair.
				cust_prod.add(Util.ntoi(rs.getObject(2)));
				
				row++;
				if(row%1000000==0)
					logDB("Loaded summary, row: "+row+", block: "+count+". "+printTime()+" DM:"+this.getMatrixSize());
			}
			
			// Flushes the block's last customer, which no id change follows.
			if(cust_prod.size()>0)
				addToDistanceMatrix(cust_prod);
			
			min_cust_id=max_cust_id;
			rs.close();
		}
		customerList.clear();
		cust_prod.clear();

		showTiming("Loaded all summary, row: "+row+".");
		logDB("Created matrix size:"+getMatrixSize());

		conn.setWatchingQuery(DBConnect.LOG_QUERY_LONG);
		conn.setAutoCommit(true);
		conn.closeResultSet();
		
		return true;
	}
	
	private boolean loadProductSummary() throws Exception {
		logDB("Start loading pseudo-product summary");
		startTimer();
		// One-element array lets getProductSummary return the department customer count alongside
		// its result set.
		int[] deptCust=new int[1];
		if(!conn.getProductSummary(projID, deptID, deptType, skuType, sample, deptCust)){
			message="Cannot load pseudo-product summary, "+conn.getErrorMsg();
			return false;
		}
		dept_cust=deptCust[0];
		
		showTiming("Finished loading pseudo-product summary.");
		
		startTimer();
		ResultSet rs=conn.getResultSet();
		
		productSummary=new TreeMap<Integer, Integer>();
		while(rs.next())
			productSummary.put(Util.ntoi(rs.getObject(1)),Util.ntoi(rs.getObject(2)));
		
		rs.close();
		conn.setAutoCommit(true);
		conn.clearQueryHistory();
		conn.closeResultSet();
		
		// Without totals no score can be derived, so an empty summary is a failure.
		if(productSummary.size()<1){
			message="No pseudo-product summary";
			return false;
		}
		
		showTiming("Loaded pseudo-product summary, row: "+productSummary.size()+".");
		return true;
	}

	/**
	 * Writes one line per stored pair with both ids and the co-occurrence count, loads the file
	 * into temp_prod_matrix, and lets SQL build prod_matrix from it. The temp file is deleted
	 * whatever the outcome.
	 */
	public boolean outputProductMatrix() throws Exception {
		logDB("Outputing product matrix");

		DataWriter dw=new DataWriter(conn);
		dw.fileName="ProductMatrix";
		dw.path=tempPath;
		dw.openWriter(true);
		String SEP=dw.SEP;

		for(Map.Entry<Integer, THashMap<Integer, Integer>> entry1: distanceMatrix.entrySet()){
			Integer p1=entry1.getKey();
			
			for(Map.Entry<Integer, Integer> entry2: entry1.getValue().entrySet()){
				dw.writeln(p1+SEP+entry2.getKey()+SEP+entry2.getValue());
			}
			dw.flush();
		}
		
		dw.closeWriter();
		log("Write to file:"+dw.path);
		
		boolean flag=true;
		if(!conn.createMelvaLorMatrixTable(projID, deptID, prod_matrix, jobID)){
			message="Cannot upload Yules Q matrix, "+conn.getErrorMsg();
			flag=false;
		}else{
			logDB("Created Yules Q matrix table proj:"+projID+", dept:"+deptID+", size: "+getMatrixSize());
			long rows=dw.loadTable("temp_prod_matrix", "",false);
			
			if(rows<0){
				flag=false;
			}else{
				logDB("Finished Yules Q matrix proj:"+projID+", dept:"+deptID+", rows: "+rows);

				if(phi_distance>0){
					if(!conn.runProdMatrix_phi(projID, deptID, deptType, skuType,prod_matrix, sample, jobID)){
						message="Cannot upload product matrix, "+conn.getErrorMsg();
						flag=false;
					}
				}else{
					if(!conn.runProdMatrix(projID, deptID, deptType, skuType,prod_matrix, sample, jobID)){
						message="Cannot upload product matrix, "+conn.getErrorMsg();
						flag=false;
					}
				}
				JQueue.log("runProdMatrix "+conn.getQuery());
			}
		}
		dw.delete();
		
		if(flag)
			logDB("Finished product matrix proj:"+projID+", dept:"+deptID+", size: "+getMatrixSize());
		
		return flag;
	}

	/**
	 * Each pair becomes a 2x2 table over the department's customers: a has both products, b only
	 * p1, c only p2, d neither. Example: dept_cust 1000, e 300, g 200, a 100 give b 200, c 100, d
	 * 600, and the Q column is (20000-60000)/(20000+60000)+1 = 0.5.
	 */
	public boolean outputMelvaLorMatrix() throws Exception {
		logDB("Outputing Yules Q matrix");

		DataWriter dw=new DataWriter(conn);
		dw.fileName="YulesQmatrix";
		dw.path=tempPath;
		dw.openWriter(true);
		String SEP=dw.SEP;
		String pre=projID+SEP;
		boolean version_flag=phi_distance>0;

		for(Map.Entry<Integer, THashMap<Integer, Integer>> entry1: distanceMatrix.entrySet()){
			Integer p1=entry1.getKey();
			Integer e=productSummary.get(p1);
			
			// Every product in a pair must have a total; a missing one aborts and removes the
			// partial file.
			if(e==null){
				message="Cannot find product summary for prod: "+p1;
				dw.closeWriter();
				dw.delete();
				return false;
			}
			
			for(Map.Entry<Integer, Integer> entry2: entry1.getValue().entrySet()){
				Integer p2=entry2.getKey();
				Integer g=productSummary.get(p2);
				
				if(g==null){
					message="Cannot find product summary for prod: "+p2;
					dw.closeWriter();
					dw.delete();
					return false;
				}
				
				Integer a=entry2.getValue();
				Integer b=e-a;
				Integer c=g-a;
				Integer d=dept_cust-e-g+a;
				
				// Column 8 is 1 - Yule's Q, in the range 0..2, or -1 when bc+ad is 0. For the
				// example, (375-275)/(375+275)+1 ≈ 1.1538. The optional last column is 1 - phi, as
				// the SQL path stores it, since b+d = dept_cust-g and c+d = dept_cust-e. The 1.0*
				// factors force double math so the products can't overflow int.
				dw.writeln(pre+p1+SEP+p2+SEP
						+deptID+SEP+a+SEP
						+b+SEP+c+SEP+d+SEP
						+String.format("%.25f", (b*1.0*c+a*1.0*d==0.0)?-1.0:(b*1.0*c-a*1.0*d)/(b*1.0*c+a*1.0*d)+1.0)
						+(version_flag?(SEP+String.format("%.25f",1.0+(b*1.0*c-a*1.0*d)/Math.sqrt(1.0*e*g*(b+d)*(c+d)))):""));

			}
			dw.flush();
		}
		
		dw.closeWriter();
		log("Write to file:"+dw.path);
		
		boolean flag=true;
		if(!conn.createMelvaLorMatrixTable(projID, deptID, prod_matrix, jobID)){
			message="Cannot upload Yules Q matrix, "+conn.getErrorMsg();
			flag=false;
		}else{
			logDB("Created Yules Q matrix table proj:"+projID+", dept:"+deptID+", size: "+getMatrixSize());
			// Unlike outputProductMatrix, the file is deleted only after a successful load and
			// kept on failure, with its path logged.
			long rows=dw.loadTable(prod_matrix+"_"+deptID, "",false);
			
			if(rows<0){
				flag=false;
				logDB("Cannot load file "+dw.path+" into table prod_matrix_"+deptID+": "+dw.message);
			}else{
				logDB("Finished Yules Q matrix proj:"+projID+", dept:"+deptID+", rows: "+rows);
				dw.delete();
			}
		}
		
		return flag;
	}
	
	/**
	 * Increments distanceMatrix[p1][p2], creating the inner map or starting the count at 1 when
	 * absent.
	 */
	private void addDistanceMethod2(int p1, int p2){
		if(distanceMatrix.containsKey(p1)){
			THashMap<Integer, Integer> map=distanceMatrix.get(p1);
			Integer count=map.get(p2);
			
			if(count==null)
				count=1;
			else
				count++;

			map.put(p2, count);
		}else{
			THashMap<Integer, Integer> map=new THashMap<Integer, Integer>();
			map.put(p2, 1);
			
			distanceMatrix.put(p1, map);
		}
	}
	
	/**
	 * Adds 1 for each unordered pair of the customer's products; the p1<p2 test skips self pairs
	 * and the mirrored order. A set of k products gives k(k-1)/2 increments, so 3 products give 3.
	 */
	private void addToDistanceMatrix(TreeSet<Integer> cust_prod){
		for(Integer p1: cust_prod){
			for(Integer p2: cust_prod){
				if(p1<p2)
					addDistanceMethod2(p1, p2);
			}
		}
	}
	
	/**
	 * Counts stored pair entries, not products, by walking every inner map on each call.
	 */
	private int getMatrixSize(){
		int l=0;
		for(Map.Entry<Integer, THashMap<Integer, Integer>> entry: distanceMatrix.entrySet())
			l+=entry.getValue().size();
		
		return l;
	}
	
	private void clearMatrix(){
		if(distanceMatrix!=null){
			for(Map.Entry<Integer, THashMap<Integer, Integer>> entry: distanceMatrix.entrySet())
				entry.getValue().clear();
			distanceMatrix.clear();
		}

		if(productSummary!=null){
			productSummary.clear();
		}
	}
	
	
	/**
	 * Prints the message and also records it in the process log under this job id.
	 */
	private void logDB(String msg) throws Exception {
		log(msg);
		logConn.logProcess(msg, "MelvaLorMatrix", jobID+"");
	}

	private void log(String msg) {
		System.out.println(msg);
	}

	private void startTimer() {
		timer = new Date();
	}

	/**
	 * Reports the time elapsed since the last startTimer call.
	 */
	private void showTiming(String s) throws Exception {
		logDB(s +" "+ Util.diff(timer));
	}
	
	private String printTime() {
		// Wall-clock time as hours:minutes:seconds followed by milliseconds.
		return String.format("%1$tH:%1$tM:%1$tS %1$tL", new Date());
	}
}
