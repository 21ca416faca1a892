/*
 * Assigns products that have no cluster yet to one of a solution's existing clusters, then writes
 * the assignments back to the database. runAllProcess fixes the order of work. First initData
 * loads the clusters with their stored n and w, the unallocated SKUs, and a product distance
 * matrix built on the server. Then allocateExcluded picks one cluster per SKU and outputCluster
 * bulk-loads the result, followed by clearData and closing the connection. The distanceMatrix and
 * unallocatedSKUs maps and the clusterList set carry state between these steps, and message keeps
 * the reason for a failure. Allocation consumes distanceMatrix entries as it reads them.
 */
package TorleLix;

import QueueManager.Job;

import global.database.DataWriter;
import global.util.Util;

import gnu.trove.map.hash.THashMap;
import gnu.trove.set.hash.THashSet;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;

public class AllocateExcluded {

	/**
	 * The outer key is expected to be the smaller product key of each pair, because sumOfSquare
	 * looks every pair up that way; addDistance stores rows exactly as the query returns them.
	 */
	protected THashMap<Integer,THashMap<Integer,Double>> distanceMatrix; //(prod_key,(ExcludedProd_key,Dist))

	// unallocated SKU -> allocated cluster id (-1 until allocated)
	protected THashMap<Integer,Integer> unallocatedSKUs;
	/**
	 * Clusters loaded from the database, each holding its stored n, w and member SKUs; ClusterNode
	 * does not override equals, so each added node is a separate element.
	 */
	protected THashSet<ClusterNode> clusterList;

	Job parentJob = null;
	
	protected TorleLixDBConn conn;

	protected String projID;
	protected int jobID;
	protected String deptID;
	protected String solution_key;

	public String client = "";
	public String matrixDistance = "distance";
	public String prod_cluster_sku;
	public String sku_type;
	public String tempPath;
	public String min_cust;
	public String min_sale;
	public String user;
	
	/**
	 * Number of distances sumOfSquare actually found in its last call; allocateExcluded reads it
	 * straight after each call, so the two must stay adjacent.
	 */
	protected int countSumSq;

	/**
	 * Reason for the last failure or empty result; while it stays empty, getErrorMessage falls
	 * back to the connection's own error text.
	 */
	protected String message = "";
	/**
	 * Row-count threshold used by loadMatrixFromDB: smaller matrices are paged 5,000,000 rows per
	 * query, larger ones 1,000,000.
	 */
	protected static int fast_load_distance = 40000000;

	public AllocateExcluded() {
	
	}
	
	/**
	 * The public fields prod_cluster_sku, sku_type, tempPath, min_cust and min_sale are not set
	 * here but feed the queries and the output load, so the caller assigns them before
	 * runAllProcess.
	 */
	public AllocateExcluded(Job parentJob, TorleLixDBConn conn, String proj_id, int job_id, String dept_id, String solution_key) {
				
		this.parentJob = parentJob;
		
		this.conn = conn;
		this.projID = proj_id;
		this.jobID = job_id;
		this.deptID = dept_id;
		this.solution_key = solution_key;

		distanceMatrix = new THashMap<>();

		unallocatedSKUs = new THashMap<>();
		clusterList = new THashSet<>();
	}

	public String getErrorMessage() {
		return Util.strEmpty(message)?this.conn.getErrorMsg():this.message;
	}

	/**
	 * Empties each inner distance map before the outer map, then requests garbage collection and
	 * prints memory use.
	 */
	public void clearData() {
		
		for (THashMap<Integer,Double> map : distanceMatrix.values()) {
			map.clear();
		}
		distanceMatrix.clear();

		unallocatedSKUs.clear();
		clusterList.clear();
		
		System.gc();
		System.out.println(Util.showMemoryUsage());

	}

	/**
	 * Cleanup and closing the connection happen after runSteps returns either result, but not when
	 * it throws.
	 */
	public boolean runAllProcess() throws Exception {			

		boolean result = runSteps();

		clearData();

		conn.closeConnection();
		return result;
	}

	/**
	 * A step is skipped, and counts as passed, when a parent job exists and is no longer live;
	 * initData is not guarded that way.
	 */
	protected boolean runSteps() throws Exception {			

		if (!initData()) 
			return false;

		startTimer();		
		if (!(parentJob != null && !parentJob.isLive()) && !allocateExcluded())
			return false;
			// Runs whenever allocateExcluded did not fail, including when it was skipped.
			showTiming("allocateExcluded");
		if (!(parentJob != null && !parentJob.isLive()) && !outputCluster())
			return false;

		return true;
	}

	public boolean initData() throws Exception {

		logDB("Starting "+ (Reallocation.class.isInstance(this)?"reallocate groups":"allocate excluded")+" proj:"+projID+", dept:"+deptID+", solution:"+solution_key+", distance:"+matrixDistance);

		// get cluster list
		if (!loadClusterNode()) return false;
		log("clusterList size: "+clusterList.size());

		// get unallocated SKUs
		int result = this.loadUnallocatedSKU();
		// A negative result is an error; zero means nothing to allocate, and returning true lets
		// the later steps run over an empty SKU map, so outputCluster loads an empty file.
		if (result<0) return false;
		else if (result==0) {
			logDB(message); // no error message;
			return true;
		}
		
		log("unallocatedSKUs size: "+unallocatedSKUs.size());

		logDB("Loaded clusters: "+clusterList.size()+",unallocated SKUs"+unallocatedSKUs.size());

		// One-element array used as an out parameter that createUnallocatedSKUMatrix fills with
		// the matrix row count.
		long[] matrixCount = new long[1];
		if (!loadMatrix(matrixCount)) return false;
		logDB("Loading distance matrix: "+ String.format("%,d",matrixCount[0]));
		
		// The count sets the paging of the load and the size the loaded matrix must match.
		if (!loadMatrixFromDB(matrixCount[0])) return false;

		logDB("Loaded distance matrix into memory. Free Memory "+String.format("%,.1fM",Util.getFreeMemory()));
		log("distanceMatrix size: "+this.getMatrixSize());

		startTimer();
		
		System.gc();		
		showTiming("System.gc.");

		log(Util.showMemoryUsage());
		return true;
		
	}


	/**
	 * Writes one row per SKU holding project, department, chosen cluster id, SKU key and the
	 * constants 1 and -1, then bulk-loads the file into the prod_cluster_sku table; a cluster id
	 * of -1 means the SKU was never assigned.
	 */
	public boolean outputCluster() throws Exception {

		logDB("Outputing cluster results");
		
		DataWriter dw1 = new DataWriter(conn);
		dw1.fileName = "unallocatedSKU";
		dw1.path = this.tempPath;
		dw1.openWriter(true);
		final String SEP = dw1.SEP; 

		String pre1 = projID+SEP+this.deptID+SEP;
		for (Map.Entry<Integer,Integer> entry : unallocatedSKUs.entrySet()) {
			dw1.writeln(pre1+entry.getValue()+SEP+entry.getKey()+SEP+"1"+SEP+"-1");      
		}
		dw1.closeWriter();
		log("Write to file:"+dw1.path);

		boolean result = true;
		// loadTable reports failure with a negative row count; the temporary file is deleted on
		// both outcomes.
		long rows = dw1.loadTable(prod_cluster_sku, "", true);
		if (rows<0) {
			result = false;
		} else {
			logDB("Finished allocate excluded proj:"+projID+", dept:"+deptID+", products: "+unallocatedSKUs.size()+", rows: "+rows);
		}
		dw1.delete();
		return result;
	}

	/**
	 * Builds clusters from rows of (cluster key, n, w, SKU), starting a new node whenever the key
	 * differs from the previous row, so rows must arrive grouped by cluster. Keys 5, 5, 7 give
	 * node 5 with two SKUs and node 7 with one; keys 5, 7, 5 would give two separate nodes for 5.
	 */
	protected boolean loadClusterNode() throws Exception {
		
		if (!conn.getAllocatedClusterSKUs(projID, solution_key)) {
			message = "Cannot get allocated cluster SKUs, "+conn.getErrorMsg();
			return false;
		}
		ClusterNode cl=null;
		int key0 = -1;
		ResultSet rs = conn.getResultSet();
		while (rs.next()) {
			int key = Util.ntoi(rs.getObject(1));
			if (key != key0) {
				cl = new ClusterNode(key);
				cl.initCluster(Util.ntoi(rs.getObject(2)), Util.ntod(rs.getObject(3)));
				clusterList.add(cl);
				key0 = key;
			}
			cl.addSKU(Util.ntoi(rs.getObject(4)));
		}
		conn.closeResultSet();

		if (clusterList.size()<1) {
			message = "No cluster created";
			return false;
		}
		return true;
	}

	// -1: error, 0: no data to process, 1: proceed
	protected int loadUnallocatedSKU() throws Exception {
		
		if (!conn.getUnallocatedSKUs(projID, deptID, solution_key, sku_type, min_cust, min_sale)) {
			message = "Cannot get unallocated SKUs, "+conn.getErrorMsg();
			return -1;
		}
		ResultSet rs = conn.getResultSet();
		while (rs.next()) {
			// Every SKU starts at the placeholder cluster -1; a SKU returned twice collapses into
			// one entry.
			unallocatedSKUs.put(Util.ntoi(rs.getObject(1)), -1);
		}
		conn.closeResultSet();

		if (unallocatedSKUs.size()<1) {
			message = "No unallocated SKUs";
			return 0;
		}
		return 1;
	}

	/**
	 * The server builds the matrix for this job, and loadMatrixFromDB later reads it back under
	 * jobID; an empty matrix counts as failure.
	 */
	protected boolean loadMatrix(long[] matrixCount) throws Exception {
		startTimer();

		if (!conn.createUnallocatedSKUMatrix(projID, deptID, solution_key, sku_type, matrixDistance, jobID, matrixCount)) {
			message = "Cannot get unallocated SKU matrix, "+conn.getErrorMsg();
			return false;
		}

		showTiming("UnallocatedSKUMatrix query done. "+matrixCount[0]);
		if (matrixCount[0]<1) {
			message = "No distance summary";
			return false;
		}
		return true;
	}


	// allocate excluded products
	protected boolean allocateExcluded() {
		// For each SKU, estimates each cluster's w after adding the SKU and keeps the cluster
		// whose w moves least; on an equal change the first cluster met in set iteration order
		// stays.
		int best_custer =-1;
		
		for (Map.Entry<Integer,Integer> entry : unallocatedSKUs.entrySet()) {
			int sku = entry.getKey();
			best_custer = -1;
			double min_w_diff = Double.MAX_VALUE;  // not important so don't have to break tie
			
			for (ClusterNode cluster : clusterList) {
				
				double sumD = sumOfSquare(sku, cluster.getProductList());  // note here may take out rows in distanceMatrix and these products will not be in further calculation

				// new W
				double w = (cluster.n*4 - countSumSq*4 + cluster.w * cluster.n + sumD) / (cluster.n+1);
				double diff = Math.abs(w - cluster.w);
				if (diff < min_w_diff) {
					min_w_diff = diff;
					best_custer = cluster.cluster_id;
				}
			}
			entry.setValue(best_custer);
		}

		log("Allocated all "+printTime()+" DM:"+getMatrixSize());        				
		System.out.println(Util.showMemoryUsage());

		System.gc();
		return true;
	}
	
	protected boolean loadMatrixFromDB(long matrixCount) throws Exception {
		startTimer();		
		// Pages run from offset start until start reaches matrixCount; for 12,000,000 rows the
		// page is 5,000,000, so three queries run, at offsets 0, 5,000,000 and 10,000,000.
		int db_load_Size = (matrixCount<fast_load_distance)?5000000:1000000;
		int start = 0;
		
		// Query logging is turned off while pages load and set back to long-query logging after
		// the loop.
		conn.setWatchingQuery(TorleLixDBConn.LOG_QUERY_NONE);

		while (start<matrixCount) {
			if (!conn.getProductMatrix(deptID, this.jobID, start, db_load_Size, false)) {
				message = "Cannot get product matrix, start:"+start+conn.getErrorMsg();
				return false;
			}
			
			ResultSet rs = conn.getResultSet();
			while (rs.next()) {
				addDistance(Util.ntoi(rs.getObject(1)), Util.ntoi(rs.getObject(2)), Util.ntod(rs.getObject(3)));
			}
			rs.close();
			log("Loading matrix, lines: "+getMatrixSize()+" "+printTime());

			Double mem = Util.getFreeMemory();
			if (mem<1000) {
				log("Free memory: "+mem);
			}
			start += db_load_Size;      	
		}
		conn.setWatchingQuery(TorleLixDBConn.LOG_QUERY_LONG);
		conn.closeResultSet();

		if (distanceMatrix.size()<1) {
			message = "No distance summary";
			return false;
		}

		// Duplicate pairs overwrite one another in addDistance, so any repeated row leaves the
		// in-memory count below matrixCount and fails here.
		int ms = getMatrixSize();
		if (ms != matrixCount) {
			message = "MatrixSize does not match: "+ms+"!="+matrixCount;
			log(message);
			return false;
		}

		showTiming("Loaded into matrix, lines: "+matrixCount+".");
		return true;

	}

	/**
	 * A repeated (p1, p2) keeps the last distance read.
	 */
	protected void addDistance(int p1, int p2, double d) {
		if (distanceMatrix.containsKey(p1)) {
			distanceMatrix.get(p1).put(p2,d);
		} else {
			THashMap<Integer,Double> map = new THashMap<>();
			map.put(p2,d);
			distanceMatrix.put(p1,map);
		}
	}
	
	/**
	 * Sums squared distances between sku and each product in prod, looking each pair up under its
	 * smaller key: with sku 10 and products 4 and 12 it reads distanceMatrix[4][10] and
	 * distanceMatrix[10][12]. Found entries are removed, so a later call for the same pair finds
	 * nothing; missing pairs are skipped, and countSumSq is reset and counts only the hits.
	 */
	protected double sumOfSquare(int sku, ArrayList<Integer> prod) {
		
		double dSum = 0;
		THashMap<Integer,Double> map = null;
		THashMap<Integer,Double> map2 = distanceMatrix.get(sku);
		countSumSq = 0;
		for (Integer p : prod) {
			int p2;
			if (p < sku) {
				map = distanceMatrix.get(p);
				p2 = sku;
			} else {
				map = map2;
				p2 = p;
			}
			if (map==null) continue;
			Double d = map.remove(p2);  // the matrix here is the same for different clusters
			if (d != null) {
				dSum+=d*d;
				countSumSq++;
			}
		}
		return dSum;
	}
	
	/**
	 * Counts all remaining inner entries; because sumOfSquare removes entries, the value shrinks
	 * during allocation.
	 */
	protected int getMatrixSize() {
		int l=0;
		for (Map.Entry<Integer,THashMap<Integer,Double>> entry : distanceMatrix.entrySet()) {
			l+=entry.getValue().size(); 
		}
		return l;
	}
	
	protected void logDB(String msg) throws Exception {
		conn.logProcess(msg, "ProdCluster", jobID+"");
	}

	protected void log(String msg) {
		System.out.println(msg);
	}

	/**
	 * Shared by startTimer and showTiming, so each timing covers only the span since the most
	 * recent startTimer.
	 */
	protected Date timer;
	protected void startTimer() {
		timer = new Date();
	}
	protected void showTiming(String s) {        
		log(s+" "+Util.diff(timer));
	}
	/**
	 * Current wall-clock time as hours, minutes, seconds and milliseconds.
	 */
	protected String printTime() {
		return String.format("%1$tH:%1$tM:%1$tS %1$tL", new Date());
	}
	
}
