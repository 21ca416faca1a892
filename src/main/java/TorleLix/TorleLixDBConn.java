/*
 * Builds and runs the PostgreSQL statements behind a product clustering workflow. It reads product
 * summaries, stages pairwise SKU distances in temp matrix tables, and writes clustering,
 * reclustering and reallocation results back to prod_cluster, prod_cluster_sku,
 * prod_clustered_group and project_param. Each public method sets the inherited query string and
 * then calls runSql or runSqlResult; after a true return, callers read any rows through the
 * inherited result handling. The create*Matrix methods fill a temp matrix with row_ind numbers,
 * report the row count through a one-element long array, and getProductMatrix then pages through
 * that table by row_ind. The upload methods consume temp_cluster_node_result and
 * temp_cluster_sku_result, which the clustering step must have filled, and several statements have
 * a second form, chosen by isDatabaseXL(), that rebuilds tables through *_xl staging tables
 * instead of using UPDATE ... FROM.
 */
package TorleLix;

import global.database.DBConnect;
import global.util.Util;

import java.sql.SQLException;
import java.util.Locale;

public class TorleLixDBConn extends DBConnect {

	//replace the #proj_id# placeholder in a table name with the project id
	protected String getProjTable(String table,String project_id){
		// String.replace swaps every occurrence, so "prod_#proj_id#_sku" with project "12" becomes
		// "prod_12_sku"; a null table throws NullPointerException.
		return table.replace("#proj_id#",project_id);
	}

	//table, column and table-suffix names are put into the query text as they are
	private void checkSqlName(String name)throws SQLException{
		// Allows one word of letters, digits and underscores, optionally followed by one dot and a
		// second word. "prod_cluster_sku" and "s.prod" pass, while "a.b.c", "x y", "x;y" and null
		// throw SQLException before any query text is built.
		if(name==null || !name.matches("[A-Za-z0-9_]+(\\.[A-Za-z0-9_]+)?"))
			throw new SQLException("Invalid SQL name: "+name);
	}

	//comma separated list of keys, each written as a number
	public String sqlNumList(String list){
		if(list==null)
			return list;
		StringBuilder sb=new StringBuilder();
		// Each piece is trimmed before going through sqlNum, so "3, 5 ,7" yields three items.
		// Commas are written only between items, giving a list fit for an IN (...) clause.
		for(String key:list.split(",")){
			if(sb.length()>0)
				sb.append(",");
			sb.append(sqlNum(key.trim()));
		}
		return sb.toString();
	}
	
	/* get summary of products of a certain dept and a certain product type
	 * NOTE: @min, @max bound the number of customers of a product
	 * RESULT: prod_sys_key,total_spend,prod_code */
	
	public boolean getProductSummary(String projID,String dept,String min,String max,String sku_type)throws SQLException{
		// Both forms return prod_sys_key, total_spend and prod_code. The XL form filters inside
		// the ttt CTE and joins product_sku afterwards, while the other joins product_sku first.
		if(isDatabaseXL()){
			//compare total_cust of product with MIN_CUST and MIN_SALES from project_param
			//rows in product summary is restricted by @min and @max inputs
			//if @max is NULL, there is no upper bound on the number of customers of a product
			checkSqlName(projID);
			// The per-project table name product_summary_<projID> is why projID is checked first.
			// The CROSS JOIN adds a single aggregate row: max(CASE ...) pivots the two parameters
			// into columns, and COALESCE turns a missing parameter into 0 customers or a sale of
			// -99999, which lets every row through. With min "10" and max null, total_cust must
			// lie between 10 and 9999999999999.
			query="\n WITH ttt AS (SELECT s.prod_sys_key,s.total_spend"
				+"\n FROM product_summary_"+projID+" s" 
				+"\n CROSS JOIN (SELECT COALESCE(max(CASE WHEN param_name='MATRIX_MIN_CUST' THEN num_val END),0) AS min_cust"
				+"\n   ,COALESCE(max(CASE WHEN param_name='MATRIX_MIN_SALE' THEN num_val END),-99999) AS min_sale"
				+"\n   FROM project_param WHERE project_id="+sqlNum(projID)+" AND param_type='PROJ_ATT'"
				+"\n ) t"
				+"\n WHERE s.proj="+sqlNum(projID)+" AND s.dept_sys_key="+sqlNum(dept)+" AND s.prod_type="+sqlStr(sku_type)
				+"\n   AND s.total_cust BETWEEN COALESCE("+sqlNumNull(min)+",-9999) AND COALESCE("+sqlNumNull(max)
				+",9999999999999)"
				+"\n   AND s.total_cust>=t.min_cust AND s.total_spend>=t.min_sale)"
				+"\n SELECT s.*,p.prod_code"
				+"\n FROM ttt s"
				+"\n INNER JOIN product_sku p ON p.prod_sys_key=s.prod_sys_key AND p.prod_type="+sqlStr(sku_type);
		}
		else{
			// Same filters as the XL form but read from the shared product_summary table, with no
			// projID suffix in the name.
			query="SELECT s.prod_sys_key,s.total_spend,p.prod_code"
				+"\n FROM product_summary s"
				+"\n INNER JOIN product_sku p ON p.prod_sys_key=s.prod_sys_key AND p.prod_type="+sqlStr(sku_type)
				+"\n CROSS JOIN (SELECT COALESCE(max(CASE WHEN param_name='MATRIX_MIN_CUST' THEN num_val END),0) AS min_cust"
				+"\n   ,COALESCE(max(CASE WHEN param_name='MATRIX_MIN_SALE' THEN num_val END),-99999) AS min_sale"
				+"\n   FROM project_param WHERE project_id="+sqlNum(projID)+" AND param_type='PROJ_ATT'"
				+"\n ) t"
				+"\n WHERE s.proj="+sqlNum(projID)+" AND s.dept_sys_key="+sqlNum(dept)+" AND s.prod_type="+sqlStr(sku_type)
				+"\n   AND s.total_cust BETWEEN COALESCE("+sqlNumNull(min)+",-9999) AND COALESCE("+sqlNumNull(max)
				+",9999999999999)"
				+"\n   AND s.total_cust>=t.min_cust AND s.total_spend>=t.min_sale";
		}
		return runSqlResult();
	}

	/* save product distance matrix between a set of SKUs within same dept
	 * @min and @max range selects SKU pairs to include in calculation
	 * RESULT: saved rows into temp_cluster_matrix */
	
	public boolean createProductMatrix(String projID,String dept,String min,String max,String sku_type,String distance,int jobID,long[] count)throws SQLException{
		// projID becomes part of the table name and distance becomes the column m.<distance>, so
		// both must pass the name check before being pasted in.
		checkSqlName(projID);
		checkSqlName(distance);
		// Flags the statement below as long-running before it is sent.
		knownLongQuery=true;
		//if no range has been specified, just take full matrix calculation table
		if(Util.strEmpty(min) && Util.strEmpty(max)){
			// row_number() over () numbers the rows 1..N with no ordering, and getProductMatrix
			// later pages by this row_ind. v_jobID is the DO-block variable declared in the
			// wrapper below, so this select runs only once wrapped.
			query="SELECT row_number() over (),v_jobID,m.p1,m.p2,m."+distance
					+"\n FROM prod_matrix_"+projID+" m"
					+"\n WHERE m.proj="+sqlNum(projID)+" AND dept="+sqlNum(dept);
		}
		else{
			checkSqlName(dept);
			// cluster_nodes holds the SKUs whose total_cust falls in the range. Joining it on both
			// p1 and p2 drops any pair where either SKU lies outside the range.
			query="WITH cluster_nodes AS (\n   SELECT prod_sys_key\n   FROM product_summary_"+projID+" s"
				+"\n   WHERE s.proj="+sqlNum(projID)+" AND s.dept_sys_key="+sqlNum(dept)+" AND s.prod_type="+sqlStr(sku_type)
				+"\n     AND s.total_cust BETWEEN COALESCE("+sqlNumNull(min)+",-9999) AND COALESCE("+sqlNumNull(max)
				+",9999999999999)"
				+"\n )"
				+"\n SELECT row_number() over (),v_jobID,m.p1,m.p2,m."+distance
				+"\n FROM prod_matrix_"+projID+"_"+dept+" m"
				+"\n INNER JOIN cluster_nodes t1 ON t1.prod_sys_key=m.p1"
				+"\n INNER JOIN cluster_nodes t2 ON t2.prod_sys_key=m.p2"
				+"\n WHERE m.proj="+sqlNum(projID)+" AND dept="+sqlNum(dept);
		}
		// Wraps the select in a DO block that truncates the whole temp_cluster_matrix (every job's
		// rows), drops the row_ind index before the bulk insert, and then analyzes the table and
		// rebuilds the index. Because a DO block returns no rows, ROW_COUNT is stored in
		// return_result under the job id, and return_result rows older than one day are purged at
		// the same time.
		query="do $$/*createProductMatrix*/\n DECLARE\n   v_jobID int:="+sqlNum(jobID)+";"
			+"\n   v_count int;"
			+"\n BEGIN"
			+"\n   TRUNCATE TABLE temp_cluster_matrix;"
			+"\n   DROP INDEX IF EXISTS temp_cluster_matrix_ind;"
			+"\n   PERFORM logMsg('Inserting into temp_cluster_matrix','createProductMatrix', v_jobID);"
			+"\n   INSERT INTO temp_cluster_matrix(row_ind,jobID,p1,p2,distance)"
			+"\n   "+query+";"
			+"\n   GET DIAGNOSTICS v_count = ROW_COUNT;"
			+"\n   DELETE FROM return_result WHERE created_time<=now()-'1 day'::interval;"
			+"\n   INSERT INTO return_result(etl_sts_key,val_desc,num_val,created_time)"
			+"\n   VALUES(v_jobID,'createProductMatrix',v_count,now());"
			+"\n   PERFORM logMsg('Inserted '||v_count||' rows into temp_cluster_matrix','createProductMatrix', v_jobID);"
			+"\n   ANALYZE temp_cluster_matrix;"
			+"\n   CREATE INDEX temp_cluster_matrix_ind ON temp_cluster_matrix(row_ind);"
			+"\n   PERFORM logMsg('Created index on temp_cluster_matrix','createProductMatrix', v_jobID);"
			+"\n END;$$;";
		
		// Prefixes the statement with a comment carrying the job id, and each later statement for
		// the job gets the same tag.
		query="/*JQueue"+jobID+"*/"+query;
		// On failure the method returns before the count query, so count[0] keeps whatever value
		// the caller put there.
		if(!runSql())
			return false;
		//get count
		query="SELECT num_val AS result FROM (SELECT * FROM return_result WHERE etl_sts_key="+sqlNum(jobID)
			+" ORDER BY created_time DESC LIMIT 1) t";
		query="/*JQueue"+jobID+"*/"+query;
		// Reads num_val from the newest return_result row of this job, which is the row the DO
		// block just inserted.
		if(!runSqlResult())
			return false;

		// count is an out parameter, and the caller must pass an array of at least one element,
		// e.g. new long[1].
		count[0]=Util.ntol(getReturnResult());
		return true;
	}

	/* get a chunk of calculated distances saved to the temp matrix table
	 * start and size select the range of row_ind to read */
	
	public boolean getProductMatrix(String dept,int jobID,long start,int size,boolean recluster)throws SQLException{
		//get rows of distance, from row_ind start+1 up to row_ind start+size
		//cursor fetchsize is set to 500 rows
		query="SELECT p1,p2,distance FROM "+(recluster?"temp_recluster_matrix":"temp_cluster_matrix")
			+"\n WHERE jobID="+sqlNum(jobID)
			+"\n AND row_ind BETWEEN "+sqlNum(start+1)+" AND "+sqlNum(start+size);
		// The range is inclusive on both ends: start=0 and size=500 read row_ind 1..500, and the
		// next call with start=500 reads 501..1000. The fetch size and the switch to autocommit
		// off are set before the query runs, and with the PostgreSQL JDBC driver a fetch size
		// takes effect only when autocommit is off.
		fetchSize=500;
		setAutoCommit(false);
		
		query="/*JQueue"+jobID+"*/"+query;
		return runSqlResult();
	}

	/* get SKUs of a cluster
	 * RESULT: prod_sys_key,total_spend,prod_code */
	
	public boolean getReclusterProductSummary(String projID,String groupID,String sku_type)throws SQLException{
		// Only SKUs listed in prod_cluster_sku under cluster_key=groupID are returned. They must
		// also match sku_type in both product_summary_<projID> and product_sku.
		checkSqlName(projID);
		query="SELECT s.prod_sys_key,s.total_spend,p.prod_code"
			+"\n FROM prod_cluster_sku c"
			+"\n INNER JOIN product_summary_"+projID+" s ON s.proj="+sqlNum(projID)+" AND s.prod_sys_key=c.sku"
			+" AND s.prod_type="+sqlStr(sku_type)
			+"\n INNER JOIN product_sku p ON p.prod_sys_key=s.prod_sys_key AND p.prod_type="+sqlStr(sku_type)
			+"\n WHERE c.proj="+sqlNum(projID)+" AND c.cluster_key="+sqlNum(groupID);
		return runSqlResult();
	}

	/* save product distance matrix between SKUs in a cluster
	 * RESULT: saved rows into temp_recluster_matrix, number of rows inserted */

	public boolean createReclusterMatrix(String projID,String dept,String groupID,String sku_type,String distance,int jobID,long[] count)throws SQLException{
		// All three values are pasted into table or column names, including the per-dept matrix
		// prod_matrix_<projID>_<dept>.
		checkSqlName(projID);
		checkSqlName(dept);
		checkSqlName(distance);
		knownLongQuery=true;
		//generate SKU pairs from given cluster
		query="WITH cluster_nodes AS (\n   SELECT sku AS prod_sys_key\n   FROM prod_cluster_sku s"
			+"\n   WHERE s.proj="+sqlNum(projID)+" AND s.cluster_key="+sqlNum(groupID)
			+"\n )"
			+"\n SELECT row_number() over (),v_jobID,m.p1,m.p2,m."+distance
			+"\n FROM prod_matrix_"+projID+"_"+dept+" m"
			+"\n INNER JOIN cluster_nodes t1 ON t1.prod_sys_key=m.p1"
			+"\n INNER JOIN cluster_nodes t2 ON t2.prod_sys_key=m.p2"
			+"\n WHERE m.proj="+sqlNum(projID)+" AND dept="+sqlNum(dept);
		// Unlike createProductMatrix, this block deletes only this job's rows and rebuilds no
		// index, so several jobs can share temp_recluster_matrix; getProductMatrix filters by
		// jobID for that reason. Both ends of every pair must belong to cluster groupID.
		query="do $$/*createReclusterMatrix*/\n DECLARE\n   v_jobID int:="+sqlNum(jobID)+";"
			+"\n   v_count int;"
			+"\n BEGIN"
			+"\n   DELETE FROM temp_recluster_matrix WHERE jobID=v_jobID;"
			+"\n   INSERT INTO temp_recluster_matrix(row_ind,jobID,p1,p2,distance)"
			+"\n   "+query+";"
			+"\n   GET DIAGNOSTICS v_count = ROW_COUNT;"
			+"\n   DELETE FROM return_result WHERE created_time<=now()-'1 day'::interval;"
			+"\n   INSERT INTO return_result(etl_sts_key,val_desc,num_val,created_time)"
			+"\n   VALUES(v_jobID,'createReclusterMatrix',v_count,now());"
			+"\n   PERFORM logMsg('Inserted '||v_count||' rows into temp_cluster_matrix','createReclusterMatrix', v_jobID);"
			+"\n END;$$;";
		query="/*JQueue"+jobID+"*/"+query;
		if(!runSql())
			return false;
		//get count
		query="SELECT num_val AS result FROM (SELECT * FROM return_result WHERE etl_sts_key="+sqlNum(jobID)
				+" ORDER BY created_time DESC LIMIT 1) t";
		query="/*JQueue"+jobID+"*/"+query;
		if(!runSqlResult())
			return false;
		
		// The count is taken from the newest return_result row for the job, as in
		// createProductMatrix.
		count[0]=Util.ntol(getReturnResult());
		return true;
	}
	
	//generate new cluster ids from the sequence
	//when a node has 'n1>1' or 'n2>1', its cl1/cl2 points to the node having 'g=abs(cl1)'/'g=abs(cl2)',
	//  which is replaced with that node's new id
	
	private String uploadResultScript(){
		// The returned text is spliced into a DO block right after BEGIN and uses no block
		// variables. First, every node gets a fresh id from cluster_key_seq; the remapping step
		// depends on those ids. Then a node with n1>1 has its cl1 replaced by the id of the node
		// whose g equals abs(cl1), and likewise for n2 and cl2. For example, node g=7 gets id 501,
		// so a node with n1=3 and cl1=-7 ends with cl1=501, while a node with n1=1 keeps its cl1.
		// The XL form writes the remapped rows to a staging table, using COALESCE to keep the old
		// value when no node matches, and then copies them back.
		return "\n   UPDATE temp_cluster_node_result"
			+"\n   SET id=nextval('cluster_key_seq');"
			+(isDatabaseXL()?
				 "\n   TRUNCATE TABLE temp_cluster_node_result_xl;"
				+"\n   INSERT INTO temp_cluster_node_result_xl(jobid,id,cl1,cl2,n1,n2,n,w,g,pseudot2,distance)"
				+"\n   SELECT t0.jobid,t0.id,coalesce(t1.id,t0.cl1),coalesce(t2.id,t0.cl2),t0.n1,t0.n2,t0.n,t0.w,t0.g,t0.pseudot2,t0.distance"
				+"\n   FROM temp_cluster_node_result t0"
				+"\n   LEFT OUTER JOIN temp_cluster_node_result t1 ON t0.n1>1 AND abs(t0.cl1)=t1.g"
				+"\n   LEFT OUTER JOIN temp_cluster_node_result t2 ON t0.n2>1 AND abs(t0.cl2)=t2.g;"
				+"\n   TRUNCATE TABLE temp_cluster_node_result;"
				+"\n   INSERT INTO temp_cluster_node_result SELECT * FROM temp_cluster_node_result_xl;"
				+"\n   TRUNCATE TABLE temp_cluster_node_result_xl;"
				:
				 "\n   UPDATE temp_cluster_node_result c"
				+"\n   SET cl1=p.id"
				+"\n   FROM temp_cluster_node_result p"
				+"\n   WHERE c.n1>1 AND abs(c.cl1)=p.g;"
				+"\n   UPDATE temp_cluster_node_result c"
				+"\n   SET cl2=p.id"
				+"\n   FROM temp_cluster_node_result p"
				+"\n   WHERE c.n2>1 AND abs(c.cl2)=p.g;");
	}
	
	/* save result of clustering of a dept into prod_cluster, prod_cluster_sku, project_param
	 * RESULT: updated prod_cluster, updated product_cluster_sku
	 *         temp_cluster_node_result,temp_cluster_sku_result are emptied
	 * 	       new DEPT rows tagged 'DEPT', previous DEPT rows still referenced tagged 'DEPT_SAVED' */
	
	public boolean uploadClusterResult(String projID,String dept,int totalProd,double t,String prod_cluster_sku,String distance,String min,String max,String user)throws SQLException{
		// Only prod_cluster_sku is checked because it is the one argument pasted in as a table
		// name; the other values go through sqlNum, sqlNumNull or sqlStr.
		checkSqlName(prod_cluster_sku);
		// t is formatted with Locale.ROOT and 13 decimals, so 0.25 becomes "0.2500000000000" with
		// a dot whatever the default locale is. In the non-XL form, DEPT rows of the dept still
		// named by some prev_cluster are renamed DEPT_SAVED before the remaining DEPT rows are
		// deleted, and the new nodes are then inserted as DEPT. SKU rows whose cluster is not a
		// prev_cluster are replaced by new rows, mapped from node g to node id, with saved_cluster
		// 0. The XL form reaches the same state by copying the whole project into staging tables
		// and reloading them.
		query="do $$/*uploadClusterResult*/\n DECLARE\n   v_proj int:="+sqlNum(projID)+";"
			+"\n   v_dept int:="+sqlNum(dept)+";"
			+"\n   v_ttl_prod int:="+sqlNum(totalProd)+";"
			+"\n   v_t numeric:="+sqlNum(String.format(Locale.ROOT, "%.13f",t))+";"
			+"\n   v_min numeric:="+sqlNumNull(min)+";"
			+"\n   v_max numeric:="+sqlNumNull(max)+";"
			+"\n   v_count int;"
			+"\n BEGIN"
			+uploadResultScript()
			//keep previous DEPT clusters still referenced by prev_cluster as 'DEPT_SAVED'
			+(isDatabaseXL()?
				"\n   TRUNCATE TABLE temp_prod_cluster_xl;"
				+"\n   INSERT INTO temp_prod_cluster_xl(proj,cluster_type,parent_key,id,cl1,cl2,total_prod,t,n1,n2,n,w,g,pseudot2,distance)"
				+"\n   SELECT proj,'DEPT_SAVED',parent_key,id,cl1,cl2,total_prod,t,n1,n2,n,w,g,pseudot2,distance"
				+"\n   FROM prod_cluster"
				+"\n   WHERE proj=v_proj AND cluster_type='DEPT' AND parent_key=v_dept"
				+"\n     AND id IN (SELECT prev_cluster FROM prod_cluster_sku WHERE dept=v_dept AND proj=v_proj GROUP BY 1);"				
				+"\n   INSERT INTO temp_prod_cluster_xl"
				+"\n   SELECT * FROM prod_cluster"
				+"\n   WHERE proj=v_proj AND NOT(cluster_type='DEPT' AND parent_key=v_dept);"
				+"\n   INSERT INTO temp_prod_cluster_xl(proj,cluster_type,parent_key,id,cl1,cl2,total_prod,t,n1,n2,n,w,g,pseudot2,distance)"
				+"\n   SELECT v_proj,'DEPT',v_dept,id,cl1,cl2,v_ttl_prod,v_t,n1,n2,n,w,g,pseudot2,distance"
				+"\n   FROM temp_cluster_node_result;"
				+"\n   DELETE FROM prod_cluster WHERE proj=v_proj;"
				+"\n   INSERT INTO prod_cluster SELECT * FROM temp_prod_cluster_xl;"
				+"\n   TRUNCATE TABLE temp_prod_cluster_sku_xl;"
				+"\n   INSERT INTO temp_prod_cluster_sku_xl"
				+"\n   SELECT * FROM "+prod_cluster_sku
				+"\n   WHERE proj=v_proj AND NOT(dept=v_dept AND prev_cluster IS NULL"		
				+"\n     AND cluster_key NOT IN (SELECT prev_cluster FROM prod_cluster_sku WHERE dept=v_dept AND proj=v_proj GROUP BY 1));"
				+"\n   INSERT INTO temp_prod_cluster_sku_xl(proj,dept,cluster_key,sku,saved_cluster)"
				+"\n   SELECT v_proj,v_dept,c.id,s.sku,0"
				+"\n   FROM temp_cluster_sku_result s"
				+"\n   INNER JOIN temp_cluster_node_result c"
				+"\n   ON s.cluster_key=c.g;"
				+"\n   DELETE FROM "+prod_cluster_sku+" WHERE proj=v_proj;"
				+"\n   INSERT INTO "+prod_cluster_sku+" SELECT * FROM temp_prod_cluster_sku_xl;"
				
				+"\n   TRUNCATE TABLE temp_prod_cluster_xl;"
				+"\n   TRUNCATE TABLE temp_prod_cluster_sku_xl;"
			:
				"\n   UPDATE prod_cluster"
				+"\n   SET cluster_type='DEPT_SAVED'"
				+"\n   WHERE proj=v_proj AND cluster_type='DEPT' AND parent_key=v_dept"
				+"\n     AND id IN (SELECT prev_cluster FROM prod_cluster_sku WHERE dept=v_dept AND proj=v_proj GROUP BY 1);"
				+"\n   DELETE FROM prod_cluster"
				+"\n   WHERE proj=v_proj AND cluster_type='DEPT' AND parent_key=v_dept;"
				+"\n   INSERT INTO prod_cluster(proj,cluster_type,parent_key,id,cl1,cl2,total_prod,t,n1,n2,n,w,g,pseudot2,distance)"
				+"\n   SELECT v_proj,'DEPT',v_dept,id,cl1,cl2,v_ttl_prod,v_t,n1,n2,n,w,g,pseudot2,distance"
				+"\n   FROM temp_cluster_node_result;"
				+"\n   DELETE FROM prod_cluster_sku"
				+"\n   WHERE proj=v_proj AND dept=v_dept AND prev_cluster IS NULL"
				+"\n     AND cluster_key NOT IN (SELECT prev_cluster FROM prod_cluster_sku WHERE dept=v_dept AND proj=v_proj AND prev_cluster IS NOT NULL GROUP BY 1);"
				+"\n   INSERT INTO "+prod_cluster_sku+"(proj,dept,cluster_key,sku,saved_cluster)"
				+"\n   SELECT v_proj,v_dept,c.id,s.sku,0"
				+"\n   FROM temp_cluster_sku_result s"
				+"\n   INNER JOIN temp_cluster_node_result c"
				+"\n   ON s.cluster_key=c.g;")
			//always delete previous cluster params of the dept & insert new
			+"\n   DELETE FROM project_param"
			+"\n   WHERE project_id=v_proj AND param_type='CLUSTER_PARAM' AND param_name IN ('MINSALE','MAXSALE','DISTANCE')"
			+"\n     AND parent_key=v_dept;"
			+"\n   INSERT INTO project_param(project_id,param_type,param_name,parent_key,num_val,created_date,created_by) VALUES"
			+"\n   (v_proj,'CLUSTER_PARAM','MINSALE',v_dept,v_min,now(),"+sqlStr(user)+"),"
			+"\n   (v_proj,'CLUSTER_PARAM','MAXSALE',v_dept,v_max,now(),"+sqlStr(user)+");"
			+"\n   INSERT INTO project_param(project_id,param_type,param_name,parent_key,char_val,created_date,created_by) VALUES"
			+"\n   (v_proj,'CLUSTER_PARAM','DISTANCE',v_dept,"+sqlStr(distance)+",now(),"+sqlStr(user)+");"

			+"\n   TRUNCATE TABLE temp_cluster_node_result;"
			+"\n   TRUNCATE TABLE temp_cluster_sku_result;"
			+"\n END;$$;";
		// jobID here is an inherited field, not a parameter of this method. The block always
		// replaces the MINSALE, MAXSALE and DISTANCE parameters for the dept; a null min or max is
		// stored as a null num_val.
		query="/*JQueue"+jobID+"*/"+query;
		// Both temp result tables are truncated inside the block, so the same node and SKU results
		// cannot be uploaded twice.
		return runSql();
	}

	/* save result of reclustering of a group into prod_cluster, prod_cluster_sku, overwrites old result
	 * RESULT: GROUP rows of the group in prod_cluster are replaced
	 *         SKU rows with prev_cluster of the group in prod_cluster_sku are replaced */
	
	public boolean uploadReClusterResult(String projID,String dept,String groupID,int totalProd,double t,String prod_cluster_sku)throws SQLException{
		// Only the prod_cluster_sku table name is pasted in unquoted, so only it is checked.
		checkSqlName(prod_cluster_sku);
		// The GROUP rows whose parent is groupID are replaced by the remapped nodes. SKU rows with
		// prev_cluster=groupID are then replaced by new rows with saved_cluster 1, matched on
		// abs(s.cluster_key)=c.g, so a negative key maps like a positive one. In the XL form, the
		// other prod_cluster_sku rows are copied to staging and the table is truncated only when
		// such rows exist.
		query="do $$/*uploadReClusterResult*/\n DECLARE\n   v_count int;\n   v_proj int:="+sqlNum(projID)+";"
			+"\n   v_dept int:="+sqlNum(dept)+";"
			+"\n   v_group int:="+sqlNum(groupID)+";"
			+"\n   v_ttl_prod int:="+sqlNum(totalProd)+";"
			+"\n   v_t numeric:="+sqlNum(String.format(Locale.ROOT, "%.13f",t))+";"
			+"\n BEGIN"
			+uploadResultScript()
			//just replace old result of group
			+"\n   DELETE FROM prod_cluster"
			+"\n   WHERE proj=v_proj AND cluster_type='GROUP' AND parent_key=v_group;"
			+"\n   INSERT INTO prod_cluster(proj,cluster_type,parent_key,id,cl1,cl2,total_prod,t,n1,n2,n,w,g,pseudot2,distance)"
			+"\n   SELECT v_proj,'GROUP',v_group,id,cl1,cl2,v_ttl_prod,v_t,n1,n2,n,w,g,pseudot2,distance"
			+"\n   FROM temp_cluster_node_result;"
			+(isDatabaseXL()?
			     "\n   TRUNCATE TABLE temp_prod_cluster_sku_xl;"
				+"\n   SELECT INTO v_count count(*) FROM prod_cluster_sku"
				+"\n   WHERE proj=v_proj AND dept=v_dept AND prev_cluster=v_group;"
				+"\n   IF v_count>0 THEN "
				+"\n     INSERT INTO temp_prod_cluster_sku_xl"
				+"\n     SELECT * FROM "+prod_cluster_sku
				+"\n     WHERE NOT(proj=v_proj AND dept=v_dept AND prev_cluster=v_group);"
				+"\n     TRUNCATE TABLE "+prod_cluster_sku+";"
			  +"\n   END IF;"
				+"\n   INSERT INTO temp_prod_cluster_sku_xl(proj,dept,cluster_key,sku,prev_cluster,saved_cluster)"
				+"\n   SELECT v_proj,v_dept,c.id,s.sku,v_group,1"
				+"\n   FROM temp_cluster_sku_result s"
				+"\n   INNER JOIN temp_cluster_node_result c"
				+"\n   ON abs(s.cluster_key)=c.g;"
				+"\n   INSERT INTO "+prod_cluster_sku+" SELECT * FROM temp_prod_cluster_sku_xl;"
				+"\n   TRUNCATE TABLE temp_prod_cluster_xl;"
				+"\n   TRUNCATE TABLE temp_prod_cluster_sku_xl;"
			:
				"\n   DELETE FROM prod_cluster_sku"
				+"\n   WHERE proj=v_proj AND dept=v_dept AND prev_cluster=v_group;"
				+"\n   INSERT INTO "+prod_cluster_sku+"(proj,dept,cluster_key,sku,prev_cluster,saved_cluster)"
				+"\n   SELECT v_proj,v_dept,c.id,s.sku,v_group,1"
				+"\n   FROM temp_cluster_sku_result s"
				+"\n   INNER JOIN temp_cluster_node_result c"
				+"\n   ON abs(s.cluster_key)=c.g;")
			+"\n   TRUNCATE TABLE temp_cluster_node_result;"
			+"\n   TRUNCATE TABLE temp_cluster_sku_result;"
			+"\n   DELETE FROM temp_recluster_matrix WHERE jobID="+sqlNum(jobID)+";"
			+"\n END;$$;";
		// jobID is the inherited field, and the block also clears that job's rows from
		// temp_recluster_matrix.
		query="/*JQueue"+jobID+"*/"+query;
		return runSql();
	}

	/* get all SKUs of displayed clusters of a solution
	 * RESULT: group_key,num_prod,w,sku */
	
	public boolean getAllocatedClusterSKUs(String projID,String solution_key)throws SQLException{
		// For single-product groups the ON clause (g.num_prod>1) stops the join, so the SKU is
		// taken from prev_group_key. A group with n member SKUs yields n rows. Only groups with
		// display_flag=1 appear.
		query="SELECT g.group_key,g.num_prod,g.w,CASE WHEN g.num_prod=1 THEN g.prev_group_key ELSE p.sku END AS sku"
			+"\n FROM prod_clustered_group g"
			+"\n LEFT OUTER JOIN prod_cluster_sku p ON p.proj=g.proj AND g.group_key=p.cluster_key AND g.num_prod>1"
			+"\n WHERE g.proj="+sqlNum(projID)+" AND g.solution_key="+sqlNum(solution_key)+" AND g.display_flag=1"
			+"\n ORDER BY g.group_key,p.sku";
		return runSqlResult();
	}	

	/* get SKUs of a dept not in any cluster of the solution (display_flag 1 or -1)
	 * SKUs must satisfy the minimum customer count and, if given, the minimum sale
	 * RESULT: prod_sys_key */
	
	public boolean getUnallocatedSKUs(String projID,String dept,String solution_key,String sku_type,String min_cust,String min_sale)throws SQLException{
		// projID is part of the table name product_summary_<projID>.
		checkSqlName(projID);
		// With min_cust "5" and min_sale "100" the filter becomes total_cust>=5 AND
		// total_spend>=100. If min_sale is empty, only the customer threshold applies.
		String condition="s.total_cust>="+sqlNum(min_cust);
		if(!Util.strEmpty(min_sale))
			condition+=" AND s.total_spend>="+sqlNum(min_sale);
		// A SKU counts as allocated when it sits in any cluster of the solution with display_flag
		// 1 or -1.
		query="SELECT s.prod_sys_key"
			+"\n   FROM product_summary_"+projID+" s"
			+"\n   WHERE s.proj="+sqlNum(projID)+" AND s.dept_sys_key="+sqlNum(dept)+" AND s.prod_type="+sqlStr(sku_type)
			+"\n    AND ("+condition+") AND s.prod_sys_key NOT IN ("
			+"\n   \tSELECT sku"
			+"\n    \tFROM prod_cluster_sku p"
			+"\n    \tWHERE proj="+sqlNum(projID)+" AND cluster_key IN ("
			+"\n    \t\tSELECT group_key"
			+"\n   \t\tFROM prod_clustered_group"
			+"\n    \t\tWHERE proj="+sqlNum(projID)+" AND display_flag IN (1,-1) AND solution_key="+sqlNum(solution_key)+")"
			+"\n   )"
			+"\n ORDER BY 1";
		return runSqlResult();
	}

	/* save product distance matrix between unallocated SKUs (cluster_key 0) and 
	 * SKUs already in a cluster of the solution (cluster_key 1)
	 * RESULT: saved rows into temp_cluster_matrix */
	
	public boolean createUnallocatedSKUMatrix(String projID,String dept,String solution_key,String sku_type,String distance,int jobID,long[] count)throws SQLException{
		// projID selects the matrix table prod_matrix_<projID>, and distance is pasted in as the
		// distance column name.
		checkSqlName(projID);
		checkSqlName(distance);
		knownLongQuery=true;
		
		// Each SKU of the dept and type is tagged 0 if unallocated or 1 if it is in a displayed
		// cluster. The sum p1.cluster_key+p2.cluster_key=1 keeps only mixed pairs: (0,1) and (1,0)
		// pass, while (0,0) sums to 0 and (1,1) to 2 and are dropped.
		query="do $$/*createUnallocatedSKUMatrix*/\n DECLARE\n   v_proj int:="+sqlNum(projID)+";"
			+"\n   v_dept int:="+sqlNum(dept)+";"
			+"\n   v_solution int:="+sqlNum(solution_key)+";"
			+"\n   v_jobID int:="+sqlNum(jobID)+";"
			+"\n BEGIN"
			+"\n   TRUNCATE TABLE temp_unassigned_sku;"
			+"\n   INSERT INTO temp_unassigned_sku(proj,dept,cluster_key,sku)"
			+"\n   SELECT v_proj,v_dept,CASE WHEN p.sku IS NULL THEN 0 ELSE 1 END,s.prod_sys_key"
			+"\n   FROM product_summary_"+projID+" s"
			+"\n   LEFT OUTER JOIN ("
			+"\n     SELECT sku FROM prod_cluster_sku"
			+"\n     WHERE cluster_key IN ("
			+"\n     SELECT group_key"
			+"\n     FROM prod_clustered_group"
			+"\n     WHERE proj=v_proj AND display_flag IN (1,-1) AND solution_key=v_solution)"
			+"\n   ) p ON p.sku=s.prod_sys_key"
			+"\n   WHERE s.proj=v_proj AND s.dept_sys_key=v_dept AND s.prod_type="+sqlStr(sku_type)+";"
			
			+"\n   TRUNCATE TABLE temp_cluster_matrix;"
			+"\n   INSERT INTO temp_cluster_matrix(row_ind,jobID,p1,p2,distance)"
			+"\n   SELECT row_number() over (),v_jobID,p1,p2,"+distance
			+"\n   FROM prod_matrix_"+projID+" m"
			+"\n   INNER JOIN temp_unassigned_sku p1 On p1.sku=m.p1"
			+"\n   INNER JOIN temp_unassigned_sku p2 On p2.sku=m.p2"
			+"\n   WHERE m.proj=v_proj AND m.dept=v_dept AND p1.cluster_key+p2.cluster_key=1;"
			+"\n END;$$;";
		query="/*JQueue"+jobID+"*/"+query;
		if(!runSql())
			return false;
		//get count
		query="SELECT count(*) FROM temp_cluster_matrix WHERE jobID="+sqlNum(jobID);
		query="/*JQueue"+jobID+"*/"+query;
		if(!runSqlResult())
			return false;
		
		// The count is passed back through count[0], as in the other create*Matrix methods.
		count[0]=Util.ntol(getReturnResult());
		return true;
	}

	/* get all SKUs in displayed clusters of a solution not included in reallocating clusters
	 * RESULT: group_key,num_prod,w,sku */
	
	public boolean getReallocatedClusterSKUs(String projID,String solution_key,String cluster_keys)throws SQLException{
		// The keys are rebuilt through sqlNumList before being pasted into NOT IN. ORDER BY ...,4
		// sorts by the sku column within each group.
		cluster_keys=sqlNumList(cluster_keys);
		query="SELECT g.group_key,g.num_prod,g.w,CASE WHEN g.num_prod=1 THEN g.prev_group_key ELSE p.sku END AS sku"
			+"\n FROM prod_clustered_group g"
			+"\n LEFT OUTER JOIN prod_cluster_sku p ON p.proj=g.proj AND g.group_key=p.cluster_key AND g.num_prod>1"
			+"\n WHERE g.proj="+sqlNum(projID)+" AND solution_key="+sqlNum(solution_key)+" AND g.display_flag=1"
			+"\n AND g.group_key NOT IN ("+cluster_keys+")"
			+"\n ORDER BY g.group_key,4";
		return runSqlResult();
	}	

	/* get all SKUs in the reallocating clusters of a solution
	 * NOTE: a group with a single product returns its prev_group_key as the SKU */
	
	public boolean getReallocatingSKUs(String projID,String dept,String solution_key,String cluster_keys,String sku_type)throws SQLException{
		// Single-product groups supply prev_group_key as the SKU, as in getAllocatedClusterSKUs.
		cluster_keys=sqlNumList(cluster_keys);
		query="SELECT CASE WHEN g.num_prod=1 THEN g.prev_group_key ELSE p.sku END"
			+"\n FROM prod_clustered_group g"
			+"\n LEFT OUTER JOIN prod_cluster_sku p ON p.proj=g.proj AND g.group_key=p.cluster_key AND g.num_prod>1"
			+"\n WHERE g.proj="+sqlNum(projID)+" AND solution_key="+sqlNum(solution_key)+" AND g.display_flag=1"
			+"\n AND g.group_key IN ("+cluster_keys+")";
		return runSqlResult();
	}

	//SKUs of reallocating clusters in cluster_keys get cluster_key 0, SKUs of other displayed clusters get 1

	/* save product distance matrix between reallocating & remaining SKUs
	 * RESULT: saved rows into temp_cluster_matrix */
	
	public boolean createReallocatedSKUMatrix(String projID,String dept,String solution_key,String cluster_keys,String sku_type,int jobID,long[] count)throws SQLException{
		// projID selects prod_matrix_<projID>. The distance column name is fixed here as distance,
		// not passed in.
		checkSqlName(projID);
		cluster_keys=sqlNumList(cluster_keys);
		knownLongQuery=true;
		// SKUs of displayed groups listed in cluster_keys get 0, and all other displayed groups
		// get 1. The sum filter then pairs only a reallocating SKU with a remaining one; e.g. keys
		// "4,9" tag members of groups 4 and 9 with 0.
		query="do $$/*createReallocatedSKUMatrix*/\n DECLARE\n   v_proj int:="+sqlNum(projID)+";"
			+"\n   v_dept int:="+sqlNum(dept)+";"
			+"\n   v_solution int:="+sqlNum(solution_key)+";"
			+"\n   v_jobID int:="+sqlNum(jobID)+";"
			+"\n BEGIN"
			+"\n   TRUNCATE TABLE temp_unassigned_sku;"
			+"\n   INSERT INTO temp_unassigned_sku(proj,dept,cluster_key,sku)"
			+"\n   SELECT g.proj,v_dept,CASE WHEN g.group_key IN ("+cluster_keys+") THEN 0 ELSE 1 END"
			+"\n     ,CASE WHEN g.num_prod=1 THEN g.prev_group_key ELSE p.sku END"
			+"\n   FROM prod_clustered_group g"
			+"\n   LEFT OUTER JOIN prod_cluster_sku p ON p.proj=g.proj AND g.group_key=p.cluster_key AND g.num_prod>1"
			+"\n   WHERE g.proj=v_proj AND solution_key=v_solution"
			+"\n   AND g.display_flag=1;"

			+"\n   TRUNCATE TABLE temp_cluster_matrix;"
			+"\n   INSERT INTO temp_cluster_matrix(row_ind,jobID,p1,p2,distance)"
			+"\n   SELECT row_number() over (),v_jobID,p1,p2,distance"
			+"\n   FROM prod_matrix_"+projID+" m"
			+"\n   INNER JOIN temp_unassigned_sku p1 On p1.sku=m.p1"
			+"\n   INNER JOIN temp_unassigned_sku p2 On p2.sku=m.p2"
			+"\n   WHERE m.proj=v_proj AND m.dept=v_dept AND p1.cluster_key+p2.cluster_key=1;"
			+"\n END;$$;";
		query="/*JQueue"+jobID+"*/"+query;
		if(!runSql())
			return false;
		//get count
		query="SELECT count(*) FROM temp_cluster_matrix WHERE jobID="+sqlNum(jobID);
		query="/*JQueue"+jobID+"*/"+query;
		if(!runSqlResult())
			return false;
		
		count[0]=Util.ntol(getReturnResult());
		return true;
	}	
	
	/* save reallocation result from temp_cluster_sku_result
	 * RESULT: reallocated SKUs get their new cluster_key, prev_cluster set to the old cluster
	 *         and saved_cluster=1; reallocated clusters get display_flag=0;
	 *         num_prod of clusters is recounted */
	
	public boolean uploadReallocateResult(String projID,String dept,String solution_key,String cluster_keys,
			String prod_cluster_sku,String user)throws SQLException{
		// prod_cluster_sku is pasted as a table name, and cluster_keys is rebuilt as a numeric
		// list.
		checkSqlName(prod_cluster_sku);
		cluster_keys=sqlNumList(cluster_keys);
		
		// In the non-XL form, each SKU in temp_cluster_sku_result that currently belongs to one of
		// cluster_keys moves to its new cluster_key. Its old key goes into prev_cluster and
		// saved_cluster becomes 1, while SKUs absent from the result keep their rows. The listed
		// groups then get display_flag 0, and num_prod is recounted only for groups that still
		// have SKU rows, so a group left empty keeps its old count. The XL form does the same
		// through staging tables, with COALESCE keeping the old num_prod.
		query="do $$/*uploadReallocateResult*/\n DECLARE\n   v_proj int:="+sqlNum(projID)+";"
			+"\n   v_dept int:="+sqlNum(dept)+";"
			+"\n   v_solution_key int:="+sqlNum(solution_key)+";"
			+"\n   v_count int;"
			+"\n BEGIN"
			+(isDatabaseXL()?
				"\n   TRUNCATE TABLE temp_prod_clustered_group_xl;"
				+"\n   INSERT INTO temp_prod_cluster_sku_xl"
				+"\n   SELECT * FROM "+prod_cluster_sku+" p"
				+"\n   WHERE p.proj=v_proj AND p.dept=v_dept AND p.cluster_key NOT IN ("+cluster_keys+");"			  
				+"\n   INSERT INTO temp_prod_cluster_sku_xl(proj,dept,cluster_key,sku,prev_cluster,saved_cluster)"
				+"\n   SELECT p.proj,p.dept,t.cluster_key AS new_cluster_key,t.sku,p.cluster_key AS prev_cluster,1"
				+"\n   FROM temp_cluster_sku_result t"
				+"\n   INNER JOIN "+prod_cluster_sku+" p"
				+"\n   ON p.proj=v_proj AND p.dept=v_dept AND p.cluster_key IN ("+cluster_keys+") AND p.sku=t.sku;"
				+"\n   DELETE FROM "+prod_cluster_sku+" WHERE proj=v_proj AND dept=v_dept;"
				+"\n   INSERT INTO "+prod_cluster_sku+" SELECT * FROM temp_prod_cluster_sku_xl;"
				+"\n   TRUNCATE TABLE temp_prod_clustered_group_xl;"
				+"\n   INSERT INTO temp_prod_clustered_group_xl(proj,group_key,solution_key,group_name,display_flag,num_prod,w,prev_group_key,created_date,created_by)"
				+"\n   SELECT g.proj,g.group_key,g.solution_key,g.group_name"
				+"\n     ,CASE WHEN g.group_key IN ("+cluster_keys+") THEN 0 ELSE g.display_flag END"
				+"\n     ,COALESCE(t.num_prod,g.num_prod),g.w,g.prev_group_key,g.created_date,g.created_by"
				+"\n   FROM prod_clustered_group g"
				+"\n   LEFT OUTER JOIN ("
				+"\n     SELECT cluster_key,count(*) AS num_prod"
				+"\n     FROM prod_cluster_sku"
				+"\n     WHERE proj=v_proj AND dept=v_dept"
				+"\n     GROUP BY cluster_key"
				+"\n   ) t"
				+"\n   ON g.group_key=t.cluster_key"
				+"\n   WHERE g.proj=v_proj AND g.solution_key=v_solution_key;"
				+"\n   DELETE FROM prod_clustered_group WHERE proj=v_proj AND solution_key=v_solution_key;"
				+"\n   INSERT INTO prod_clustered_group SELECT * FROM temp_prod_clustered_group_xl;"
				+"\n   TRUNCATE TABLE temp_prod_clustered_group_xl;"
				+"\n   TRUNCATE TABLE temp_prod_cluster_sku_xl;"
			  :
				"\n   UPDATE "+prod_cluster_sku+" p"
				+"\n   SET saved_cluster=1,cluster_key=t.new_cluster_key,prev_cluster=t.prev_cluster"
				+"\n   FROM ("
				+"\n     SELECT t.cluster_key AS new_cluster_key,t.sku,p.cluster_key AS prev_cluster"
				+"\n     FROM temp_cluster_sku_result t"
				+"\n     INNER JOIN "+prod_cluster_sku+" p"
				+"\n     ON p.proj=v_proj AND p.dept=v_dept AND p.cluster_key IN ("+cluster_keys+") AND p.sku=t.sku"
				+"\n   ) t"
				+"\n   WHERE p.proj=v_proj AND p.dept=v_dept AND p.cluster_key=t.prev_cluster AND p.sku=t.sku;"
				+"\n   UPDATE prod_clustered_group"
				+"\n   SET display_flag=0"
				+"\n   WHERE proj=v_proj AND solution_key=v_solution_key AND group_key IN ("+cluster_keys+");"
				+"\n   UPDATE prod_clustered_group g SET num_prod=t.num_prod FROM ("
				+"\n     SELECT cluster_key,count(*) AS num_prod"
				+"\n     FROM prod_cluster_sku"
				+"\n     WHERE proj=v_proj"
				+"\n        AND cluster_key IN (SELECT group_key FROM prod_clustered_group WHERE proj=v_proj AND solution_key=v_solution_key AND display_flag=1)"
				+"\n     GROUP BY cluster_key"
				+"\n   ) t"
				+"\n   WHERE g.proj=v_proj AND solution_key=v_solution_key AND display_flag=1 AND g.group_key=t.cluster_key;")
			+"\n   TRUNCATE TABLE temp_cluster_sku_result;"
			+"\n END;$$;";			
		// jobID is the inherited field, used only for the statement tag.
		query="/*JQueue"+jobID+"*/"+query;
		// Only temp_cluster_sku_result is cleared by this block, and temp_cluster_node_result is
		// left as it is.
		return runSql();		
	}
}
