/*
 * Runs a single SQL statement on the client database, and its stopJob cancels it through
 * stopJobQuery.
 */
package QueueManager;

public class RunSqlJob extends Job {

	private static final long serialVersionUID = -1476635729152053254L;

	public RunSqlJob() {
		
	}
	
	public RunSqlJob(int jobID) {
		
		setJobId(jobID);
		this.setType("SQL");
	}
	
	public String getErrorMessage() {
		return this.errorMessage;
	}
	
	/**
	 * Tags the statement with the job id, the same id that stopJobQuery passes to cancelSqlJob, so
	 * setJobId must come first.
	 */
	public RunSqlJob setCommand(String n)
	{
		super.setCommand("/*JQueue"+getJobId()+"*/"+n);
		return this;
	}
	
	public void start() throws Exception {
		JQueueDBConnect clientConn=new JQueueDBConnect();
		clientConn.setDatabaseConnection(datasetKey, datasetName, schemaName, databaseType, databaseURL, databaseName,this.databasePort);
		System.out.println("Running RunSqlJob ID:"+this.getJobId());
		// The connection is closed whether or not the statement succeeded, and the error text is
		// read only after that.
		boolean completed=clientConn.executeSql(cmd);
		clientConn.closeConnection();
		if(!completed) {
			System.out.println("Cannot run query: "+clientConn.getErrorMsg());
			throw new Exception("Cannot run query: "+clientConn.getErrorMsg());
		}
	}
	
	public void stopJob() throws Exception {
		stopJobQuery();
	}

}
