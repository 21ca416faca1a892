/*
 * Runs the job-queue server, which accepts one request per socket connection and sends back one
 * reply. main first prepares the main database through JQueueDBConnect, then builds a fixed worker
 * pool, then accepts connections forever, starting a new thread for each one that runs serve.
 * serve sends a Job to submit and a String to command. submit records the job and either runs its
 * Worker at once or queues it on the pool. The static maps jobs and fList are shared by submit and
 * command, and both are guarded by locking fList.
 */
package QueueManager;

import global.database.DBConnect;
import global.util.Util;

import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Date;
import java.util.HashMap;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

/**
 * The job-queue server. Settings come from properties/JQueue.properties under the install folder;
 * each socket connection carries one Job or command String and gets one reply.
 */
public class JQueue
{	private static Properties properties;
	/**
	 * Maps a job id to its queued Future. Only jobs that are not run at once get an entry, and
	 * STOP removes it. Every access locks this map, and the same map is handed to each Worker.
	 */
	static HashMap<Integer,Future> fList=new HashMap<Integer,Future>();
	/**
	 * Holds every submitted job by id. Nothing here removes an entry, so LIST also reports jobs
	 * that have ended. It is guarded by the fList monitor, not by its own.
	 */
	static HashMap<Integer,Job> jobs=new HashMap<Integer,Job>();
	/**
	 * Set only in main, so it is null until main has built it.
	 */
	static ExecutorService pool;

	/**
	 * log, logErr and jQueueProperties all lock the JQueue class, so a log line never interleaves
	 * with another or with the first properties load.
	 */
	public static synchronized void log(String msg)
	{	System.out.println(Util.dateToStr(new Date(),"yyyy-MM-dd HH:mm:ss")+" "+msg);
	}

	public static synchronized void logErr(String msg)
	{	System.err.println(Util.dateToStr(new Date(),"yyyy-MM-dd HH:mm:ss")+" "+msg);
	}

	/**
	 * Loads the settings on the first call only. If the file cannot be read, the empty Properties
	 * object is kept and returned on every later call, so each caller falls back to its default
	 * value.
	 */
	public static synchronized Properties jQueueProperties()
	{	if(properties==null)
		{	properties=new Properties();
			String folder=System.getProperty("user.dir");
			String separator=Util.fileSeparator();
			// When started from the bin folder, this drops the separator plus "bin" (four
			// characters with a one-character separator), so "/opt/jq/bin" becomes "/opt/jq".
			if(folder.endsWith(separator+"bin")) folder=folder.substring(0,folder.length()-4);
			try
			{	FileInputStream input=new FileInputStream(folder+separator+"properties"+separator+"JQueue.properties");
				properties.load(input);
				input.close();
			}
			catch(Exception e)
			{	logErr("Cannot read JQueue properties: "+e.toString());
			}
		}
		return properties;
	}

	public static int jQueueSocketNum()
	{	return Util.atoi(jQueueProperties().getProperty("socket"),7700);
	}

	public static void main(String[] args) throws Exception
	{	JQueueDBConnect conn=new JQueueDBConnect();
		conn.setMainDB();
		// A main-database error is only logged, and startup goes on.
		if(!Util.strEmpty(conn.getErrorMsg())) log(conn.getErrorMsg());
		// As JQueueTest shows, this archives or clears the zinc_process rows left by a previous
		// run, and it runs before any socket is opened.
		conn.startingJQueueJob();
		conn.closeConnection();
		pool=Executors.newFixedThreadPool(Util.atoi(jQueueProperties().getProperty("workers"),4),new JQThreadFactory());
		ServerSocket server=new ServerSocket(jQueueSocketNum());
		log("JQueue listening on port "+jQueueSocketNum());
		while(true)
		{	final Socket socket=server.accept();
			// Each connection gets its own thread rather than a pool thread, so a full pool never
			// delays reading a request or running a RUN_IMMEDIATE job.
			new JQThreadFactory().newThread(()->serve(socket)).start();
		}
	}

	/**
	 * Any failure while handling the request becomes an "Error: ..." string reply. A failure while
	 * reading from or writing to the socket is only logged, and no reply is sent.
	 */
	static void serve(Socket socket)
	{	try
		{	Object request=new ObjectInputStream(socket.getInputStream()).readObject();
			Object reply;
			try
			{	if(request instanceof Job) reply=submit((Job)request);
				else if(request instanceof String) reply=command((String)request);
				else reply="Error: unknown request";
			}
			catch(Exception e)
			{	logErr("Cannot run request: "+e.toString());
				reply="Error: "+e.toString();
			}
			// The reply stream is opened only after the request is handled, so for an immediate
			// job the client waits until the job has run.
			ObjectOutputStream out=new ObjectOutputStream(socket.getOutputStream());
			out.writeObject(reply);
			out.flush();
			socket.close();
		}
		catch(Exception e)
		{	logErr("Cannot serve request: "+e.toString());
		}
	}

	// the connection to the job's queue database, or to the main one when the job names none
	static JQueueDBConnect queueConnection(Job job) throws Exception
	{	JQueueDBConnect conn=new JQueueDBConnect();
		// An empty jqueueDBURL selects the main database. Otherwise the job's own schema, type,
		// URL and name are used.
		if(Util.strEmpty(job.jqueueDBURL)) conn.setMainDB();
		else conn.setDatabaseConnection(-1,DBConnect.MAINDB,job.jqueueSchema,job.jqueueDBType,job.jqueueDBURL,job.jqueueDBName,"");
		return conn;
	}

	static Object submit(Job job) throws Exception
	{	JQueueDBConnect conn=queueConnection(job);
		// An id of zero or below means the job has none yet. getJobID fills the one-element array.
		if(job.getJobId()<=0)
		{	int[] id=new int[1];
			if(!conn.getJobID(id)) return "Error: cannot get a job id. "+conn.getErrorMsg();
			job.setJobId(id[0]);
		}
		// If recording fails, the job is neither listed nor run.
		if(!conn.submitProcess(job,null)) return "Error: cannot submit job "+job.getJobId()+". "+conn.getErrorMsg();
		// The connection is handed to the Worker together with fList.
		Worker worker=new Worker(job,conn,fList);
		synchronized(fList)
		{	jobs.put(job.getJobId(),job);
		}
		// An immediate job runs on the connection's thread, and the reply is the same Job object
		// after it has finished.
		if(Job.RUN_IMMEDIATE.equals(job.getJobType()))
		{	worker.run();
			return job;
		}
		// The Future is put in fList before it is given to the pool, so a STOP that arrives at
		// once can still find it and cancel it.
		FutureTask<Object> future=new FutureTask<Object>(worker,null);
		synchronized(fList)
		{	fList.put(job.getJobId(),future);
		}
		pool.execute(future);
		return job;
	}

	static Object command(String cmd) throws Exception
	{	if(cmd.equals("LIST"))
		{	JQResponse response=new JQResponse();
			synchronized(fList)
			{	response.setJobList(new HashMap<Integer,Job>(jobs));
				for(Job job:jobs.values())
				{	if(job.isLive()) response.getLiveJobList().add(job.getJobId());
					if(job.getJobStatus().equals(Job.QUEUEING)) response.getBatchJobList().add(job);
				}
			}
			return response;
		}
		// The id follows the five characters of "STOP ". Text that is not a number is passed to
		// Util.atoi with the fallback -1, which matches no job in jobs, so the reply is the
		// unknown-job error.
		if(cmd.startsWith("STOP "))
		{	Job job;
			synchronized(fList)
			{	job=jobs.get(Util.atoi(cmd.substring(5).trim(),-1));
			}
			if(job==null) return "Error: unknown job "+cmd.substring(5).trim();
			// A job that is no longer live is left alone, and only its status is returned.
			if(!job.isLive()) return job.getJobStatus();
			String id=""+job.getJobId();
			job.setJobDropped();
			JQueueDBConnect conn=queueConnection(job);
			// The status after setJobDropped picks the path. STOPPED calls stopJob. Any other
			// status removes the queued Future and calls cancelJob.
			if(job.getJobStatus().equals(Job.STOPPED)) conn.stopJob(id);
			else
			{	Future future;
				synchronized(fList)
				{	future=fList.remove(job.getJobId());
				}
				// cancel(false) keeps a queued task from starting but does not interrupt a task
				// that is already running.
				if(future!=null) future.cancel(false);
				conn.cancelJob(id);
			}
			conn.removeFinishedJob(id);
			conn.closeConnection();
			return job.getJobStatus();
		}
		return "Error: unknown command "+cmd;
	}
}//class JQueue
