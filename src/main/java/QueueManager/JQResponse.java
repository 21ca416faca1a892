/*
 * Serializable holder for a job-queue reply: a map of jobs by integer id, a list of live job ids
 * and a list of batch jobs, each replaced and read whole through plain accessors.
 */
package QueueManager;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

public class JQResponse implements Serializable
{	private static final long serialVersionUID = -4338536070316673481L;

	ArrayList<Job> batch=new ArrayList<Job>();
	ArrayList<Integer> live=new ArrayList<Integer>();
	/**
	 * Stays null until setJobList is called, unlike the two lists, which start empty.
	 */
	HashMap<Integer,Job> jList;
	
	public JQResponse(){}
	
	public void setJobList(HashMap<Integer,Job> list)
	{	jList=list;
	}

	public HashMap<Integer,Job> getJobList()
	{	return jList;
	}

	public void setLiveJobList(ArrayList<Integer> list)
	{	live=list;
	}

	public ArrayList<Integer> getLiveJobList()
	{	return live;
	}


	public void setBatchJobList(ArrayList<Job> list)
	{	batch=list;
	}

	public ArrayList<Job> getBatchJobList()
	{	return batch;
	}
}//class JQResponse
