/*
 * Runs two file jobs on a queue started for schema file_jobs_test. The first is a group-set
 * summary written to a file. The second is a transpose-file job that loads CSV lines into
 * trans_load and then runs an SQL command.
 */
package DalriRo;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import PelraDor.RunTransposeFileJob;
import QueueManager.JQResponse;
import QueueManager.Job;
import QueueManager.JobSender;
import QueueManager.JQueueTestBase;
import global.util.DataTable;

public class FileJobsTest extends JQueueTestBase
{	static final String S="file_jobs_test";
	/**
	 * An absolute tmp folder under the working directory. The jobs use it as their temp path, and
	 * the tests put their input and output files there.
	 */
	static final String PATH=new File("tmp").getAbsolutePath();

	@BeforeAll
	static void setUp() throws Exception
	{	startQueue(S);
		new File(PATH).mkdirs();
		// Row 5 has a NULL cust_key and row 6 an empty dept_code. The expected summary lines
		// depend on both.
		sql(S,"CREATE TABLE sales_data (row_ind bigint, store_code text, dept_code text, cust_key bigint, spend numeric(12,2), trans_key bigint);"
			+"INSERT INTO sales_data VALUES (0,'S1','D1',101,10.50,0),(1,'S1','D1',102,5.00,1),(2,'S1','D2',101,7.25,2),"
			+" (3,'S2','D1',103,20.00,3),(4,'S2','D1',103,1.00,4),(5,'S2','D2',NULL,3.00,5),(6,'S3','',104,2.00,6);"
			+"CREATE TABLE sales_summary (store_code text, dept_code text, total_spend numeric(14,2), num_cust numeric, num_trans numeric);"
			+"CREATE TABLE trans_load (trans_key text, trans_date date, cust_key text, store_key varchar(8), spend numeric(12,2), product varchar(10));"
			+"CREATE TABLE load_audit (n bigint, t timestamp DEFAULT clock_timestamp());");
	}

	@Test
	void groupSetSummaryWritesOneLinePerGroup() throws Exception
	{	RunDalriRoJob job=onSchema(new RunDalriRoJob(jobID()),S);
		job.setTable("sales_data","sales_summary","row_ind");
		// Three group sets: by store, by store and department, and "" for one grand-total line. In
		// the file, the lines of a store-only set show an empty department.
		job.addGroupSet("store_code").addGroupSet("store_code,dept_code").addGroupSet("");
		job.addSummaryStats("spend","SUM|total_spend");
		job.addSummaryStats("cust_key","DISTINCT|num_cust");
		// The expected sums can be traced by hand. S1 is 10.50+5.00+7.25=22.75. S2|D2 has num_cust
		// 0.0 because its only customer is NULL. The total line is 48.75 over all seven rows, with
		// 4 distinct customers and 7 transactions.
		job.addSummaryStats("trans_key","DISTINCT_SORTED|num_trans");
		job.tempPath=PATH;
		assertEquals(Job.DONE,status(job));
		// The job does not return the file name. It is read from the job's process_log message,
		// after the "Write to file:" prefix.
		String msg=(String)clientRows(S,"SELECT msg FROM process_log WHERE job_id="+job.getJobId()+" AND msg LIKE 'Write to file:%'").get(0).get(0);
		assertEquals(Arrays.asList("store_code|dept_code|total_spend|num_cust|num_trans","S1||22.75|2.0|3.0","S2||24.0|1.0|3.0","S3||2.0|1.0|1.0",
			"S1|D1|15.5|2.0|2.0","S1|D2|7.25|1.0|1.0","S2|D1|21.0|1.0|2.0","S2|D2|3.0|0.0|1.0","S3||2.0|1.0|1.0","||48.75|4.0|7.0"),
			Files.readAllLines(Paths.get(msg.substring("Write to file:".length()))));
	}

	/**
	 * Each call writes its CSV to input<more>.csv and returns the server's copy of the finished
	 * job.
	 */
	static RunTransposeFileJob transpose(String csv,boolean more) throws Exception
	{	String in=PATH+"/input"+more+".csv";
		Files.write(Paths.get(in),csv.getBytes("UTF-8"));
		DataTable dt=new DataTable("mapping");
		// file_column_ind is the zero-based CSV column: date 0, store 1, cust 2, spend 3, product
		// 4. trans_key has no file column.
		dt.addColumns("tripps_column,tripps_column_name,file_column_ind,file_column_nullable,column_type,column_format,column_java_format,column_value_when_null");
		dt.newRow(new Object[]{"trans_key","Transaction key",null,0,"CHARACTER","",null,"DSC"});
		dt.newRow(new Object[]{"trans_date","Transaction date",0,0,"DATE","","dd-MMM-yyyy",null});
		dt.newRow(new Object[]{"cust_key","Customer",2,1,"CHARACTER","20",null,null});
		dt.newRow(new Object[]{"store_key","Store",1,0,"CHARACTER","!8",null,null});
		dt.newRow(new Object[]{"spend","Spend",3,1,"DECIMAL","",null,null});
		dt.newRow(new Object[]{"product","Product",4,1,"CHARACTER","10",null,null});
		RunTransposeFileJob job=onSchema(new RunTransposeFileJob(jobID()),S);
		// The final argument is the append flag. The second and third calls pass true, and the row
		// count then grows instead of restarting.
		job.setParameters(in,"UTF-8",",",PATH+"/output.txt","trans_load","trans_key,trans_date,cust_key,store_key,spend,product",dt,true,"",more);
		job.setCommand("INSERT INTO load_audit(n) SELECT count(*) FROM trans_load");
		assertEquals(Job.DONE,status(job));
		// The result fields checked by the tests (escaped lines, messages, bad lines) are read
		// from the job object that LIST returns.
		JQResponse list=(JQResponse)new JobSender("LIST").send();
		return (RunTransposeFileJob)list.getJobList().get(job.getJobId());
	}

	@Test
	void transposeFileLoadsTheGoodLinesRunsItsCommandAndAppends() throws Exception
	{	RunTransposeFileJob done=transpose("date,store,cust,spend,product\n05-Jan-2020,12,C001,10.5,\"Milk \"\"2L\"\" semi\"\n"
			+"06-Jan-2020,7,,3.25,Bread\nbad line\n07-Jan-2020,12,C002,abc,Eggs\n",false);
		assertTrue(done.isSucceed());
		assertEquals("4,5",done.getEscapedLines());
		assertTrue(done.getResultMessage().startsWith("Data loaded into database. Accepted records: 3, out of 5."),done.getResultMessage());
		assertTrue(done.getResultMessage().endsWith("@line 4 There are less values than required (1 vs corrected 5).\n@line 5 Invalid decimal abc"));
		assertEquals("\n@line 4: bad line\n@line 5: 07-Jan-2020,12,C002,abc,Eggs",done.getBadLines());
		// The quoted product has its doubled quotes unescaped and is cut to the 10 characters of
		// format "10": Milk "2L" plus a space. The empty cust value is stored as NULL.
		assertEquals("[[2020010500000012C001, 2020-01-05, C001, 12, Milk \"2L\" ], [20200106, 2020-01-06, null, 7, Bread]]",
			clientRows(S,"SELECT trans_key,trans_date::text,cust_key,store_key,product FROM trans_load ORDER BY 1").toString());
		// load_audit gets 2 because the job's command runs after the load.
		assertEquals(new ArrayList<Object>(Arrays.asList(2L)),clientRows(S,"SELECT n FROM load_audit").get(0));

		// Appending one more line gives 3 rows, and the command then counts all 3.
		transpose("date,store,cust,spend,product\n08-Jan-2020,9,C003,1.5,Tea\n",true);
		assertEquals(3L,clientRows(S,"SELECT count(*) FROM trans_load").get(0).get(0));
		assertEquals(3L,clientRows(S,"SELECT max(n) FROM load_audit").get(0).get(0));

		// An empty input adds no rows.
		transpose("",true);
		assertEquals(3L,clientRows(S,"SELECT count(*) FROM trans_load").get(0).get(0));
	}
}
