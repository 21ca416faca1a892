/*
 * Runs a clustering job from the queue: start() opens database connections from the job's dataset
 * settings, copies the job parameters onto a DraviRio_2 instance, selects the named profile and
 * then runs the full process, recording any failure through logError. The profile must be selected
 * before runAllProcess is called, and a failed selection ends the job early. stopJob hands
 * cancellation to the inherited stopJobQuery.
 */
package WelroTia;

import QueueManager.Job;

import DraviRio.DraviRioDBConn;
import DraviRio.DraviRio_2;

public class RunClusterJob extends Job
{
	private static final long serialVersionUID = 7398226490713970439L;

	public RunClusterJob(int jobID)
    {
        this.setJobId(jobID);
        this.setName("RunCluster");
        this.setType("CLUSTER");
    }

    @Override
    public void start() throws Exception
    {	
    	//Create database connection    	
    	DraviRioDBConn dbConn = new DraviRioDBConn();
    	dbConn.setErrorType("JQUEUE_JOB");    	
    	dbConn.setDatabaseConnection(this.datasetKey, this.datasetName, this.schemaName, this.databaseType, this.databaseURL, this.databaseName, this.databasePort);
    	dbConn.setJobID(this.jobid);
    	// A second connection with the same dataset settings, but with no error type or job id
    	// set, is passed to DraviRio_2 as its own argument alongside dbConn.
    	DraviRioDBConn dbLogConn = new DraviRioDBConn();
    	dbLogConn.setDatabaseConnection(this.datasetKey, this.datasetName, this.schemaName, this.databaseType, this.databaseURL, this.databaseName, this.databasePort);
    	//Get all params 
    	String projID = this.getJobParam("projID");
    	String name = this.getJobParam("name");
    	
    	// The job itself is passed in as well as its id, and the public fields below are filled in
    	// only after construction, before selectProfile reads them.
    	DraviRio_2 clustering = new DraviRio_2(this, dbConn, dbLogConn, projID, this.getJobId());
    	
    	clustering.analysis_key = this.getJobParam("key");
    	clustering.profile_key = this.getJobParam("profile");
    	
		clustering.groupID = this.getJobParam("group", false);    	
    	clustering.tempPath = this.getJobParam("path");
    	clustering.user = this.getJobParam("user");
    	clustering.method = this.getJobParam("method");
    	clustering.excludeStores = this.getJobParam("exc");
    	clustering.onlineStoreID = this.getJobParam("online");
    	clustering.includeOnline = this.getJobParam("incOnline");
    	clustering.statsColumn = this.getJobParam("stats");
    	
    	System.out.println("job="+this.getJobId()+";proj="+projID+";groupID="+clustering.groupID);
    	
    	//Select the profile
    	boolean isOK = clustering.selectProfile(name);
    	// On a failed selection the job returns without calling runAllProcess, so no clustering
    	// work starts.
    	if (!isOK)
    	{
    		this.logError("selectProfile errored:"+clustering.getErrorMessage());
    		return;
    	}
    
		if ( !clustering.runAllProcess() ) 
			this.logError(clustering.getErrorMessage());
    	
    }
    
    @Override
    public void stopJob() throws Exception
    {
        this.stopJobQuery();
    }

}
