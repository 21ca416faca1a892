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
		sql(S,read("src/test/resources/tran_item.sql")
			+"CREATE TABLE sub_matrix_1 (LIKE prod_matrix); CREATE TABLE prod_matrix_1 () INHERITS (prod_matrix);");
	}

	static <T extends Job> T matrixJob(T job,String matrix,String minCust)
	{	job.setCommand("<projID>1</projID><deptID>10</deptID><deptCode>D10</deptCode><transaction>tran_item</transaction>"
			+"<prod_matrix>"+matrix+"</prod_matrix><sample>ALL</sample><minCust>"+minCust+"</minCust><minSale>0</minSale>"
			+"<deptType>DEPT</deptType><skuType>SKU</skuType><deptCol>dept_sys_key</deptCol><skuCol>prod_sys_key</skuCol>"
			+"<tempPath>"+new File("tmp").getAbsolutePath()+"</tempPath><user>alice</user>");
		return onSchema(job,S);
	}

	@Test
	void substitutionJobStoresPairCountsAndDistance() throws Exception
	{	assertEquals(Job.DONE,status(matrixJob(new RunSubstitutionJob(jobID()),"sub_matrix_1","1")));
		assertEquals(19L,clientRows(S,"SELECT count(*) FROM sub_matrix_1_10").get(0).get(0));
		List<Object> r=clientRows(S,"SELECT a,b,d,distance FROM sub_matrix_1_10 WHERE p1=101 AND p2=102").get(0);
		assertEquals(List.of(2L,7L,2L,0.7142857142857143),r);
		assertEquals(1.0,clientRows(S,"SELECT distance FROM sub_matrix_1_10 WHERE p1=101 AND p2=103").get(0).get(0));
	}

	@Test
	void melvaLorJobStoresTheSameValuesOnTheSqlAndJavaPaths() throws Exception
	{	String q="SELECT p1,p2,a,b,c,d,distance,phi_stats FROM prod_matrix_1_10 ORDER BY p1,p2";
		assertEquals(Job.DONE,status(matrixJob(new RunMelvaLorJob(jobID()),"prod_matrix_1","1")));
		List<List<Object>> sqlPath=clientRows(S,q);
		assertEquals(19,sqlPath.size());
		assertTrue(sqlPath.contains(List.of(105,107,2L,2L,1L,5L,0.3333333333333333,0.6436516774501008)));
		int boundary=MelvaLorMatrix.maxtrix_size_boundary;
		MelvaLorMatrix.maxtrix_size_boundary=0;
		try
		{	assertEquals(Job.DONE,status(matrixJob(new RunMelvaLorJob(jobID()),"prod_matrix_1","1")));
		}
		finally
		{	MelvaLorMatrix.maxtrix_size_boundary=boundary;
		}
		List<List<Object>> javaPath=clientRows(S,q);
		assertEquals(sqlPath.size(),javaPath.size());
		for(int i=0;i<sqlPath.size();i++)
		{	assertEquals(sqlPath.get(i).subList(0,6),javaPath.get(i).subList(0,6));
			for(int c=6;c<8;c++) assertEquals((Double)sqlPath.get(i).get(c),(Double)javaPath.get(i).get(c),1e-12,sqlPath.get(i).toString());
		}
	}

	@Test
	void anEmptyMinCustEndsInError() throws Exception
	{	assertEquals(Job.ERROR,status(matrixJob(new RunMelvaLorJob(jobID()),"prod_matrix_1","")));
	}
}
