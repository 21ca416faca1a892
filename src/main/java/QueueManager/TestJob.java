/*
 * Does no real work: start logs a line every 30 seconds for wait*2 rounds, and setJobFinish
 * applies a chosen end status.
 */
package QueueManager;

import global.util.Util;

import java.util.Date;

public class TestJob extends Job {
	
	private static final long serialVersionUID = -8149369452341418564L;
	
	int wait=5;
	String finishStatus=DONE;
	
	public TestJob() {
		
	}
	
	public TestJob(int jobID) {
		
		setJobId(jobID);
		this.setType("Test");
	}
	
	public void setWaitTime(String n) {
		
		// Parsed with Util.atoi, which is given 5 as its fallback.
		wait=Util.atoi(n,5);
	}
	
	public void setFinishStatus(String status)
	{
		finishStatus=status;
	}
	
	
	/**
	 * Sets the configured status instead of DONE and does not call close.
	 */
	public void setJobFinish()
	{
		job_status=finishStatus;
		finishTime=new Date();
	}
	
	public void start() throws Exception {
		// With the default wait of 5 this runs 10 rounds of 30 seconds, about five minutes.
		for(int i=1;i<=wait*2;i++) {
			JQueue.log(""+i+": Test job "+this.jobid+", dataset_name: "+this.datasetName);
			System.out.println(""+i+": Test job "+this.jobid+", dataset_name: "+this.datasetName);
			Thread.sleep(30000);
		}
	}
}
