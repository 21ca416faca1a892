/*
 * Factor analysis job. start opens a MeldeVel connection and always closes it in a finally block
 * after runAnalysis. runAnalysis runs a correlation query, loads the list of group keys, fills a
 * symmetric correlation matrix indexed by that list, then runs MeldeVel_2.factor once for each
 * factor count in a range and saves all the results in a single call. Each step returns false
 * after logging its error, and the caller then stops quietly. isLive checks between steps end the
 * run early when the job is no longer live.
 */
package PelraDor;

import MeldeVel.MeldeVelDBConn;
import MeldeVel.MeldeVel_2;

import QueueManager.Job;

import global.util.Util;

import java.sql.ResultSet;
import java.util.ArrayList;

// Factor Analysis
public class RunMeldeVelJob extends Job {
	private static final long serialVersionUID = -6363848946839593988L;
	static String DT_FACTOR_GROUP = "FACTOR_GROUP";

	public RunMeldeVelJob(int jobID) {
		setJobId(jobID);
		setName("MeldeVel");
		setType("FACTOR");
	}

	@Override
    public void start() throws Exception {
		MeldeVelDBConn conn = new MeldeVelDBConn();
		conn.setErrorType("JQUEUE_JOB");
		conn.setDatabaseConnection(datasetKey, datasetName, schemaName, 
				databaseType, databaseURL, databaseName, databasePort);
		conn.setJobID(jobid);

		// The finally makes sure the connection is closed even when runAnalysis throws.
		try {
			runAnalysis(conn);
		} finally {
			conn.closeConnection();
		}
	}

	/**
	 * Reads every parameter up front. The steps must run in order: the group list fixes the matrix
	 * size and indices that the correlation and factor steps depend on.
	 */
	public void runAnalysis(MeldeVelDBConn conn) throws Exception {
		String projID = getJobParam("projID");
		String analysis_name = getJobParam("analysis_name");
		String analysis_key = getJobParam("analysis_key");
		String dept_keys = getJobParam("dept_keys");
		String dept_codes = getJobParam("dept_codes");
		String solution_keys = getJobParam("solution_keys");
		String minSpend = getJobParam("minSpend");
		String maxSpend = getJobParam("maxSpend");
		String skuCol = getJobParam("skuCol");
		String deptCol = getJobParam("deptCol");
		String tran_table = getJobParam("transaction");
		int multi = Util.atoi(getJobParam("multi"), 1);
		String errString;
		
		// run correlation
		if (conn.runCorrelation(projID, analysis_key, analysis_name, dept_keys, dept_codes, solution_keys, minSpend, maxSpend, skuCol, deptCol, tran_table, multi) == false) {
			errString = "Cannot run correlation query: " + conn.getErrorMsg();
			logError(errString);
			// After a failed correlation, the query text is logged along with the error so it can
			// be checked.
			conn.logScript(conn.getQuery());
			return;
		}
		
		// get cluster factor groups
		ArrayList<Object> groupKeys = new ArrayList<Object>();
		
		logMsg("Uploading cluster factors");
		// Stops without an error once the job is no longer live, before any group data is loaded.
		if (isLive() == false) {
			return;
		}
		if (getMeldeVelGroup(conn, projID, analysis_key, analysis_name, groupKeys) == false) {
			return;
		}
		int num_group = groupKeys.size();

		// create correlation matrix
		double[][] corMatrix = new double[num_group][num_group];
		// Only the diagonal is preset to 1, the self-correlation. Any pair that no correlation row
		// covers stays 0.
		for(int j=0; j<num_group; j++) {
			corMatrix[j][j] = 1;
		}
		
		if (createCorrelationMatrix(conn, projID, analysis_key, groupKeys, corMatrix) == false) {
			return;
		}

		// this is the main calculation part
		if (isLive() == false) {
			return;
		}
		if (uploadClusterFactor(conn, projID, analysis_key, groupKeys, corMatrix) == false) {
			return;
		}
		logMsg("Uploaded cluster factors");
	}
	
	/**
	 * Fills groupKeys in result-set order, and that order becomes the row and column index of each
	 * group in the matrix.
	 */
	private boolean getMeldeVelGroup(MeldeVelDBConn conn, String projID, String analysis_key, String analysis_name, ArrayList<Object> groupKeys) throws Exception {
		String errString;

		// get factor analysis groups for this project
		if (conn.getMeldeVelGroup(projID, analysis_name,analysis_key) == false) {
			errString = "Cannot get theme analysis product families: " + conn.getErrorMsg(); 
			logError(errString);
			return false;
		}
		
		// get groupKeys
		ResultSet resultSet = conn.getResultSet();
		while (resultSet.next()) {
			// Keys are kept as raw Objects and later matched with indexOf, which uses equals. The
			// key types from this query and the correlation query must therefore match.
			groupKeys.add(resultSet.getObject(1));
		}
		conn.closeResultSet();
		
		return true;
	}

	/**
	 * Each correlation row holds two group keys and a value, and the value is written to both
	 * [i][j] and [j][i] so the matrix stays symmetric. A key missing from groupKeys aborts with an
	 * error.
	 */
	private boolean createCorrelationMatrix(MeldeVelDBConn conn, String projID, String analysis_key, ArrayList<Object> groupKeys, double[][] corMatrix) throws Exception {
		String errString;
		// get correlation matrix
		if (conn.getCorrelation(projID, analysis_key) == false) {
			errString = "Cannot get correlation matrix: " + conn.getErrorMsg();
			logError(errString);
			return false;
		}
		
		double d;
		int i,j;
		ResultSet resultSet = conn.getResultSet();
		while (resultSet.next()) {
			i = groupKeys.indexOf(resultSet.getObject(1));
			j = groupKeys.indexOf(resultSet.getObject(2));
			if (i < 0 || j < 0) {
				// Names the first key that was not found; when both are missing, only the first
				// one is reported.
				errString = "Cannot find group key: " + ((i<0) ? resultSet.getString(1):resultSet.getString(2)) + " in factor analysis " + analysis_key;
				logError(errString);
				return false;
			}
			d = resultSet.getDouble(3);
			corMatrix[i][j] = d;
			corMatrix[j][i] = d;
		}
		conn.closeResultSet();
		
		return true;
	}
	
	/**
	 * Chooses the factor counts to try. For example, 10 groups gives 3 to 9, 40 gives 3 to 30,
	 * exactly 30 leaves both bounds unchanged at 3 to 30, 3 gives 2 to 2, and 2 gives 1, which is
	 * rejected.
	 */
	private boolean uploadClusterFactor(MeldeVelDBConn conn, String projID, String analysis_key, ArrayList<Object> groupKeys, double[][] corMatrix) throws Exception {
		String errString;
		MeldeVel_2 fa;
		// create matrix for theme 3 ~ 30 
		// this is the main calculation part
		int num_group = groupKeys.size();
		int minFactors = 3;
		int maxFactors = 30;
		if (num_group <= minFactors) {
			minFactors = num_group-1;
			maxFactors = num_group-1;
		} else if (num_group < maxFactors) {
			maxFactors = num_group-1;
		}
		
		// Fewer than three groups, including none, pushes maxFactors below 2 and ends the step
		// with an error.
		if (maxFactors < 2) {
			errString = "Cannot run factor analysis, too few product families: " + num_group;
			logError(errString);
			return false;
		}
		
		logMsg("Running theme loop. Min=" + minFactors + ", Max=" + maxFactors + ", clusters=" + groupKeys.size());
		String insert = "";
		
		// Each factor count's insert SQL is appended to one string. A count that returns null or
		// throws is logged and skipped, so the saved result can cover only some counts.
		for(int i=minFactors; i<=maxFactors; i++) {
			try {
				fa = MeldeVel_2.factor(corMatrix, i);
				if (fa != null) {
					insert = insert + conn.getSaveClusterFactorQuery(i, groupKeys, fa.getMatrix());
				} else {
					errString = "Invalid result matrix for factors: " + i;
					logError(errString);
				}
				// Progress is logged at counts 10, 20 and 30.
				if (i%10 == 0) {
					logMsg("Finished clusters: " + i);
				}
			} catch (Exception e) {
				errString = "Cannot run factor analysis: " + i + ". Error, " + e.getMessage();
				logError(errString);
			}
		}

		// save original matrix
		if (conn.saveAllClusterFactor(projID, analysis_key, "ORIGINAL", insert) == false) {
			errString = "Cannot save theme analysis result matrix: " + conn.getErrorMsg();
			logError(errString);
			conn.closeConnection();
			return false;
		}
		conn.closeConnection();
		
		return true;
	}
	
	@Override
    public void stopJob() throws Exception {
		stopJobQuery();
	}
}
