/*
 * Runs a query whose rows land in a DataTable inside this job's own DataSet, so callers can read
 * them through getTable once start returns. Its type is RUN_IMMEDIATE, and getProgress reports a
 * plain "Running" for it.
 */
package QueueManager;

import global.util.DataSet;
import global.util.DataTable;

public class RunSqlTableJob extends RunSqlJob {

	private static final long serialVersionUID = 8753599465569136252L;
	DataSet ds = new DataSet("JobDataSet");
	/**
	 * One table name for all instances; each job still has its own data set.
	 */
	static String table = "JobDatatTable";

	public RunSqlTableJob(int jobID) {
		
		setJobId(jobID);
		this.setType(RUN_IMMEDIATE);
	}
	
	public DataTable getTable() {
		return ds.getTable(table);
	}
	
	public void start() throws Exception {
		JQueueDBConnect clientConn=new JQueueDBConnect();
		// The data set is attached before the query so executeSqlTable can fill it under the table
		// name.
		clientConn.setDataSet(ds);
		clientConn.setDatabaseConnection(datasetKey, datasetName, schemaName, databaseType, databaseURL,databaseName,databasePort);
		System.out.println("Running RunSqlTableJob ID:"+this.getJobId());
		JQueue.log("Running RunSqlTableJob ID:"+this.getJobId());
		boolean completed=clientConn.executeSqlTable(cmd,table);
		if(!completed) {
			clientConn.closeConnection();
			logError("Cannot run query: "+clientConn.getErrorMsg());
			throw new Exception("Cannot run query: "+clientConn.getErrorMsg());
		}
		DataTable dt = ds.getTable(table);
		// The table may be null here, and the log line allows for that.
		JQueue.log("Query finished add to "+(dt == null ? "null" : dt.getName()));
		clientConn.closeConnection();
	}
	
	// keeps the result data set so getTable() still works after the job finishes
	protected void close() {
	}
}
