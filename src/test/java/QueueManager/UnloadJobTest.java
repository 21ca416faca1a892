/*
 * Runs RunWxunloaderJob through the queue against unload_rows in the server's postgres database,
 * and checks the CSV written to tmp/unload/<job id>.csv and the error text of a bad query.
 */
package QueueManager;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

public class UnloadJobTest extends JQueueTestBase
{	@BeforeAll
	static void setUp() throws Exception
	{	startQueue("unload_test");
		exec(SERVER+"postgres?user=postgres","DROP TABLE IF EXISTS unload_rows; CREATE TABLE unload_rows (n int, name text);"
			+"INSERT INTO unload_rows VALUES (1,'one'),(2,'two'),(3,'three');");
	}

	static RunWxunloaderJob job(String query)
	{	RunWxunloaderJob job=onSchema(new RunWxunloaderJob(jobID()),"unload_test");
		// The password in the auth string is "unused", so the test at the end can check that it is
		// not echoed in the error.
		job.setFolder(ROOT+"/lib").setAuth("-s localhost -u postgres -p unused").setCommand(query);
		job.WX_UNLOADER_TEMP_FOLDER=new File("tmp/unload").getAbsolutePath();
		return job;
	}

	@Test
	void unloadWritesTheRowsToTheJobsFile() throws Exception
	{	RunWxunloaderJob job=job("SELECT n, name||'  \"x\"' FROM unload_rows\nWHERE n < 3 AND name <> 'zz' ORDER BY n");
		assertEquals(Job.DONE,status(job));
		// Rows 1 and 2 pass n < 3; each name field holds quotes, so the CSV wraps it in quotes and
		// doubles the inner ones.
		assertEquals(Arrays.asList("1,\"one  \"\"x\"\"\"","2,\"two  \"\"x\"\"\""),Files.readAllLines(new File("tmp/unload/"+job.getJobId()+".csv").toPath()));
	}

	@Test
	void aSyntaxErrorEndsInErrorWithTheServersMessage() throws Exception
	{	List<Object> result=run(job("SELEC n FROM unload_rows"));
		assertEquals(Job.ERROR,result.get(0));
		assertTrue(((String)result.get(1)).contains("syntax error at or near \"SELEC\""),(String)result.get(1));
		assertFalse(((String)result.get(1)).contains("unused"));
	}
}
