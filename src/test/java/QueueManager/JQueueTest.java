/*
 * Runs the queue server's own behaviour on schema queue_test: SQL job variants, jobs without an
 * id, LIST and STOP, error replies, and the archiving of rows left by a previous run.
 */
package QueueManager;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import PelraDor.ExceptionJob;

public class JQueueTest extends JQueueTestBase
{	static final String S="queue_test";

	@BeforeAll
	static void setUp() throws Exception
	{	startQueue(S);
	}

	@Test
	void runSqlJobChangesSchemaAndIsArchivedDone() throws Exception
	{	RunSqlJob job=onSchema(new RunSqlJob(jobID()),S);
		job.setCommand("CREATE TABLE t_sql AS SELECT 42 AS answer");
		// status waits for the job and returns its final status.
		assertEquals(Job.DONE,status(job));
		assertEquals(42,clientRows(S,"SELECT answer FROM t_sql").get(0).get(0));
	}

	@Test
	void multiSqlJobRunsEachQueryAndStopsAtAFailingOne() throws Exception
	{	RunMultiSqlJob job=onSchema(new RunMultiSqlJob(jobID()),S);
		job.addSql("CREATE TABLE t_multi (n int)");
		job.addSql("INSERT INTO t_multi VALUES (1),(2)");
		assertEquals(Job.DONE,status(job));
		assertEquals(2L,clientRows(S,"SELECT count(*) FROM t_multi").get(0).get(0));

		RunMultiSqlJob bad=onSchema(new RunMultiSqlJob(jobID()),S);
		bad.addSql("INSERT INTO t_multi VALUES (3)");
		bad.addSql("INSERT INTO no_such_table VALUES (4)");
		bad.addSql("INSERT INTO t_multi VALUES (5)");
		// The failing second statement stops the job. The count of 3 is rows 1 and 2 from before
		// plus 3 from the first statement, so statement 5 never ran.
		List<Object> result=run(bad);
		assertEquals(Job.ERROR,result.get(0));
		assertTrue(((String)result.get(1)).contains("no_such_table"),(String)result.get(1));
		assertEquals(3L,clientRows(S,"SELECT count(*) FROM t_multi").get(0).get(0));
	}

	@Test
	void sqlTableJobComesBackWithItsRows() throws Exception
	{	RunSqlTableJob job=onSchema(new RunSqlTableJob(jobID()),S);
		job.setCommand("SELECT g AS n FROM generate_series(1,3) g ORDER BY g");
		// The reply already carries DONE and the rows, so the job finished before the server
		// replied.
		Object reply=new JobSender(job).send();
		RunSqlTableJob done=(RunSqlTableJob)reply;
		assertEquals(Job.DONE,done.getJobStatus());
		assertEquals(3,done.getTable().getRowCount());
		assertEquals(3,done.getTable().getRowData(2,"n"));
		assertEquals(Job.DONE,waitFor(done.getJobId()).get(0));
	}

	@Test
	void jobsWithoutIdGetOneAndEndDoneOrError() throws Exception
	{	TestJob test=onSchema(new TestJob(),S);
		// The queue database is given here through the connection arguments, with a non-empty
		// type.
		test.setDatabaseConnection("clientdb",S,"POSTGRE",CLIENT_URL,"mainDB","","POSTGRE",PORT,SERVER+"mainDB?user=postgres");
		test.setWaitTime("0");
		assertEquals(Job.DONE,status(test));

		// A job that throws ends in ERROR, and its exception text becomes the message.
		List<Object> result=run(onSchema(new ExceptionJob(),S));
		assertEquals(Job.ERROR,result.get(0));
		assertTrue(((String)result.get(1)).startsWith("This is an ExceptionJob exception"));
	}

	@Test
	void listShowsALiveJobAndStopEndsIt() throws Exception
	{	RunSqlJob job=onSchema(new RunSqlJob(jobID()),S);
		job.setCommand("SELECT pg_sleep(30)");
		int id=((Job)new JobSender(job).send()).getJobId();
		for(int i=0;i<100 && clientRows(S,"SELECT 1 FROM pg_stat_activity WHERE query LIKE '%/*JQueue"+id+"*/SELECT pg_sleep%' AND pid<>pg_backend_pid()").isEmpty();i++) Thread.sleep(100);
		JQResponse list=(JQResponse)new JobSender("LIST").send();
		assertTrue(list.getLiveJobList().contains(id));
		assertTrue(list.getJobList().containsKey(id));
		// STOP replies with the status at once, and the archived record ends STOPPED too.
		assertEquals(Job.STOPPED,new JobSender("STOP "+id).send());
		assertEquals(Job.STOPPED,waitFor(id).get(0));
	}

	@Test
	void unknownRequestsAndJobsWithoutAQueueDatabaseGetAnErrorReply() throws Exception
	{	assertTrue(((String)new JobSender("NOTHING").send()).startsWith("Error"));
		assertTrue(((String)new JobSender("STOP 999999").send()).startsWith("Error"));
		TestJob job=new TestJob();
		job.setDataset("ds001",1);
		job.setDatabaseConnection("clientdb",S,"POSTGRE",CLIENT_URL,"mainDB","","",PORT,SERVER+"mainDB?user=postgres");
		// The connection arguments leave the database type empty. The resulting exception is
		// caught in serve and returned as "Error: " plus its text.
		assertEquals("Error: java.lang.Exception: Empty database type",new JobSender(job).send());
	}

	@Test
	void startingJQueueJobArchivesWhatAPreviousRunLeft() throws Exception
	{	exec(SERVER+"mainDB?user=postgres","INSERT INTO zinc_process(job_id,process_status) VALUES (-1,'QUEUEING'),(-2,'RUNNING')");
		JQueueDBConnect conn=new JQueueDBConnect();
		conn.setMainDB();
		conn.startingJQueueJob();
		conn.closeConnection();
		assertTrue(queueRows("SELECT 1 FROM zinc_process WHERE job_id<0").isEmpty());
		assertEquals("Unknown-R",queueRows("SELECT process_status FROM arc_zinc_process WHERE job_id=-2").get(0).get(0));
		assertTrue(queueRows("SELECT 1 FROM arc_zinc_process WHERE job_id=-1").isEmpty());
	}
}
