/*
 * Runs customer segmentation and the store clustering job on a queue started for schema
 * segmentation_test. The data is built so that the expected groups are known in advance.
 */
package PelraDor;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import QueueManager.Job;
import QueueManager.JQueueTestBase;
import WelroTia.RunSelnoBex;

public class SegmentationJobsTest extends JQueueTestBase
{	static final String S="segmentation_test";
	static final String PATH=new File("tmp").getAbsolutePath();

	@BeforeAll
	static void setUp() throws Exception
	{	startQueue(S);
		// Creates the project-7 partitions and the parameter chain 3001 → 3002 → 3003 → 3004.
		// Customer i is placed near (0,0), (5,0) or (0,5) by (i-1)%3, with jitter of at most 0.5
		// and 0.3. The nine stores 101 to 109 each spend 800 in segment (s-1)%3 and 100 in the
		// others.
		sql(S,"CREATE TABLE customer_segments_7 (CHECK (proj=7)) INHERITS (customer_segments);"
			+"CREATE TABLE customer_cluster_summary_7 (CHECK (proj=7)) INHERITS (customer_cluster_summary);"
			+"CREATE TABLE customer_summary_7 (CHECK (proj=7)) INHERITS (customer_summary);"
			+"CREATE TABLE store_segment_summary_7 () INHERITS (store_segment_summary);"
			+"CREATE TABLE store_cluster_7 (CHECK (proj=7)) INHERITS (store_cluster);"
			+"INSERT INTO project_param(project_id,param_type,param_key,parent_key,param_name,char_val,num_val,created_date,created_by) VALUES"
			+" (7,'FACTOR_CORR',3001,NULL,'Corr A',NULL,NULL,now(),'test'), (7,'FACTOR_PROFILE',3002,3001,'Profile A',NULL,NULL,now(),'test'),"
			+" (7,'FACTOR_SLN',3003,3002,'Solution A',NULL,2,now(),'test'), (7,'FACTOR_SLN_PARAM',3004,3003,'SELECT_FACTOR','1,2',NULL,now(),'test');"
			// 120 customers in three groups around (0,0), (5,0) and (0,5); the first 100 are seed sample 10
			+"INSERT INTO customer_normal_profile(proj,analysis_key,cust_sys_key,cust_ind,sample_ind,factor_1,factor_2)"
			+" SELECT 7,3003,1000+i,i,CASE WHEN i<=100 THEN 10 ELSE 1 END, CASE (i-1)%3 WHEN 1 THEN 5 ELSE 0 END + ((i*37)%11-5)/10.0,"
			+" CASE (i-1)%3 WHEN 2 THEN 5 ELSE 0 END + ((i*53)%7-3)/10.0 FROM generate_series(1,120) i;"
			+"INSERT INTO cluster_factor(proj,analysis_key,num_factor,rotation,group_key,factor_1,factor_2) VALUES"
			+" (7,3002,2,'VARIMAX',501,0.9,0.1),(7,3002,2,'VARIMAX',502,0.1,0.9),(7,3002,2,'VARIMAX',503,0.5,0.5);"
			+"INSERT INTO customer_cluster_summary_7(proj,analysis_key,dept,cust_sys_key,cluster_key,spend,select_flag)"
			+" SELECT 7,3001,1,1000+i,500+k, CASE WHEN (i-1)%3+1=k THEN 50 ELSE 5 END + i%4, 1 FROM generate_series(1,120) i, generate_series(1,3) k;"
			+"INSERT INTO customer_summary_7(proj,cust_sys_key,spend,quantity,num_tran,num_dept,margin)"
			+" SELECT 7,1000+i,100+i,10+i%5,1+i%4,1+i%3,20+i%7 FROM generate_series(1,120) i;"
			// 9 stores, store 100+s heavy in segment (s-1)%3
			+"INSERT INTO store_segment_summary_7(proj,profile_key,store_key,segment_cd,include_flag,spend,customer_count,num_tran)"
			+" SELECT 7,4001,(100+s)::text,c::text,1, CASE WHEN (s-1)%3=c THEN 800 ELSE 100 END + s*7 + c*3, 50+s+c, 100+s*c"
			+" FROM generate_series(1,9) s, generate_series(0,2) c;");
	}

	/**
	 * minSeg to maxSeg 3 gives the segment counts. key is the factor solution whose profiles are
	 * clustered.
	 */
	static RunSegmentationJob segmentation(String minSeg,String key)
	{	RunSegmentationJob job=onSchema(new RunSegmentationJob(jobID()),S);
		job.setCommand("<projID>7</projID><minSeg>"+minSeg+"</minSeg><maxSeg>3</maxSeg><key>"+key+"</key><path>"+PATH+"</path>");
		return job;
	}

	static RunSelnoBex selnoBex(String minSeg)
	{	RunSelnoBex job=onSchema(new RunSelnoBex(jobID()),S);
		job.setCommand("<projID>7</projID><name>Store clusters A</name><minSeg>"+minSeg+"</minSeg><maxSeg>3</maxSeg><profile>4001</profile>"
			+"<key>4100</key><selectedSeg>0,1,2</selectedSeg><exc>109</exc><online></online><incOnline>0</incOnline><stats>spend</stats><path>"+PATH+"</path>");
		return job;
	}

	@Test
	void segmentationGivesEachCustomerItsGroupAndWritesTheSummary() throws Exception
	{	assertEquals(Job.DONE,status(segmentation("2","3003")));
		// All 120 customers get seg_2 and seg_3. (cust_sys_key-1001)%3 is the built group, and
		// only 3 distinct pairs with seg_3 means that each segment is exactly one group.
		assertEquals("[[120, 120, 120, 3, 2]]",clientRows(S,"SELECT count(*),count(seg_2),count(seg_3),count(DISTINCT (seg_3,(cust_sys_key-1001)%3)),"
			+"count(DISTINCT seg_2) FROM customer_segments_7 WHERE analysis_key=3003").toString());
		// For two segments, one segment holds 80 customers, which is two built groups together.
		// For three segments there are 40 each.
		assertEquals("[[2, 0, 80], [3, 0, 40], [3, 1, 40], [3, 2, 40]]",clientRows(S,"SELECT num_segment,segment_ind,customer_count FROM customer_segment_summary"
			+" WHERE num_segment=3 OR customer_count=80 ORDER BY 1,2").toString());
		// 5 KMEAN means, which is 2 plus 3 segments.
		assertEquals(5L,clientRows(S,"SELECT count(*) FROM segment_cluster_mean WHERE cluster_type='KMEAN'").get(0).get(0));
	}

	@Test
	void aSeedSampleOfOnePointEndsInErrorInsteadOfHanging() throws Exception
	{	sql(S,"INSERT INTO project_param(project_id,param_type,param_key,parent_key,param_name,char_val,created_date,created_by) VALUES"
			+" (7,'FACTOR_SLN_PARAM',3104,3103,'SELECT_FACTOR','1,2',now(),'test');"
			+"INSERT INTO customer_normal_profile(proj,analysis_key,cust_sys_key,cust_ind,sample_ind,factor_1,factor_2)"
			+" SELECT 7,3103,1000+i,i,10,1,1 FROM generate_series(1,100) i;");
		List<Object> result=run(segmentation("2","3103"));
		assertEquals(Job.ERROR,result.get(0));
		assertTrue(((String)result.get(1)).contains("Cluster with zero elements"),(String)result.get(1));
	}

	@Test
	void selnoBexPutsEachIncludedStoreInItsGroup() throws Exception
	{	assertEquals(Job.DONE,status(selnoBex("2")));
		assertEquals("[[8, 3, 0]]",clientRows(S,"SELECT count(*),count(DISTINCT (seg_3,to_number(store_key,'999')%3)),"
			+"count(*) FILTER (WHERE store_key='109') FROM store_cluster_7 WHERE analysis_key=4100").toString());
		assertEquals(2L,clientRows(S,"SELECT count(*) FROM project_param WHERE param_type='STORE_CLUSTER' AND parent_key=4100").get(0).get(0));
	}

	@Test
	void aNegativeMinSegIsInvalid() throws Exception
	{	for(Job job:new Job[]{segmentation("-1","3003"),selnoBex("-1")})
		{	List<Object> result=run(job);
			assertEquals(Job.ERROR,result.get(0));
			assertTrue(((String)result.get(1)).startsWith("Invalid parameters"));
		}
	}
}
