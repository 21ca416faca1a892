/*
 * Runs the product clustering job on a queue started for schema product_cluster_test with
 * torlelix.sql. It checks the first merge tree, a rerun that replaces it, the reclustering of one
 * group, and the rejection of department -1.
 */
package PelraDor;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.util.List;
import java.util.Locale;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import QueueManager.Job;
import QueueManager.JQueueTestBase;

public class ProductClusterJobTest extends JQueueTestBase
{	static final String S="product_cluster_test";

	@BeforeAll
	static void setUp() throws Exception
	{	startQueue(S);
		sql(S,read("src/test/resources/torlelix.sql"));
	}

	static RunClusterJob job(String dept,String group)
	{	RunClusterJob job=onSchema(new RunClusterJob(jobID()),S);
		// dept selects the department. An empty group clusters the whole department, and a cluster
		// id reclusters just that group.
		job.setCommand("<projID>12</projID><dept>"+dept+"</dept><min></min><max></max><group>"+group+"</group>"
			+"<prod_cluster_sku>prod_cluster_sku</prod_cluster_sku><sku_type>P</sku_type><matrixDistance>distance</matrixDistance>"
			+"<tempPath>"+new File("tmp").getAbsolutePath()+"</tempPath><user>tester</user><method></method>");
		return job;
	}

	@Test
	void clusterJobWritesTheMergeTreeReplacesItOnARerunAndReclustersAGroup() throws Exception
	{	Locale locale=Locale.getDefault();
		// The default locale is shared by the whole JVM, so it is restored in finally even if the
		// job fails.
		Locale.setDefault(Locale.GERMANY); // a server whose numbers take a decimal comma
		try
		{	assertEquals(Job.DONE,status(job("100","")));
		}
		finally
		{	Locale.setDefault(locale);
		}
		assertEquals(8L,clientRows(S,"SELECT count(*) FROM prod_cluster WHERE cluster_type='DEPT' AND parent_key=100").get(0).get(0));
		// The root, g=1, covers all 9 products. w and distance are rounded to 6 places before they
		// are compared.
		List<Object> root=clientRows(S,"SELECT n,round(w::numeric,6),round(distance::numeric,6) FROM prod_cluster WHERE g=1").get(0);
		assertEquals("[9, 7.601389, 6.524444]",root.toString());
		assertEquals(23L,clientRows(S,"SELECT count(*) FROM prod_cluster_sku").get(0).get(0));

		assertEquals(Job.DONE,status(job("100","")));
		// The row count stays 23, and every SKU row points at a DEPT cluster, so the rerun left no
		// rows that point at the old tree.
		assertEquals(23L,clientRows(S,"SELECT count(*) FROM prod_cluster_sku").get(0).get(0));
		assertEquals(0L,clientRows(S,"SELECT count(*) FROM prod_cluster_sku s WHERE NOT EXISTS"
			+" (SELECT 1 FROM prod_cluster c WHERE c.id=s.cluster_key AND c.cluster_type='DEPT')").get(0).get(0));

		Object group=clientRows(S,"SELECT id FROM prod_cluster WHERE cluster_type='DEPT' AND g=4").get(0).get(0);
		// Reclustering the g=4 group creates 3 GROUP clusters of at most 4 products. Its 5 SKUs
		// are saved with prev_cluster set to that group, and the temp matrix is left empty.
		assertEquals(Job.DONE,status(job("100",""+group)));
		assertEquals("[[3, 4]]",clientRows(S,"SELECT count(*),max(total_prod) FROM prod_cluster WHERE cluster_type='GROUP' AND parent_key="+group).toString());
		assertEquals(5L,clientRows(S,"SELECT count(*) FROM prod_cluster_sku WHERE saved_cluster=1 AND prev_cluster="+group).get(0).get(0));
		assertEquals(0L,clientRows(S,"SELECT count(*) FROM temp_recluster_matrix").get(0).get(0));
	}

	@Test
	void departmentMinusOneIsInvalid() throws Exception
	{	List<Object> result=run(job("-1",""));
		assertEquals(Job.ERROR,result.get(0));
		assertTrue(((String)result.get(1)).startsWith("Invalid parameters"));
	}
}
