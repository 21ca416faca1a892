/*
 * Builds the job queue's SQL against the zinc_process table and its arc_zinc_process archive, and
 * runs it through the inherited DBConnect machinery. A job id comes from a sequence and a row is
 * inserted on submit. The row is set to RUNNING on start, and on completion it is updated, copied
 * to the archive and deleted in one DO block. Some methods catch errors, log them and return
 * false; the others throw SQLException to the caller. Each method writes its text into the shared
 * query field before running it.
 */
package QueueManager;

import global.database.DBConnect;
import global.util.Util;

import java.sql.SQLException;
import java.util.Date;

public class JQueueDBConnect extends DBConnect
{	@Override
	protected boolean doesThrowError()
	{	return true;
	}

	/**
	 * Runs whatever is in query, turning any exception into a console line, an application log
	 * entry and a false result.
	 */
	protected boolean runSqlNoException()
	{	try 
		{	return runSql();
		} 
		catch (Exception ex) 
		{	System.out.println("Cannot run query: "+query+". "+ex.getMessage());
			Util.logApp("JQueue","Cannot run query: "+query, ex.getStackTrace(),ex);
			return false;
		}
	}
	
	/**
	 * Writes the next sequence value into job_id[0], the array acting as an out parameter; on no
	 * result or an error it returns false and leaves the slot unchanged.
	 */
	public boolean getJobID(int[] job_id)
	{	query="SELECT nextval('jqueue_job_seq')";
		try 
		{	if (!runSqlResult()) return false;
			job_id[0]=Util.ntoi(getReturnResult());
			return true;
		} 
		catch (Exception ex) 
		{	System.out.println("Cannot run getJobID: "+query+". "+ex.toString());
			Util.logApp("JQueue","Cannot run query: "+query, ex.getStackTrace(),ex);
			return false;
		}
	}//getJobID
	
	/**
	 * min over the job's rows gives one status even if several match, and COALESCE turns the
	 * no-row case into INVALID_JOB_ID, stored in status[0].
	 */
	public boolean getJobStatus(int jobID, String[] status) throws SQLException
	{	query="SELECT COALESCE(min(process_status),'INVALID_JOB_ID')\n"+
				" FROM zinc_process\n"+
				" WHERE job_id="+sqlNum(jobID);
		if (!runSqlResult()) return false;
		status[0]=(String)getReturnResult();
		return true;
	}
	
	/**
	 * Takes the client's ten most recently started archived jobs, with never-started ones last,
	 * then re-sorts those ten by submission time; rows go to the named table labelled "client="
	 * plus the client.
	 */
	public boolean getFinishedJob(String client,String table) throws SQLException
	{	query="SELECT *,complete_time-start_time AS duration FROM (\n"+
				" SELECT * FROM (\n"+
				" SELECT job_id,COALESCE(process_desc,process_name) AS process_name,process_status,submitted_time,start_time,complete_time\n"+
				" FROM arc_zinc_process\n"+
				" WHERE upper(client)=upper("+sqlStr(client)+")"+
				"\n ORDER BY start_time DESC NULLS LAST"+
				"\n LIMIT 10) t"+
				"\n ) t"+
				"\n ORDER BY submitted_time DESC";
		String dvID="client="+client;
		return runSql(table,dvID);		
	}

	public boolean submitProcess(Job job,Date scheduled_time)
	{	JQueue.log("submitProcess: "+job.getJobId()+job.getName());
		// A null time schedules the job at the database's now().
		String scheduled=(scheduled_time==null?"now()":sqlDate(scheduled_time));
		query="INSERT INTO zinc_process(job_id,process_name,process_desc,process_id,process_uid,client,run_sequential,process_type,process_status,scheduled_time,command,requested_proj,requested_page,requested_url,finish_action,submitted_by,submitted_time)\n"+
				" VALUES ("+
				sqlNum(job.getJobId())+","+
				sqlStr(job.getName())+","+
				sqlStr(job.getDesc())+","+
				sqlStr(job.getPID())+","+
				sqlStr(job.getUID())+","+
				sqlStr(job.getClientName())+","+
				sqlStr(job.getRunSequential())+","+
				sqlStr(job.getJobType())+","+
				sqlStr(job.getJobStatus())+","+
				scheduled+","+ 
				sqlStr(job.getCommand())+","+
				sqlStrNull(job.getProjectID())+","+
				sqlStrNull(job.getRequestedPage())+","+
				sqlStrNull(job.getRequestedURL())+","+
				sqlStrNull(job.getFinishAction())+","+
				sqlStr(job.getUser())+",NOW())";
		return runSqlNoException();
	}//submitProcess
	
	public boolean startProcess(int id)
	{	query="UPDATE zinc_process SET start_time=NOW(),process_status='RUNNING'\n"+
				" WHERE job_id="+sqlNum(id);
		return runSqlNoException();
	}//startProcess
	
	/**
	 * Messages over 500 characters are cut to 496 plus "...", so a 600-character message is stored
	 * as 499 characters.
	 */
	public boolean completeProcess(int job_id,String status,String error_msg)
	{	if (!Util.strEmpty(error_msg) && error_msg.length()>500) error_msg=error_msg.substring(0, 496)+"...";
		// The update runs before the archive copy so the archived row carries the final status.
		// SELECT * plus now() relies on arc_zinc_process having the same columns plus one trailing
		// timestamp.
		// Its own dollar tag, since the message may quote a failed DO block with $$.
		query="do $complete$/*removeFinishedJob*/\n DECLARE\n   v_jobID int:="+sqlNum(job_id)+";"+
				"\n BEGIN"+
				"\n   UPDATE zinc_process "+
				"\n   SET complete_time=NOW(),process_status="+sqlStr(status)+",error_msg="+sqlStrNull(error_msg)+
				"\n   WHERE job_id=v_jobID;"+
				"\n   INSERT INTO arc_zinc_process"+
				"\n   SELECT *,now() FROM zinc_process WHERE job_id=v_jobID;"+
				"\n   DELETE FROM zinc_process WHERE job_id=v_jobID;"+
				"\n END;$complete$;";
		return runSqlNoException();
	}//completeProcess
	
	/**
	 * Archives and deletes the row without touching its status, unlike completeProcess.
	 */
	public boolean removeFinishedJob(String job_id) throws SQLException
	{	query="do $$/*removeFinishedJob*/\n DECLARE\n   v_jobID int:="+sqlNum(job_id)+";"+
				"\n BEGIN"+
				"\n   INSERT INTO arc_zinc_process"+
				"\n   SELECT *,now() FROM zinc_process WHERE job_id=v_jobID;"+
				"\n   DELETE FROM zinc_process WHERE job_id=v_jobID;"+
				"\n END;$$;";
		return runSql();
	}//removeFinishedJob
	
	/**
	 * cancelJob and stopJob set complete_time but leave the row in zinc_process; only the status
	 * constant differs.
	 */
	public boolean cancelJob(String jobid) throws SQLException
	{	query="UPDATE zinc_process SET complete_time=NOW(),process_status="+sqlStr(Job.CANCELLED)+
			" WHERE job_id="+sqlNum(jobid);
		return runSql();
	}//cancelJob
	
	public boolean stopJob(String jobid) throws SQLException
	{	query="UPDATE zinc_process SET complete_time=NOW(),process_status="+sqlStr(Job.STOPPED)+
			" WHERE job_id="+sqlNum(jobid);
		return runSql();
	}//stopJob
	
	public boolean runningJob(String jobid) throws SQLException
	{	query="UPDATE zinc_process SET start_time=NOW(),process_status="+sqlStr(Job.RUNNING)+
				" WHERE job_id="+sqlNum(jobid);
		return runSql();
	}
	
	//cancels the backend queries tagged with /*JQueue<jobid>*/ in this database
	public boolean cancelSqlJob(String jobid) throws SQLException
	{	query="SELECT pg_cancel_backend(pid) FROM pg_stat_activity\n"+
			"   WHERE upper(datname)=upper("+sqlStr(databaseName)+")"+
			"\n   AND query LIKE '%/*JQueue'||"+sqlNum(jobid)+"||'*/%';";
		return runSql();
	}//cancelSqlJob
	
	/**
	 * Clears the live table at queue start: queued jobs are dropped, and each remaining status
	 * becomes 'Unknown-' plus its first letter, so RUNNING becomes Unknown-R. All rows are then
	 * archived and deleted.
	 */
	public boolean startingJQueueJob() throws SQLException
	{	query="do $$/*startingJQueueJob*/\n DECLARE\n BEGIN\n"+
			"   DELETE FROM zinc_process WHERE process_status="+sqlStr(Job.QUEUEING)+";"+
			"\n   UPDATE zinc_process SET process_status='Unknown-'||substr(process_status,1,1);"+
			"\n   INSERT INTO arc_zinc_process"+
			"\n   SELECT *,now() FROM zinc_process;"+
			"\n   DELETE FROM zinc_process;"+
			"\n END;$$;";
		return runSql();
	}//startingJQueueJob

	public boolean executeSql(String sql) throws SQLException
	{	return executeSql(sql,true);
	}

	public boolean executeSqlTable(String sql,String table) throws SQLException
	{	return executeSqlTable(sql,table,true);
	}
}//class JQueueDBConnect
