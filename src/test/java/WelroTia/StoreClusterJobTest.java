/*
 * Runs RunClusterJob through the queue in schema store_cluster_test and checks the rows it leaves
 * in store_cluster_solution and store_cluster_node. Setup makes project-43 child tables and six
 * stores S1 to S6 with keys 201 to 206. For profile 8 it gives each store spend in three segments:
 * S1 and S2 lean to segment 1, S3, S4 and S6 to segment 3, and S5 is spread. Each test uses its
 * own analysis key, 950 to 953, so their rows stay apart in the shared schema.
 */
package WelroTia;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import QueueManager.Job;
import QueueManager.JQueueTestBase;

public class StoreClusterJobTest extends JQueueTestBase
{	static final String S="store_cluster_test";

	@BeforeAll
	static void setUp() throws Exception
	{	startQueue(S);
		// The _43 tables inherit from the base tables, so the checks below see their rows when
		// they query the parent tables.
		sql(S,"CREATE TABLE store_segment_summary_43 () INHERITS (store_segment_summary);"
			+"CREATE TABLE store_cluster_node_43 () INHERITS (store_cluster_node);"
			+"INSERT INTO main_store VALUES (201,'S1'),(202,'S2'),(203,'S3'),(204,'S4'),(205,'S5'),(206,'S6');"
			+"INSERT INTO store_segment_summary_43(proj,profile_key,store_key,segment_cd,spend) VALUES"
			+" (43,8,'S1','1',60),(43,8,'S1','2',30),(43,8,'S1','3',10),(43,8,'S2','1',55),(43,8,'S2','2',35),(43,8,'S2','3',10),"
			+" (43,8,'S3','1',10),(43,8,'S3','2',30),(43,8,'S3','3',60),(43,8,'S4','1',15),(43,8,'S4','2',25),(43,8,'S4','3',60),"
			+" (43,8,'S5','1',30),(43,8,'S5','2',40),(43,8,'S5','3',30),(43,8,'S6','1',12),(43,8,'S6','2',33),(43,8,'S6','3',55);");
	}

	/**
	 * key is the analysis key; extra adds the exclusion, online and group tags.
	 */
	static RunClusterJob job(String key,String profile,String extra)
	{	RunClusterJob job=onSchema(new RunClusterJob(jobID()),S);
		job.setCommand("<projID>43</projID><name>Theme 43</name><key>"+key+"</key><profile>"+profile+"</profile>"
			+"<path>"+new File("tmp").getAbsolutePath()+"</path><user>tester</user><method>WARD</method><stats>spend</stats>"+extra);
		return job;
	}

	/**
	 * Top-level node rows of one analysis, sorted so two runs can be compared by count.
	 */
	static List<List<Object>> nodes(String key) throws Exception
	{	return clientRows(S,"SELECT cluster_key,store_key FROM store_cluster_node WHERE analysis_key="+key+" AND prev_cluster IS NULL ORDER BY 1,2");
	}

	@Test
	void storeClusteringRunsFullAgainExcludedAndForOneGroup() throws Exception
	{	String full="<exc></exc><online></online><incOnline>1</incOnline>";
		assertEquals(Job.DONE,status(job("950","8",full)));
		// Six stores take five merges, and the last holds all six, giving max total_node 6.
		assertEquals("[[5, 6, 1]]",clientRows(S,"SELECT count(*),max(total_node),min(g) FROM store_cluster_solution WHERE cluster_type='STORE' AND analysis_key=950").toString());
		int members=nodes("950").size();
		// The exact count is not fixed; the rerun below must give the same number.
		assertTrue(members>=9);

		// A rerun with the same key must not add rows, and no node may point at a missing STORE
		// solution.
		assertEquals(Job.DONE,status(job("950","8",full)));
		List<List<Object>> again=nodes("950");
		assertEquals(members,again.size());
		assertEquals(0L,clientRows(S,"SELECT count(*) FROM store_cluster_node n WHERE NOT EXISTS (SELECT 1 FROM store_cluster_solution s"
			+" WHERE s.id=n.cluster_key AND s.cluster_type='STORE')").get(0).get(0));

		// Takes the three-store cluster with the lowest g; its id becomes the group to recluster.
		List<Object> group=clientRows(S,"SELECT id,n FROM store_cluster_solution WHERE cluster_type='STORE' AND analysis_key=950 AND n=3 ORDER BY g LIMIT 1").get(0);
		assertEquals(Job.DONE,status(job("950","8","<group>"+group.get(0)+"</group>")));
		// Three stores take two GROUP merges, keyed by the group id, with max total_node 3.
		assertEquals("[[2, 3]]",clientRows(S,"SELECT count(*),max(total_node) FROM store_cluster_solution WHERE cluster_type='GROUP' AND analysis_key="+group.get(0)).toString());
		assertEquals(2L,clientRows(S,"SELECT count(*) FROM store_cluster_node WHERE saved_cluster=1 AND prev_cluster="+group.get(0)).get(0).get(0));

		// Drops S4 as excluded and S5 as online with incOnline 0, which leaves four stores, three
		// merges and a largest cluster of 4; keys 204 and 205 must appear nowhere.
		assertEquals(Job.DONE,status(job("951","8","<exc>S4</exc><online>S5</online><incOnline>0</incOnline>")));
		assertEquals("[[3, 4]]",clientRows(S,"SELECT count(*),max(total_node) FROM store_cluster_solution WHERE cluster_type='STORE' AND analysis_key=951").toString());
		assertEquals(0L,clientRows(S,"SELECT count(*) FROM store_cluster_node WHERE analysis_key=951 AND store_key IN (204,205)").get(0).get(0));
		assertEquals(0L,clientRows(S,"SELECT count(*) FROM store_cluster_solution WHERE analysis_key=951 AND (cl1 IN (204,205) OR cl2 IN (204,205))").get(0).get(0));
	}

	@Test
	void storesWithoutDistancesMergeAtTwoInOrder() throws Exception
	{	sql(S,"INSERT INTO store_segment_summary_43(proj,profile_key,store_key,segment_cd,spend) VALUES"
			+" (43,9,'S1','1',60),(43,9,'S1','2',30),(43,9,'S1','3',10),(43,9,'S2','1',55),(43,9,'S2','2',35),(43,9,'S2','3',10),"
			+" (43,9,'S3','1',10),(43,9,'S3','2',30),(43,9,'S3','3',60),(43,9,'S4','1',15),(43,9,'S4','2',25),(43,9,'S4','3',60),"
			+" (43,9,'S5','7',100),(43,9,'S6','8',100);");
		assertEquals(Job.DONE,status(job("953","9","<exc></exc><online></online><incOnline>1</incOnline>")));
		// after the pairs below 2.0, S5 and S6 (no shared segment, so no distance) merge at the default 2.0
		assertEquals("[[3, 205, 206, 2]]",clientRows(S,"SELECT id,cl1,cl2,distance FROM store_cluster_solution"
			+" WHERE cluster_type='STORE' AND analysis_key=953 AND 206 IN (cl1,cl2)").toString());
	}

	@Test
	void anUnknownProfileEndsInError() throws Exception
	{	List<Object> result=run(job("952","unknown","<exc></exc><online></online><incOnline>1</incOnline>"));
		assertEquals(Job.ERROR,result.get(0));
		assertTrue(((String)result.get(1)).startsWith("selectProfile errored"),(String)result.get(1));
	}
}
