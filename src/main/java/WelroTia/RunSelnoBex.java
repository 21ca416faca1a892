/*
 * Runs a k-means segmentation job: start() reads segmentation parameters from the job, builds a
 * SelnoBex_2 over one database connection, then calls selectProfile, getMainKmeans and
 * createClusters in that order. Before each call the job checks isLive() and, if it is no longer
 * live, closes the connection and returns. Each step's outcome is written to the process log under
 * the job id, and failures are also passed to logError. The connection is closed at the end of
 * start().
 */
package WelroTia;

import QueueManager.Job;

import SelnoBex.SelnoBexDBConn;
import SelnoBex.SelnoBex_2;

import global.util.Util;

public class RunSelnoBex extends Job
{    
	private static final long serialVersionUID = 4141838978234622901L;

	public RunSelnoBex(int jobID)
    {
        this.setJobId( jobID );
        this.setName( "RunDraviRioKMean" );
        this.setType( "SEG" );
    }

    @Override
    public void start() throws Exception
    {    	
    	SelnoBexDBConn dbConn = new SelnoBexDBConn();
    	
    	dbConn.setErrorType("JQUEUE_JOB");    	
    	dbConn.setDatabaseConnection(this.datasetKey, this.datasetName, this.schemaName, this.databaseType, this.databaseURL, this.databaseName, this.databasePort);
    	dbConn.setJobID(this.jobid);
    	    	   	
		// The job id as a decimal string, used both as the process log key and in the parameter
		// check, where an id of -1 becomes "-1".
		String job_id = this.getJobId()+"";
    	String projID = this.getJobParam("projID");    	
    	String name = this.getJobParam("name");
    	// The segment bounds arrive as parameter strings and are converted with Util.atoi before
    	// the range check and the SelnoBex_2 constructor.
    	int minSeg = Util.atoi(this.getJobParam("minSeg"));
    	int maxSeg = Util.atoi(this.getJobParam("maxSeg"));
    	String profile = this.getJobParam("profile");    	
		String key = this.getJobParam("key");
		String selectedSeg = this.getJobParam("selectedSeg");
    	String exc = this.getJobParam("exc");
		String online = this.getJobParam("online");
		String incOnline = this.getJobParam("incOnline");
		String stats = this.getJobParam("stats");
		String path = this.getJobParam("path");
				
    
    	if ( minSeg < 0 || maxSeg < 0 || key.equals("-1") || job_id.equals("-1")) {
    	    this.logError("Invalid parameters");
    	}

    	System.out.println("projID="+projID+";minSeg="+minSeg+";maxSeg="+maxSeg+";key="+key);
		
		boolean result = true;

		dbConn.logProcess("Start running DraviRio proj:"+projID+", key:"+key+", profile:"+profile+", minSeg:"+minSeg+", maxSeg:"+maxSeg+", selectedSeg:"+selectedSeg, "DraviRio", job_id);						
    	
		SelnoBex_2 seg = new SelnoBex_2(dbConn, projID, path, key, profile, minSeg, maxSeg, selectedSeg, exc, online, incOnline, stats, job_id);
  	
    	//**********STEP 0: STOP if user cancels this job   	
		if (!this.isLive())
    	{			
			// Closing here matters because this early return skips the closeConnection call at the
			// end of start().
			dbConn.closeConnection();
			return;
    	}
    	
    	//**********STEP 0: Select segment profile    	
    	result = seg.selectProfile(name);
    	
		if (result) 
			dbConn.logProcess("select profile", "DraviRio", job_id);
		else {
			dbConn.logProcess("selectProfile errored:"+seg.getErrorMessage(), "DraviRio", job_id);
    		this.logError("selectProfile errored:"+seg.getErrorMessage());
		}
    		
    	//**********STEP 0: STOP if user cancels this job   	
		if (!this.isLive())
    	{
			dbConn.closeConnection();
			return;
    	}
    	
    	//**********STEP 0: Run main k-means
    	result = seg.getMainKmeans();
    	
		if (result) 
			dbConn.logProcess("Run main Kmeans done", "DraviRio", job_id);
		else {
			dbConn.logProcess("allocateCustomers errored:"+seg.getErrorMessage(), "DraviRio", job_id);
    		this.logError("allocateCustomers errored:"+seg.getErrorMessage());
		}		
    	
    	//**********STEP 1: STOP if user cancels this job   	
		if (!this.isLive())
    	{
			dbConn.closeConnection();
    		return;
    	}
    
		// Last step; its result only decides which log messages are written before the connection
		// is closed.
		result = seg.createClusters();
    	
		if (result) 
			dbConn.logProcess("Create clusters done", "DraviRio", job_id);
		else {
			dbConn.logProcess("createClusters errored:"+seg.getErrorMessage(), "DraviRio", job_id);
    		this.logError("createClusters errored:"+seg.getErrorMessage());
		}		
    	
    	dbConn.closeConnection();
    }

    @Override
    public void stopJob() throws Exception
    {
        this.stopJobQuery();
    }

}
