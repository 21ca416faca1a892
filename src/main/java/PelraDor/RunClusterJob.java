/*
 * Queue job for product clustering that builds a TorleLix6 run from its parameters and two
 * connections to the same dataset. Only the main connection carries the error type and job id; the
 * second is passed separately as a log connection. start rejects a dept of "-1", fills the spend
 * range, group, sku, distance and method settings, prints them, then runs runAllProcess and logs
 * its error message on failure.
 */
package PelraDor;

import TorleLix.TorleLix6;
import TorleLix.TorleLixDBConn;

import QueueManager.Job;

// Product clustering
public class RunClusterJob extends Job {
	private static final long serialVersionUID = 7398226490713970439L;

	public RunClusterJob(int jobID) {
		setJobId(jobID);
		setName("RunCluster");
		setType("CLUSTER");
	}

	@Override
    public void start() throws Exception {
		TorleLixDBConn conn = new TorleLixDBConn();
		conn.setErrorType("JQUEUE_JOB");
		conn.setDatabaseConnection(datasetKey, datasetName, schemaName, 
				databaseType, databaseURL, databaseName, databasePort);
		conn.setJobID(jobid);
		
		// Same dataset settings as conn but with no error type or job id set, so it stays separate
		// from the job-bound connection.
		TorleLixDBConn logConn = new TorleLixDBConn();
		logConn.setDatabaseConnection(datasetKey, datasetName, schemaName, 
				databaseType, databaseURL, databaseName, databasePort);

		String projID = getJobParam("projID");
		String dept = getJobParam("dept");
		if(dept.equals("-1")) {
			logError("Invalid parameters");
			return;
		}
		TorleLix6 cluster = new TorleLix6(this, conn, logConn, projID, getJobId(), dept);
		cluster.minSpend = getJobParam("min");
		cluster.maxSpend = getJobParam("max");
		// Unlike the other parameters, group is read with a boolean second argument.
		cluster.groupID = getJobParam("group",false);

		cluster.prod_cluster_sku = getJobParam("prod_cluster_sku");
		cluster.sku_type = getJobParam("sku_type");
		cluster.matrixDistance = getJobParam("matrixDistance", "distance");
		cluster.tempPath = getJobParam("tempPath");
		cluster.user = getJobParam("user");
		cluster.method = getJobParam("method");
		
		// The console line echoes every setting that shapes the clustering, so a run can be
		// matched to its inputs.
		System.out.println("job=" + getJobId() + ";proj=" + projID + ";min=" + cluster.minSpend + 
				";max=" + cluster.maxSpend + ";dept=" + dept + ";groupID=" + cluster.groupID +
				";method=" + cluster.method + ";distance=" + cluster.matrixDistance + ";sku_type=" + cluster.sku_type);

		// run cluster
		boolean result = cluster.runAllProcess();
		// On failure only the clusterer's message is logged; start throws nothing of its own here.
		if( result == false ) {
			logError(cluster.getErrorMessage());
		}
	}

	@Override
    public void stopJob() throws Exception {
		stopJobQuery();
	}
}
