/*
 * Runs the allocate-excluded job and then the reallocation job on a queue started for schema
 * allocate_test. Together they check how SKUs move between the three groups of solution 3 in
 * project 12.
 */
package PelraDor;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import QueueManager.Job;
import QueueManager.JQueueTestBase;

public class AllocateJobsTest extends JQueueTestBase
{	static final String S="allocate_test";

	@BeforeAll
	static void setUp() throws Exception
	{	startQueue(S);
		// Groups 801 to 803 hold SKUs 1-3, 4-6 and 7-8. SKU 9 has no row here, and the first job
		// is expected to add it.
		sql(S,read("src/test/resources/torlelix.sql")
			+"INSERT INTO prod_clustered_group(proj,group_key,solution_key,group_name,display_flag,num_prod,w,prev_group_key,created_date,created_by) VALUES"
			+" (12,801,3,'Group A',1,3,0.0641666666667,NULL,now(),'tester'), (12,802,3,'Group B',1,3,0.0841666666667,NULL,now(),'tester'),"
			+" (12,803,3,'Group C',1,2,0.85,NULL,now(),'tester');"
			+"INSERT INTO prod_cluster_sku(proj,dept,cluster_key,sku,saved_cluster,prev_cluster) VALUES"
			+" (12,100,802,4,0,NULL),(12,100,801,1,0,NULL),(12,100,803,7,0,NULL),(12,100,802,5,0,NULL),(12,100,801,2,0,NULL),"
			+" (12,100,803,8,0,NULL),(12,100,802,6,0,NULL),(12,100,801,3,0,NULL);");
	}

	/**
	 * Every command shares these tags, and each test appends its own extra tags.
	 */
	static String command(String extra)
	{	return "<projID>12</projID><dept>100</dept><solution>3</solution><matrixDistance>distance</matrixDistance>"
			+"<prod_cluster_sku>prod_cluster_sku</prod_cluster_sku><sku_type>P</sku_type>"
			+"<tempPath>"+new File("tmp").getAbsolutePath()+"</tempPath><user>tester</user>"+extra;
	}

	@Test
	void allocateAddsTheExcludedSkuAndReallocationDissolvesAGroup() throws Exception
	{	RunAllocateExcludedJob allocate=onSchema(new RunAllocateExcludedJob(jobID()),S);
		allocate.setCommand(command("<min_cust>10</min_cust><min_sale></min_sale>"));
		assertEquals(Job.DONE,status(allocate));
		// SKU 9 goes to group 802, with saved_cluster 1 and prev_cluster -1.
		assertEquals("[[802, 1, -1]]",clientRows(S,"SELECT cluster_key,saved_cluster,prev_cluster FROM prod_cluster_sku WHERE sku=9").toString());

		RunReallocationJob reallocate=onSchema(new RunReallocationJob(jobID()),S);
		// Dissolving group 803 moves SKU 7 to 801 and SKU 8 to 802, each with prev_cluster 803.
		reallocate.setCommand(command("<cluster_keys>803</cluster_keys>"));
		assertEquals(Job.DONE,status(reallocate));
		assertEquals("[[7, 801, 1, 803], [8, 802, 1, 803]]",clientRows(S,"SELECT sku,cluster_key,saved_cluster,prev_cluster FROM prod_cluster_sku"
			+" WHERE sku IN (7,8) ORDER BY sku").toString());
		// The counts add up as follows. 801 is 3+1=4. 802 is 3+SKU 9+SKU 8=5. 803 is hidden with
		// display_flag 0 and keeps num_prod 2.
		assertEquals("[[801, 1, 4], [802, 1, 5], [803, 0, 2]]",clientRows(S,"SELECT group_key,display_flag,num_prod FROM prod_clustered_group ORDER BY 1").toString());
	}
}
