/*
 * Runs one job on a thread: it marks the job started, records the start in the queue database,
 * calls start, and then records DONE or ERROR. In every outcome it removes the job's entry from
 * the shared future map, and it can send an email. A job already STOPPED when start throws is left
 * as it is, with no error recorded.
 */
package QueueManager;

import global.util.Util;

import java.util.HashMap;
import java.util.concurrent.Future;

public class Worker implements Runnable {

	JQueueDBConnect conn;
	Job job;
	/**
	 * Shared with other threads and keyed by job id; every removal here synchronizes on the map.
	 */
	HashMap<Integer, Future> fList;
	boolean useDb=false;
	
	public Worker(Job job, JQueueDBConnect conn, HashMap<Integer, Future> fList) {
		this.conn=conn;
		useDb=true;
		this.job=job;
		this.fList=fList;
		JQueue.log("Worker thread for job "+job.getJobId()+ " ready");
	}
	
	public void run() {
		int jobId=job.getJobId();
		String jobType=job.getJobType();
		// getParameter returns "" rather than null, so email goes out only for "true" in any
		// letter case.
		String em = job.getParameter("email");
		boolean eSend = false;
		if(em!=null && em.toLowerCase().equals("true")) {
			eSend=true;
		}
		JQueue.log("Running job "+jobId+" "+jobType);
		job.setJobStart();
		if(useDb && !conn.startProcess(jobId)) {
			JQueue.logErr("Cannot run query startProcess");
		}
		try {
			job.start();
		} catch(Exception e) {
			if(eSend) {
				new JQmail("JQueue - job "+ jobId, "Error running job - check log for details");
			}
			// A STOPPED status, set by setJobDropped while the query was being cancelled, means
			// the exception came from that stop, so it isn't recorded as an error.
			if(!job.getJobStatus().equals(Job.STOPPED)) {
				JQueue.logErr("Error running job : " + e.toString());
				JQueue.logErr(Util.printAppError(e));
				// setJobErrored runs close before the error message is stored on the job.
				job.setJobErrored();
				job.setErrorMessage(getErrorMessage(e));
				if(useDb && !conn.completeProcess(jobId, Job.ERROR, getErrorMessage(e))) {
					JQueue.logErr("Cannot run query startProcess");
				}
			} 
			synchronized(fList) {fList.remove(jobId);}
			return;
		}
		job.setJobFinish();
		// The map entry is removed before completion is written to the database.
		synchronized(fList) {fList.remove(jobId);}
		JQueue.log("Job "+jobId+" "+jobType+" finished");
		if(useDb && !conn.completeProcess(jobId, Job.DONE, "")) {
				JQueue.logErr("Cannot run query startProcess");
		}
		if(eSend) {
			new JQmail("JQueue - job "+ jobId, "This job is now finished");
		}
	}
	
	/**
	 * Joins the message and the stack trace, then caps the result at 500 characters: 497 kept plus
	 * "...". A null message appears as the text "null".
	 */
	private String getErrorMessage(Exception e) {
		String message = e.getMessage();
		String newline = "\n";
		message = message + newline + Util.printStackTrace(e.getStackTrace(), newline);
		if(message.length()>500) {
			message=message.substring(0, 497)+"...";
		}
		return message;
	}

}
