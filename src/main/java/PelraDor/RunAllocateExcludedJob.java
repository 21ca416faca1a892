/*
 * Queue job that allocates customers left out of a clustering. It copies the job's dataset
 * settings into a TorleLix connection, reads its parameters and hands both to AllocateExcluded,
 * whose runAllProcess does the work. The constructor fixes id, name and type, start runs the
 * allocation, and stopJob cancels through the queue's stop query.
 */
package PelraDor;

import TorleLix.AllocateExcluded;
import TorleLix.TorleLixDBConn;

import QueueManager.Job;

// Allocate customers not participating in a clustering into groups
public class RunAllocateExcludedJob extends Job {
	private static final long serialVersionUID = 115670753705481910L;

	public RunAllocateExcludedJob(int jobID) {
		setJobId(jobID);
		setName("AllocateEx");
		setType("ALLOCATE");
	}

	@Override
    public void start() throws Exception {
		TorleLixDBConn conn = new TorleLixDBConn();
		conn.setErrorType("JQUEUE_JOB");
		conn.setDatabaseConnection(datasetKey, datasetName, schemaName, 
				databaseType, databaseURL, databaseName, databasePort);
		// Binds the connection to this job's id, so its errors are recorded against the job under
		// the JQUEUE_JOB type set above.
		conn.setJobID(jobid);

		String projID = getJobParam("projID");
		String dept = getJobParam("dept");
		// A dept of "-1" ends the run with a logged error before any allocation object is built.
		if(dept.equals("-1")) {
			logError("Invalid parameters");
			return;
		}
		String solution_key = getJobParam("solution");
		AllocateExcluded cluster = new AllocateExcluded(this, conn, projID, getJobId(), dept, solution_key);
		// The dataset name becomes the allocation's client; no other job here sets this field.
		cluster.client = datasetName;
		cluster.matrixDistance = getJobParam("matrixDistance", "distance");
		cluster.prod_cluster_sku = getJobParam("prod_cluster_sku");
		cluster.sku_type = getJobParam("sku_type");
		cluster.tempPath = getJobParam("tempPath");
		cluster.min_cust = getJobParam("min_cust");
		cluster.min_sale = getJobParam("min_sale");
		cluster.user = getJobParam("user");
		
		System.out.println("job=" + getJobId() + ";proj=" + projID + ";dept=" + dept + 
				";solution=" + solution_key + 
				";sku_type=" + cluster.sku_type);

		// run allocation
		boolean result = cluster.runAllProcess();
		// A failed run is reported through logError with the allocator's own message; start throws
		// nothing of its own here.
		if( result == false ) {
			logError(cluster.getErrorMessage());
		}
	}

	@Override
    public void stopJob() throws Exception {
		stopJobQuery();
	}
}
