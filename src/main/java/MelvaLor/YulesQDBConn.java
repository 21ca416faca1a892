/*
 * Builds PL/pgSQL blocks and queries that turn one department's transactions into pairwise product
 * association scores in a per-department matrix table. createCustomerPPSummary fills
 * temp_customer_cluster_summary with customer–product pairs, which can be sampled and filtered by
 * minimum customers and spend. The get methods read those pairs and the product customer totals
 * back. createMelvaLorMatrixTable prepares the target table and empties temp_prod_matrix, which
 * must hold pair counts when runProdMatrix or runProdMatrix_phi computes the scores. Each method
 * writes the inherited query field and then runs it, so each call replaces the previous statement.
 */
package MelvaLor;

import global.database.DBConnect;
import global.util.Util;

import java.sql.SQLException;

public class YulesQDBConn extends DBConnect {

    /**
     * Fills the #proj_id# placeholder in a table-name template with the project id, e.g.
     * "summary_#proj_id#" with "12" gives "summary_12"; a template without the placeholder comes
     * back unchanged.
     */
    protected String getProjTable(String table, String project_id) {
        return table.replace("#proj_id#", project_id);
    }
    
    /**
     * #dept_code# takes the department code and #dept_key# the department id, so
     * "trans_#dept_code#" with code "FOOD" becomes "trans_FOOD".
     */
    protected String getTransactionTable(String table, String dept_code, String dept_key) {
        // Replace dept_key and dept_code, otherwise leave it as is
        return table.replace("#dept_code#", dept_code).replace("#dept_key#", dept_key);
    }

    /* SELECT departments */

    public boolean getDepartment(String deptType) throws SQLException {
        // Lists the key, code and description of every product_cat entry of the given type, sorted
        // by description; the caller reads the rows from the inherited result set.
        query = "SELECT p.prod_sys_key,p.prod_code,p.prod_desc\n"
                + " FROM product_cat p\n"
                + " WHERE p.prod_type=" + sqlStr(deptType)
                + "\n ORDER BY p.prod_desc";
        // Rows are fetched 500 at a time, and autocommit is turned off because the PostgreSQL JDBC
        // driver reads a result in batches only inside a transaction.
        fetchSize = 500;
        setAutoCommit(false);
        return runSqlResult();
    }

    /* createCustomerPPSummary */

    public boolean createCustomerPPSummary(String projID, String transaction,
            String deptID, String deptCode, String deptCol,
            String skuCol, String sample, String min_cust, String min_sale,
            String summary_col, int jobID) throws SQLException {
        knownLongQuery = true;
        // The placeholders are resolved once here because the same table name feeds both the
        // sampling step and the main insert.
        transaction = getTransactionTable(transaction, deptCode, deptID);
        // All four fragments stay empty when sample is "ALL", so the script then takes every
        // customer in the department with positive spend.
        String sample_query1 = "", sample_query2 = "", sample_query2a = "", sample_query3 = "";
        // Any sample other than "ALL" also rebuilds temp_product_summary from the kept pairs, with
        // one 'D' row whose prod_sys_key is the department key and which counts the department's
        // distinct customers, plus one 'P' row per product with its distinct customer count.
        if (!sample.equals("ALL")) {
            // A sample that contains #cust_key# is used as a condition on the customer column and
            // appended to the WHERE clause of the main insert.
            if (sample.contains("#cust_key#")) {
                sample_query2a = " AND ("+sample.replace("#cust_key#", "t."+summary_col)+")";
            } else {
                // Without #cust_key#, the script numbers each department customer with positive
                // spend in descending key order, logs the total, and later keeps only numbers up
                // to v_count, so the largest customer keys form the sample.
                sample_query1 = "\n   TRUNCATE TABLE temp_sample_customer;"
                        +"\n   PERFORM logMsg('Creating customer sample '||"+sqlStr(sample)+",'createCustomerPPSummary',v_jobID);"
                        +"\n   INSERT INTO temp_sample_customer(cust_sys_key,cust_ind)"
                        +"\n\t  SELECT cust_sys_key,row_number() OVER (ORDER BY cust_sys_key DESC)"
                        +"\n\t  FROM ("
                        +"\n     SELECT "+summary_col+" AS cust_sys_key"
                        +"\n     FROM "+transaction+" t"
                        +"\n     WHERE "+deptCol+"=v_dept_key"
                        +"\n     GROUP BY 1"
                        +"\n     HAVING sum(spend)>0.001"
                        +"\n   ) t;"
                        +"\n   GET DIAGNOSTICS v_count = ROW_COUNT;"
                        +"\n   PERFORM logMsg('Total '||v_count||' customers for dept '||v_dept_key,'createCustomerPPSummary',v_jobID);";
                // A trailing % takes a share of the customers counted above, and anything else is
                // a fixed count. For example, 200,000 customers with "10%" give
                // round(200000*10/100) = 20,000, while "1%" gives 2,000, which the next step
                // raises to 5,000.
                if (sample.endsWith("%")) {
                    // Percent
                    sample_query1 += "\n v_count:=round(v_count*"+sqlNum(sample.substring(0, sample.length() - 1))+"/100);";
                } else {
                    // Number
                    sample_query1 += "\n v_count:="+sqlNum(sample)+";";
                }
                // Minimum 5,000
                sample_query1 += "\n   IF v_count<5000 THEN v_count:=5000; END IF;"
                        +"\n   DELETE FROM temp_sample_customer WHERE cust_ind>v_count;"
                        +"\n   PERFORM logMsg('Selected '||v_count||' customers for dept '||v_dept_key,'createCustomerPPSummary',v_jobID);";
                // The sample restricts the main insert through an inner join, so customers outside
                // temp_sample_customer add no pairs.
                sample_query2 = "\n   INNER JOIN temp_sample_customer cust ON cust.cust_sys_key=t."+summary_col;
            }
            // Create dept customer level summary
            sample_query3 =  "\n   TRUNCATE TABLE temp_product_summary;"
                    +"\n   INSERT INTO temp_product_summary(proj,dept_sys_key,prod_sys_key,prod_type,total_cust)"
                    +"\n   SELECT v_proj,v_dept_key,v_dept_key,'D',count(*)"
                    +"\n   FROM (SELECT cust_sys_key FROM temp_customer_cluster_summary t GROUP BY 1) t;"
                    +"\n   GET DIAGNOSTICS v_count = ROW_COUNT;"
                    +"\n   PERFORM logMsg('Created dept summary for sample customer, row '||v_count||', dept:'||v_dept_key,'createCustomerPPSummary',v_jobID);"
                    +"\n   INSERT INTO temp_product_summary(proj,dept_sys_key,prod_sys_key,prod_type,total_cust)"
                    +"\n   SELECT v_proj,v_dept_key,t.cluster_key,'P',count(*)"
                    +"\n   FROM (SELECT cluster_key,cust_sys_key FROM temp_customer_cluster_summary t GROUP BY 1,2) t"
                    +"\n   GROUP BY t.cluster_key;"
                    +"\n   GET DIAGNOSTICS v_count = ROW_COUNT;"
                    +"\n   PERFORM logMsg('Created PP summary for sample customer, rows '||v_count||', dept:'||v_dept_key,'createCustomerPPSummary',v_jobID);";
        }
        // The block replaces this project's MATRIX_MIN_CUST and MATRIX_MIN_SALE parameters, plus
        // this department's MATRIX_SAMPLE when sampling. It drops the unique index and empties
        // temp_customer_cluster_summary before inserting pairs with spend above 0.001. When
        // v_min_cust>0 or v_min_spend>-1000000, it removes products whose product_summary totals
        // fall below either minimum, on XL by copying the kept rows through
        // temp_customer_cluster_summary_xl and elsewhere by DELETE, and then rebuilds the index.
        // If neither limit applies, the index is not recreated.
        query = "do $$/*createCustomerPPSummary*/\n DECLARE\n"
                + "   v_proj int:=" + sqlNum(projID) + ";"
                + "\n   v_dept_key int:=" + sqlNum(deptID) + ";"
                + "\n   v_jobID int:=" + sqlNum(jobID) + ";"
                + "\n   v_min_cust INT:=" + sqlNum(min_cust) + ";"
                + "\n   v_min_spend NUMERIC:=" + sqlNum(min_sale) + ";"
                + "\n   v_count int;"
                + "\n BEGIN"
                + "\n   DELETE FROM project_param WHERE project_id=v_proj AND param_type='PROJ_ATT' AND param_name IN ('MATRIX_MIN_CUST','MATRIX_MIN_SALE');"
                + "\n   DELETE FROM project_param WHERE project_id=v_proj AND param_type='PROJ_ATT' AND param_name='MATRIX_SAMPLE' AND parent_key=v_dept_key;"
                + "\n   INSERT INTO project_param(project_id,param_type,param_name,param_key,num_val,created_date,created_by)"
                + "\n   VALUES(v_proj,'PROJ_ATT','MATRIX_MIN_CUST',nextval('sub_proj_seq'),v_min_cust,now()," + sqlStr(getUser()) + ");"
                + "\n   INSERT INTO project_param(project_id,param_type,param_name,param_key,num_val,created_date,created_by)"
                + "\n   VALUES(v_proj,'PROJ_ATT','MATRIX_MIN_SALE',nextval('sub_proj_seq'),v_min_spend,now()," + sqlStr(getUser()) + ");"
                + (sample.equals("ALL") ? "" : 
                    "\n   INSERT INTO project_param(project_id,param_type,param_name,param_key,parent_key,param_att,created_date,created_by)"
                    +"\n   VALUES(v_proj,'PROJ_ATT','MATRIX_SAMPLE',nextval('sub_proj_seq'),v_dept_key,"+sqlStr(sample)+",now(),"+sqlStr(getUser())+");")
                + "\n   DROP INDEX IF EXISTS temp_customer_cluster_summary_ind;"
                + "\n   TRUNCATE TABLE temp_customer_cluster_summary;"
                + sample_query1
                + "\n   INSERT INTO temp_customer_cluster_summary(cust_sys_key,cluster_key)"
                + "\n\t  SELECT t." + summary_col + ",t." + skuCol + "\n   FROM " + transaction + " t"
                + sample_query2
                + "\n   WHERE t." + deptCol + "=v_dept_key"
                + sample_query2a
                + "\n   GROUP BY 1,2"
                + "\n   HAVING sum(t.spend)>0.001;"
                + "\n   GET DIAGNOSTICS v_count = ROW_COUNT;"
                + "\n   PERFORM logMsg('Created temp customer pseudo-product sumary, dept '||v_dept_key||', rows '||v_count,'createCustomerPPSummary',v_jobID);"
                + "\n   ANALYZE temp_customer_cluster_summary;"
                + sample_query3
                + "\n   IF v_min_cust>0 OR v_min_spend>-1000000 THEN"
                + "\n     PERFORM logMsg('Removing products from temp_customer_cluster_summary where customer count<'||v_min_cust||', or sales<'||v_min_spend,'createCustomerPPSummary',v_jobID);"
                + (isDatabaseXL()?
                  "\n     TRUNCATE TABLE temp_customer_cluster_summary_xl;"
                     +"\n     INSERT INTO temp_customer_cluster_summary_xl(cust_sys_key,cluster_key)"
                     +"\n \tSELECT t.cust_sys_key,t.cluster_key FROM temp_customer_cluster_summary t"
                     +"\n     INNER JOIN product_summary p ON p.prod_sys_key=t.cluster_key AND p.proj=v_proj AND dept_sys_key=v_dept_key"
                     +"\n     WHERE NOT (p.total_cust<v_min_cust OR p.total_spend<v_min_spend);"
                     +"\n     GET DIAGNOSTICS v_count = ROW_COUNT;"
                     +"\n     PERFORM logMsg('Created rows '||v_count||' to temp_customer_cluster_summary_xl where customer count>='||v_min_cust||' and sales>='||v_min_spend,'createCustomerPPSummary',v_jobID);"
                     +"\n     TRUNCATE TABLE temp_customer_cluster_summary;"
                     +"\n     INSERT INTO temp_customer_cluster_summary(cust_sys_key,cluster_key)"
                     +"\n     SELECT cust_sys_key,cluster_key FROM temp_customer_cluster_summary_xl;"
                  :
                  "\n     DELETE FROM temp_customer_cluster_summary"
                     +"\n     WHERE cluster_key IN (SELECT prod_sys_key FROM product_summary WHERE proj=v_proj AND dept_sys_key=v_dept_key AND (total_cust<v_min_cust OR total_spend<v_min_spend));"
                     +"\n     GET DIAGNOSTICS v_count = ROW_COUNT;"
                     +"\n     PERFORM logMsg('Removed rows '||v_count||' from temp_customer_cluster_summary where customer count<'||v_min_cust||' or sales<'||v_min_spend,'createCustomerPPSummary',v_jobID);")
                + "\n     CREATE UNIQUE INDEX temp_customer_cluster_summary_ind ON temp_customer_cluster_summary(cust_sys_key,cluster_key);"
                + "\n     PERFORM logMsg('Created index temp_customer_cluster_summary_ind','createCustomerPPSummary',v_jobID);"
                + "\n   END IF;"
                + "\n END;$$;";
        query = "/*JQueue" + jobID + "*/" + query;
        return runSql();
    }

    /**
     * Returns each customer in temp_customer_cluster_summary with the number of products it kept,
     * ordered by customer key, reading what createCustomerPPSummary left there.
     */
    public boolean getCustomerSummary() throws SQLException {
        query = "SELECT cust_sys_key,count(*) AS num_prod\n"
                + " FROM temp_customer_cluster_summary\n"
                + " GROUP BY 1\n"
                + " ORDER BY 1";
        fetchSize = 500;
        setAutoCommit(false);
        // jobID here is an inherited field rather than a parameter, so it has to be set on this
        // object before the call.
        query = "/*JQueue" + jobID + "*/" + query;
        return runSqlResult();
    }

    /**
     * Returns pairs for customer keys above min_cust_key (exclusive) and up to max_cust_key
     * (inclusive), sorted by customer then product. Consecutive windows such as (0,1000] and
     * (1000,2000] therefore cover each customer once, and Long.MAX_VALUE removes the upper bound.
     */
    public boolean getCustomerClusterSummary(long min_cust_key, long max_cust_key) throws SQLException {
        query = "SELECT cust_sys_key,cluster_key\n"
                + " FROM temp_customer_cluster_summary\n"
                + " WHERE cust_sys_key>" + sqlNum(min_cust_key)
                + (max_cust_key == Long.MAX_VALUE ? "" : " AND cust_sys_key<=" + sqlNum(max_cust_key))
                + "\n ORDER BY 1,2";
        fetchSize = 500;
        setAutoCommit(false);
        query = "/*JQueue" + jobID + "*/" + query;
        return runSqlResult();
    }

    /**
     * Puts the department's customer total into dept_cust[0], then leaves a result set of each
     * product's key and customer total. If the first query fails it returns false and the second
     * query does not run.
     */
    public boolean getProductSummary(String projID, String dept, String deptType, String skuType,
            String sample, int[] dept_cust) throws SQLException {
        // Under sampling the totals come from temp_product_summary, where the department is stored
        // as type 'D' and products as 'P', so the caller's type codes are replaced to match.
        String product_summary = "product_summary";
        if (!sample.equals("ALL")) {
            product_summary = "temp_product_summary";
            deptType = "D";
            skuType = "P";
        }
        query = "SELECT total_cust FROM "+product_summary+" WHERE proj="+sqlNum(projID)+" AND prod_sys_key="+sqlNum(dept)+" AND prod_type="+sqlStr(deptType);
        if (!runSqlResult()) return false;
        // The single value from the first query is converted with Util.ntoi into the caller's
        // array, which needs at least one element.
        dept_cust[0]=Util.ntoi(getReturnResult());
        query = "SELECT prod_sys_key,total_cust\n"
                + " FROM "+product_summary+" t1"
                + "\n WHERE proj="+sqlNum(projID)+" AND dept_sys_key="+sqlNum(dept)+" AND prod_type="+sqlStr(skuType);
        return runSqlResult();
    }

    /**
     * Creates the table named prod_matrix + "_" + dept, e.g. "matrix_7", as a child of prod_matrix
     * with a CHECK that ties its rows to this project and department. It then empties that table
     * and temp_prod_matrix. projID and dept go into the CHECK unquoted, so both must be numeric
     * text.
     */
    public boolean createMelvaLorMatrixTable(String projID, String dept, String prod_matrix, int jobID) throws SQLException {
        query = "do $$/*createMelvaLorMatrixTable*/\n DECLARE\n"
                + "   v_proj int:=" + sqlNum(projID) + ";"
                + "\n   v_dept int:=" + sqlNum(dept) + ";"
                + "\n   v_jobID int:=" + sqlNum(jobID) + ";"
                + "\n   v_count int;"
                + "\n BEGIN"
                + "\n   PERFORM logMsg('Loading Yules Q matrix','createMelvaLorMatrixTable',v_jobID);"
                + "\n   CREATE TABLE IF NOT EXISTS " + prod_matrix + "_" + dept + "("
                + "\n     CONSTRAINT " + prod_matrix + "_" + dept + "_chk CHECK (proj=" + projID + " AND dept=" + dept + ")) INHERITS (" + prod_matrix + ");"
                + "\n   TRUNCATE TABLE " + prod_matrix + "_" + dept + ";"
                + "\n   TRUNCATE TABLE temp_prod_matrix;"
                + "\n END;$$;";
        query = "/*JQueue" + jobID + "*/" + query;
        return runSql();
    }
    
    /**
     * Scores each pair in temp_prod_matrix (p1, p2 and pp, the customers buying both) into the
     * department table that createMelvaLorMatrixTable created. It then empties the three temporary
     * tables, so the pair and summary data cannot be reused.
     */
    public boolean runProdMatrix(String projID, String dept, String deptType, String skuType, 
            String prod_matrix, String sample, int jobID) throws SQLException {
        // This uses the same source switch as getProductSummary, so the totals match the sample
        // the pairs were built from.
        String product_summary = "product_summary";
        if (!sample.equals("ALL")) {
            product_summary = "temp_product_summary";
            deptType = "D";
            skuType = "P";
        }
        // Each pair's 2x2 table is a=pp, b=p1 total−a, c=p2 total−a and d=department total−p1
        // total−p2 total+a, and distance=(bc−ad)/(bc+ad)+1, which is 1 minus Yule's Q. For
        // example, department 100, p1 40, p2 50 and pp 30 give a=30, b=10, c=20, d=40, so
        // distance=−1000/1400+1≈0.286. Distance is 0 when bc+ad is 0 and 2 when only bc is 0.
        // Pairs missing from either summary drop out through the inner joins.
        query = "do $$/*runProdMatrix*/\n DECLARE\n"
                + "   v_proj int:=" + sqlNum(projID) + ";"
                + "\n   v_dept int:=" + sqlNum(dept) + ";"
                + "\n   v_jobID int:=" + sqlNum(jobID) + ";"
                + "\n   v_count int;"
                + "\n BEGIN"
                + "\n   PERFORM logMsg('Loaded product matrix','runProdMatrix',v_jobID);"
                + "\n   ANALYZE temp_prod_matrix;"
                + "\n   PERFORM logMsg('Creating Yules Q','runProdMatrix',v_jobID);"
                + "\n   INSERT INTO " + prod_matrix + "_" + dept + "(proj,dept,p1,p2,a,b,c,d,distance)"
                + "\n   SELECT v_proj,t.*,CASE WHEN b*c+a*d=0 THEN -1.0 WHEN b*c=0 THEN 1 ELSE round((b*c-a*d)*1.0/(b*c+a*d),25) END + 1"
                + "\n   FROM ("
                + "\n     SELECT a.dept_sys_key,t.p1,t.p2,t.pp AS a,p1.total_cust-t.pp AS b,p2.total_cust-t.pp AS c"
                + "\n       ,a.total_cust-p1.total_cust-p2.total_cust+t.pp AS d"
                + "\n     FROM temp_prod_matrix t"
                + "\n     INNER JOIN "+product_summary+" a ON a.proj=v_proj AND a.prod_sys_key=v_dept AND a.prod_type=" + sqlStr(deptType)
                + "\n     INNER JOIN "+product_summary+" p1 ON p1.proj=v_proj AND p1.dept_sys_key=a.dept_sys_key AND t.p1=p1.prod_sys_key AND p1.prod_type=" + sqlStr(skuType)
                + "\n     INNER JOIN "+product_summary+" p2 ON p2.proj=v_proj AND p2.dept_sys_key=a.dept_sys_key AND t.p2=p2.prod_sys_key AND p2.prod_type=" + sqlStr(skuType)
                + "\n   ) t;"
                + "\n   GET DIAGNOSTICS v_count = ROW_COUNT;"
                + "\n   PERFORM logMsg('Created prod_matrix, rows '||v_count,'runProdMatrix',v_jobID);"
                + "\n   TRUNCATE TABLE temp_product_summary;"
                + "\n   TRUNCATE TABLE temp_prod_matrix;"
                + "\n   TRUNCATE TABLE temp_customer_cluster_summary;"
                + "\n END;$$;";
        query = "/*JQueue" + jobID + "*/" + query;
        return runSql();
    }

    
    // phi statistics
    public boolean runProdMatrix_phi(String projID, String dept, String deptType, String skuType, 
            String prod_matrix, String sample, int jobID) throws SQLException {
        // Works like runProdMatrix, but it creates and empties the department table itself in a
        // nested block and also fills phi_stats.
        String product_summary = "product_summary";
        if (!sample.equals("ALL")) {
            product_summary = "temp_product_summary";
            deptType = "D";
            skuType = "P";
        }
        // phi_stats is 1 minus phi, computed as 1+(bc−ad)/sqrt(e·g·(b+d)·(c+d)) where e and g are
        // the two products' customer totals, and NULLIF turns a zero denominator into NULL. With
        // the example above, e=40, g=50, b+d=50 and c+d=60 give sqrt(6,000,000)≈2449.5, so
        // phi_stats≈1−1000/2449.5≈0.592.
        query = "do $$/*runProdMatrix_phi*/\n DECLARE\n"
                + "   v_proj int:=" + sqlNum(projID) + ";"
                + "\n   v_dept int:=" + sqlNum(dept) + ";"
                + "\n   v_jobID int:=" + sqlNum(jobID) + ";"
                + "\n   v_count int;"
                + "\n BEGIN"
                + "\n   PERFORM logMsg('Loaded product matrix','runProdMatrix_phi',v_jobID);"
                + "\n   ANALYZE temp_prod_matrix;"
                + "\n   PERFORM logMsg('Creating Yules Q','runProdMatrix_phi',v_jobID);"
                + "\n   BEGIN"
                + "\n     CREATE TABLE IF NOT EXISTS " + prod_matrix + "_" + dept + "("
                + "\n     CONSTRAINT " + prod_matrix + "_" + dept + "_chk CHECK (proj=" + projID + " AND dept=" + dept + ")) INHERITS (" + prod_matrix + ");"
                + "\n     TRUNCATE TABLE " + prod_matrix + "_" + dept + ";"
                + "\n   END;"
                + "\n   INSERT INTO " + prod_matrix + "_" + dept + "(proj,dept,p1,p2,a,b,c,d,distance,phi_stats)"
                + "\n   SELECT v_proj,dept_sys_key,p1,p2,a,b,c,d,CASE WHEN b*c+a*d=0 THEN -1.0 WHEN b*c=0 THEN 1 ELSE round((b*c-a*d)*1.0/(b*c+a*d),25) END + 1"
                + "\n     , round(1.0+(b*c-a*d)/NULLIF(sqrt(1.0*e*g*(b+d)*(c+d)),0),25)"
                + "\n   FROM ("
                + "\n     SELECT a.dept_sys_key,t.p1,t.p2,t.pp AS a,p1.total_cust-t.pp AS b,p2.total_cust-t.pp AS c"
                + "\n       ,a.total_cust-p1.total_cust-p2.total_cust+t.pp AS d,p1.total_cust AS e,p2.total_cust AS g"
                + "\n     FROM temp_prod_matrix t"
                + "\n     INNER JOIN "+product_summary+" a ON a.proj=v_proj AND a.prod_sys_key=v_dept AND a.prod_type=" + sqlStr(deptType)
                + "\n     INNER JOIN "+product_summary+" p1 ON p1.proj=v_proj AND p1.dept_sys_key=a.dept_sys_key AND t.p1=p1.prod_sys_key AND p1.prod_type=" + sqlStr(skuType)
                + "\n     INNER JOIN "+product_summary+" p2 ON p2.proj=v_proj AND p2.dept_sys_key=a.dept_sys_key AND t.p2=p2.prod_sys_key AND p2.prod_type=" + sqlStr(skuType)
                + "\n   ) t;"
                + "\n   GET DIAGNOSTICS v_count = ROW_COUNT;"
                + "\n   PERFORM logMsg('Created prod_matrix, rows '||v_count,'runProdMatrix_phi',v_jobID);"
                + "\n   TRUNCATE TABLE temp_product_summary;"
                + "\n   TRUNCATE TABLE temp_prod_matrix;"
                + "\n   TRUNCATE TABLE temp_customer_cluster_summary;"
                + "\n END;$$;";
        query = "/*JQueue" + jobID + "*/" + query;
        return runSql();
    }
    
}
