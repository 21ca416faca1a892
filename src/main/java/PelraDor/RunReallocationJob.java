/*
 * Queue job that reallocates customers between groups. It binds a TorleLix connection to the job
 * and rejects a dept of "-1". It then passes the solution and cluster keys to a Reallocation run,
 * sets its distance, sku, path and user fields, and runs runAllProcess, logging its error message
 * on failure. stopJob cancels through the queue's stop query.
 */
package PelraDor;

import TorleLix.TorleLixDBConn;
import TorleLix.Reallocation;

import QueueManager.Job;

// Reallocate between groups
public class RunReallocationJob extends Job {
	private static final long serialVersionUID = -2260182574763019129L;

	public RunReallocationJob(int jobID) {
		setJobId(jobID);
		setName("Reallocation");
		setType("REALLOCATE");
	}

	@Override
    public void start() throws Exception {
		TorleLixDBConn conn = new TorleLixDBConn();
		conn.setErrorType("JQUEUE_JOB");
		conn.setDatabaseConnection(datasetKey, datasetName, schemaName, 
				databaseType, databaseURL, databaseName, databasePort);
		conn.setJobID(jobid);

		String projID = getJobParam("projID");
		String dept = getJobParam("dept");
		if(dept.equals("-1")) {
			logError("Invalid parameters");
			return;
		}
		String solution_key = getJobParam("solution");
		// The cluster keys go straight into the constructor. This is the only job here that takes
		// them.
		String cluster_keys = getJobParam("cluster_keys");
		Reallocation cluster = new Reallocation(this, conn, projID, getJobId(), dept, solution_key, cluster_keys);
		cluster.matrixDistance = getJobParam("matrixDistance", "distance");
		cluster.prod_cluster_sku = getJobParam("prod_cluster_sku");
		cluster.sku_type = getJobParam("sku_type");
		cluster.tempPath = getJobParam("tempPath");
		cluster.user = getJobParam("user");
		
		// Echoes the run's key settings to the console before the reallocation starts.
		System.out.println("job=" + getJobId() + ";proj=" + projID + ";dept=" + dept + 
				";solution=" + solution_key + ";distance=" + cluster.matrixDistance +
				";sku_type=" + cluster.sku_type);

		// run reallocation
		boolean result = cluster.runAllProcess();
		// Only the reallocator's message is logged on failure; start throws nothing of its own
		// here.
		if( result == false ) {
			logError(cluster.getErrorMessage());
		}
	}

	@Override
    public void stopJob() throws Exception {
		stopJobQuery();
	}
}
