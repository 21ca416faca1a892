/*
 * Segmentation job that runs three stages in a fixed order: seed k-means, main k-means, then a
 * segment summary, all on one Segmentation_2 object. Before the stages it reads the minimum and
 * maximum segment counts and the solution's selected factors. The result of each stage goes to
 * both the process log and the job error log, and a failed stage does not stop the next one. An
 * isLive check after construction and after each k-means stage closes the connection and returns
 * when the job is no longer live.
 */
package PelraDor;

import QueueManager.Job;

import Segmentation.SegmentationDBConn;
import Segmentation.Segmentation_2;

import global.util.Util;

// Segmentation
public class RunSegmentationJob extends Job {
	private static final long serialVersionUID = -6363848946839593988L;

	public RunSegmentationJob(int jobID) {
		setJobId(jobID);
		setName("RunSegmentation");
		setType("SEG");
	}

	@Override
    public void start() throws Exception {
		SegmentationDBConn conn = new SegmentationDBConn();
		conn.setErrorType("JQUEUE_JOB");
		conn.setDatabaseConnection(datasetKey, datasetName, schemaName, 
				databaseType, databaseURL, databaseName, databasePort);
		conn.setJobID(jobid);

		// The job id as a string, used to tag each process-log entry and passed to Segmentation_2.
		String job_id = getJobId()+"";
		String projID = getJobParam("projID");
		int minSeg = Util.atoi(getJobParam("minSeg"));
		int maxSeg = Util.atoi(getJobParam("maxSeg"));
		String key = getJobParam("key");
		String path = getJobParam("path");
		if (minSeg < 0 || maxSeg < 0 || key.equals("-1") || job_id.equals("-1")) {
			logError("Invalid parameters");
		}
		
		System.out.println("projID=" + projID + ";minSeg=" + minSeg + ";maxSeg=" + maxSeg + ";key=" + key);

		// A one-element array lets getSlnSelectedFactors hand back the selected factors string in
		// f[0].
		String[] f = new String[1];
		if (conn.getSlnSelectedFactors(projID, key, f) == false) {
			logError("Cannot get solution selected themes");
		}
		
		String selectedFactors = f[0];
		
		boolean result = true;
		conn.logProcess("Start running Segmentation proj:"+projID+", key:"+key +", minSeg:"+minSeg+", maxSeg:"+maxSeg+", selectedFactors:"+selectedFactors,"Segmentation",job_id);
		
		// The object is built before the first liveness check, so its constructor runs even for a
		// job that is already stopped.
		Segmentation_2 seg = new Segmentation_2(conn,projID,path,key,minSeg,maxSeg,selectedFactors,job_id);	
		if( isLive() == false ) { 
			conn.closeConnection();
			return;
		}
				
//		-------------------------------------------- seed kmeans --------------------------------------------
		result = seg.getSeedKmeans();
		if(result) {
			conn.logProcess("Run seed Kmeans done","Segmentation",job_id);
		}else{
			conn.logProcess("getKmeans errored:"+seg.getErrorMessage(),"Segmentation",job_id);
			logError("getKmeans errored:"+seg.getErrorMessage());
		}
		if( isLive() == false ) { 
			conn.closeConnection();
			return;
		}

//		--------------------------------------------- main kmeans -------------------------------------------

		result = seg.getMainKmeans();
		if(result) {
			conn.logProcess("Run main Kmeans done","Segmentation",job_id);
		}else{
			conn.logProcess("allocateCustomers errored:"+seg.getErrorMessage(),"Segmentation",job_id);
			logError("allocateCustomers errored:"+seg.getErrorMessage());
		}
		if( isLive() == false ) { 
			conn.closeConnection();
			return;
		}

//		------------------------------------------- segment summary -----------------------------------------
		result = seg.createSegmentSummary();
		if(result) {
			conn.logProcess("Create segment summary done","Segmentation",job_id);
		}else{
			conn.logProcess("createSegmentSummary errored:"+seg.getErrorMessage(),"Segmentation",job_id);
			logError("createSegmentSummary errored:"+seg.getErrorMessage());
		}

		// This close runs only on the normal path. Each early return closes the connection itself
		// first.
		conn.closeConnection();
	}

	@Override
    public void stopJob() throws Exception {
		stopJobQuery();
	}
}
