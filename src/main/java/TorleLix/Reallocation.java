/*
 * Reallocates the SKUs of the listed clusters of a solution. The overridden loaders fill shared
 * collections from the database: clusters with their SKUs, the SKUs to move (each mapped to -1),
 * and a distance matrix built in the database. outputCluster writes the SKU map to a temp file,
 * loads it into temp_cluster_sku_result and uploads the reallocation.
 */
package TorleLix;

import QueueManager.Job;

import global.database.DataWriter;
import global.util.Util;

import gnu.trove.map.hash.THashMap;
import gnu.trove.set.hash.THashSet;

import java.sql.ResultSet;
import java.util.Map;

/**
 * Reallocates the SKUs of the given clusters of a solution to the remaining clusters.
 */
public class Reallocation extends AllocateExcluded
{	protected String cluster_keys;//csv

	public Reallocation(){}
	
	/**
	 * Creates fresh, empty collections, so each instance starts with no clusters, SKUs or
	 * distances.
	 */
	public Reallocation(Job job,TorleLixDBConn conn,String projID,int jobID,String deptID,String solution_key,String cluster_keys)
	{	super();
		this.parentJob=job;
		this.conn=conn;
		this.projID=projID;
		this.jobID=jobID;
		this.deptID=deptID;
		this.solution_key=solution_key;
		this.cluster_keys=cluster_keys;
		
		distanceMatrix=new THashMap<>();
		unallocatedSKUs=new THashMap<>();
		clusterList=new THashSet<>();
	}//constructor
	
	@Override
	public boolean outputCluster() throws Exception
	{	logDB("Outputing recluster results");
		DataWriter dw=new DataWriter(conn);
		dw.fileName="unallocatedSKU";
		dw.path=tempPath;
		dw.openWriter(true);
		
		String SEP=dw.SEP;
		
		// Each line is the job id, the SKU's mapped value, then the SKU key; values start at -1 in
		// loadUnallocatedSKU.
		String pre1=jobID+SEP;
		for (Map.Entry<Integer,Integer> entry:unallocatedSKUs.entrySet())
		{	dw.writeln(pre1+entry.getValue()+SEP+entry.getKey());
		}
		dw.closeWriter();
		log("Write to file:"+dw.path);
		
		boolean allSuccess=true;
		// A negative row count means the load failed, and the upload below is skipped. Both
		// outcomes are combined into allSuccess.
		long rows=dw.loadTable("temp_cluster_sku_result","",false);
		if (rows<0) allSuccess=false;
		else
		{	logDB("Finished re-allocate, rows: "+rows);
		}
		
		if (allSuccess && !conn.uploadReallocateResult(projID,deptID,solution_key,cluster_keys,prod_cluster_sku,
				user))
		{	message="Cannot upload reallocate result, "+conn.getErrorMsg();
			allSuccess=false;
		}
		else if (allSuccess)
		{	logDB("Finished re-allocate proj:"+projID+", dept:"+deptID+", products: "+unallocatedSKUs.size());
		}
		// The temp file is deleted whether or not the load and upload succeeded.
		dw.delete();
		return allSuccess;
	}//outputCluster

	@Override
	protected boolean loadClusterNode() throws Exception
	{	if (!conn.getReallocatedClusterSKUs(projID,solution_key,cluster_keys))
		{	message="Cannot get reallocated cluster SKUs, "+conn.getErrorMsg();
			return false;
		}
		
		// Rows must arrive grouped by cluster key, since a new ClusterNode starts whenever the key
		// changes; a key split across non-adjacent rows creates a second node. Columns are the
		// key, an integer and a double for initCluster, then the SKU.
		ClusterNode cl=null;
		int key,key0=-1;
		ResultSet rs=conn.getResultSet();
		while(rs.next())
		{	key=Util.ntoi(rs.getObject(1));
			if (key!=key0)
			{	cl=new ClusterNode(key);
				cl.initCluster(Util.ntoi(rs.getObject(2)),Util.ntod(rs.getObject(3)));
				clusterList.add(cl);
				key0=key;
			}
			cl.addSKU(Util.ntoi(rs.getObject(4)));
		}
		conn.closeResultSet();
		
		if (clusterList.size()<1)
		{	message="No cluster created";
			return false;
		}
		else return true;
	}//loadClusterNode
	
	/**
	 * Returns -1 when the query fails, 0 when it finds no SKUs and 1 otherwise.
	 */
	@Override
	protected int loadUnallocatedSKU() throws Exception
	{	if (!conn.getReallocatingSKUs(projID,deptID,solution_key,cluster_keys,sku_type))
		{	message="Cannot get reallocating cluster SKUs, "+conn.getErrorMsg();
			return -1;
		}
		ResultSet rs=conn.getResultSet();
		while(rs.next())
		{	unallocatedSKUs.put(Util.ntoi(rs.getObject(1)),-1);
		}
		conn.closeResultSet();
		if (unallocatedSKUs.size()<1)
		{	message="No unallocated SKUs";
			return 0;
		}
		else return 1;
	}//loadUnallocatedSKU
	
	/**
	 * matrixCount[0] receives the matrix row count from the database call; a count below one is
	 * treated as failure.
	 */
	@Override
	protected boolean loadMatrix(long[] matrixCount) throws Exception
	{	startTimer();
		if (!conn.createReallocatedSKUMatrix(projID,deptID,solution_key,cluster_keys,sku_type,jobID,matrixCount))
		{	message="Cannot get unallocated SKU matrix, "+conn.getErrorMsg();
			return false;
		}
		showTiming("UnallocatedSKUMatrix query done. "+matrixCount[0]);
		if (matrixCount[0]<1)
		{	message="No distance summary";
			return false;
		}
		return true;
	}//loadMatrix
}//class Reallocation
