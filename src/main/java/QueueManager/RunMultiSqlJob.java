package QueueManager;

public class RunMultiSqlJob extends RunSqlJob {

	private static final long serialVersionUID = -1476635729152053254L;

	/**
	 * The id must be set before any addSql call, because the marker takes getJobId at the moment
	 * the statement is added.
	 */
	public RunMultiSqlJob(int jobID) {
		
		setJobId(jobID);
		this.setType("MULTISQL");
	}
	
	public void addSql(String sql) {
		cmd=cmd+"<query>/*JQueue"+getJobId()+"*/"+sql+"</query>\n";
	}
		
	public void start() throws Exception {
		JQueueDBConnect clientConn=new JQueueDBConnect();
		clientConn.setDatabaseConnection(datasetKey, datasetName, schemaName, databaseType, databaseURL,databaseName,databasePort);
		
		System.out.println("Running RunMultiSqlJob ID:"+this.getJobId());
		String sql="";
		String full_query_xml = cmd;
		String query_xml = "";
		int startPos = 0;
		int endPos = 0;
		int cnt = 0;
		// run each <query>...</query> block of the command in order
		while(true) {
			startPos=full_query_xml.indexOf("<query>");
			if(startPos>=0) {
				// Skips the 7 characters of "<query>"; for "<query>A</query><query>B</query>" the
				// first pass takes "A" and keeps "<query>B</query>" for the next pass.
				query_xml=full_query_xml.substring(startPos+7);
				endPos = query_xml.indexOf("</query>");
				if(endPos>=0) {
					// Skips the 8 characters of "</query>", so the search resumes after the block
					// just read.
					full_query_xml=query_xml.substring(endPos+8);
					sql=query_xml.substring(0, endPos); 
				} else {
					throw new Exception("Cannot find close tag of </query>");
				}
			} else {
				break;
			}
				
			cnt = cnt + 1;
			System.out.println("Running query "+cnt+": "+sql.substring(0, Math.min(30, sql.length()))+"...");
			// On failure the connection is closed, then logError records the message and throws,
			// leaving later queries unrun.
			if(!clientConn.executeSql(sql)) {
				clientConn.closeConnection();
				logError("Cannot run query: "+clientConn.getErrorMsg());
				throw new Exception("Cannot run query: "+clientConn.getErrorMsg());
			}
		}	
		clientConn.closeConnection();
	}
	
}
