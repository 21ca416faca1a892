/*
 * Runs the substitution and MelvaLor matrix jobs on a queue started for schema matrix_test, using
 * tran_item.sql. Each job writes pair rows to a table named after its matrix and department, for
 * example sub_matrix_1_10.
 */
package MelvaLor;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import PelraDor.RunMelvaLorJob;
import PelraDor.RunSubstitutionJob;
import QueueManager.Job;
import QueueManager.JQueueTestBase;

public class MatrixJobsTest extends JQueueTestBase
{	static final String S="matrix_test";

	@BeforeAll
	static void setUp() throws Exception
	{	startQueue(S);
		// sub_matrix_1 copies the columns of prod_matrix, and prod_matrix_1 inherits from it.
		// These are the matrix names that the jobs below are given.
		sql(S,read("src/test/resources/tran_item.sql")
			+"CREATE TABLE sub_matrix_1 (LIKE prod_matrix); CREATE TABLE prod_matrix_1 () INHERITS (prod_matrix);");
	}

	/**
	 * Builds the tag-style command. Only the matrix, the minimum customer count and the department
	 * vary between tests.
	 */
	static <T extends Job> T matrixJob(T job,String matrix,String minCust,String dept)
	{	job.setCommand("<projID>1</projID><deptID>"+dept+"</deptID><deptCode>D"+dept+"</deptCode><transaction>tran_item</transaction>"
			+"<prod_matrix>"+matrix+"</prod_matrix><sample>ALL</sample><minCust>"+minCust+"</minCust><minSale>0</minSale>"
			+"<deptType>DEPT</deptType><skuType>SKU</skuType><deptCol>dept_sys_key</deptCol><skuCol>prod_sys_key</skuCol>"
			+"<tempPath>"+new File("tmp").getAbsolutePath()+"</tempPath><user>alice</user>");
		return onSchema(job,S);
	}

	@Test
	void substitutionJobStoresPairCountsAndDistance() throws Exception
	{	assertEquals(Job.DONE,status(matrixJob(new RunSubstitutionJob(jobID()),"sub_matrix_1","1","10")));
		assertEquals(19L,clientRows(S,"SELECT count(*) FROM sub_matrix_1_10").get(0).get(0));
		List<Object> r=clientRows(S,"SELECT a,b,d,distance FROM sub_matrix_1_10 WHERE p1=101 AND p2=102").get(0);
		// For pair 101 and 102 the test expects a=2, b=7, d=2 and a distance of
		// 0.7142857142857143, which is 5/7.
		assertEquals(List.of(2L,7L,2L,0.7142857142857143),r);
		assertEquals(1.0,clientRows(S,"SELECT distance FROM sub_matrix_1_10 WHERE p1=101 AND p2=103").get(0).get(0));
	}

	@Test
	void melvaLorJobStoresTheSameValuesOnTheSqlAndJavaPaths() throws Exception
	{	String q="SELECT p1,p2,a,b,c,d,distance,phi_stats FROM prod_matrix_1_10 ORDER BY p1,p2";
		assertEquals(Job.DONE,status(matrixJob(new RunMelvaLorJob(jobID()),"prod_matrix_1","1","10")));
		List<List<Object>> sqlPath=clientRows(S,q);
		assertEquals(19,sqlPath.size());
		assertTrue(sqlPath.contains(List.of(105,107,2L,2L,1L,5L,0.3333333333333333,0.6436516774501008)));
		// matrix_size_boundary is static and shared by every job in this JVM. The second run sets
		// it to 0 to take the other path named in the test, and finally restores it so that later
		// tests see the usual value.
		int boundary=MelvaLorMatrix.matrix_size_boundary;
		MelvaLorMatrix.matrix_size_boundary=0;
		try
		{	assertEquals(Job.DONE,status(matrixJob(new RunMelvaLorJob(jobID()),"prod_matrix_1","1","10")));
		}
		finally
		{	MelvaLorMatrix.matrix_size_boundary=boundary;
		}
		List<List<Object>> javaPath=clientRows(S,q);
		assertEquals(sqlPath.size(),javaPath.size());
		for(int i=0;i<sqlPath.size();i++)
		{	assertEquals(sqlPath.get(i).subList(0,6),javaPath.get(i).subList(0,6));
			for(int c=6;c<8;c++) assertEquals((Double)sqlPath.get(i).get(c),(Double)javaPath.get(i).get(c),1e-12,sqlPath.get(i).toString());
		}
	}

	@Test
	void aProductEveryCustomerBoughtGetsNoPhi() throws Exception
	{	sql(S,"INSERT INTO tran_item VALUES (2001,1,20,201,1),(2001,1,20,202,1),(2002,2,20,201,1),(2003,3,20,201,1),(2003,3,20,202,1);"
			+"INSERT INTO product_summary SELECT 1,20,20,'DEPT',count(DISTINCT cust_sys_key),sum(spend) FROM tran_item WHERE dept_sys_key=20;"
			+"INSERT INTO product_summary SELECT 1,20,prod_sys_key,'SKU',count(DISTINCT cust_sys_key),sum(spend) FROM tran_item WHERE dept_sys_key=20 GROUP BY 3;");
		assertEquals(Job.DONE,status(matrixJob(new RunMelvaLorJob(jobID()),"prod_matrix_1","1","20")));
		assertEquals("[[201, 202, 0.0, null]]",clientRows(S,"SELECT p1,p2,distance,phi_stats FROM prod_matrix_1_20").toString());
	}

	@Test
	void anEmptyMinCustEndsInError() throws Exception
	{	assertEquals(Job.ERROR,status(matrixJob(new RunMelvaLorJob(jobID()),"prod_matrix_1","","10")));
	}
}
