/*
 * Substitution job that builds a SubstitutionMatrix from its parameters and two connections to the
 * same dataset. Only the main connection carries the error type and job id; the other goes in
 * separately as a log connection. start copies the transaction, matrix, sample, threshold, column,
 * path and user settings onto the matrix, then calls runAllProcess and logs its error message on
 * failure. stopJob cancels through the queue's stop query.
 */
package PelraDor;

import QueueManager.Job;

import Substitution.SubstitutionDBConn;
import Substitution.SubstitutionMatrix;

// Substitution
public class RunSubstitutionJob extends Job {
	private static final long serialVersionUID = 8602100921712261091L;

	public RunSubstitutionJob(int jobID) {
		setJobId(jobID);
		setName("RunSubstitution");
		setType("Substitution");
	}

	@Override
    public void start() throws Exception {
		SubstitutionDBConn conn = new SubstitutionDBConn();
		conn.setErrorType("JQUEUE_JOB");
		conn.setDatabaseConnection(datasetKey, datasetName, schemaName, 
				databaseType, databaseURL, databaseName, databasePort);
		conn.setJobID(jobid);
		
		// Same dataset settings as conn but without an error type or job id, so log writes stay
		// separate from the job-bound connection.
		SubstitutionDBConn logConn = new SubstitutionDBConn();
		logConn.setDatabaseConnection(datasetKey, datasetName, schemaName, 
				databaseType, databaseURL, databaseName, databasePort);

		String projID = getJobParam("projID");
		String deptID = getJobParam("deptID");
		String deptCode  = getJobParam("deptCode");
		SubstitutionMatrix matrix = new SubstitutionMatrix(this, conn, logConn, projID, getJobId(), deptID, deptCode);
		matrix.transaction = getJobParam("transaction");
		matrix.prod_matrix = getJobParam("prod_matrix");
		matrix.sample = getJobParam("sample");
		matrix.minCust = getJobParam("minCust");
		matrix.minSale = getJobParam("minSale");
		matrix.deptType = getJobParam("deptType");
		matrix.skuType = getJobParam("skuType");
		matrix.deptCol = getJobParam("deptCol");
		matrix.skuCol = getJobParam("skuCol");
		matrix.tempPath = getJobParam("tempPath");
		matrix.user = getJobParam("user");
		// summaryCol is the only setting read with a second argument, cust_sys_key.
		matrix.summaryCol = getJobParam("summaryCol", "cust_sys_key");
		
		// run substitution matrix
		boolean result = matrix.runAllProcess();
		// A false result is only logged through logError; start throws nothing of its own here.
		if( result == false ) {
			logError(matrix.getErrorMessage());
		}
	}

	@Override
    public void stopJob() throws Exception {
		stopJobQuery();
	}
}
