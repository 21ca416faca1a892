package QueueManager;

import java.io.File;
import java.io.FileWriter;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts one JQueue for the test JVM against the throwaway server of src/test/run.sh (port TEST_PGPORT):
 * queue database mainDB, client database clientdb with one schema per test class.
 */
public abstract class JQueueTestBase
{	static final String PORT=System.getenv().getOrDefault("TEST_PGPORT","55432");
	static final String SERVER="jdbc:postgresql://localhost:"+PORT+"/";
	static final String CLIENT_URL=SERVER+"clientdb?user=postgres";
	static final String ROOT=System.getProperty("basedir",new File("../..").getAbsolutePath());
	static boolean started=false;

	protected static synchronized void startQueue(String schema) throws Exception
	{	if(!started)
		{	exec(SERVER+"postgres?user=postgres","DROP DATABASE IF EXISTS \"mainDB\"; DROP DATABASE IF EXISTS clientdb;"
				+" CREATE DATABASE \"mainDB\"; CREATE DATABASE clientdb;");
			exec(SERVER+"mainDB?user=postgres",read("sql/jqueue.sql"));
			int socket;
			try(ServerSocket free=new ServerSocket(0)) {socket=free.getLocalPort();}
			new File("properties").mkdirs();
			write("properties/mainDB.properties","server=localhost\nport="+PORT+"\nuser=postgres\npassword=\ndatabase=mainDB\n");
			write("properties/JQueue.properties","socket="+socket+"\nworkers=2\nsendTo=jqueue@localhost\nsendFrom=jqueue@localhost\nhost=localhost\n");
			Thread server=new Thread(()->{ try {JQueue.main(new String[0]);} catch(Exception e) {e.printStackTrace();} });
			server.setDaemon(true);
			server.start();
			for(int i=0;i<100 && JQueue.pool==null;i++) Thread.sleep(100);
			Thread.sleep(300);
			started=true;
		}
		exec(CLIENT_URL,"DROP SCHEMA IF EXISTS "+schema+" CASCADE; CREATE SCHEMA "+schema+"; SET search_path TO "+schema+";\n"+read("sql/client.sql"));
	}

	protected static String read(String file) throws Exception
	{	return new String(Files.readAllBytes(Paths.get(ROOT,file)),"UTF-8");
	}

	static void write(String file,String text) throws Exception
	{	try(FileWriter w=new FileWriter(file)) {w.write(text);}
	}

	protected static void exec(String url,String sql) throws Exception
	{	try(Connection c=DriverManager.getConnection(url); Statement st=c.createStatement()) {st.execute(sql);}
	}

	/** runs SQL in the schema of the client database */
	protected static void sql(String schema,String sql) throws Exception
	{	exec(CLIENT_URL,"SET search_path TO "+schema+";\n"+sql);
	}

	protected static List<List<Object>> rows(String url,String query) throws Exception
	{	List<List<Object>> rows=new ArrayList<List<Object>>();
		try(Connection c=DriverManager.getConnection(url); Statement st=c.createStatement(); ResultSet rs=st.executeQuery(query))
		{	while(rs.next())
			{	List<Object> row=new ArrayList<Object>();
				for(int i=1;i<=rs.getMetaData().getColumnCount();i++) row.add(rs.getObject(i));
				rows.add(row);
			}
		}
		return rows;
	}

	/** rows of a query in the schema of the client database */
	protected static List<List<Object>> clientRows(String schema,String query) throws Exception
	{	return rows(CLIENT_URL+"&currentSchema="+schema,query);
	}

	protected static List<List<Object>> queueRows(String query) throws Exception
	{	return rows(SERVER+"mainDB?user=postgres",query);
	}

	/** a new job id from the queue database, as a client takes it */
	protected static int jobID()
	{	JQueueDBConnect conn=new JQueueDBConnect();
		conn.setMainDB();
		int[] id=new int[1];
		conn.getJobID(id);
		conn.closeConnection();
		return id[0];
	}

	/** points the job at a schema of the client database, the queue database left to the main one */
	protected static <T extends Job> T onSchema(T job,String schema)
	{	job.setDataset("ds001",1);
		job.setDatabaseConnection("clientdb",schema,"POSTGRE",CLIENT_URL,"","","","","");
		return job;
	}

	/** sends the job and waits until it is archived; returns its final status and error */
	protected static List<Object> run(Job job) throws Exception
	{	Object reply=new JobSender(job).send();
		if(!(reply instanceof Job)) throw new Exception("Reply: "+reply);
		return waitFor(((Job)reply).getJobId());
	}

	protected static List<Object> waitFor(int id) throws Exception
	{	for(int i=0;i<1200;i++)
		{	List<List<Object>> r=queueRows("SELECT process_status,error_msg FROM arc_zinc_process WHERE job_id="+id);
			if(!r.isEmpty()) return r.get(0);
			Thread.sleep(100);
		}
		throw new Exception("Job "+id+" did not finish");
	}

	protected static String status(Job job) throws Exception
	{	return (String)run(job).get(0);
	}
}
