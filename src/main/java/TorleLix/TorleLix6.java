/*
 * Builds a bottom-up cluster tree over the products of a department or group from a pairwise
 * distance table in the database, then writes the tree back. initData loads the product rows and
 * the distance rows, picks method 2 or 3 by row count, creates one leaf node per product and fills
 * a bounded list of the closest candidate pairs. runCluster then merges the closest active pair
 * totalProd-1 times, computing the new cluster's distance to every other active node from its two
 * children's distances. outputCluster writes the nodes and member lists to temp files, bulk-loads
 * them and calls an upload procedure. productSummary marks which nodes are still active,
 * clusterList keeps every node ever made, and the distance maps and minDistanceList are shared by
 * all steps; the calls must run as initData, runCluster, outputCluster, which is the order
 * runAllProcess uses before it closes both connections.
 */
package TorleLix;

import QueueManager.JQueue;
import QueueManager.Job;

import global.database.DataWriter;
import global.util.Util;

import gnu.trove.map.hash.THashMap;

import java.io.BufferedReader;
import java.io.FileReader;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.TreeSet;

public class TorleLix6 {
	/**
	 * Lookups take the smaller id of a pair as the row key and the larger as the column key; a
	 * pair that is not stored reads as 2.0. Method 2 keeps SKU pairs and cluster pairs here, while
	 * method 3 keeps only SKU pairs.
	 */
	private THashMap<Integer,THashMap<Integer,Double>> distanceMatrix;
	/**
	 * Method 3 only: SKU pairs taken out of distanceMatrix once both SKUs are in one cluster. They
	 * are kept while in fly mode so that cluster distances can still be rebuilt from the children.
	 */
	private THashMap<Integer,THashMap<Integer,Double>> usedSkuDistance;
	/**
	 * Holds only the active nodes, meaning SKUs and clusters not yet merged into a bigger cluster.
	 * Membership here is the test for whether a candidate pair is still valid.
	 */
	private THashMap<Integer,ProductSummary> productSummary;
	/**
	 * Every node ever created, leaves under their product ids and merged clusters under negative
	 * ids. Nodes stay here after they are merged, so their children can still be walked.
	 */
	private SortedMap<Integer,ClusterNode> clusterList;
	/**
	 * Holds up to max_min_distance candidate pairs. The code takes first() as the next merge and
	 * last().distance as the largest distance kept.
	 */
	private TreeSet<ProdDistance> minDistanceList;
	/**
	 * Method 3 only: for each cluster id, its distances to larger ids. A list whose last entry is
	 * the (int_max, double_max) sentinel is complete; a list that lost the sentinel to the
	 * max_cluster_distance cap holds only its smallest distances.
	 */
	private SortedMap<Integer,TreeSet<ClusterDistance>> clusterDistance;
	Job parentJob=null;
	TorleLixDBConn conn,logConn;
	String projID;
	int jobID;
	String deptID;
	public String groupID="";
	public String minSpend,maxSpend;
	public String matrixDistance="distance";
	public String prod_cluster_sku,sku_type,method,tempPath,user;
	int totalProd;
	/**
	 * Sum of all pairwise squared distances divided by totalProd, with pairs absent from the
	 * matrix counted as distance 2; it is logged and passed to the upload procedure.
	 */
	double t;
	/**
	 * Set once the explicit 2.0 SKU pairs have been written, so that step runs at most once per
	 * run.
	 */
	boolean flag_insertDist2=false;
	/**
	 * The pair picked by the last getMinDistance call; the merge loop reads its two ids and its
	 * distance.
	 */
	ProdDistance minimumDistance;
	Date timer;
	/**
	 * Side output of sumOfSquare: the number of member pairs found in the matrix, passed along
	 * with the sum to calculateW.
	 */
	int countSumSq;
	/**
	 * Counts getClusterDistanceMethod3 calls since the last reset, so that deep recursion can be
	 * logged.
	 */
	private int countClusterDisDeep=0;
	private String message="";
	
	
	/**
	 * max_min_distance caps minDistanceList, fast_load_distance chooses the page size when
	 * loading, method2_distance is the row count at or above which method 3 is chosen, and
	 * max_cluster_distance caps each method 3 cluster list in fly mode.
	 */
	static int max_min_distance=2000;
	static int fast_load_distance=40000000;
	static int method2_distance=30000000;
	static int max_cluster_distance=500;
	static int int_max=Integer.MAX_VALUE;
	static double double_max=Double.MAX_VALUE;
	/**
	 * True while method 3 computes distances on the fly. In this mode cluster lists are capped,
	 * removed SKU pairs are copied to usedSkuDistance and new clusters are flagged store_in_db.
	 */
	boolean get_cluster_distance_in_fly=false;
	/**
	 * Number of distances deleted by the latest removeFromMatrixMethod3 call.
	 */
	int removed_distance_count=0;
	/**
	 * At or below this many remaining merges, or this many flagged clusters, method 3 stops
	 * truncating and keeps full lists.
	 */
	static int stop_calculate_in_fly=100;
	
	/**
	 * The job id is set on conn before any query runs. The public fields, method above all, must
	 * be set by the caller before initData, because initData calls method.equals.
	 */
	public TorleLix6(Job job,TorleLixDBConn conn, TorleLixDBConn logConn, String projID, int jobID,String deptID) throws Exception{
		System.out.println("Version 120 method "+ "6");
		this.parentJob=job;
		this.conn=conn;
		conn.setJobID(jobID);
		this.projID=projID;
		this.jobID=jobID;
		this.deptID=deptID;
		this.logConn=logConn;
		
		distanceMatrix=new THashMap<Integer,THashMap<Integer,Double>>();
		productSummary=new THashMap<Integer,ProductSummary>();
		clusterList=new TreeMap<Integer,ClusterNode>();
		minDistanceList=new TreeSet<ProdDistance>();
		clusterDistance=new TreeMap<Integer,TreeSet<ClusterDistance>>();
		usedSkuDistance=new THashMap<Integer,THashMap<Integer,Double>>();
	}
	
	/**
	 * A message set by this class takes priority; otherwise the connection's last error is
	 * returned.
	 */
	public String getErrorMessage(){
		return Util.strEmpty(message)?conn.getErrorMsg():message;
	}
	
	/**
	 * Empties each inner map before its outer map, then asks the JVM for a collection.
	 */
	public void clearData(){		
		for(THashMap<Integer,Double> map : distanceMatrix.values()){
			map.clear();
		}
		distanceMatrix.clear();
		productSummary.clear();
		clusterList.clear();
		minDistanceList.clear();
		for(THashMap<Integer,Double> map : usedSkuDistance.values()){
			map.clear();
		}
		usedSkuDistance.clear();
		System.gc();
	}
	
	/**
	 * The finally block runs on success, on false and on exception, so the in-memory data is
	 * dropped and both connections are closed at the end of each run.
	 */
	public boolean runAllProcess() throws Exception{
		try {
			boolean flag = runSteps();
			printClusterList(0,20);
			return flag;
		} finally {
			clearData();
			conn.closeConnection();
			logConn.closeConnection();
		}
	}
	
	private boolean runSteps() throws Exception{
		if(!initData()) return false;
		// When the parent job is no longer live, the or short-circuits: runCluster and
		// outputCluster are skipped, and the method still goes on to the logging and returns true.
		if((parentJob!=null && !parentJob.isLive()) || runCluster()){
			if((parentJob!=null && !parentJob.isLive()) || outputCluster()){
				// Id -1 is the last merge, the root holding every product. It is absent when
				// clustering was skipped because the job stopped.
				ClusterNode c=clusterList.get(-1);
				if(c!=null){
					logDB(String.format("t=%.8f. Cluster g=%d,w=%.8f,n=%d,d=%.8f,t2=%.8f",t,c.g,c.w,c.n,c.distance,c.pseudot2));
				}else{
					logDB("Cannot get cluster g=1");
				}
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns false, with message set, when any load fails or finds no rows.
	 */
	public boolean initData() throws Exception{
		if(Util.strEmpty(groupID)){
			logDB("Starting clustering proj:"+projID+", dept:"+deptID+", min:"+minSpend
					+", max:"+maxSpend+", method:"+method+", distance:"+matrixDistance );
		}else{
			logDB("Starting clustering proj:"+projID+", dept:"+deptID
					+", group:"+groupID+", distance:"+matrixDistance);
		}
		if(!loadProductSummary()) return false;
		logDB("Loaded products :" + totalProd);
		// One-element array used as an out parameter; loadMatrix reads the row count from it after
		// the matrix query.
		long[] matrixCount=new long[1];
		if(!loadMatrix(matrixCount)) return false;
		// Only "2" or "3" is kept as given. Any other value is replaced by a choice on size:
		// 25,000,000 rows give "2" and 30,000,000 give "3".
		if(!(method.equals("2") || method.equals("3"))){
			method = matrixCount[0]<method2_distance?"2":"3";
		}
		logDB("Loading distance matrix: "+String.format("%,d", matrixCount[0])+" method: "+method);
		if(method.equals("2")){
			if(!loadMatrixFromDBMethod2(matrixCount[0])) return false;
			get_cluster_distance_in_fly=false;
		}else{
			if(!loadMatrixFromDBMethod3(matrixCount[0])) return false;
			get_cluster_distance_in_fly=true;
		}
		logDB("Loaded distance matrix into memory, t=" + t + ". Free Memory "+String.format("%,.1fM", Util.getFreeMemory()));
		log("totalProd=" + totalProd + ", t=" + t);

		for (Map.Entry<Integer, ProductSummary> entry : productSummary.entrySet()) {
			ClusterNode node = new ClusterNode(entry.getKey());
			clusterList.put(entry.getKey(),node);
		}

		// The method 2 scan also serves method 3 here, because no cluster lists exist yet and
		// distanceMatrix holds only SKU pairs in both methods.
		getMinDistanceListMethod2();
		
		log("productSummary size: " + productSummary.size());
		log("distanceMatrix size: " + distanceMatrix.size());
		log("clusterList size: " + clusterList.size());
		startTimer();
		System.gc();
		showTiming("System.gc.");
		log(Util.showMemoryUsage());
		
		return true;
	}
	
	public boolean runCluster(){
		startTimer();
		boolean flag=true;
		if(method.equals("2"))
			flag = runClusterMethod2();
		else
			flag = runClusterMethod3();
		showTiming("runCluster, method "+method);
		return flag;
	}
	
	/**
	 * Writes each merged node to the clusterNode file and the member SKUs of selected clusters to
	 * the clusterSKU file, every row led by jobID. It then bulk-loads both files and calls the
	 * full-run or recluster upload procedure.
	 */
	public boolean outputCluster() throws Exception{
		SortedMap<Integer,ClusterNode> cl;
		logDB("Outputing cluster results");
		String SEP,pre1;
		DataWriter dw1=new DataWriter(conn);
		dw1.fileName="clusterNode";
		dw1.path=tempPath;
		dw1.openWriter(true);
		SEP=dw1.SEP;
		pre1=jobID+"";
	    for (ClusterNode c : clusterList.values()) {
	    	// Leaves have n==1 and are not written.
	    	if(c.n==1) continue;
       		dw1.writeln(pre1+c.output(SEP));
       	}
	    dw1.closeWriter();
	    
	    // Collects clusters by g in a TreeMap, so their SKU rows come out in g order.
	    cl = new TreeMap<Integer,ClusterNode>();
	    DataWriter dw2=new DataWriter(conn);
		dw2.fileName="clusterSKU";
		dw2.path=tempPath;
		dw2.openWriter(true);
		for (ClusterNode c : clusterList.values()) {
	    	// Only nodes with n>1 and g at most 100 are used, and of their children only those
	    	// with more than one member are kept. A node split into 3 and 2 adds both children; a
	    	// node split into 4 and 1 adds only the 4.
	    	if(c.n==1 || c.g>100) continue;
        	if(c.lChild.n>1)
        		cl.put(c.lChild.g, c.lChild);
        	if(c.rChild.n>1)
        		cl.put(c.rChild.g, c.rChild);
        }
		for (ClusterNode c : cl.values()) {
			for(Integer key : c.getProductList()){
				dw2.writeln(pre1+SEP+c.g+SEP+key);
			}
		}
		dw2.closeWriter();
		log("Write to file:"+dw1.path);
		log("Write to file:"+dw2.path);
		
		long rows;
		boolean flag=true;

		// A negative row count is treated as failure; flag is cleared, but the upload below still
		// runs.
		rows=dw1.loadTable("temp_cluster_node_result",false);
		if(rows<0){
			flag=false;
		}else{
			logDB("Uploaded cluster nodes, rows: "+rows);
		}

		rows=dw2.loadTable("temp_cluster_sku_result",false);
		if(rows<0){
			flag=false;
		}else{
			logDB("Uploaded cluster SKUs, rows: "+rows);
		}
		
		// An empty groupID means a full department run with spend bounds. The cluster count logged
		// is clusterList.size()-totalProd, so 5 products give 9 nodes and 4 clusters.
		if(Util.strEmpty(groupID)){
			if(!conn.uploadClusterResult(projID, deptID, totalProd, t,prod_cluster_sku,matrixDistance,minSpend,maxSpend,user)){
				message="Cannot upload cluster result, "+conn.getErrorMsg()+conn.getQuery();
				flag=false;
			}else{
				logDB("Finished clustering proj:"+projID+", dept:"+deptID
						+", Clusters: "+(clusterList.size()-totalProd));
			}
		}else{
			if(!conn.uploadReClusterResult(projID, deptID, groupID, totalProd, t,prod_cluster_sku)){
				message="Cannot upload recluster result xx, "+conn.getErrorMsg();
				flag=false;
			}else{
				logDB("Finished clustering proj:"+projID+", group:"+groupID
						+", Clusters: "+(clusterList.size()-totalProd));
			}
		}
		// The temp files are deleted whether or not the loads and the upload succeeded.
		dw1.delete();
		dw2.delete();
		return flag;	
	}
	
	/**
	 * Column 1 becomes the key, and columns 2 and 3 go into ProductSummary. Leaves are built here
	 * with true and merged clusters later with false, which is the flag createDistance2 reads as
	 * isProd.
	 */
	private boolean loadProductSummary() throws Exception{
		startTimer();
		if(Util.strEmpty(groupID)){
			if(!conn.getProductSummary(projID,deptID,minSpend,maxSpend,sku_type)){
				message="Cannot get product summary, "+conn.getErrorMsg();
				return false;
			}
		}else{
			if(!conn.getReclusterProductSummary(projID,groupID,sku_type)){
				message="Cannot get recluster product summary, "+conn.getErrorMsg();
				return false;
			}
		}
		ResultSet rs = conn.getResultSet();
		while(rs.next()){
			int key=Util.ntoi(rs.getObject(1));
			productSummary.put(key,new ProductSummary(key,rs.getObject(2),rs.getObject(3),true));
		}
		conn.closeResultSet();
		totalProd=productSummary.size();
		log("totalProd=" + totalProd);
		showTiming("ProductSummary loaded.");
		if(totalProd<1){
			message = "No products in the department";
			return false;
		}
		return true;
	}
	
	/**
	 * Asks the database to build this job's pair table and report its row count. No rows means
	 * there is nothing to cluster, so the call fails with a message.
	 */
	private boolean loadMatrix(long[] matrixCount) throws Exception {
		startTimer();
		if(Util.strEmpty(groupID)){
			if(!conn.createProductMatrix(projID,deptID,minSpend,maxSpend,sku_type,matrixDistance,jobID,matrixCount)){
				message="Cannot get product matrix, "+conn.getErrorMsg();
				return false;
			}
		}else{
			if(!conn.createReclusterMatrix(projID,deptID,groupID,sku_type,matrixDistance,jobID,matrixCount)){
				message="Cannot get product matrix for group, "+conn.getErrorMsg();
				return false;
			}
		}
		showTiming("ProductMatrix query done. "+matrixCount[0]);
		if(matrixCount[0]<1) {
			message="No distance summary";
			return false;
		}
		return true;
	}
	
	/**
	 * Each pass merges one pair, so totalProd-1 passes leave one root. For example, 4 products run
	 * i=3,2,1 and create clusters -3, -2 and -1.
	 */
	private boolean runClusterMethod2(){
		int i,slow_flag=0;
		double mem=1000;
		long timing1,timing2,timing3;
		String logmsg;
		Date step_start,step_end;
		for(i=totalProd-1; i>0; i--){
			try{
				step_start = new Date();
				getMinDistanceMethod2();
				step_end = new Date();
				timing1=step_end.getTime()-step_start.getTime();
				step_start=step_end;
				int prod1 = minimumDistance.prod1;
		   		int prod2 = minimumDistance.prod2;
		   		// Cluster ids run from -(totalProd-1) up to -1, so the last merge is -1, the root
		   		// read in runSteps. Every cluster id is below every SKU id, so any pair
		   		// involving a cluster is stored under a cluster key.
		   		int clusterID = -i;
		   		ClusterNode clusterNode = new ClusterNode(clusterID);
		   		clusterNode.setChildren(i,clusterList.get(prod1),clusterList.get(prod2),minimumDistance.distance);
		   		clusterList.put(clusterID,clusterNode);
		   		// The children leave productSummary before relink, so relink computes distances
		   		// only to the other active nodes. The new cluster is put in only after relink, so
		   		// it never gets a distance to itself.
		   		ProductSummary ps1 = productSummary.remove(prod1);
		   		ProductSummary ps2 = productSummary.remove(prod2);
		   		// The merged node's spend is the sum of its children's spend, and its code is "C"
		   		// followed by i.
		   		ProductSummary cs = new ProductSummary(clusterID,(ps1.spend+ps2.spend),"C"+i,false);
		   		relinkMethod2(clusterNode,cs);
		   		step_end = new Date();
				timing2=step_end.getTime()-step_start.getTime();
				step_start=step_end;
		   		productSummary.put(clusterID,cs);
		   		// Must run before removeFromMatrixMethod2, because that call deletes the member
		   		// pairs this sum reads.
		   		double sumD=sumOfSquare(clusterNode.getProductList());
		   		clusterNode.calculateW(sumD,countSumSq);
		   		removeFromMatrixMethod2(clusterNode.getProductList(),prod1,prod2);
		   		step_end = new Date();
				timing3=step_end.getTime()-step_start.getTime();
				step_start=step_end;
		   		
		   		// Once any step takes over a minute, slow_flag stays 1 for the rest of the run.
		   		// Progress is then logged every 10 merges with step times, instead of every 1000.
		   		if(timing1>60000 || timing2>60000 || timing3>60000) slow_flag=1;
				if(slow_flag<1 && i%1000==0 || slow_flag>0 && i%10==0){
					logmsg="Running cluster, ind: "+i+" "+printTime()+" M:"+minDistanceList.size()+" DM:"+getMatrixSize();
					if(slow_flag>0) {
						// Times print as minutes:seconds. For example, 125000 ms gives
						// 125000/1000/60=2 and 125%60=5, shown as 2:05.
						logmsg+=String.format(" getMinDistance: %1$d:%2$02d; relink: %3$d:%4$02d; sumOfSq+CalW+remove: %5$d:%6$02d",
								timing1/1000/60,timing1/1000%60,timing2/1000/60,timing2/1000%60,timing3/1000/60,timing3/1000%60);
					}
		   			logDB(logmsg);
					if(i%100==0 || i<=20){
						log(logmsg);
						// mem is never reset here, so it is the lowest free memory seen since the
						// loop began.
						if(mem<500){
							log("Free memory: "+mem);
		   				}
		   			}
				}
			}catch(Exception ex){
				System.out.println("Error when running cluster "+i+". "+ex.toString());
				ex.printStackTrace();
				return false;
			}
			mem=Math.min(mem,Util.getFreeMemory());
		}
		System.gc();
		return true;
	}
	
	/**
	 * Pages the pair table into distanceMatrix, 5,000,000 rows per page below fast_load_distance
	 * and 1,000,000 above; 12,000,000 rows load at starts 0, 5,000,000 and 10,000,000. Rows are
	 * stored under column 1 as given, so getDistanceMethod2 finds a row only when column 1 holds
	 * the smaller id.
	 */
	private boolean loadMatrixFromDBMethod2(long matrixCount) throws Exception {
		startTimer();
		int db_load_Size;
		if(matrixCount<fast_load_distance) 
			db_load_Size=5000000;
		else
			db_load_Size=1000000;
		int start=0;
		int i=0;
		ResultSet rs;
		double sumD2=0;
		conn.setWatchingQuery(TorleLixDBConn.LOG_QUERY_NONE);
		while(start<matrixCount){
			if(!conn.getProductMatrix(deptID,jobID,start,db_load_Size,!Util.strEmpty(groupID))){
				message="Cannot get product matrix, start:"+start+conn.getErrorMsg();
				return false;
			}
			rs = conn.getResultSet();
			while(rs.next()){
				Double d=Util.ntod(rs.getObject(3));
				addDistanceMethod2(Util.ntoi(rs.getObject(1)),Util.ntoi(rs.getObject(2)),d);
				sumD2=sumD2+d*d;
			}
			rs.close();
			// For large matrices, progress is logged every tenth page.
			if(matrixCount>=fast_load_distance && i%10==0)
				logDB("Loaded matrix"+(i+1)+", lines: "+getMatrixSize()+" "+printTime());
			Double mem = Util.getFreeMemory();
			if(mem<1000) log("Free memory: "+mem);
			start+=db_load_Size;
			i++;
		}
		conn.setWatchingQuery(TorleLixDBConn.LOG_QUERY_LONG);
		conn.closeResultSet();
		if(distanceMatrix.size()<1) {
			message="No distance summary";
			return false;
		}
		log("sumD2="+sumD2);
		
		// put overwrites a pair that is already stored, so duplicate rows make the stored size
		// smaller than the reported count and the load fails here. For t: 4 products have 6 pairs,
		// and with 4 stored rows whose squares sum to 3, t=(3+2*4)/4=2.75.
		int ms=getMatrixSize();
		if(ms!=matrixCount){
			message="MatrixSize does not match: "+ms+"!="+matrixCount;
			log(message);
			return false;
		}
		// pairs missing from the matrix count with distance 2 (squared: 4)
		t=(sumD2+((long)totalProd*(totalProd-1)/2-matrixCount)*4)/totalProd;
		showTiming("Loaded into matrix, lines: "+matrixCount+".");
		return true;
	}
	
	/**
	 * Skips pairs with an end that is no longer active, which filters out entries left behind by
	 * earlier merges.
	 */
	private boolean addToMinDistanceListMethod2(double d,int p1,int p2){
		if(!productSummary.containsKey(p1)) return false;
		if(!productSummary.containsKey(p2)) return false;
		minDistanceList.add(new ProdDistance(d,productSummary.get(p1),productSummary.get(p2)));
		return true;
	}
	
	/**
	 * Scans every stored pair. Until the list holds max_min_distance entries, each active pair is
	 * added; after that, a pair goes in only when it is not above the current largest, which is
	 * then dropped.
	 */
	private void getMinDistanceListMethod2() throws Exception{
		startTimer();
		// The -1 start for an empty list is never compared against, because the first additions
		// take the size branch and reset maxD.
		double maxD=minDistanceList.size()>0?minDistanceList.last().distance:-1;
    	for (Map.Entry<Integer, THashMap<Integer,Double>> entry1 : distanceMatrix.entrySet()) {
    		for (Map.Entry<Integer, Double> entry2 : entry1.getValue().entrySet()) {
    			double d=entry2.getValue();
    			if(minDistanceList.size()<max_min_distance ){
    				if(addToMinDistanceListMethod2(d,entry1.getKey(),entry2.getKey()))
    					maxD=minDistanceList.last().distance;
    			}else if(d<=maxD && addToMinDistanceListMethod2(d,entry1.getKey(), entry2.getKey())){
    					minDistanceList.pollLast();
    					maxD=minDistanceList.last().distance;
    			}
    		}
    	}
    	
    	// The first number is the count of merges still to do. For example, 5 products with 2
    	// clusters made give 4-(7-5)=2.
    	showTiming(String.format("getMinDist: %d %,d %.4f.", totalProd-1-(clusterList.size()-totalProd),minDistanceList.size(),minDistanceList.last().distance));
	}
	
	/**
	 * Ignored when the list is empty, since the next getMinDistance rebuilds from the matrix,
	 * which already holds this distance. Also ignored when the distance is above the largest kept.
	 * Otherwise the pair is added and the list is trimmed back to max_min_distance.
	 */
	private void maintainMinDistanceListMethod2(double newD, ProductSummary cs,int p1,int p2){
		if(minDistanceList.size()<1) return;
		ProdDistance maxMinD = minDistanceList.last();
		if(newD>maxMinD.distance) return;
		ProdDistance newDis=new ProdDistance(newD,cs.spend, cs.prod_code,p1,p2);
   		if (newDis.compareTo(maxMinD)<=0){

   			minDistanceList.add(newDis);
   			if(minDistanceList.size()>max_min_distance) 
   				minDistanceList.pollLast();
   		}
	}
	
	/**
	 * Refills the list when it is empty, discards heads whose ends were already merged by calling
	 * itself again, then removes the chosen pair from the list and leaves it in minimumDistance.
	 */
	private boolean getMinDistanceMethod2() throws Exception{
   		if(minDistanceList.size()<1) getMinDistanceListMethod2();
   		minimumDistance = minDistanceList.first();
   		if(!productSummary.containsKey(minimumDistance.prod1) || !productSummary.containsKey(minimumDistance.prod2)){
   			minDistanceList.remove(minimumDistance);
   			return getMinDistanceMethod2();
   		}
   		// Until now, unstored SKU pairs only read as 2.0 by default and never reach the
   		// candidates. Once the best candidate reaches 2.0, every active SKU pair gets an explicit
   		// 2.0 entry; these join the candidates only when the list is next rebuilt from the matrix.
   		if(!flag_insertDist2 && minimumDistance.distance>=2.0) {
			createDistance2Method2();
			flag_insertDist2=true;	
			minimumDistance = minDistanceList.first();
		}
   		minDistanceList.remove(minimumDistance);
   		return true;
   	}
	
	/**
	 * Looks the pair up under the smaller id; a missing row or column reads as 2.0, the value used
	 * for pairs absent from the database.
	 */
	private double getDistanceMethod2(int p1, int p2){
		if(p1>p2) return getDistanceMethod2(p2,p1);
		THashMap<Integer,Double> map=distanceMatrix.get(p1);
		if(map==null) return 2.0;
		return map.containsKey(p2)?map.get(p2):2;
	}
	
	/**
	 * Deletes the rows of merged child clusters, their entries in every other cluster row, and the
	 * stored SKU pairs among the new cluster's members. SKU rows are not scanned for cluster
	 * columns, because pairs that involve a cluster sit under the cluster key.
	 */
	private void removeFromMatrixMethod2(ArrayList<Integer> prod,int prod1,int prod2){
		THashMap<Integer,Double> map;
		int l=prod.size();
		boolean flag1=!isSKU(prod1);
		boolean flag2=!isSKU(prod2);
		if(flag1){
			map=distanceMatrix.remove(prod1);
			if(map!=null){
				map.clear();
			}
		}
		if(flag2){
			map = distanceMatrix.remove(prod2);
			if(map!=null){
				map.clear();
			}
		}
		for(Integer key:clusterList.keySet()){
			if(isSKU(key)) continue;
			map = distanceMatrix.get(key);
			if(map!=null){
				if(flag1) map.remove(prod1);
				if(flag2) map.remove(prod2);
				if(map.size()<0){
					distanceMatrix.remove(key);
				}
			}
		}
		// Empty SKU rows are removed as well, so that distanceMatrix.size() counts only rows that
		// still hold pairs.
		for(int i=0; i<l-1; i++){
			map = distanceMatrix.get(prod.get(i));
			if(map!=null){
				for(int j=i+1; j<l; j++){
					map.remove(prod.get(j));
				}
				if(map.size()<1)
					distanceMatrix.remove(prod.get(i));
			}
		}
	}
	
	/**
	 * For every active node, computes the new cluster's distance, stores it under the smaller id
	 * and offers it to the candidates. Worked example: NJ=NK=NL=1, DJK=DJL=1 and DKL=0.5 give
	 * (2+2-0.5)/3≈1.167.
	 */
	private void relinkMethod2(ClusterNode clusterNode,ProductSummary cs){
		// Cluster m=k+l has just formed and w=wm.  
		// For each other cluster j we can calculate t(t:=d^2) as follows:
		// tjm = (nj+nk)*tjk+(nj+nl)*tjl-nj*tkl / (nj+nm).
		ClusterNode K=clusterNode.lChild;
		ClusterNode L=clusterNode.rChild;
		double DKL=clusterNode.distance;
		double NK=K.n;
		double NL=L.n;
		double NM=NK+NL;
		Iterator<Integer> iter;
		double DJK,DJL,NJ,newDis;
	    iter=productSummary.keySet().iterator();
    	int cid=clusterNode.cluster_id;
    	int j,k=K.cluster_id,l=L.cluster_id;
    	while(iter.hasNext()){
    		j=iter.next();
    		DJK=getDistanceMethod2(k,j);
    		DJL=getDistanceMethod2(l,j);
    		// Sizes come from clusterList, because ProductSummary carries no member count.
    		NJ=clusterList.get(j).n;
    		newDis=((NJ+NK)*DJK+(NJ+NL)*DJL-NJ*DKL)/(NJ+NM);
    		addDistance2Method2(cid,j,newDis);
    		maintainMinDistanceListMethod2(newDis, cs, cid, j);
    	}
	}
	
	/**
	 * Stores under p1 exactly as given; callers that need the smaller-id rule go through
	 * addDistance2Method2.
	 */
	private void addDistanceMethod2(int p1,int p2,double d){
		if(distanceMatrix.containsKey(p1)){
			distanceMatrix.get(p1).put(p2,d);
		}else{
			THashMap<Integer,Double> map=new THashMap<Integer,Double>();
			map.put(p2,d);
			distanceMatrix.put(p1,map);
		}
	}
	
	private void addDistance2Method2(int p1,int p2,double d){
		if(p1<p2){
			addDistanceMethod2(p1,p2,d);
		}else{
			addDistanceMethod2(p2,p1,d);
		}
	}
	
	/**
	 * Collects the active entries marked isProd, which are the unmerged leaves, and writes 2.0 for
	 * each pair; 4 SKUs get 6 entries.
	 */
	private void createDistance2Method2(){
		ArrayList<Integer> prod=new ArrayList<Integer>();
		for (Map.Entry<Integer, ProductSummary> entry: productSummary.entrySet()) {
    		if(entry.getValue().isProd)
    			prod.add(entry.getKey());
    	}
		int l=prod.size();
		log("Adding "+l+" SKU(s) of distance 2");
		if(l<=1) return;
		for(int i=0; i<l; i++){
			for(int j=i+1; j<l; j++){
    			addDistance2Method2(prod.get(i),prod.get(j),2.0);
    		}
    	}
	}
	
	
	
	/**
	 * Runs the same merge loop as method 2 over clusterDistance lists. It also decides when to
	 * leave fly mode and when to load full cluster lists.
	 */
	private boolean runClusterMethod3(){
		log("runClusterMethod3");
		int i,count2=0;
		boolean all_cluster_distance_in_memory=false;
		String logmsg="";
		double mem=1000;
		for(i=totalProd-1; i>0; i--){
			try{
				getMinDistanceMethod3();
				int prod1 = minimumDistance.prod1;
		   		int prod2 = minimumDistance.prod2;
		   		int clusterID = -i;
		   		ClusterNode clusterNode = new ClusterNode(clusterID);
		   		clusterNode.setChildren(i,clusterList.get(prod1),clusterList.get(prod2),minimumDistance.distance);
		   		clusterList.put(clusterID,clusterNode);
		   		// As in method 2, removing the children before relink and putting the new cluster
		   		// in after it keeps the new cluster out of its own distance pass.
		   		ProductSummary ps1 = productSummary.remove(prod1);
		   		ProductSummary ps2 = productSummary.remove(prod2);
		   		ProductSummary cs = new ProductSummary(clusterID,(ps1.spend+ps2.spend),"C"+i,false);
		   		relinkMethod3(clusterNode,cs);
		   		productSummary.put(clusterID,cs);
		   		// Reads SKU pairs from distanceMatrix, so it must come before
		   		// removeFromMatrixMethod3 moves those pairs out.
		   		double sumD=sumOfSquare(clusterNode.getProductList());
		   		clusterNode.calculateW(sumD,countSumSq);
		   		removeFromMatrixMethod3(clusterNode.getProductList(),prod1,prod2);
		   		
		   		// relink adds one distance for each of the i-1 other active nodes. A merge that
		   		// removes at least i distances is counted, and after 10 such merges, or once i
		   		// reaches stop_calculate_in_fly, fly mode ends.
		   		if(removed_distance_count>=i) count2++;
		   		if((i<=stop_calculate_in_fly || count2>=10) && get_cluster_distance_in_fly){
		   			log("--Ind: "+i+" removed "+removed_distance_count+" > added"+(i-1)+", use memory to store distances");
		   			get_cluster_distance_in_fly=false;
		   		}

				if(i%1000==0 ){
					logDB("Running cluster, ind: "+i+" "+printTime()+" M:"+minDistanceList.size()+" DM:"+getSkuMatrixSize()+","+getUsedSkuMatrixSize()+","+getClusterMatrixSize());
				}
		   		if(i%100==0 || i<=20){
		   			// With fly mode off, every 100 merges the loop checks whether few enough
		   			// flagged clusters remain to load their full lists. After one success the
		   			// check stops.
		   			if(!all_cluster_distance_in_memory && !get_cluster_distance_in_fly && i%100==0){
			   			if(checkClusterRunInFlyMethod3(i)) all_cluster_distance_in_memory=true;
			   		}
		   			logmsg="Ind: "+i+" "+printTime()+" M:"+minDistanceList.size()+" DM:"+getSkuMatrixSize()+","+getClusterMatrixSize()+","+getUsedSkuMatrixSize();
	   				log(logmsg);
	   				if(mem<500){
	   					log("Free memory: "+mem);
	   				}
	   				// mem is reset after each console report, so the next report shows the lowest
	   				// free memory since this one.
	   				mem=1000;
		   		}
			}catch(Exception ex){
				log("Error when running cluster "+i+". "+ex.toString());
				ex.printStackTrace();
				return false;
			}
			mem=Math.min(mem,Util.getFreeMemory());
		}
		log(Util.showMemoryUsage());
		System.gc();
		return true;
	}
	
	/**
	 * Uses the same paging and the same t as method 2, but rows go only into the SKU matrix.
	 * getMatrixSize also counts cluster lists and used pairs, which are empty at this point; a
	 * zero count has already failed in loadMatrix.
	 */
	private boolean loadMatrixFromDBMethod3(long matrixCount) throws Exception {
		startTimer();
		int db_load_Size;
		if(matrixCount<fast_load_distance) 
			db_load_Size=5000000;
		else
			db_load_Size=1000000;
		int start=0;
		int i=0;
		ResultSet rs;
		double sumD2=0;
		conn.setWatchingQuery(TorleLixDBConn.LOG_QUERY_NONE);
		while(start<matrixCount){
			if(!conn.getProductMatrix(deptID,jobID,start,db_load_Size,!Util.strEmpty(groupID))){
				message="Cannot get product matrix, start:"+start+conn.getErrorMsg();
				return false;
			}
			rs = conn.getResultSet();
			while(rs.next()){
				Double d=Util.ntod(rs.getObject(3));
				addSKUDistanceMethod3(Util.ntoi(rs.getObject(1)),Util.ntoi(rs.getObject(2)),d);
				sumD2=sumD2+d*d;
			}
			rs.close();
			if(matrixCount>=fast_load_distance && i%10==0)
				logDB("Loaded matrix "+(i+1)+", lines: "+getMatrixSize());
			Double mem = Util.getFreeMemory();
			if(mem<1000) log("i: "+i+", Free memory: "+mem);
			
			start+=db_load_Size;
			i++;
		}
		conn.setWatchingQuery(TorleLixDBConn.LOG_QUERY_LONG);
		conn.closeResultSet();
		log("sumD2="+sumD2);
		int ms=getMatrixSize();
		if(ms!=matrixCount){
			message="MatrixSize does not match: "+ms+"!="+matrixCount;
			log(message);
			return false;
		}
		// pairs missing from the matrix count with distance 2 (squared: 4)
		t=(sumD2+((long)totalProd*(totalProd-1)/2-matrixCount)*4)/totalProd;
		showTiming("Loaded into matrix, lines: "+matrixCount+".");
		return true;
	}

	/**
	 * Counts the active clusters flagged store_in_db, whose lists may be truncated. At
	 * stop_calculate_in_fly or fewer, it loads full lists for them, releases usedSkuDistance and
	 * returns true.
	 */
	private boolean checkClusterRunInFlyMethod3(int cluster_ind){
		int count=0;
		for (Map.Entry<Integer, ProductSummary> entry : productSummary.entrySet()) {
			if(clusterList.get(entry.getKey()).store_in_db) count++;
		}
		if(count<=stop_calculate_in_fly){
			count=0;
			for (Map.Entry<Integer, ProductSummary> entry : productSummary.entrySet()) {
				if(loadAllClusterDistanceMethod3(entry.getKey())) count++;
			}
			for(THashMap<Integer,Double> map : usedSkuDistance.values()){
				map.clear();
			}
			usedSkuDistance.clear();
			log("Reloaded all cluster distances, num:"+count+". Ind:"+cluster_ind);
			return true;
		}
		return false;
	}
	
	/**
	 * Has no activity check, so callers must already know both ends are active.
	 */
	private boolean addToMinDistanceList2Method3(double d,int p1,int p2){
		minDistanceList.add(new ProdDistance(d,productSummary.get(p1),productSummary.get(p2)));
		return true;
	}
	
	private boolean addToMinDistanceListMethod3(double d,int p1,int p2){
		if(!productSummary.containsKey(p1)) return false;
		if(!productSummary.containsKey(p2)) return false;
		return addToMinDistanceList2Method3(d,p1,p2);
	}
	
	/**
	 * Rebuilds the candidates in two passes: first the active SKU pairs from the matrix, then the
	 * cluster lists.
	 */
	private void getMinDistanceListMethod3() throws Exception{
		double maxD=minDistanceList.size()>0?minDistanceList.last().distance:double_max;
    	int p1,p2;
		double d;
    	for (Map.Entry<Integer, THashMap<Integer,Double>> entry1 : distanceMatrix.entrySet()) {
    		p1 = entry1.getKey();
    		if(!productSummary.containsKey(p1)) continue; 
    		for (Map.Entry<Integer, Double> entry2 : entry1.getValue().entrySet()) {
    			p2= entry2.getKey();
    			if(!productSummary.containsKey(p2)) continue; 
    			d=entry2.getValue();
    			if(minDistanceList.size()<max_min_distance ){
    				if(addToMinDistanceList2Method3(d,p1,p2))
    					maxD=minDistanceList.last().distance;
    			}else if(d<=maxD && addToMinDistanceList2Method3(d,p1, p2)){
    					minDistanceList.pollLast();
    					maxD=minDistanceList.last().distance;
    			}
    		}
    	}
    	// clusterMinMax is the smallest last distance among truncated lists seen so far. A
    	// truncated list in this code keeps only entries below those it dropped, so a candidate
    	// above that bound may not be the true minimum and is trimmed away.
    	double clusterMinMax=double_max;
    	TreeSet<ClusterDistance> map; 
    	ClusterDistance entry2;
    	for (Map.Entry<Integer, TreeSet<ClusterDistance>> entry1 : clusterDistance.entrySet()) {
    		p1 = entry1.getKey();
    		map = entry1.getValue();
    		// Lists whose smallest entry is above the current bound could add nothing, so they are
    		// skipped.
    		if(maxD<map.first().distance) continue;
    		if(map.last().distance!=double_max){
    			clusterMinMax = Math.min(clusterMinMax, map.last().distance);
    		}
    		if(clusterMinMax<maxD && minDistanceList.size()>0){
    			while(minDistanceList.size()>0 && minDistanceList.last().distance>clusterMinMax)
    				minDistanceList.pollLast();
    			maxD=minDistanceList.size()>0?minDistanceList.last().distance:double_max;
    		}
    		for (Iterator<ClusterDistance> iter = map.iterator(); iter.hasNext();){
    			entry2 = iter.next();
    			d=entry2.distance;
    			if(d>clusterMinMax) continue;
    			if(minDistanceList.size()<max_min_distance ){
    				if(addToMinDistanceListMethod3(d,p1,entry2.prod2))
    					maxD=minDistanceList.last().distance;
    			}else if(d<=maxD && addToMinDistanceListMethod3(d,p1, entry2.prod2)){
    					minDistanceList.pollLast();
    					maxD=minDistanceList.last().distance;
    			}
    		}
    	}
	}
	
	/**
	 * Same rule as maintainMinDistanceListMethod2.
	 */
	private void maintainMinDistanceListMethod3(double newD, ProductSummary cs,int p1,int p2){
		if(minDistanceList.size()<1) return;
		ProdDistance maxMinD = minDistanceList.last();
		if(newD>maxMinD.distance) return;
		ProdDistance newDis=new ProdDistance(newD,cs.spend, cs.prod_code,p1,p2);
   		if (newDis.compareTo(maxMinD)<=0){
   			minDistanceList.add(newDis);
   			if(minDistanceList.size()>max_min_distance) 
   				minDistanceList.pollLast();
   		}
	}
	
	/**
	 * Same as getMinDistanceMethod2, with the 2.0 pairs written into the SKU matrix.
	 */
	private boolean getMinDistanceMethod3() throws Exception{
   		if(minDistanceList.size()<1) getMinDistanceListMethod3();
   		minimumDistance = minDistanceList.first();
   		
   		if(!productSummary.containsKey(minimumDistance.prod1) || !productSummary.containsKey(minimumDistance.prod2)){
   			minDistanceList.remove(minimumDistance);
   			return getMinDistanceMethod3();
   		}
   		if(!flag_insertDist2 && minimumDistance.distance>=2.0) {
			createDistance2Method3();
			flag_insertDist2=true;
			minimumDistance = minDistanceList.first();
		}
   		minDistanceList.remove(minimumDistance);
   		return true;
   	}
	
	private double getClusterDistanceMethod3(int cluster, int p2){
		ClusterNode c1=clusterList.get(cluster);
		return getClusterDistanceMethod3(c1,p2);
	}
	
	/**
	 * Applies the relink formula to one pair, reading each child's distance through
	 * getDistanceMethod3. That call may recurse further down the tree when the child's own pair is
	 * not stored.
	 */
	private double getClusterDistanceMethod3(ClusterNode c1, int p2){
		countClusterDisDeep++;
		double NK=c1.lChild.n;
		double NL=c1.rChild.n;
		double DJK=getDistanceMethod3(c1.lChild.cluster_id,p2);
		double DJL=getDistanceMethod3(c1.rChild.cluster_id, p2);
		double NJ=clusterList.get(p2).n;
		return ((NJ+NK)*DJK+(NJ+NL)*DJL-NJ*c1.distance)/(NJ+NK+NL);
	}
	
	/**
	 * Normalizes to the smaller id first. SKU pairs come from the live matrix, then from
	 * usedSkuDistance, and otherwise read 2.0. A cluster pair is searched linearly in the
	 * cluster's list and, when absent, recomputed from the children without being stored.
	 */
	private double getDistanceMethod3(int p1, int p2){
		if(p1>p2) return getDistanceMethod3(p2,p1);
		TreeSet<ClusterDistance> map;
		if(isSKU(p1)){
			THashMap<Integer,Double> map2 = distanceMatrix.get(p1);
			if(map2!=null && map2.containsKey(p2)){
				return map2.get(p2);
			} 
			map2 = usedSkuDistance.get(p1);
			if(map2!=null && map2.containsKey(p2)){
				return map2.get(p2);
			}
			return 2;
		}else{
			map=clusterDistance.get(p1);
			if(map!=null){
				for (Iterator<ClusterDistance> iter = map.iterator(); iter.hasNext();){
					ClusterDistance c=iter.next();
					if(c.prod2==p2){
						return c.distance;
					}
				}
			}
			return getClusterDistanceMethod3(p1,p2);
		}
	}
	
	/**
	 * Removes the merged children's lists and their entries in every other cluster list, then
	 * moves the SKU pairs within the new cluster out of the matrix. removed_distance_count tallies
	 * each deletion for the fly-mode test.
	 */
	private void removeFromMatrixMethod3(ArrayList<Integer> prod,int prod1,int prod2){
		removed_distance_count=0;
		int l=prod.size();
		boolean flag1=!isSKU(prod1);
		boolean flag2=!isSKU(prod2);
		if(flag1){
			TreeSet<ClusterDistance> map1 =clusterDistance.remove(prod1);
			if(map1!=null){
				removed_distance_count+=map1.size();
				map1.clear();
			}
		}
		if(flag2){
			TreeSet<ClusterDistance> map1 = clusterDistance.remove(prod2);
			if(map1!=null){
				removed_distance_count+=map1.size();
				map1.clear();
			}
		}
		for(Integer key:clusterList.keySet()){
			if(isSKU(key)) continue;
			TreeSet<ClusterDistance> map1 = clusterDistance.get(key);
			if(map1!=null){
				// At most one entry per child is removed. Breaking right after TreeSet.remove
				// means the fail-fast iterator is never used again after the set changed.
				for (Iterator<ClusterDistance> iter = map1.iterator(); iter.hasNext();){
					ClusterDistance c=iter.next();
					if(c.prod2==prod1){
						map1.remove(c);
						removed_distance_count++;
						break;
					}
				}
				for (Iterator<ClusterDistance> iter = map1.iterator(); iter.hasNext();){
					ClusterDistance c=iter.next();
					if(c.prod2==prod2){
						map1.remove(c);
						removed_distance_count++;
						break;
					}
				}
				// A list emptied here has no entries left to offer, so its distances are
				// recomputed from the children.
				if(map1.size()<1){
					loadMoreClusterDistanceMethod3(key);
				}
			}
		}
		for(int i=0; i<l-1; i++){
			for(int j=i+1; j<l; j++){
				moveToUsedSkuDistanceMethod3(prod.get(i),prod.get(j));
			}
		}
	}

	/**
	 * Restarts the list with the sentinel and recomputes distances to every active id larger than
	 * the cluster, since smaller ids keep the pair in their own list. Each distance is capped and
	 * offered to the candidates.
	 */
	private void loadMoreClusterDistanceMethod3(int cluster){
		ClusterNode clusterNode = clusterList.get(cluster);
		addClusterDistanceMethod3(cluster, int_max, double_max);
		Iterator<Integer> iter=productSummary.keySet().iterator();
		int J;
		double newDis;
		while(iter.hasNext()){
    		J=iter.next();
    		if(cluster>=J) continue;
    		newDis=getClusterDistanceMethod3(clusterNode,J);
    		addClusterDistanceMethod3(cluster, J, newDis);
    		maintainMinDistanceListMethod3(newDis, productSummary.get(J), cluster, J);
		}
	}
	
	private void relinkMethod3(ClusterNode clusterNode,ProductSummary cs){
		// Cluster m=k+l has just formed and w=wm.  
		// For each other cluster j we can calculate t(t:=d^2) as follows:
		// tjm = (nj+nk)*tjk+(nj+nl)*tjl-nj*tkl / (nj+nm).
	    double newDis;
	    // The sentinel goes in first, so the new list starts out complete. In fly mode, growth
	    // past max_cluster_distance drops the largest entry, the sentinel first, which marks the
	    // list as truncated.
	    addClusterDistanceMethod3(clusterNode.cluster_id, int_max, double_max);
    	
	    Iterator<Integer> iter=productSummary.keySet().iterator();
    	int cid=clusterNode.cluster_id,j;
    	while(iter.hasNext()){
    		j=iter.next();
    		// Reset for each pair, so the log reports only the calls made for that pair.
    		countClusterDisDeep=0;
    		newDis=getClusterDistanceMethod3(clusterNode,j);
    		if(countClusterDisDeep>=10000)
    			log("getClusterDistanceMethod3("+cid+","+j+") called  "+countClusterDisDeep+" times");
    		addClusterDistanceMethod3(cid, j, newDis);
    		maintainMinDistanceListMethod3(newDis, cs, cid, j);
    	}
    	// Clusters made in fly mode are flagged, so checkClusterRunInFlyMethod3 can later load
    	// their full lists.
    	if(get_cluster_distance_in_fly)
    		clusterNode.store_in_db=true;
	}
	
	/**
	 * Takes the pair out of the SKU matrix under the smaller id, counts it and drops an emptied
	 * row. Only in fly mode is the distance kept in usedSkuDistance.
	 */
	private void moveToUsedSkuDistanceMethod3(int p1,int p2){
		if(p1>p2){
			moveToUsedSkuDistanceMethod3(p2,p1);
			return;
		}
		THashMap<Integer,Double> map=distanceMatrix.get(p1);
		if(map==null) return;
		Double d = map.remove(p2);
		if(d==null) return;
		removed_distance_count++;
		if(map.size()<1) distanceMatrix.remove(p1);
		if(!get_cluster_distance_in_fly) return;
		if(usedSkuDistance.containsKey(p1)){
			usedSkuDistance.get(p1).put(p2,d);
		}else{
			map=new THashMap<Integer,Double>();
			map.put(p2,d);
			usedSkuDistance.put(p1,map);
		}
	}
	
	private void addSKUDistanceMethod3(int p1,int p2,double d){
		if(distanceMatrix.containsKey(p1)){
			distanceMatrix.get(p1).put(p2,d);
		}else{
			THashMap<Integer,Double> map=new THashMap<Integer,Double>();
			map.put(p2,d);
			distanceMatrix.put(p1,map);
		}
	}
	
	/**
	 * Same as createDistance2Method2, writing into the SKU matrix.
	 */
	private void createDistance2Method3(){
		ArrayList<Integer> prod=new ArrayList<Integer>();
		for (Map.Entry<Integer, ProductSummary> entry: productSummary.entrySet()) {
    		if(entry.getValue().isProd)
    			prod.add(entry.getKey());
    	}
		int l=prod.size();
		log("Adding "+l+" SKU(s) of distance 2");
		if(l<=1) return;
		for(int i=0; i<l; i++){
			for(int j=i+1; j<l; j++){
    			addSKUDistanceMethod3(prod.get(i),prod.get(j),2.0);
    		}
    	}
	}
	
	/**
	 * A -1 reply to the sentinel means the list still ends in one and is already complete, so only
	 * the flag is cleared. Otherwise each missing distance to a larger active id is computed and
	 * added without a cap, and then the flag is cleared.
	 */
	private boolean loadAllClusterDistanceMethod3(int cluster){
		ClusterNode clusterNode = clusterList.get(cluster);
		if(!clusterNode.store_in_db) return false;
		
		double maxClusterDis = addClusterDistanceMethod3(cluster, int_max, double_max);
		if(maxClusterDis<0){
			clusterNode.store_in_db=false;
			return false;
		}
		double newDis;
		TreeSet<ClusterDistance> map = clusterDistance.get(cluster);
    	for(Integer J : productSummary.keySet()){
    		if(cluster>=J) continue;
    		// Ids already in the list are skipped, so no pair is added twice.
    		if(clusterDistanceListContainsKey(map, J)!=null) continue;
    		countClusterDisDeep=0;
    		newDis=getClusterDistanceMethod3(clusterNode,J);
    		if(countClusterDisDeep>=1000)
    			log("loadMoreClusterDistanceMethod3("+cluster+","+J+") called getClusterDistanceMethod3 "+countClusterDisDeep+" times, "+newDis);
    		addClusterAllDistanceMethod3(cluster, J, newDis);
    		maintainMinDistanceListMethod3(newDis, productSummary.get(J), cluster, J);
    	}
    	clusterNode.store_in_db=false;
    	return true;
	}
	
	
	/**
	 * Returns the list's largest distance after the call, or -1 when a sentinel is offered to a
	 * list that already ends in one. A real distance above the current largest is not stored; for
	 * example, a truncated list ending at 0.8 refuses 0.9 and returns 0.8.
	 */
	private double addClusterDistanceMethod3(int p1,int p2,double d){
		if(p1>p2) return addClusterDistanceMethod3(p2,p1,d);
		TreeSet<ClusterDistance> map;
		if(clusterDistance.containsKey(p1)){
			map=clusterDistance.get(p1);
			if(d!=double_max){
				if(d>map.last().distance) return map.last().distance;
			}else if(map.size()>0 && double_max==map.last().distance){
				return -1;
			}
			map.add(new ClusterDistance(p2,d));
			// The cap applies only in fly mode, and the entry dropped is the largest one.
			if(get_cluster_distance_in_fly && map.size()>max_cluster_distance){
				map.pollLast();
			}
		}else{
			map=new TreeSet<ClusterDistance>();
			map.add(new ClusterDistance(p2,d));
			clusterDistance.put(p1,map);
		}
		return map.last().distance;
	}
	
	/**
	 * Works like addClusterDistanceMethod3 but without the bound check or the cap, and is used to
	 * fill complete lists.
	 */
	private void addClusterAllDistanceMethod3(int p1,int p2,double d){
		if(p1>p2){
			addClusterAllDistanceMethod3(p2,p1,d);
			return;
		}
		if(clusterDistance.containsKey(p1)){
			TreeSet<ClusterDistance> map=clusterDistance.get(p1);
			map.add(new ClusterDistance(p2,d));
		}else{
			TreeSet<ClusterDistance> map=new TreeSet<ClusterDistance>();
			map.add(new ClusterDistance(p2,d));
			clusterDistance.put(p1,map);
		}
	}
	
	private ClusterDistance clusterDistanceListContainsKey(TreeSet<ClusterDistance> map, int key){
		for (Iterator<ClusterDistance> iter = map.iterator(); iter.hasNext();){
			ClusterDistance cd=iter.next();
			if(cd.equalKey(key))
				return cd;
		}
		return null;
	}
	
	// positive keys are SKUs, non-positive keys are clusters
	private boolean isSKU(int key){
		if(key>0){
			return true;
		}
		return false;
	}
	
	/**
	 * Sums the squares of stored distances among the members, looking each pair up under the
	 * earlier member as the row key. Unstored pairs are skipped and not counted; stored distances
	 * 1 and 2 give 5, with countSumSq 2.
	 */
	private double sumOfSquare(ArrayList<Integer> prod){
		double d,dSum=0;
		countSumSq=0;
		int j,l=prod.size();
		THashMap<Integer,Double> map;
		Double dm;
		for(int i=0; i<l-1; i++){
			map = distanceMatrix.get(prod.get(i));
			if(map==null) continue;
			for(j=i+1; j<l; j++){
				dm=map.get(prod.get(j));
				if(dm==null) continue;
				d=dm;
				dSum+=d*d;
				countSumSq++;
			}
		}
		return dSum;
	}
	
	/**
	 * count is checked after appending, so length 2 prints three values.
	 */
	public void printMinDistanceList(int length){
		String str="";
		String lt="";
		ProdDistance d;
		int count=0;
		for(Iterator<ProdDistance> iter=minDistanceList.iterator(); iter.hasNext();){
			d=iter.next();
			str=str+lt+String.format("%.5f", d.distance);
			lt="<";
			count++;
			if(count>length) break;
		}
		System.out.println("DSize"+minDistanceList.size()+";"+str);
	}
	
	/**
	 * Logs merged nodes whose id magnitude lies from start to end inclusive; 0 and 20 cover
	 * clusters -1 to -20. A negative start is replaced by the number of merges still to do, and
	 * end becomes the original start minus that number.
	 */
	public void printClusterList(int start, int end){
		if(start<0){
			int t=start;
			start=totalProd-1-(clusterList.size()-totalProd);
			end=t-start;
		}
		for (ClusterNode c : clusterList.values()) {
			if(c.n==1) continue;
    		if(Math.abs(c.cluster_id)<start || Math.abs(c.cluster_id)>end) continue;
    		log(String.format("g=%1$d,w=%2$.8f,n=%3$d,d=%4$.8f,t2=%5$.8f",c.g,c.w,c.n,c.distance,c.pseudot2));
    	}
		System.out.println("clusterList size: "+(clusterList.size()-totalProd));
	}
	
	private int getSkuMatrixSize(){
		int l=0;
		for(Map.Entry<Integer,THashMap<Integer,Double>> entry : distanceMatrix.entrySet()){
			l+=entry.getValue().size();
		}
		return l;
	}
	
	private int getClusterMatrixSize(){
		int l=0;
		for(TreeSet<ClusterDistance> map : clusterDistance.values()){
			l+=map.size();
		}
		return l;
	}
	
	private int getUsedSkuMatrixSize(){
		int l=0;
		for(Map.Entry<Integer,THashMap<Integer,Double>> entry : usedSkuDistance.entrySet()){
			l+=entry.getValue().size();
		}
		return l;
	}
	
	/**
	 * Adds SKU pairs, cluster list entries and used pairs, so the load checks compare the reported
	 * count against all three.
	 */
	private int getMatrixSize(){
		return getSkuMatrixSize()+getClusterMatrixSize()+getUsedSkuMatrixSize();
	}
	
	/**
	 * Writes to the process log through logConn, tagged ProdCluster and the job id; failures
	 * propagate as exceptions.
	 */
	private void logDB(String msg) throws Exception{
		logConn.logProcess(msg,"ProdCluster",jobID+"");
	}
	
	private void log(String msg){
		System.out.println(msg);
		JQueue.log(msg);
	}

	private void startTimer(){
		timer=new Date();
	}
	
	/**
	 * Reports the time since the last startTimer. The timer is shared, so every startTimer
	 * restarts what the following showTiming calls measure.
	 */
	private void showTiming(String s){
		log(s+" "+Util.diff(timer));
	}
	
	private String printTime(){
		return String.format("%1$tH:%1$tM:%1$tS %1$tL",new Date());
	}
	

	/**
	 * Reads lines of first id|second id|distance into the SKU matrix and sets t from the squared
	 * distances, with no paging and no size check.
	 */
	private void loadMatrixFromFileMethod3(String filePath) throws Exception{
		double sumD2=0;
		int lineCount=0;
		
		FileReader file = new FileReader(filePath);
		BufferedReader br = new BufferedReader(file);
		String line="",vars[];
		Double d;
		
		while ((line = br.readLine()) != null) {
			vars=line.split("\\|");
			d=Util.atod(vars[2]);
			addSKUDistanceMethod3(Util.atoi(vars[0]), Util.atoi(vars[1]), d);
			lineCount++;
			if(lineCount%100000==0) 
				log("Loading matrix, lines: "+lineCount+" "+printTime());
			sumD2=sumD2+d*d;
		}
		br.close();
		file.close();
		
		log("sumD2="+sumD2);
		t=(sumD2+((long)totalProd*(totalProd-1)/2-distanceMatrix.size())*4)/totalProd;
		showTiming("Loaded into matrix, lines: "+lineCount+".");
	}
	
}
