/*
 * Runs MelvaLorMatrix.runAllProcess with this job's dataset connection settings and job
 * parameters, and logs the matrix's error message when that call returns false. Two YulesQDBConn
 * objects get the same settings: the first also carries an error type and this job's id and is
 * passed as the main connection, the second is passed as the log connection. The matrix fields are
 * set after construction, so they must all be assigned before runAllProcess reads them.
 */
package PelraDor;

import QueueManager.Job;

import MelvaLor.YulesQDBConn;
import MelvaLor.MelvaLorMatrix;

/**
 * Runs MelvaLorMatrix.runAllProcess using connection settings and parameters taken from this job.
 */
public class RunMelvaLorJob extends Job {
	private static final long serialVersionUID = -7143145873344492767L;

	public RunMelvaLorJob(int jobID) {
		this.setJobId(jobID);
		this.setName("RunMelvaLor");
		this.setType("MELVALOR");
	}

	@Override
	public void start() throws Exception{
		YulesQDBConn conn = new YulesQDBConn();
		conn.setErrorType("JQUEUE_JOB");
		conn.setDatabaseConnection(datasetKey, datasetName, schemaName, databaseType, databaseURL, databaseName, databasePort);
		conn.setJobID(this.jobid);

        // Same settings as conn but with no error type or job id set, so it stays separate from
        // the working connection.
        YulesQDBConn logConn = new YulesQDBConn();
        logConn.setDatabaseConnection(datasetKey, datasetName, schemaName, databaseType, databaseURL, databaseName, databasePort);
        
        String projID = getJobParam("projID");
        String deptID = getJobParam("deptID");
        String deptCode = getJobParam("deptCode");
        
        MelvaLorMatrix matrix = new MelvaLorMatrix(this, conn, logConn, projID, this.getJobId(), deptID, deptCode);

        matrix.transaction =  getJobParam("transaction");
        matrix.prod_matrix =  getJobParam("prod_matrix");
        matrix.sample =  getJobParam("sample");
        matrix.minCust =  getJobParam("minCust");
        matrix.minSale =  getJobParam("minSale");
        matrix.deptType =  getJobParam("deptType");
        matrix.skuType =  getJobParam("skuType");
        matrix.deptCol =  getJobParam("deptCol");
        matrix.skuCol =  getJobParam("skuCol");
        matrix.tempPath = getJobParam("tempPath");
		matrix.user = getJobParam("user");
		// The two-argument form supplies "cust_sys_key" as the fallback for summaryCol.
		matrix.summaryCol = getJobParam("summaryCol", "cust_sys_key");
		// Failure comes back as a false return rather than an exception, so start itself completes
		// and only logs the error.
		if(!matrix.runAllProcess()) {
			logError(matrix.getErrorMessage());
		}
	}
	
	@Override
	public void stopJob() throws Exception {
		stopJobQuery();
	}
}
