/*
 * Reallocates a chosen set of nodes into existing clusters, reading everything through conn and
 * scoped by analysis_key and cluster_keys. loadClusterNode builds the target clusters,
 * loadUnallocatedSKU collects the nodes to move, and loadMatrixFromDB fills the pairwise
 * distances. outputCluster then writes the node-to-cluster map to a temporary file, loads it into
 * temp_cluster_sku_result and asks conn to upload the result.
 */
package DraviRio;

import QueueManager.Job;

import global.database.DataWriter;
import global.util.Util;

import gnu.trove.map.hash.THashMap;
import gnu.trove.set.hash.THashSet;

import java.sql.ResultSet;
import java.util.Iterator;
import java.util.Map;

public class Reallocation extends AllocateExcluded {
	/**
	 * Passed unchanged to the cluster, node and upload queries, but not to the matrix query.
	 */
	protected String cluster_keys;
	
	public Reallocation(){
		super();
	}
	public Reallocation(Job parentJob, DraviRioDBConn db, String proj_id, int job_id, String dept_code, String analysis_key, String cluster_keys) {
		super();
		this.parentJob = parentJob;
		this.conn = db;
		this.projID = proj_id;
		this.jobID = job_id;
		this.analysis_key = analysis_key;
		this.cluster_keys = cluster_keys;

		// The collections start empty and are filled only by the load methods below.
		distanceMatrix = new THashMap<Integer, THashMap<Integer, Double>>();
		unallocatedNodes = new THashMap<Integer, Integer>();
		clusterList = new THashSet<ClusterNode>();
	}
	/** output the reallocated nodes to file
	 * upload to DB from file
	 * */
	@Override
	public boolean outputCluster() throws Exception {
	
		logDB("Outputing recluster results");
		DataWriter out = new DataWriter(conn);
		out.fileName = "unallocatedNode";
		out.path = tempPath;
		out.openWriter(true);
	
		String SEP = out.SEP;
		String prefix = jobID + SEP;
		Iterator<Map.Entry<Integer, Integer>> lit = unallocatedNodes.entrySet().iterator();
		Map.Entry<Integer, Integer> lel;
		while (lit.hasNext()) {
			lel = lit.next();
			// Each line is jobID, mapped value, node key. For example, job 7 with node 1001 mapped
			// to 3 gives 7, SEP, 3, SEP, 1001.
			String rt = prefix + lel.getValue() + SEP + lel.getKey();
			out.writeln(rt);
		}
		out.closeWriter();
		log("Write to file:" + out.path);
	
		boolean updated = true;
		// A negative row count marks a failed load, and the upload below is skipped.
		long rows = out.loadTable("temp_cluster_sku_result", "", false);
		if (rows < 0) {
			updated = false;
		} else {
			logDB("Finished re-allocate, rows: " + rows);
		}
	
		// The upload runs only after a successful file load, and a failed upload records conn's
		// error in message.
		if (updated && !conn.uploadReallocateResult(projID, analysis_key, cluster_keys, user)) {
			message = "Cannot upload reallocate result, " + conn.getErrorMsg();
			updated = false;
		} else if (updated) {
			logDB("Finished re-allocate proj:" + projID + ", products: " + unallocatedNodes.size());
		}
	
		// The temporary file is deleted whether loading or uploading succeeded, but an exception
		// in an earlier step skips this.
		out.delete();
		return updated;
	}
	/**
	 * load the clusters to reallocate into
	 * */
	@Override
	protected boolean loadClusterNode() throws Exception {
		if (!conn.getReallocatedClusterNodes(projID, analysis_key, cluster_keys)) {
			message = "Cannot get reallocated cluster nodes, " + conn.getErrorMsg();
			return false;
		}
	
		ClusterNode cl = null;
		// Rows are expected grouped by cluster key in column 1. A new ClusterNode starts whenever
		// the key changes, so a key that reappears later yields a second node, and columns 2 and 3
		// are read only from a group's first row.
		int lastKey = -1, key;
		ResultSet rs = conn.getResultSet();
		while (rs.next()) {
			key = Util.ntoi(rs.getObject(1));
			if (key != lastKey) {
				cl = new ClusterNode(key);
				cl.initCluster(Util.ntoi(rs.getObject(2)), Util.ntod(rs.getObject(3)));
				clusterList.add(cl);
				lastKey = key;
			}
			cl.addSKU(Util.ntoi(rs.getObject(4)));
		}
		conn.closeResultSet();
	
		if (clusterList.size() < 1) {
			message = "No cluster created";
			return false;
		}
		return true;
	}
	/**
	 * load the nodes to reallocate
	 * returns -1 on error, 0 if there are none, 1 otherwise
	 * */
	@Override
	protected int loadUnallocatedSKU() throws Exception {
		if (!conn.getReallocatingNodes(projID, analysis_key, cluster_keys)) {
			message = "Cannot get reallocating cluster nodes, " + conn.getErrorMsg();
			return -1;
		}
		ResultSet rs = conn.getResultSet();
		while (rs.next()) {
			// Every node starts mapped to -1, and duplicate keys collapse into one entry.
			unallocatedNodes.put(Util.ntoi(rs.getObject(1)), -1);
		}
		conn.closeResultSet();
	
		if (unallocatedNodes.size() < 1) {
			message = "No unallocated SKUs";
			return 0;
		}
		return 1;
	}
	
	@Override
	protected boolean loadMatrixFromDB() throws Exception {
		startTimer();
		
		if(!conn.getReallocatedMatrix(projID, analysis_key, statsColumn, jobID)){
			message = "Cannot get product matrix, "+conn.getErrorMsg();
			return false;
		}
	
		int item_i, item_j;
		double res;
		ResultSet rs = conn.getResultSet();
		while (rs.next()) {
			item_i = Util.ntoi(rs.getObject(1));
			item_j = Util.ntoi(rs.getObject(2));
			res = Util.ntod(rs.getObject(3));
			addDistance(item_i, item_j, res);
		}
		rs.close();
		
		
		
		log("Loading matrix, lines: " + getMatrixSize()+" "+printTime());
	
		conn.setWatchingQuery(DraviRioDBConn.LOG_QUERY_LONG);
		conn.closeResultSet();
	
		// An empty matrix is treated as failure even when the query itself succeeded.
		if (distanceMatrix.size() < 1){
			message = "No distance summary";
			return false;
		}
		
		int ms= getMatrixSize();
		showTiming("Loaded into matrix, lines: "+ms+".");
		return true;
	}

}
