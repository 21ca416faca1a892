/*
 * Runs the factor-analysis job on a queue started for schema meldevel_test. It checks the saved
 * correlations, the unrotated loadings against eigenvalues computed here, a rerun under the same
 * name, and a smaller set of groups.
 */
package PelraDor;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.apache.commons.math3.linear.EigenDecomposition;
import org.apache.commons.math3.linear.MatrixUtils;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import QueueManager.Job;
import QueueManager.JQueueTestBase;

public class MeldeVelJobTest extends JQueueTestBase
{	static final String S="meldevel_test";

	@BeforeAll
	static void setUp() throws Exception
	{	startQueue(S);
		// Groups 501 to 505 are shown and 506 is hidden, so five groups give 5*4/2=10 correlation
		// pairs.
		sql(S,read("src/test/resources/tran_item.sql")
			+"CREATE TABLE prod_cluster_sku_1 () INHERITS (prod_cluster_sku);"
			+"CREATE TABLE customer_cluster_summary_1 () INHERITS (customer_cluster_summary);"
			+"INSERT INTO prod_clustered_group(proj,group_key,solution_key,group_name,display_flag,num_prod,w,prev_group_key,created_date,created_by) VALUES"
			+" (1,501,500,'Milk',1,2,1,NULL,now(),'seed'), (1,502,500,'Butter',1,1,1,103,now(),'seed'),"
			+" (1,503,500,'Cheese',1,1,1,104,now(),'seed'), (1,504,500,'Yogurt+Kefir',1,2,1,NULL,now(),'seed'),"
			+" (1,505,500,'Cream',1,1,1,106,now(),'seed'), (1,506,500,'Hidden',0,1,1,107,now(),'seed');"
			+"INSERT INTO prod_cluster_sku_1(proj,dept,cluster_key,sku,prev_cluster,saved_cluster) VALUES"
			+" (1,10,501,101,NULL,0),(1,10,501,102,NULL,0),(1,10,504,105,NULL,0),(1,10,504,107,NULL,0);");
	}

	/**
	 * name and key pick the analysis. The rest of the command is the same for every run.
	 */
	static RunMeldeVelJob job(String name,int key)
	{	RunMeldeVelJob job=onSchema(new RunMeldeVelJob(jobID()),S);
		job.setCommand("<projID>1</projID><analysis_name>"+name+"</analysis_name><analysis_key>"+key+"</analysis_key>"
			+"<dept_keys>10</dept_keys><dept_codes>D10</dept_codes><solution_keys>500</solution_keys><minSpend></minSpend>"
			+"<maxSpend></maxSpend><skuCol>prod_sys_key</skuCol><deptCol>dept_sys_key</deptCol><transaction>tran_item</transaction><multi>1</multi>");
		return job;
	}

	@Test
	void factorAnalysisSavesCorrelationsAndLoadings() throws Exception
	{	assertEquals(Job.DONE,status(job("Theme test",900)));
		List<List<Object>> corr=clientRows(S,"SELECT cluster1,cluster2,corr FROM correlation_vector WHERE analysis_key=900 ORDER BY 1,2");
		assertEquals(10,corr.size());
		// Pearson r over the 10 customers' group spend (0 where a customer bought nothing of a group)
		assertEquals(0.2551863341169841,(Double)corr.get(0).get(2),1e-12);
		assertEquals(-0.6611882904285947,(Double)corr.get(2).get(2),1e-12);
		// 24 rows of customer group spend are saved in the summary partition for analysis 900.
		assertEquals(24L,clientRows(S,"SELECT count(*) FROM customer_cluster_summary_1_900").get(0).get(0));

		// Rebuilds the 5x5 correlation matrix from the stored pairs, with 1 on the diagonal. Group
		// key 501+i maps to index i.
		double[][] m=new double[5][5];
		for(int i=0;i<5;i++) m[i][i]=1;
		for(List<Object> r:corr)
		{	int i=((Long)r.get(0)).intValue()-501, j=((Long)r.get(1)).intValue()-501;
			m[i][j]=m[j][i]=(Double)r.get(2);
		}
		double[] eigen=new EigenDecomposition(MatrixUtils.createRealMatrix(m)).getRealEigenvalues();
		// After the ascending sort, eigen[4] is the largest value. The sum of squares of a loading
		// column equals its eigenvalue, so the first three factors of the 3- and 4-factor
		// solutions must match eigen[4], eigen[3] and eigen[2].
		java.util.Arrays.sort(eigen);
		for(int k=3;k<=4;k++)
		{	List<List<Object>> f=clientRows(S,"SELECT sum(factor_1^2),sum(factor_2^2),sum(factor_3^2),count(*) FROM cluster_factor"
				+" WHERE analysis_key=900 AND rotation='ORIGINAL' AND num_factor="+k);
			assertEquals(5L,f.get(0).get(3));
			for(int c=0;c<3;c++) assertEquals(eigen[4-c],(Double)f.get(0).get(c),1e-9);
		}
		// 10 rows, which is 5 groups times the 3- and 4-factor solutions.
		assertEquals(10L,clientRows(S,"SELECT count(*) FROM cluster_factor").get(0).get(0));

		// the same name again: the correlation step returns at once, the factors are saved anew from the first run's data
		assertEquals(Job.DONE,status(job("Theme test",900)));
		// The rerun adds no correlations and no extra FACTOR_CORR parameter, and it replaces the
		// factors instead of adding to them.
		assertEquals(10L,clientRows(S,"SELECT count(*) FROM correlation_vector").get(0).get(0));
		assertEquals(10L,clientRows(S,"SELECT count(*) FROM cluster_factor").get(0).get(0));
		assertEquals(1L,clientRows(S,"SELECT count(*) FROM project_param WHERE param_type='FACTOR_CORR'").get(0).get(0));

		// three product families give their two factors
		sql(S,"UPDATE prod_clustered_group SET display_flag=0 WHERE group_key IN (504,505)");
		// With 504 and 505 hidden, three groups remain, so the 2-factor solution has one row per
		// group.
		assertEquals(Job.DONE,status(job("Three families",901)));
		assertEquals(3L,clientRows(S,"SELECT count(*) FROM cluster_factor WHERE analysis_key=901 AND num_factor=2").get(0).get(0));
	}
}
