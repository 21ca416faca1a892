/*
 * Builds and runs PostgreSQL scripts that work out spend correlations between product clusters for
 * a project, read the results back, and store factor loadings. runCorrelation builds one anonymous
 * DO block. That block records the analysis parameters and fills temporary customer-by-cluster
 * spend tables for each department. It then flags customers outside the spend bounds, totals each
 * cluster with a standard deviation, and inserts pairwise correlations. With multi above 1, the
 * department and cluster steps are instead wrapped as separate DO blocks and queued through
 * run_parallel_jobs. The run and get methods set the inherited query field, prefix it with a
 * JQueue marker holding jobID, then call runSql or runSqlResult.
 */
package MeldeVel;

import global.database.DBConnect;
import global.util.Util;

import java.sql.SQLException;
import java.util.ArrayList;

public class MeldeVelDBConn extends DBConnect{
	/**
	 * Swaps the #proj_id# placeholder for the id, so "x_#proj_id#" with "7" gives "x_7".
	 */
	protected String getProjTable(String table, String project_id){
		return table.replace("#proj_id#", project_id);
	}
	/**
	 * Parent table per project, e.g. project 7 gives customer_cluster_summary_7; runCorrelation
	 * creates a child of it named with an extra _analysis_key suffix.
	 */
	protected String getCustomerClusterSummaryTable(String project_id){
		return "customer_cluster_summary_"+project_id;
	}
	protected String getProdClusterSKUTable(String project_id){
		return "prod_cluster_sku_"+project_id;
	}
	/**
	 * Fills both placeholders in the transaction table template; the other text is kept as is.
	 */
	protected String getTransactionTable(String table, String dept_code, String dept_key){
		return table
			.replace("#dept_code#", dept_code)
			.replace("#dept_key#", dept_key);
	}
	/**
	 * keys, codes and groups are parallel comma-separated lists read by the same index, and the
	 * loop runs over keys, so codes and groups need at least as many entries. skuCol, deptCol and
	 * tran_table are spliced into the SQL unquoted. Empty minSpend and maxSpend skip the spend
	 * filter.
	 */
	public boolean runCorrelation(String project_id, String analysis_key, String analysis_name, String keys, String codes, String groups, String minSpend, String maxSpend, String skuCol, String deptCol, String tran_table, int multi) throws SQLException {
		// split("\\,") turns "3,5" into ["3","5"] and drops trailing empty entries.
		String[] k=keys.split("\\,"); //Dept key
		String[] c=codes.split("\\,"); //Dept code
		String[] g=groups.split("\\,"); //Product group key
		// Both ids are later concatenated raw into a table name and a CHECK constraint rather than
		// passed through sqlNum, so only optionally signed digit strings get past here.
		if(!project_id.matches("-?\\d+") || !analysis_key.matches("-?\\d+"))
			throw new SQLException("Invalid project or analysis key: "+project_id+", "+analysis_key);
		knownLongQuery=true;
		String customer_cluster_summary=getCustomerClusterSummaryTable(project_id);
		String prod_cluster_sku=getProdClusterSKUTable(project_id);
		String parallel_query="";
		// The outer block returns before changing anything if the project already has a
		// FACTOR_CORR entry with this name, compared case-insensitively. Otherwise it clears the
		// shared temp tables; in parallel mode this is done as a single queued job. It then
		// records the analysis row, with codes in param_att and groups in char_val, plus two child
		// rows for the spend bounds.
		query="do  $$/*runCorrelation*/"+
				"\n DECLARE"+
				"\n   v_jobID int:="+sqlNum(jobID)+";"+
				"\n   v_count bigint;"+
				"\n   v_rowcount bigint;"+
				"\n   v_rowcount2 bigint;"+
				"\n   v_rec RECORD;"+
				"\n   v_id int:="+sqlNum(analysis_key)+";"+
				"\n   v_proj int:="+sqlNum(project_id)+";"+
				"\n   v_commands TEXT := '';"+
				"\n   v_description TEXT := '';"+
				"\n BEGIN"+
				"\n   PERFORM logMsg('--Start running correlation, proj:'||v_proj||', analysis_key:'||v_id||', dept:'||"+sqlStr(codes.replace(",", ", "))+"||' groups:'||"+sqlStr(groups.replace(",", ", "))+"||' min:'||COALESCE("+sqlStr(minSpend)+",'NULL')||' max:'||COALESCE("+sqlStr(maxSpend)+",'NULL'),'runCorrelation',v_jobID);"+
				"\n   SELECT INTO v_count count(*) FROM project_param"+
				"\n   WHERE project_id=v_proj AND param_type='FACTOR_CORR' AND upper(param_name)=upper("+sqlStr(analysis_name)+");"+
				"\n   IF v_count>0 THEN /*Check if name is used */"+
				"\n     RETURN;"+
				"\n   END IF;"+
				(multi<=1?
				"\n  TRUNCATE TABLE temp_customer_cluster_summary;"+
				"\n  TRUNCATE TABLE temp_cluster_summary;"
				:
				"\n  PERFORM run_parallel_jobs(1, '\"Truncate tables\"', '\"/*schema*/TRUNCATE TABLE temp_customer_cluster_summary;TRUNCATE TABLE temp_cluster_summary;\"', v_jobID);"
				)+
				"\n   "+
				"\n   INSERT INTO project_param(project_id,param_type,param_key,param_name,param_att,char_val,created_date,created_by)"+
				"\n   VALUES(v_proj,'FACTOR_CORR',v_id,"+sqlStr(analysis_name)+","+sqlStr(codes)+","+sqlStr(groups)+",now(),"+sqlStr(getUser())+");"+
				"\n   INSERT INTO project_param(project_id,param_type,param_key,parent_key,param_name,num_val,created_date,created_by)"+
				"\n   VALUES(v_proj,'FACTOR_CORR_PARAM',nextval('sub_proj_seq'),v_id,'MIN_SPEND',"+sqlNumNull(minSpend)+",now(),"+sqlStr(getUser())+");"+
				"\n   INSERT INTO project_param(project_id,param_type,param_key,parent_key,param_name,num_val,created_date,created_by)"+
				"\n   VALUES(v_proj,'FACTOR_CORR_PARAM',nextval('sub_proj_seq'),v_id,'MAX_SPEND',"+sqlNumNull(maxSpend)+",now(),"+sqlStr(getUser())+");";
		// One pass per department; c[i] and g[i] belong to k[i].
		for(int i=0;i<k.length;i++){
			String transaction=getTransactionTable(tran_table, c[i], k[i]);
			// Serial mode reuses the shared temp_cluster_sku. In parallel mode each job gets its
			// own table, e.g. jobID 12 and i=0 give temp_cluster_sku_multi12_0. It is created as
			// an empty copy and dropped at the end of the job, so concurrent departments never
			// truncate each other's rows.
			String temp_cluster_sku=multi<=1?"temp_cluster_sku":"temp_cluster_sku_multi"+jobID+"_"+i;
			// Copies the visible groups and their associations from source solution g[i] under the
			// new key v_id. It then maps skus to clusters: multi-product clusters come from the
			// project sku table, and single-product groups use prev_group_key as the sku. An
			// associated group key replaces the cluster key when one exists. Spend is summed per
			// customer and cluster, and only sums above 0.001 are kept. #whence# is a log label
			// filled in below.
			parallel_query="\n   PERFORM logMsg('Creating customer cluster summary for dept:'||"+sqlStr(c[i])+"||' group:'||"+sqlStr(g[i]+" "+(i+1)+"/"+k.length)+",'#whence#',v_jobID);"+
				"\n   INSERT INTO prod_clustered_group(proj,group_key,solution_key,group_name,display_flag,num_prod,w,created_date,created_by)"+
				"\n   SELECT v_proj,group_key"+
				"\n     ,v_id,group_name,display_flag,num_prod,w,now(),"+sqlStr(getUser())+
				"\n   FROM prod_clustered_group g"+
				"\n   WHERE g.proj=v_proj AND g.solution_key="+sqlNum(g[i])+" AND g.display_flag=1;"+
				"\n   "+
				"\n   INSERT INTO prod_associated_group(proj,dept_sys_key,group_key,solution_key,associated_group_key,associated_group_name,created_date,created_by)"+
				"\n   SELECT v_proj,"+sqlNum(k[i])+",group_key,v_id,associated_group_key,associated_group_name,now(),"+sqlStr(getUser())+
				"\n   FROM prod_associated_group g"+
				"\n   WHERE g.proj=v_proj AND g.solution_key="+sqlNum(g[i])+";"+
				"\n   "+(multi<=1?
				"\n   TRUNCATE TABLE temp_cluster_sku;"
				:
				"\n   CREATE UNLOGGED TABLE "+temp_cluster_sku+(isDatabaseXL()?" DISTRIBUTE BY REPLICATION":"")+" AS SELECT * FROM temp_cluster_sku LIMIT 0;")+
				"\n   INSERT INTO "+temp_cluster_sku+"(cluster_key,sku)"+
				"\n   SELECT COALESCE(a.associated_group_key,p.cluster_key) AS cluster_key,p.sku"+
				"\n   FROM "+prod_cluster_sku+" p"+
				"\n   INNER JOIN prod_clustered_group g"+
				"\n   ON p.proj=g.proj AND g.group_key=p.cluster_key AND g.display_flag=1"+
				"\n   LEFT OUTER JOIN prod_associated_group a"+
				"\n   ON a.proj=g.proj AND a.solution_key=g.solution_key AND a.group_key=g.group_key"+
				"\n   WHERE g.proj=v_proj"+
				"\n     AND g.solution_key="+sqlNum(g[i])+" AND g.num_prod>1;"+
				"\n   "+
				"\n   INSERT INTO "+temp_cluster_sku+"(cluster_key,sku)"+
				"\n   SELECT COALESCE(a.associated_group_key,g.group_key) AS group_key,g.prev_group_key"+
				"\n   FROM prod_clustered_group g"+
				"\n   LEFT OUTER JOIN prod_associated_group a"+
				"\n   ON a.proj=g.proj AND a.solution_key=g.solution_key AND a.group_key=g.group_key"+
				"\n   WHERE g.proj=v_proj"+
				"\n     AND g.solution_key="+sqlNum(g[i])+" AND g.num_prod=1 AND g.display_flag=1;"+
				"\n   ANALYZE "+temp_cluster_sku+";"+
				"\n   "+
				"\n   INSERT INTO temp_customer_cluster_summary(dept,cust_sys_key,cluster_key,spend,select_flag)"+
				"\n   SELECT "+sqlNum(k[i])+",t.cust_sys_key,g.cluster_key,sum(t.spend),1"+
				"\n   FROM "+transaction+" t"+
				"\n   INNER JOIN "+temp_cluster_sku+" g ON t."+skuCol+"=g.sku"+
				"\n   WHERE t."+deptCol+"="+sqlNum(k[i])+" /* AND t.spend>0*/"+
				"\n   GROUP BY t.cust_sys_key,g.cluster_key"+
				"\n   HAVING sum(t.spend)>0.001;"+
				"\n   GET DIAGNOSTICS v_rowcount = ROW_COUNT;"+
				"\n   PERFORM logMsg('Inserted into customer cluster summary, rows '||v_rowcount||', dept:'||"+sqlStr(c[i])+"||' group:'||"+sqlStr(g[i]+" "+(i+1)+"/"+k.length)+",'#whence#',v_jobID);";
			// Serial mode appends the department step straight into the outer block.
			if(multi<=1){
				query+="\n"+parallel_query.replace("#whence#", "runCorrelation");
			}
			else{
				// A queued job does not see the outer block's variables, so it re-declares the
				// ones the step uses.
				parallel_query="/*runCorrelationMulti"+(i+1)+"*//*schema*/DO $$"+
					"\n DECLARE "+
					"\n   v_rowcount numeric;"+
					"\n   v_jobID int:="+sqlNum(jobID)+";"+
					"\n   v_id int:="+sqlNum(analysis_key)+";"+
					"\n   v_proj int:="+sqlNum(project_id)+";"+
					"\n BEGIN"+
					parallel_query.replace("#whence#", "runCorrelationMulti"+(i+1))+
					"\n   DROP TABLE "+temp_cluster_sku+";"+
					"\n END;$$;";
				// The job text becomes a string literal inside the outer block. Single quotes are
				// doubled, and $$ is split into '$'||'$' so the outer dollar quote is not closed
				// early. Newlines become chr(13) concatenations. Each job and its description are
				// wrapped in double quotes and end with a comma.
				query+="\n\n v_commands := v_commands||'\""+parallel_query.replace("'","''").replace("$$","$'||'$").replace("\n", "'||chr(13)\n||'")+"\",';"+
					"\n v_description := v_description||'\"Creating customer cluster summary for dept: "+c[i].replace("'","''")+"\",';";
			}
		}
		// Issued after the loop, so the one call gets the commands for every department.
		if(multi>1){
			query+="\n\n PERFORM run_parallel_jobs("+multi+", v_description, v_commands, v_jobID);";
		}
		parallel_query="";
		// The bounds join with OR. For example, min 10 and max 500 give "sum(spend)<=10 OR
		// sum(spend)>=500". A customer whose total over every department and cluster meets either
		// test gets select_flag 0 on all their rows.
		if(!Util.strEmpty(minSpend) || !Util.strEmpty(maxSpend)){
			String condition="";
			String OR="";
			if(!Util.strEmpty(minSpend)){
				condition+=OR+"sum(spend)<="+sqlNum(minSpend);
				OR=" OR ";
			}
			if(!Util.strEmpty(maxSpend)){
				condition+=OR+"sum(spend)>="+sqlNum(maxSpend);
				OR=" OR ";
			}
			// On XL the flag is set by rebuilding the table through
			// temp_customer_cluster_summary_xl instead of an UPDATE with a subquery.
			parallel_query+="\n   ANALYZE temp_customer_cluster_summary;"+
				"\n   PERFORM logMsg('Flagging customers outside spend boundary: '||COALESCE("+sqlStr(minSpend)+",'NULL')||'-'||COALESCE("+sqlStr(maxSpend)+",'NULL'),'runCorrelation',v_jobID);"+
				(isDatabaseXL()?
				"\n   TRUNCATE TABLE temp_customer_cluster_summary_xl;"+
				"\n   INSERT INTO temp_customer_cluster_summary_xl(dept,cust_sys_key,cluster_key,spend,quantity,select_flag)"+
				"\n   SELECT t.dept,t.cust_sys_key,t.cluster_key,t.spend,t.quantity,CASE WHEN c.cust_sys_key IS NULL THEN 1 ELSE 0 END AS select_flag"+
				"\n   FROM temp_customer_cluster_summary t"+
				"\n   LEFT OUTER JOIN ("+
				"\n     SELECT cust_sys_key FROM temp_customer_cluster_summary "+
				"\n     GROUP BY cust_sys_key HAVING "+condition+
				"\n   ) c ON c.cust_sys_key=t.cust_sys_key;"+
				"\n   GET DIAGNOSTICS v_rowcount = ROW_COUNT;"+
				"\n   PERFORM logMsg('Add '||v_rowcount||' customers with flag on spend boundary: '||COALESCE("+sqlStr(minSpend)+",'NULL')||'-'||COALESCE("+sqlStr(maxSpend)+",'NULL'),'runCorrelation',v_jobID);"+
				"\n   TRUNCATE TABLE temp_customer_cluster_summary;"+
				"\n   INSERT INTO temp_customer_cluster_summary SELECT * FROM temp_customer_cluster_summary_xl;"+
				"\n   GET DIAGNOSTICS v_rowcount = ROW_COUNT;"+
				"\n   PERFORM logMsg('Add '||v_rowcount||' rows from xl table','runCorrelation',v_jobID);"+
				"\n   TRUNCATE TABLE temp_customer_cluster_summary_xl;"+
				"\n   ANALYZE temp_customer_cluster_summary;"
				:
				"\n   UPDATE temp_customer_cluster_summary"+
				"\n   SET select_flag=0"+
				"\n   WHERE cust_sys_key IN ("+
				"\n     SELECT cust_sys_key FROM temp_customer_cluster_summary "+
				"\n     GROUP BY cust_sys_key HAVING "+condition+
				"\n   );"+
				"\n   GET DIAGNOSTICS v_rowcount = ROW_COUNT;"+
				"\n   PERFORM logMsg('Flagged '||v_rowcount||' customers outside spend boundary: '||COALESCE("+sqlStr(minSpend)+",'NULL')||'-'||COALESCE("+sqlStr(maxSpend)+",'NULL'),'runCorrelation',v_jobID);"
				);
		}
		// With no bounds, parallel_query is empty here and nothing is added.
		if(multi<=1){
			query+="\n"+parallel_query;
		}
		else{
			// The wrapper is built even when no bounds were given, so an empty DO block is still
			// queued.
			parallel_query="/*runCorrelation*//*schema*/DO $$"+
				"\n DECLARE "+
				"\n   v_rowcount numeric;"+
				"\n   v_jobID int:="+sqlNum(jobID)+";"+
				"\n BEGIN"+
				parallel_query+
				"\n END;$$;";
			// v_commands is assigned rather than appended, so this call runs only this one job.
			query+="\n\n v_commands := '\""+parallel_query.replace("'","''").replace("$$","$'||'$").replace("\n", "'||chr(13)\n||'")+"\"';"+
				"\n v_description := '\"Finalise customer cluster summary\"';"+
				"\n PERFORM run_parallel_jobs(1, v_description, v_commands, v_jobID);";
		}
		
		//Cluster summary
		query+="\n   SELECT INTO v_count count(*) FROM (SELECT cust_sys_key FROM temp_customer_cluster_summary GROUP BY 1) t;";
		// v_count is the number of distinct customers in the summary, flagged ones included. For
		// each cluster, sd = sqrt(Σx²/(n−1) − n/(n−1)·mean²) with n = v_count, which counts
		// customers absent from the cluster as zero spend. Example: n=3 with spends 1 and 2 gives
		// Σx²=5 and mean=1, so sqrt(2.5−1.5)=1. It is 0 when n ≤ 1.
		parallel_query="\n   "+
			"\n   PERFORM logMsg('Creating customer cluster summary','runCorrelation',v_jobID);"+
			"\n   INSERT INTO temp_cluster_summary(dept,cluster_key,spend,num_cust,sd)"+
			"\n   SELECT t.dept,t.cluster_key,sum(t.spend),v_count"+
			"\n     ,CASE WHEN v_count>1 THEN sqrt(sum(t.spend*t.spend)/(v_count-1)-((v_count*1.0/(v_count-1)*(SUM(t.spend)/v_count)^2))) ELSE 0 END as sd"+
			"\n   FROM temp_customer_cluster_summary t"+
			"\n   WHERE t.select_flag=1"+
			"\n   GROUP BY t.dept,t.cluster_key;"+
			"\n   GET DIAGNOSTICS v_rowcount = ROW_COUNT;"+
			"\n   PERFORM logMsg('Inserted '||v_rowcount||' rows into temp_cluster_summary','runCorrelation',v_jobID);"+
			"\n   "+
			"\n   ANALYZE temp_cluster_summary;";
		if(multi<=1){
			query+="\n"+parallel_query;
		}
		else{
			// #v_count# is replaced by '||v_count||' below, so the count from the outer block goes
			// into the job as a literal.
			parallel_query="/*runCorrelation*//*schema*/DO $$"+
				"\n DECLARE "+
				"\n   v_rowcount numeric;"+
				"\n   v_jobID int:="+sqlNum(jobID)+";"+
				"\n   v_count bigint:=#v_count#;"+
				"\n BEGIN"+
				parallel_query+
				"\n END;$$;";
			query+="\n\n v_commands := '\""+parallel_query.replace("'","''").replace("$$","$'||'$").replace("\n", "'||chr(13)\n||'").replace("#v_count#", "'||v_count||'")+"\"';"+
				"\n v_description := '\"Creating cluster summary\"';"+
				"\n PERFORM run_parallel_jobs(1, v_description, v_commands, v_jobID);";
		}

		//Correlation
		query+="\n   v_commands := '';"+
			"\n   v_description := '';"+
			"\n   FOR v_rec IN (SELECT *,row_number() OVER (ORDER BY cluster_key) AS row_ind,count(*) OVER () AS row_count"+
            "\n             \tFROM temp_cluster_summary ORDER BY cluster_key)"+
			"\n   LOOP";
		// For the current cluster, pairs only with larger cluster keys, so each unordered pair
		// appears once and never with itself. Pairs with no shared selected customer get no row.
		// corr = (Σxy − Sx·Sy/n)/((n−1)·sd1·sd2). Example: n=3, x=(1,2,0), y=(2,4,0) gives Σxy=10
		// and 10−3·6/3=4, with sd1=1 and sd2=2, so 4/(2·1·2)=1.
		parallel_query="\n     INSERT INTO correlation_vector(proj,analysis_key,cluster1,cluster2,corr)"+
			"\n     SELECT v_proj,v_id,t.id1,t.id2,(sumcombi-w1.spend*w2.spend/v_count)/((v_count-1)*w1.sd*w2.sd) AS corr"+
			"\n     FROM ("+
			"\n       SELECT w1.cluster_key AS id1,w2.cluster_key AS id2,sum(w1.spend*w2.spend) as sumcombi"+
			"\n       FROM temp_customer_cluster_summary w1"+
			"\n       INNER JOIN temp_customer_cluster_summary w2"+
			"\n       ON w1.cust_sys_key=w2.cust_sys_key AND w1.cluster_key<w2.cluster_key"+
			"\n       WHERE w1.cluster_key=v_rec.cluster_key AND w1.select_flag=1 AND w2.select_flag=1"+
			"\n       GROUP BY w1.cluster_key,w2.cluster_key"+
			"\n     ) t"+
			"\n     INNER JOIN temp_cluster_summary w1 ON w1.cluster_key=t.id1"+
			"\n     INNER JOIN temp_cluster_summary w2 ON w2.cluster_key=t.id2;"+
			"\n     GET DIAGNOSTICS v_rowcount = ROW_COUNT;"+
			"\n     PERFORM logMsg('Inserted '||v_rowcount||' rows into correlation_vector, cluster:'||v_rec.cluster_key||', '||v_rec.row_ind||'/'||v_rec.row_count,'#whence#',v_jobID);";
		if(multi<=1){
			query+="\n"+parallel_query.replace("#whence#", "runCorrelation");
		}
		else{
			// One queued job per cluster, re-declaring the outer values it reads.
			parallel_query="/*#whence#*//*schema*/DO $$"+
				"\n DECLARE "+
				"\n   v_rowcount numeric;"+
				"\n   v_jobID int:="+sqlNum(jobID)+";"+
				"\n   v_id int:="+sqlNum(analysis_key)+";"+
				"\n   v_proj int:="+sqlNum(project_id)+";"+
				"\n   v_count bigint:=#v_count#;"+
				"\n BEGIN"+
				parallel_query+"\n END;$$;";
			// v_rec fields and v_count are spliced in as literals while the loop runs. The
			// #whence# label is replaced at run time with runCorrelationVectorMulti plus row_ind.
			// Every 100th cluster flushes the batch to run_parallel_jobs and resets both lists.
			query+=""+
				"\n\n v_commands := v_commands||'\"'||replace('"+
				parallel_query.replace("'","''").replace("$$","$'||'$").replace("\n", "'||chr(13)\n||'").replace("#v_count#", "'||v_count||'").replace("v_rec.cluster_key", "'||v_rec.cluster_key||'").replace("v_rec.row_ind", "'||v_rec.row_ind||'").replace("v_rec.row_count", "'||v_rec.row_count||'")+
				"','#whence#','runCorrelationVectorMulti'||v_rec.row_ind)||'\",';"+
				"\n v_description := v_description||'\"Create Vector '||v_rec.row_ind||'\",';"+
				"\n IF mod(v_rec.row_ind,100)=0 THEN"+
				"\n   PERFORM run_parallel_jobs("+multi+", v_description, v_commands, v_jobID);"+
				"\n   v_commands := '';"+
				"\n   v_description := '';"+
				"\n END IF;";
		}
		query+="\n   END LOOP;";
		
		// Runs the batch left over when the cluster count is not a multiple of 100.
		if(multi>1){
			query+="\n\n IF length(v_commands)>0 THEN"+
				"\n   PERFORM run_parallel_jobs("+multi+", v_description, v_commands, v_jobID);"+
				"\n END IF;";
		}
			
		// The child table inherits from the per-project parent, and its CHECK pins proj and
		// analysis_key. CREATE TABLE fails if a table already exists for this analysis key. The
		// temp tables are cleared only after the copy.
		query+="\n     PERFORM logMsg('Saving customer cluster summary','runCorrelation',v_jobID);"+
			"\n   CREATE TABLE "+customer_cluster_summary+"_"+analysis_key+" (CONSTRAINT customer_cluster_summary_chk CHECK (proj="+project_id+" AND analysis_key="+analysis_key+")) INHERITS ("+customer_cluster_summary+");"+
			"\n   INSERT INTO "+customer_cluster_summary+"_"+analysis_key+"(proj,analysis_key,dept,cust_sys_key,cluster_key,spend,select_flag)"+
			"\n   SELECT v_proj,v_id,dept,cust_sys_key,cluster_key,spend,select_flag"+
			"\n   FROM temp_customer_cluster_summary;"+
			"\n   TRUNCATE TABLE temp_cluster_sku;"+
			"\n   TRUNCATE TABLE temp_cluster_summary;"+
			"\n   TRUNCATE TABLE temp_customer_cluster_summary;"+
			"\n   PERFORM logMsg('--Finished running correlation, proj:'||v_proj||', analysis_key:'||v_id||' dept:'||"+sqlStr(codes)+"||' groups:'||"+sqlStr(groups)+"||' min:'||COALESCE("+sqlStr(minSpend)+",'NULL')||' max:'||COALESCE("+sqlStr(maxSpend)+",'NULL'),'runCorrelation',v_jobID);"+
			"\n END;$$;";
		// JQueue marker with jobID goes in front of the whole script.
		query="/*JQueue"+jobID+"*/"+query;
		return runSql();
	}
	/**
	 * A non-empty analysis_name takes precedence; otherwise the analysis is matched by param_key.
	 * Returns the distinct visible group keys of that analysis's solution, using the associated
	 * key where one exists, in ascending order.
	 */
	public boolean getMeldeVelGroup(String project_id, String analysis_name, String analysis_key) throws SQLException {
		String condition="";
		if(Util.strEmpty(analysis_name))
			condition=" AND p.param_key="+sqlNum(analysis_key);
		else condition=" AND p.param_name="+sqlStr(analysis_name);
		query=""+
			"SELECT COALESCE(a.associated_group_key,s.group_key) AS group_key"+
			"\n FROM prod_clustered_group s"+
			"\n LEFT OUTER JOIN prod_associated_group a"+
			"\n ON a.proj=s.proj AND a.solution_key=s.solution_key AND a.group_key=s.group_key"+
			"\n INNER JOIN project_param p ON p.param_type='FACTOR_CORR' AND p.param_key=s.solution_key"+
			"\n WHERE s.proj="+sqlNum(project_id)+" AND s.display_flag=1"+
			condition+
			"\n GROUP BY 1 ORDER BY 1";
		// The PostgreSQL driver streams rows in fetch-size batches only when autocommit is off, so
		// both settings are needed for batched reading.
		fetchSize=500;
		setAutoCommit(false);
		query="/*JQueue"+jobID+"*/"+query;
		return runSqlResult();
	}
	/**
	 * Rows come back as cluster1<cluster2 pairs, as written by runCorrelation, sorted by both
	 * keys.
	 */
	public boolean getCorrelation(String project_id, String analysis_key) throws SQLException {
		query=""+
			"SELECT s.cluster1,s.cluster2,s.corr"+
			"\n FROM correlation_vector s"+
			"\n WHERE proj="+sqlNum(project_id)+" AND s.analysis_key="+sqlNum(analysis_key)+
			"\n ORDER BY s.cluster1,s.cluster2";
		query="/*JQueue"+jobID+"*/"+query;
		return runSqlResult();
	}
	/**
	 * Replaces the rows for this project, analysis, factor count and rotation. Row j of m holds
	 * the loadings for groupKeys.get(j), so m needs at least groupKeys.size() rows of at least
	 * num_factor values. With an empty groupKeys the INSERT ends at VALUES with no row.
	 */
	public boolean saveClusterFactor(String project_id, String analysis_key, String rotation, int num_factor, ArrayList<Object> groupKeys, double[][] m) throws SQLException {
		this.query="do  $$/*saveClusterFactor*/"+
				"\n DECLARE"+
				"\n   v_jobID int:="+sqlNum(jobID)+";"+
				"\n   v_proj int:="+sqlNum(project_id)+";"+
				"\n   v_analysis_key int:="+sqlNum(analysis_key)+";"+
				"\n   v_num_factor int:="+sqlNum(num_factor)+";"+
				"\n   v_rotation varchar(20):="+sqlStr(rotation)+";"+
				"\n   v_rowcount int;"+
				"\n BEGIN"+
				"\n   DELETE FROM cluster_factor WHERE proj=v_proj AND analysis_key=v_analysis_key AND num_factor=v_num_factor AND rotation=v_rotation;"+
				"\n   GET DIAGNOSTICS v_rowcount = ROW_COUNT;"+
				"\n   PERFORM logMsg('Deleted old cluster factor, rows: '||v_rowcount,'saveClusterFactor',v_jobID);";
		
		String comma="";
		// Column list for the factor count, e.g. 3 gives factor_1,factor_2,factor_3.
		query+="\n   INSERT INTO cluster_factor(proj,analysis_key,num_factor,rotation,group_key,"+repeatStr(num_factor,"factor_%s",",")+") VALUES";
		for(int j=0;j<groupKeys.size();j++){
			query+="\n   "+comma+"(v_proj,v_analysis_key,v_num_factor,v_rotation,"+sqlNum(groupKeys.get(j));
			for(int i=0;i<num_factor;i++){
				query+=","+sqlNum(m[j][i]);
			}
			query+=")";
			// The separator is empty for the first tuple and a comma after it.
			comma=",";
		}
		query+=";";
		
		query+="\n   GET DIAGNOSTICS v_rowcount = ROW_COUNT;"+
			"\n   PERFORM logMsg('Saved cluster factor, rows: '||v_rowcount||', proj:'||v_proj||' analysis_key:'||v_analysis_key||' num_factor:'||v_num_factor||' rotation:'||v_rotation,'saveClusterFactor',v_jobID);"+
			"\n END;$$;";
		this.query="/*JQueue"+jobID+"*/"+query;
		// Prints the full script to standard output only for three or fewer factors.
		if(num_factor<=3)
			System.out.println(query);
		return runSql();
	}
	/**
	 * Builds only the INSERT. It refers to v_proj, v_analysis_key and v_rotation, which
	 * saveAllClusterFactor's block declares. num_factor is written as a literal, so fragments for
	 * several factor counts can be concatenated and passed there as insert.
	 */
	public String getSaveClusterFactorQuery(int num_factor, ArrayList<Object> groupKeys, double[][] m) {
		String query="\n   INSERT INTO cluster_factor(proj,analysis_key,num_factor,rotation,group_key,"+repeatStr(num_factor,"factor_%s",",")+") VALUES";
		
		String comma="";
		for(int j=0;j<groupKeys.size();j++){
			query+="\n   "+comma+"(v_proj,v_analysis_key,"+sqlNum(num_factor)+",v_rotation,"+sqlNum(groupKeys.get(j));
			for(int i=0;i<num_factor;i++){
				query+=","+sqlNum(m[j][i]);
			}
			query+=")";
			comma=",";
		}
		query+=";";
		
		return query;
	}
	/**
	 * Deletes every factor row of the analysis, whatever num_factor or rotation it has, then runs
	 * the given INSERT fragments; all of them share the one v_rotation.
	 */
	public boolean saveAllClusterFactor(String project_id, String analysis_key, String rotation, String insert) throws SQLException {
		query="do  $$/*saveAllClusterFactor*/"+
				"\n DECLARE"+
				"\n   v_jobID int:="+sqlNum(jobID)+";"+
				"\n   v_proj int:="+sqlNum(project_id)+";"+
				"\n   v_analysis_key int:="+sqlNum(analysis_key)+";"+
				"\n   v_rotation varchar(20):="+sqlStr(rotation)+";"+
				"\n BEGIN"+
				"\n   DELETE FROM cluster_factor WHERE proj=v_proj AND analysis_key=v_analysis_key;"+
				insert +
				"\n   ANALYZE cluster_factor;"+
				"\n END;$$;";
		query="/*JQueue"+jobID+"*/"+query;
		return runSql();
	}
	/**
	 * Numbers from 1 to num, e.g. repeatStr(2,"factor_%s",",") gives "factor_1,factor_2"; num 0
	 * gives "".
	 */
	private String repeatStr(int num, String format, String join){
		return repeatStr(1, num, format, join);
	}
	/**
	 * Inclusive range with join only between items; start greater than end returns "".
	 */
	private String repeatStr(int start, int end, String format, String join){
		String str="";
		String j="";
		for(int i=start;i<=end;i++){
			str+=j+String.format(format, i+"");
			j=join;
		}
		return str;
	}
}
