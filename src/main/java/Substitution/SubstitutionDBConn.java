/*
 * Builds SQL and anonymous PostgreSQL blocks that prepare one department's customer-to-product
 * data for a substitution matrix, then run them through the inherited query, fetchSize and run
 * methods. createCustomerPPSummary fills the temp_customer_cluster_summary table, optionally from
 * a customer sample, and records its settings in project_param. getCustomerSummary and
 * getCustomerClusterSummary read that table back in customer-key order, and getProductSummary
 * reads per-product customer counts. createSubstitutionMatrixTable empties a per-department child
 * table and temp_prod_sub_matrix, and runProdMatrix turns whatever temp_prod_sub_matrix holds by
 * then into distances in that child table before truncating the temp tables. These steps share
 * server-side temp tables, so calls for two departments must not interleave.
 */
package Substitution;

import global.database.DBConnect;

import java.sql.SQLException;

public class SubstitutionDBConn extends DBConnect {
  /**
   * Replaces every "#proj_id#" placeholder, e.g. "x_#proj_id#" with "12" gives "x_12".
   */
  protected String getProjTable(String table,String project_id){
    return table.replace("#proj_id#",project_id);
  }
  /**
   * Both placeholders are replaced, e.g. "tran_#dept_code#_#dept_key#" with "FOOD" and "7" gives
   * "tran_FOOD_7".
   */
  protected String getTransactionTable(String table,String dept_code,String dept_key){
    return table.replace("#dept_code#",dept_code).replace("#dept_key#",dept_key);
  }
  
  /**
   * Lists catalogue rows of the given prod_type by description; autocommit is turned off because
   * the PostgreSQL driver only fetches in batches of the fetch size inside a transaction.
   */
  public boolean getDepartment(String deptType) throws SQLException {
    query=new StringBuilder()
    .append("SELECT p.prod_sys_key,p.prod_code,p.prod_desc")
    .append("\n FROM product_cat p")
    .append("\n WHERE p.prod_type=").append(sqlStr(deptType))
    .append("\n ORDER BY p.prod_desc").toString();
    fetchSize=500;
    setAutoCommit(false);
    return runSqlResult();
  }
  
  /**
   * sample selects one of three modes: "ALL" uses every customer, text containing "#cust_key#" is
   * added as a WHERE condition on the customer column, and anything else is a customer count or a
   * percentage such as "10%". Each (customer, sku, tran_sys_key) group with spend above 0.001
   * becomes one summary row, with tran_sys_key stored in the quantity column.
   */
  public boolean createCustomerPPSummary(String projID,String transaction,String deptID,String deptCode,String deptCol,String skuCol,String sample,String min_cust,String min_sale,String summary_col,int jobID) throws SQLException {
    knownLongQuery=true;
    // The transaction argument is a table-name template; its placeholders must be filled before it
    // is spliced into any SQL below.
    transaction=getTransactionTable(transaction,deptCode,deptID);
    String sample_query1="";
    String sample_query2="";
    String sample_query2a="";
    String sample_query3="";
    // Any non-ALL sample also rebuilds temp_product_summary, which getProductSummary and
    // runProdMatrix then read instead of product_summary.
    if(!sample.equals("ALL")){
      if(sample.contains("#cust_key#")){
        //sample is a customer condition, eg: household_type='...'
        sample_query2a=new StringBuilder()
        .append(" AND (")
        .append(sample.replace("#cust_key#",new StringBuilder().append("t.").append(summary_col).toString())).append(")")
        .toString();
      }else{
        //fill temp_sample_customer (cust_sys_key, cust_ind) from the dept's customers with positive spend, then join it with the transaction table
        sample_query1=new StringBuilder()
        .append("\n   TRUNCATE TABLE temp_sample_customer;") 
        .append("\n   PERFORM logMsg('Creating customer sample '||").append(sqlStr(sample)).append(",'createCustomerPPSummary',v_jobID);")
        .append("\n   INSERT INTO temp_sample_customer(cust_sys_key,cust_ind)")
        .append("\n\t  SELECT cust_sys_key,row_number() OVER (ORDER BY cust_sys_key DESC)")
        .append("\n\t  FROM (")
        .append("\n     SELECT ").append(summary_col).append(" AS cust_sys_key")
        .append("\n     FROM ").append(transaction).append(" t")
        .append("\n     WHERE ").append(deptCol).append("=v_dept_key")
        .append("\n     GROUP BY 1")
        .append("\n     HAVING sum(spend)>0.001")
        .append("\n   ) t;")
        .append("\n   GET DIAGNOSTICS v_count = ROW_COUNT;")
        .append("\n   PERFORM logMsg('Total '||v_count||' customers for dept '||v_dept_key,'createCustomerPPSummary',v_jobID);")
        .toString();
        
        // A percentage scales the department's customer count, e.g. "10%" with 80000 customers
        // gives round(80000*10/100) = 8000; otherwise the text is taken as the count itself.
        if(sample.endsWith("%")){
          sample_query1 +=new StringBuilder().append("\n v_count:=round(v_count*").append(sqlNum(sample.substring(0,sample.length()-1))).append("/100);").toString();
        }else{
          sample_query1 +=new StringBuilder().append("\n v_count:=").append(sqlNum(sample)).append(";").toString();
        }
        
        // Customers are numbered by descending key, so deleting cust_ind above v_count keeps the
        // highest keys; with 30000 customers and "10%", 3000 is raised to the 5000 floor.
        sample_query1 +=new StringBuilder()
        .append("\n   IF v_count<5000 THEN v_count:=5000; END IF;") //retain at-least 5000 customers
        .append("\n   DELETE FROM temp_sample_customer WHERE cust_ind>v_count;")
        .append("\n   PERFORM logMsg('Selected '||v_count||' customers for dept '||v_dept_key,'createCustomerPPSummary',v_jobID);")
        .toString();
        // The inner join keeps only sampled customers in the main insert.
        sample_query2=new StringBuilder()
        .append("\n   INNER JOIN temp_sample_customer cust ON cust.cust_sys_key=t.").append(summary_col)
        .toString();
      }
      
      // Adds one 'D' row (prod_sys_key is the department key) with the distinct customer count,
      // then one 'P' row per cluster_key with its distinct customers; both are counted before the
      // min-customer and min-sales filter runs.
      sample_query3=new StringBuilder()
      .append("\n   TRUNCATE TABLE temp_product_summary;")
      .append("\n   INSERT INTO temp_product_summary(proj,dept_sys_key,prod_sys_key,prod_type,total_cust)")
      .append("\n   SELECT v_proj,v_dept_key,v_dept_key,'D',count(*)")
      .append("\n   FROM (SELECT cust_sys_key FROM temp_customer_cluster_summary t GROUP BY 1) t;")
      .append("\n   GET DIAGNOSTICS v_count = ROW_COUNT;")
      .append("\n   PERFORM logMsg('Created dept summary for sample customer, row '||v_count||', dept:'||v_dept_key,'createCustomerPPSummary',v_jobID);")
      .append("\n   INSERT INTO temp_product_summary(proj,dept_sys_key,prod_sys_key,prod_type,total_cust)")
      .append("\n   SELECT v_proj,v_dept_key,t.cluster_key,'P',count(*)")
      .append("\n   FROM (SELECT cluster_key,cust_sys_key FROM temp_customer_cluster_summary t GROUP BY 1,2) t")
      .append("\n   GROUP BY t.cluster_key;")
      .append("\n   GET DIAGNOSTICS v_count = ROW_COUNT;")
      .append("\n   PERFORM logMsg('Created PP summary for sample customer, rows '||v_count||', dept:'||v_dept_key,'createCustomerPPSummary',v_jobID);")
      .toString();
    }
    
    // Old MATRIX_MIN_CUST and MATRIX_MIN_SALE rows for the project, and the MATRIX_SAMPLE row for
    // this department, are deleted before the new ones are inserted, so each is kept once. The
    // filter is skipped when min_cust is 0 or less and min_sale is -1000000 or less. It looks up
    // totals in product_summary, and the XL branch copies surviving rows out and back instead of
    // deleting.
    query=new StringBuilder()
    .append("do $$/*createCustomerPPSummary*/\n DECLARE\n   v_proj int:=").append(sqlNum(projID)).append(";")
    .append("\n   v_dept_key int:=").append(sqlNum(deptID)).append(";")
    .append("\n   v_jobID int:=").append(sqlNum(jobID)).append(";")
    .append("\n   v_min_cust INT:=").append(sqlNum(min_cust)).append(";")
    .append("\n   v_min_spend NUMERIC:=").append(sqlNum(min_sale)).append(";")
    .append("\n   v_count int;")
    .append("\n BEGIN")
    .append("\n   DELETE FROM project_param WHERE project_id=v_proj AND param_type='PROJ_ATT' AND param_name IN ('MATRIX_MIN_CUST','MATRIX_MIN_SALE');")
    .append("\n   DELETE FROM project_param WHERE project_id=v_proj AND param_type='PROJ_ATT' AND param_name='MATRIX_SAMPLE' AND parent_key=v_dept_key;")
    .append("\n   INSERT INTO project_param(project_id,param_type,param_name,param_key,num_val,created_date,created_by)")
    .append("\n   VALUES(v_proj,'PROJ_ATT','MATRIX_MIN_CUST',nextval('sub_proj_seq'),v_min_cust,now(),").append(sqlStr(getUser())).append(");")
    .append("\n   INSERT INTO project_param(project_id,param_type,param_name,param_key,num_val,created_date,created_by)")
    .append("\n   VALUES(v_proj,'PROJ_ATT','MATRIX_MIN_SALE',nextval('sub_proj_seq'),v_min_spend,now(),").append(sqlStr(getUser())).append(");")
    .append(sample.equals("ALL")?"":new StringBuilder()
    //append sample selection
    .append("\n   INSERT INTO project_param(project_id,param_type,param_name,param_key,parent_key,param_att,created_date,created_by)")
    .append("\n   VALUES(v_proj,'PROJ_ATT','MATRIX_SAMPLE',nextval('sub_proj_seq'),v_dept_key,").append(sqlStr(sample)).append(",now(),").append(sqlStr(getUser())).append(");")
    .toString())
    .append("\n   DROP INDEX IF EXISTS temp_customer_cluster_summary_ind;") 
    .append("\n   TRUNCATE TABLE temp_customer_cluster_summary;") 
    .append(sample_query1)
    .append("\n   INSERT INTO temp_customer_cluster_summary(cust_sys_key,cluster_key,quantity)")
    .append("\n\t  SELECT t.").append(summary_col).append(",t.").append(skuCol).append(",t.tran_sys_key")
    .append("\n   FROM ").append(transaction).append(" t")
    .append(sample_query2)
    .append("\n   WHERE t.").append(deptCol).append("=v_dept_key").append(sample_query2a)//dept filter, plus the sample condition if any
    .append("\n   GROUP BY 1,2,3")
    .append("\n   HAVING sum(t.spend)>0.001;")
    .append("\n   GET DIAGNOSTICS v_count = ROW_COUNT;")
    .append("\n   PERFORM logMsg('Created temp customer pseudo-product sumary, dept '||v_dept_key||', rows '||v_count,'createCustomerPPSummary',v_jobID);")
   
    .append("\n   ANALYZE temp_customer_cluster_summary;")
    
    .append(sample_query3)
    //customer count and spend based filter
    .append("\n   IF v_min_cust>0 OR v_min_spend>-1000000 THEN")
    .append("\n     PERFORM logMsg('Removing products from temp_customer_cluster_summary where customer count<'||v_min_cust||', or sales<'||v_min_spend,'createCustomerPPSummary',v_jobID);")
    .append(isDatabaseXL()?// XL database: rebuild the summary from the rows that pass the filter, otherwise delete the failing rows
        new StringBuilder()
        .append("\n     TRUNCATE TABLE temp_customer_cluster_summary_xl;")
        .append("\n     INSERT INTO temp_customer_cluster_summary_xl(cust_sys_key,cluster_key)")
        .append("\n \tSELECT t.cust_sys_key,t.cluster_key FROM temp_customer_cluster_summary t")
        .append("\n     INNER JOIN product_summary p ON p.prod_sys_key=t.cluster_key AND p.proj=v_proj AND dept_sys_key=v_dept_key")
        .append("\n     WHERE NOT (p.total_cust<v_min_cust OR p.total_spend<v_min_spend);")
        .append("\n     GET DIAGNOSTICS v_count = ROW_COUNT;")
        .append("\n     PERFORM logMsg('Created rows '||v_count||' to temp_customer_cluster_summary_xl where customer count>='||v_min_cust||' and sales>='||v_min_spend,'createCustomerPPSummary',v_jobID);")
        .append("\n     TRUNCATE TABLE temp_customer_cluster_summary;")
        .append("\n     INSERT INTO temp_customer_cluster_summary(cust_sys_key,cluster_key)")
        .append("\n     SELECT cust_sys_key,cluster_key FROM temp_customer_cluster_summary_xl;")
        .toString()
      :new StringBuilder()
      .append("\n     DELETE FROM temp_customer_cluster_summary")
      .append("\n     WHERE cluster_key IN (SELECT prod_sys_key FROM product_summary WHERE proj=v_proj AND dept_sys_key=v_dept_key AND (total_cust<v_min_cust OR total_spend<v_min_spend));")
      .append("\n     GET DIAGNOSTICS v_count = ROW_COUNT;")
      .append("\n     PERFORM logMsg('Removed rows '||v_count||' from temp_customer_cluster_summary where customer count<'||v_min_cust||' or sales<'||v_min_spend,'createCustomerPPSummary',v_jobID);")
      .toString()
    )
    .append("\n     CREATE INDEX temp_customer_cluster_summary_ind ON temp_customer_cluster_summary(cust_sys_key,cluster_key);")                   
    .append("\n     PERFORM logMsg('Created index temp_customer_cluster_summary_ind','createCustomerPPSummary',v_jobID);")
    .append("\n   END IF;")
    .append("\n END;$$;")
    .toString();
    query="/*JQueue"+jobID+"*/"+query;
    return runSql();
  }
  
  //Customer Summarized Information.
  public boolean getCustomerSummary() throws SQLException {
    // Counts distinct cluster keys per customer, ordered by customer key, from the table
    // createCustomerPPSummary filled.
    query="SELECT cust_sys_key,count(DISTINCT cluster_key) AS num_prod\n"
        + " FROM temp_customer_cluster_summary\n"
        + " GROUP BY 1\n"
        + " ORDER BY 1";
    fetchSize=500;
    setAutoCommit(false);
    // jobID here is the field inherited from DBConnect, not a parameter.
    query="/*JQueue"+jobID+"*/"+query;
    return runSqlResult();
  }
  
  /**
   * Reads customers in the range (min_cust_key, max_cust_key], lower bound exclusive;
   * Long.MAX_VALUE drops the upper bound. Paging with (0,1000], then (1000,2000], and so on covers
   * each key once. quantity is aliased tran_key because it holds tran_sys_key.
   */
  public boolean getCustomerClusterSummary(long min_cust_key,long max_cust_key) throws SQLException {
    query="SELECT cust_sys_key,cluster_key,quantity AS tran_key\n"
        + " FROM temp_customer_cluster_summary\n"
        + " WHERE cust_sys_key>"+sqlNum(min_cust_key)
        + (max_cust_key==Long.MAX_VALUE?"":" AND cust_sys_key<="+sqlNum(max_cust_key))
        + "\n ORDER BY 1,2";
    fetchSize=500;
    setAutoCommit(false);
    query="/*JQueue"+jobID+"*/"+query;
    return runSqlResult();
  }
  
  //Get list of products.
  public boolean getProductSummary(String projID,String dept,String deptType,String skuType,String sample) throws SQLException {
    // A non-ALL sample switches to temp_product_summary, whose rows use prod_type 'P' for
    // products; skuType is forced to match.
    String product_summary="product_summary";
    if(!sample.equals("ALL")){
      product_summary="temp_product_summary";
      deptType="D";
      skuType="P";
    }
    query="SELECT prod_sys_key,total_cust\n"
        + " FROM "+product_summary+" t1\n"
        + " WHERE proj="+sqlNum(projID)
        + " AND dept_sys_key="+sqlNum(dept)
        + " AND prod_type="+sqlStr(skuType);
    return runSqlResult();
  }
  
  /**
   * Creates, if absent, a child table named from prod_matrix, an underscore and the department,
   * inheriting prod_matrix with a CHECK on proj and dept. It then truncates that table and
   * temp_prod_sub_matrix, so a rerun for the department starts empty.
   */
  public boolean createSubstitutionMatrixTable(String projID,String dept,String prod_matrix,int jobID) throws SQLException
  {
    query=new StringBuilder()
    .append("do $$/*createSubstitutionMatrixTable*/\n DECLARE\n   v_proj int:=").append(sqlNum(projID)).append(";")
    .append("\n   v_dept int:=").append(sqlNum(dept)).append(";")
    .append("\n   v_jobID int:=").append(sqlNum(jobID)).append(";")
    .append("\n   v_count int;")
    .append("\n BEGIN")
    .append("\n   PERFORM logMsg('Loading Substitution matrix','createSubstitutionMatrixTable',v_jobID);")
    .append("\n   CREATE TABLE IF NOT EXISTS ").append(prod_matrix).append("_").append(sqlNum(dept)).append("(")
    .append("\n     CONSTRAINT ").append(prod_matrix).append("_").append(sqlNum(dept)).append("_chk CHECK (proj=").append(sqlNum(projID)).append(" AND dept=").append(sqlNum(dept))
    .append(")) INHERITS (").append(prod_matrix).append(");")
    .append("\n   TRUNCATE TABLE ").append(prod_matrix).append("_").append(sqlNum(dept)).append(";")
    .append("\n   TRUNCATE TABLE temp_prod_sub_matrix;")
    .append("\n END;$$;")
    .toString();
    query="/*JQueue"+jobID+"*/"+query;
    return runSql();
  }

  /**
   * Must follow createSubstitutionMatrixTable for the same department, since it inserts into the
   * child table that method creates.
   */
  public boolean runProdMatrix(String projID,String dept,String deptType,String skuType,String prod_matrix,String sample,int jobID) throws SQLException
  {
    // Uses the same table and type choice as getProductSummary, so the distances use the same
    // customer counts the products were listed with.
    String product_summary="product_summary";
    if(!sample.equals("ALL")){
      product_summary="temp_product_summary";
      deptType="D";
      skuType="P";
    }
    // Join a finds the department row, whose prod_sys_key is the department key, and p1 and p2
    // supply each product's total_cust; pairs missing from the summary drop out. With totals 100
    // and 80, pp 30 and same_basket 10: b = 100+80-30 = 150, d = 30-10 = 20, distance =
    // 1-20*1.0/150 ≈ 0.867. The *1.0 avoids integer division, which would give 1-0 = 1. The final
    // truncates clear the temp tables for the next department.
    query=new StringBuilder()
    .append("do $$/*runProdSubMatrix*/\n DECLARE\n   v_proj int:=").append(sqlNum(projID)).append(";")
    .append("\n   v_dept int:=").append(sqlNum(dept)).append(";")
    .append("\n   v_jobID int:=").append(sqlNum(jobID)).append(";")
    .append("\n   v_count int;")
    .append("\n BEGIN")
    .append("\n   PERFORM logMsg('Loaded product matrix','runProdSubMatrix',v_jobID);")
    .append("\n   ANALYZE temp_prod_sub_matrix;")

    .append("\n   PERFORM logMsg('Creating Substitution','runProdSubMatrix',v_jobID);")
    .append("\n   INSERT INTO ").append(prod_matrix).append("_").append(sqlNum(dept)).append("(proj,dept,p1,p2,a,b,d,distance)")
    .append("\n   SELECT v_proj,dept_sys_key,p1,p2,a,b,d,1-d*1.0/b")
    .append("\n   FROM (")
    .append("\n     SELECT a.dept_sys_key,t.p1,t.p2,t.pp AS a,p1.total_cust+p2.total_cust-t.pp AS b")
    .append("\n       ,t.pp-t.same_basket AS d")
    .append("\n     FROM temp_prod_sub_matrix t")
    .append("\n     INNER JOIN ").append(product_summary).append(" a ON a.proj=v_proj AND a.prod_sys_key=v_dept AND a.prod_type=").append(sqlStr(deptType))
    .append("\n     INNER JOIN ").append(product_summary).append(" p1 ON p1.proj=v_proj AND p1.dept_sys_key=a.dept_sys_key AND t.p1=p1.prod_sys_key AND p1.prod_type=").append(sqlStr(skuType))
    .append("\n     INNER JOIN ").append(product_summary).append(" p2 ON p2.proj=v_proj AND p2.dept_sys_key=a.dept_sys_key AND t.p2=p2.prod_sys_key AND p2.prod_type=").append(sqlStr(skuType))
    .append("\n   ) t;")
    .append("\n   GET DIAGNOSTICS v_count = ROW_COUNT;")
    .append("\n   PERFORM logMsg('Created prod_matrix, rows '||v_count,'runProdSubMatrix',v_jobID);")
    .append("\n   TRUNCATE TABLE temp_product_summary;")
    .append("\n   TRUNCATE TABLE temp_prod_sub_matrix;")
    .append("\n   TRUNCATE TABLE temp_customer_cluster_summary;")
    .append("\n END;$$;")
    .toString();
    // Tags the block with the job id, as the other job-queue statements do.
    query="/*JQueue"+jobID+"*/"+query;
    return runSql();
  }
}
