/*
 * Builds PostgreSQL text for store clustering and runs it through the inherited DBConnect
 * machinery. Each public method assigns the shared query field and then calls runSql or
 * runSqlResult, so a query must be fully built before that call. Read methods return per-store
 * spend totals or a pairwise store distance matrix, and write methods record a profile selection
 * or store cluster and reallocation results from temp tables. Table-name suffixes, column names
 * and key lists pass through namePart or keyList before being spliced into the text. The write
 * scripts branch on isDatabaseXL: one branch rewrites rows through *_xl staging tables, the other
 * updates in place.
 */
package DraviRio;

import global.database.DBConnect;
import global.util.Util;

import java.sql.SQLException;
import java.util.Locale;
import java.util.regex.Pattern;

public class DraviRioDBConn extends DBConnect {

    /**
     * Matches one or more letters, digits or underscores and nothing else: "sales_amt" or "42"
     * pass, while "sales amt" or "a.b" fail.
     */
    private static final Pattern NAME_PART = Pattern.compile("\\w+");
    /**
     * Matches a comma-separated list of optionally negative integers with optional spaces, such as
     * " 7, -12 ,30". At least one number is required, so an empty string does not match.
     */
    private static final Pattern KEY_LIST = Pattern.compile("\\s*-?\\d+(\\s*,\\s*-?\\d+)*\\s*");

    /**
     * Guards identifiers that are concatenated into SQL as a column name or a table suffix. It
     * returns the input unchanged so it can sit inline in the string building, and it rejects null
     * as well as anything NAME_PART does not fully match. The failure is thrown as SQLException so
     * callers handle it like any other database error.
     */
    private static String namePart(String name) throws SQLException {
        if (name == null || !NAME_PART.matcher(name).matches()) {
            throw new SQLException("Invalid column or table name: " + name);
        }
        return name;
    }

    /**
     * Guards the cluster key lists spliced into IN (...) clauses. Unlike namePart, a null list is
     * returned as is without a check, while a non-null list must fully match KEY_LIST, so "" or
     * "1;2" throws.
     */
    private static String keyList(String keys) throws SQLException {
        if (keys != null && !KEY_LIST.matcher(keys).matches()) {
            throw new SQLException("Invalid key list: " + keys);
        }
        return keys;
    }

    /**
     * Sums the chosen stats column over all segments for each included store of one profile. Stores with no
     * main_store row are dropped by the inner join.
     */
    public boolean getStoreSummary(String projID, String profile_key, String stats)
            throws SQLException {
        // projID is used twice: as a validated table suffix ("42" gives store_segment_summary_42)
        // and as the numeric proj filter. stats names the column to sum, and it is checked by
        // namePart before it is spliced in.
        query = "SELECT m.store_sys_key,s.total_spend,s.store_key\n"
                + " FROM (SELECT store_key,sum(" + namePart(stats) + ") AS total_spend"
                + "\n   FROM store_segment_summary_" + namePart(projID)
                + "\n   WHERE proj=" + sqlNum(projID)
                + " AND profile_key=" + sqlNum(profile_key)
                + " AND include_flag=1"
                + "\n   GROUP BY 1) s"
                + "\n INNER JOIN main_store m ON m.store_id=s.store_key";
        return runSqlResult();
    }

    public boolean getReclusterStoreSummary(String projID, String profile_key, String groupID, String stats)
            throws SQLException {
        // Same totals as getStoreSummary, narrowed to stores that store_cluster_node lists under
        // cluster groupID in this project. The cluster rows match main_store on store_sys_key,
        // while the summary rows match it on store_id, so main_store links the two key spaces.
        query = "SELECT m.store_sys_key,s.total_spend,s.store_key\n"
                + " FROM store_cluster_node c\n"
                + " INNER JOIN main_store m ON m.store_sys_key=c.store_key\n"
                + " INNER JOIN (SELECT store_key,sum(" + namePart(stats) + ") AS total_spend"
                + "\n   FROM store_segment_summary_" + namePart(projID)
                + "\n   WHERE proj=" + sqlNum(projID)
                + " AND profile_key=" + sqlNum(profile_key)
                + " AND include_flag=1"
                + "\n   GROUP BY 1) s ON m.store_id=s.store_key"
                + "\n WHERE c.proj=" + sqlNum(projID)
                + " AND c.cluster_key=" + sqlNum(groupID);
        return runSqlResult();
    }

    public boolean getMatrix(String projID, String profile_key, String stats, int jobID)
            throws SQLException {
        // Each store's share of a segment is divided by that segment's share of all stats to give
        // seg_index. For example, a store with 30 in a segment, store total 100, segment total 200
        // and grand total 1000 gets 0.3/0.2 = 1.5. The index is then z-scored per segment with avg
        // and stddev_samp. The distance is the Euclidean root of summed squared differences over
        // shared segments. The condition key1<key2 yields each unordered store pair once and no
        // self pairs.
        query = "WITH sss AS (SELECT m.store_sys_key,s.segment_cd,s." + namePart(stats) + " AS stats"
                + "\n    FROM store_segment_summary_" + namePart(projID) + " s"
                + "\n    INNER JOIN main_store m ON m.store_id=s.store_key"
                + "\n    WHERE s.profile_key=" + sqlNum(profile_key)
                + " AND s.include_flag=1)"
                + "\n ,ttt AS ("
                + "\n   SELECT store_sys_key,segment_cd,(seg_index-avg)/stddev AS normal_profile"
                + "\n   FROM ("
                + "\n     SELECT *,avg(seg_index) OVER (PARTITION BY segment_cd) AS avg"
                + ",stddev_samp(seg_index) OVER (PARTITION BY segment_cd) AS stddev"
                + "\n     FROM ("
                + "\n       SELECT s.store_sys_key,s.segment_cd,s.stats/t.store_total/(seg_total/grand_total) AS seg_index"
                + "\n       FROM sss s"
                + "\n       INNER JOIN (SELECT store_sys_key,sum(stats) AS store_total FROM sss GROUP BY 1) t ON s.store_sys_key=t.store_sys_key"
                + "\n       INNER JOIN (SELECT segment_cd,sum(stats) AS seg_total FROM sss GROUP BY 1) st ON s.segment_cd=st.segment_cd"
                + "\n       CROSS JOIN (SELECT sum(stats) AS grand_total FROM sss) g"
                + "\n   ) t) t"
                + "\n )"
                + "\n SELECT t1.store_sys_key AS key1,t2.store_sys_key AS key2"
                + "\n ,sqrt(sum(power(t1.normal_profile-t2.normal_profile,2))) AS distance"
                + "\n FROM ttt t1"
                + "\n INNER JOIN ttt t2 ON t1.segment_cd=t2.segment_cd AND t1.store_sys_key<t2.store_sys_key"
                + "\n GROUP BY 1,2 ORDER BY 1,2";
        // The result is read with a fetch size of 500 and auto-commit off. The PostgreSQL JDBC
        // driver streams rows in batches only when auto-commit is disabled, which matters because
        // the pair count grows with the square of the store count.
        fetchSize = 500;
        setAutoCommit(false);
        // Prepends the job tag as a SQL comment after the body is complete. The database ignores
        // it when executing, but the job id then shows in the statement text.
        query = "/*JQueue" + jobID + "*/" + query;
        return runSqlResult();
    }

    public boolean getReclusterMatrix(String projID, String profile_key, String groupID, String stats, int jobID)
            throws SQLException {
        // Same distance computation as getMatrix, but sss is first restricted by an inner join to
        // stores in cluster groupID of this project. The averages, deviations and totals are
        // therefore computed over that subset only.
        query = "WITH sss AS (SELECT m.store_sys_key,s.segment_cd,s." + namePart(stats) + " AS stats"
                + "\n    FROM store_segment_summary_" + namePart(projID) + " s"
                + "\n    INNER JOIN main_store m ON m.store_id=s.store_key"
                + "\n    INNER JOIN store_cluster_node c ON c.store_key=m.store_sys_key"
                + " AND c.proj=" + sqlNum(projID)
                + " AND c.cluster_key=" + sqlNum(groupID)
                + "\n    WHERE s.profile_key=" + sqlNum(profile_key)
                + " AND s.include_flag=1)"
                + "\n ,ttt AS ("
                + "\n   SELECT store_sys_key,segment_cd,(seg_index-avg)/stddev AS normal_profile"
                + "\n   FROM ("
                + "\n     SELECT *,avg(seg_index) OVER (PARTITION BY segment_cd) AS avg"
                + ",stddev_samp(seg_index) OVER (PARTITION BY segment_cd) AS stddev"
                + "\n     FROM ("
                + "\n       SELECT s.store_sys_key,s.segment_cd,s.stats/t.store_total/(seg_total/grand_total) AS seg_index"
                + "\n       FROM sss s"
                + "\n       INNER JOIN (SELECT store_sys_key,sum(stats) AS store_total FROM sss GROUP BY 1) t ON s.store_sys_key=t.store_sys_key"
                + "\n       INNER JOIN (SELECT segment_cd,sum(stats) AS seg_total FROM sss GROUP BY 1) st ON s.segment_cd=st.segment_cd"
                + "\n       CROSS JOIN (SELECT sum(stats) AS grand_total FROM sss) g"
                + "\n   ) t) t"
                + "\n )"
                + "\n SELECT t1.store_sys_key AS key1,t2.store_sys_key AS key2"
                + "\n ,sqrt(sum(power(t1.normal_profile-t2.normal_profile,2))) AS distance"
                + "\n FROM ttt t1"
                + "\n INNER JOIN ttt t2 ON t1.segment_cd=t2.segment_cd AND t1.store_sys_key<t2.store_sys_key"
                + "\n GROUP BY 1,2 ORDER BY 1,2";
        fetchSize = 500;
        setAutoCommit(false);
        query = "/*JQueue" + jobID + "*/" + query;
        return runSqlResult();
    }

    public boolean getAllocateExcludedMatrix(String projID, String profile_key, String stats, int jobID)
            throws SQLException {
        return false;
    }

    public boolean getReallocatedMatrix(String projID, String profile_key, String stats, int jobID)
            throws SQLException {
        return false;
    }

    public boolean selectProfile(String project_id, int job_id, String analysis_key, String profile_key,
            String solution_name, String exc, String online, String incOnline, String stats, String method) throws SQLException {
        // online stores are excluded as well unless they are to be included
        String exc2 = exc;
        // Online stores join the exclusion list unless incOnline is "0"-negated. With exc
        // "101,102", online "900" and incOnline "0", exc2 becomes "101,102,900". If exc is empty
        // it becomes just "900". The check on online comes first, so incOnline is never read when
        // online is empty.
        if (!Util.strEmpty(online) && incOnline.equals("0")) {
            if(!Util.strEmpty(exc2)) exc2 += ",";
            exc2 += online;
        }
        knownLongQuery=true;
        // The anonymous block records the selection as project_param rows, logging before and
        // after. THEME_EXC stores the caller's exc list, not the merged exc2. The online list and
        // its include flag are kept together in one THEME_ONLINE row.
        query = "do  $$/*selectProfile*/\n DECLARE"
                + "\n   v_jobID int:=" + sqlNum(job_id)
                + ";\n   v_proj int:=" + sqlNum(project_id)
                + ";\n   v_analysis_key int:=" + sqlNum(analysis_key)
                + ";\n   v_profile_key int:=" + sqlNum(profile_key)
                + ";\n   v_rowcount int;"
                + "\n BEGIN"
                + "\n   PERFORM logMsg('--Start selecting profile, proj:'||v_proj||' solution:'||v_profile_key,'selectProfile',v_jobID);"
                + "\n   INSERT INTO project_param(project_id,param_type,param_key,parent_key,param_name,created_date,created_by)"
                + "\n   VALUES(v_proj,'CLUSTER_THEME',v_analysis_key,v_profile_key," + sqlStr(solution_name) + ",now()," + sqlStr(getUser()) + ");"
                + (Util.strEmpty(online) ? "" : "\n   INSERT INTO project_param(project_id,param_type,param_key,parent_key,char_val,num_val,created_date,created_by)\n"
                +"   VALUES(v_proj,'THEME_ONLINE',nextval('sub_proj_seq'),v_analysis_key," + sqlStr(online) + "," + sqlNum(incOnline) + ",now()," + sqlStr(getUser()) + ");")
                + "\n   INSERT INTO project_param(project_id,param_type,param_key,parent_key,char_val,created_date,created_by) VALUES"
                + "\n    (v_proj,'THEME_METHOD',nextval('sub_proj_seq'),v_analysis_key," + sqlStr(method) + ",now()," + sqlStr(getUser()) + ")"
                + (Util.strEmpty(exc) ? "" : "\n   ,(v_proj,'THEME_EXC',nextval('sub_proj_seq'),v_analysis_key," + sqlStr(exc) + ",now()," + sqlStr(getUser()) + ")")
                + "\n   ,(v_proj,'THEME_STATS',nextval('sub_proj_seq'),v_analysis_key," + sqlStr(stats) + ",now()," + sqlStr(getUser()) + ");"
                + "\n   UPDATE store_segment_summary_" + namePart(project_id)
                + " SET include_flag=1\n   WHERE profile_key=v_profile_key AND include_flag=0;"
                + (Util.strEmpty(exc2) ? "" : "\n   UPDATE store_segment_summary_" + namePart(project_id)
                + " SET include_flag=0\n   WHERE profile_key=v_profile_key AND store_key IN (" + sqlStrList(exc2) + ");"
                + "\n   GET DIAGNOSTICS v_rowcount = ROW_COUNT;"
                + "\n   PERFORM logMsg('Removed excluded stores: '||" + sqlStr(exc2) + "||', rows '||v_rowcount,'selectProfile',v_jobID);")
                + "\n   PERFORM logMsg('--Finished selecting profile, proj:'||v_proj||' solution:'||v_profile_key,'selectProfile',v_jobID);"
                + "\n END;$$;";
        query = "/*JQueue" + jobID + "*/" + query;
        return runSql();
    }

    /**
     * Shared first step of both cluster uploads. It gives every temp_cluster_node_result row a new
     * id from cluster_key_seq, then rewrites child references. Where n1 or n2 is above 1, the
     * child is a merged node whose g equals abs(cl1) or abs(cl2), and the reference is replaced by
     * that node's new id. For example, cl1=-3 with n1=2 becomes the id of the row with g=3, while
     * single-member children keep their value. The ids must be assigned before the remapping reads
     * them.
     */
    private String uploadResultScript() {
        return "\n   UPDATE temp_cluster_node_result\n   SET id=nextval('cluster_key_seq');"
                + (isDatabaseXL() ? (
                "\n   TRUNCATE TABLE temp_cluster_node_result_xl;"
                + "\n   INSERT INTO temp_cluster_node_result_xl(jobid,id,cl1,cl2,n1,n2,n,w,g,pseudot2,distance)"
                + "\n   SELECT t0.jobid,t0.id,coalesce(t1.id,t0.cl1),coalesce(t2.id,t0.cl2),t0.n1,t0.n2,t0.n,t0.w,t0.g,t0.pseudot2,t0.distance"
                + "\n   FROM temp_cluster_node_result t0"
                + "\n   LEFT OUTER JOIN temp_cluster_node_result t1 ON t0.n1>1 AND abs(t0.cl1)=t1.g"
                + "\n   LEFT OUTER JOIN temp_cluster_node_result t2 ON t0.n2>1 AND abs(t0.cl2)=t2.g;"
                + "\n   TRUNCATE TABLE temp_cluster_node_result;"
                + "\n   INSERT INTO temp_cluster_node_result SELECT * FROM temp_cluster_node_result_xl;"
                + "\n   TRUNCATE TABLE temp_cluster_node_result_xl;") : (
                "\n   UPDATE temp_cluster_node_result c"
                + "\n   SET cl1=p.id"
                + "\n   FROM temp_cluster_node_result p"
                + "\n   WHERE c.n1>1 AND abs(c.cl1)=p.g;"
                + "\n   UPDATE temp_cluster_node_result c"
                + "\n   SET cl2=p.id"
                + "\n   FROM temp_cluster_node_result p"
                + "\n   WHERE c.n2>1 AND abs(c.cl2)=p.g;"));
    }

    public boolean uploadClusterResult(String projID, String analysis_key,
            int totalProd, double t, String user) throws SQLException {
        String store_cluster_node = "store_cluster_node_" + namePart(projID);
        query = "do $$/*uploadClusterResult*/\n DECLARE"
                + "\n   v_proj int:=" + sqlNum(projID)
                + ";\n   v_analysis_key int:=" + sqlNum(analysis_key)
                + ";\n   v_ttl_prod int:=" + sqlNum(totalProd)
                + ";\n   v_t numeric:=" + sqlNum(String.format(Locale.ROOT, "%.13f", t))
                + ";\n   v_count int;"
                + "\n BEGIN"
                + uploadResultScript()
                + (isDatabaseXL() ? (
                "\n   TRUNCATE TABLE temp_store_cluster_solution_xl;"
                + "\n   INSERT INTO temp_store_cluster_solution_xl(proj,cluster_type,analysis_key,id,cl1,cl2,total_node,t,n1,n2,n,w,g,pseudot2,distance)"
                + "\n   SELECT proj,'STORE_SAVED',analysis_key,id,cl1,cl2,total_node,t,n1,n2,n,w,g,pseudot2,distance"
                + "\n   FROM store_cluster_solution"
                + "\n   WHERE proj=v_proj AND cluster_type='STORE' AND analysis_key=v_analysis_key"
                + "\n     AND id IN (SELECT prev_cluster FROM store_cluster_node WHERE analysis_key=v_analysis_key AND proj=v_proj GROUP BY 1);"
                + "\n   INSERT INTO temp_store_cluster_solution_xl"
                + "\n   SELECT * FROM store_cluster_solution"
                + "\n   WHERE proj=v_proj AND NOT(cluster_type='STORE' AND analysis_key=v_analysis_key);"
                + "\n   INSERT INTO temp_store_cluster_solution_xl(proj,cluster_type,analysis_key,id,cl1,cl2,total_node,t,n1,n2,n,w,g,pseudot2,distance)"
                + "\n   SELECT v_proj,'STORE',v_analysis_key,id,cl1,cl2,v_ttl_prod,v_t,n1,n2,n,w,g,pseudot2,distance"
                + "\n   FROM temp_cluster_node_result;"
                + "\n   DELETE FROM store_cluster_solution WHERE proj=v_proj;"
                + "\n   INSERT INTO store_cluster_solution SELECT * FROM temp_store_cluster_solution_xl;"
                + "\n   TRUNCATE TABLE temp_store_cluster_node_xl;"
                + "\n   INSERT INTO temp_store_cluster_node_xl"
                + "\n   SELECT * FROM " + store_cluster_node
                + "\n   WHERE proj=v_proj AND NOT(analysis_key=v_analysis_key AND prev_cluster IS NULL"
                + "\n     AND cluster_key NOT IN (SELECT prev_cluster FROM store_cluster_node WHERE analysis_key=v_analysis_key AND proj=v_proj GROUP BY 1));"
                + "\n   INSERT INTO temp_store_cluster_node_xl(proj,analysis_key,cluster_key,store_key,saved_cluster)"
                + "\n   SELECT v_proj,v_analysis_key,c.id,s.store_key,0"
                + "\n   FROM temp_cluster_store_result s"
                + "\n   INNER JOIN temp_cluster_node_result c"
                + "\n   ON s.cluster_key=c.g;"
                + "\n   DELETE FROM " + store_cluster_node + " WHERE proj=v_proj;"
                + "\n   INSERT INTO " + store_cluster_node + " SELECT * FROM temp_store_cluster_node_xl;"
                + "\n   TRUNCATE TABLE temp_store_cluster_solution_xl;"
                + "\n   TRUNCATE TABLE temp_store_cluster_node_xl;") : (
                "\n   UPDATE store_cluster_solution"
                + "\n   SET cluster_type='STORE_SAVED'"
                + "\n   WHERE proj=v_proj AND cluster_type='STORE' AND analysis_key=v_analysis_key"
                + "\n     AND id IN (SELECT prev_cluster FROM store_cluster_node WHERE analysis_key=v_analysis_key AND proj=v_proj GROUP BY 1);"
                + "\n   DELETE FROM store_cluster_solution"
                + "\n   WHERE proj=v_proj AND cluster_type='STORE' AND analysis_key=v_analysis_key;"
                + "\n   INSERT INTO store_cluster_solution(proj,cluster_type,analysis_key,id,cl1,cl2,total_node,t,n1,n2,n,w,g,pseudot2,distance)"
                + "\n   SELECT v_proj,'STORE',v_analysis_key,id,cl1,cl2,v_ttl_prod,v_t,n1,n2,n,w,g,pseudot2,distance"
                + "\n   FROM temp_cluster_node_result;"
                + "\n   DELETE FROM store_cluster_node"
                + "\n   WHERE proj=v_proj AND analysis_key=v_analysis_key AND prev_cluster IS NULL"
                + "\n     AND cluster_key NOT IN (SELECT prev_cluster FROM store_cluster_node WHERE analysis_key=v_analysis_key AND proj=v_proj AND prev_cluster IS NOT NULL GROUP BY 1);"
                + "\n   INSERT INTO " + store_cluster_node
                + "(proj,analysis_key,cluster_key,store_key,saved_cluster)"
                + "\n   SELECT v_proj,v_analysis_key,c.id,s.store_key,0"
                + "\n   FROM temp_cluster_store_result s"
                + "\n   INNER JOIN temp_cluster_node_result c"
                + "\n   ON s.cluster_key=c.g;")) + "\n END;$$;";
        query = "/*JQueue" + jobID + "*/" + query;
        return runSql();
    }

    public boolean uploadReClusterResult(String projID, String analysis_key, String groupID,
            int totalProd, double t) throws SQLException {
        String store_cluster_node = "store_cluster_node_" + namePart(projID);
        // Replaces the solution saved for one reclustered group. Solution rows are typed GROUP and
        // keyed by the group id in analysis_key, and the store memberships carry
        // prev_cluster=v_group with saved_cluster 1.
        query = "do $$/*uploadReClusterResult*/\n DECLARE"
                + "\n   v_count int;"
                + "\n   v_proj int:=" + sqlNum(projID)
                + ";\n   v_analysis_key int:=" + sqlNum(analysis_key)
                + ";\n   v_group int:=" + sqlNum(groupID)
                + ";\n   v_ttl_prod int:=" + sqlNum(totalProd)
                + ";\n   v_t numeric:=" + sqlNum(String.format(Locale.ROOT, "%.13f", t))
                + ";"
                + "\n BEGIN"
                + uploadResultScript()
                + "\n   DELETE FROM store_cluster_solution"
                + "\n   WHERE proj=v_proj AND cluster_type='GROUP' AND analysis_key=v_group;"
                + "\n   INSERT INTO store_cluster_solution(proj,cluster_type,analysis_key,id,cl1,cl2,total_node,t,n1,n2,n,w,g,pseudot2,distance)"
                + "\n   SELECT v_proj,'GROUP',v_group,id,cl1,cl2,v_ttl_prod,v_t,n1,n2,n,w,g,pseudot2,distance"
                + "\n   FROM temp_cluster_node_result;"
                + (isDatabaseXL() ? (
                "\n   TRUNCATE TABLE temp_store_cluster_node_xl;"
                + "\n   SELECT INTO v_count count(*) FROM store_cluster_node"
                + "\n   WHERE proj=v_proj AND analysis_key=v_analysis_key AND prev_cluster=v_group;"
                + "\n   IF v_count>0 THEN "
                + "\n     INSERT INTO temp_store_cluster_node_xl"
                + "\n     SELECT * FROM " + store_cluster_node
                + "\n     WHERE NOT(proj=v_proj AND analysis_key=v_analysis_key AND prev_cluster=v_group);"
                + "\n     TRUNCATE TABLE " + store_cluster_node + ";"
                + "\n   END IF;"
                + "\n   INSERT INTO temp_store_cluster_node_xl(proj,analysis_key,cluster_key,store_key,prev_cluster,saved_cluster)"
                + "\n   SELECT v_proj,v_analysis_key,c.id,s.store_key,v_group,1"
                + "\n   FROM temp_cluster_store_result s"
                + "\n   INNER JOIN temp_cluster_node_result c"
                + "\n   ON abs(s.cluster_key)=c.g;"
                + "\n   INSERT INTO " + store_cluster_node + " SELECT * FROM temp_store_cluster_node_xl;"
                + "\n   TRUNCATE TABLE temp_store_cluster_solution_xl;"
                + "\n   TRUNCATE TABLE temp_store_cluster_node_xl;") : (
                "\n   DELETE FROM store_cluster_node"
                + "\n   WHERE proj=v_proj AND analysis_key=v_analysis_key AND prev_cluster=v_group;"
                + "\n   INSERT INTO " + store_cluster_node
                + "(proj,analysis_key,cluster_key,store_key,prev_cluster,saved_cluster)"
                + "\n   SELECT v_proj,v_analysis_key,c.id,s.store_key,v_group,1"
                + "\n   FROM temp_cluster_store_result s"
                + "\n   INNER JOIN temp_cluster_node_result c"
                + "\n   ON abs(s.cluster_key)=c.g;"))
                + "\n   TRUNCATE TABLE temp_cluster_node_result;"
                + "\n   TRUNCATE TABLE temp_cluster_store_result;"
                + "\n   DELETE FROM temp_recluster_matrix WHERE jobID=" + sqlNum(jobID) + ";"
                + "\n END;$$;";
        query = "/*JQueue" + jobID + "*/" + query;
        return runSql();
    }

    public boolean getAllocatedClusterNodes(String projID, String analysis_key) throws SQLException {
        return false;
    }

    public boolean getUnallocatedNodes(String projID, String analysis_key) throws SQLException {
        return false;
    }

    public boolean getReallocatedClusterNodes(String projID, String analysis_key, String cluster_keys)
            throws SQLException {
        // The validated key list is used with NOT IN here and with IN in getReallocatingNodes, so
        // for one list the two methods return complementary sets of visible groups.
        cluster_keys = keyList(cluster_keys);
        query = "SELECT g.group_key,g.,g.w,CASE WHEN g.=1 THEN g.prev_group_key ELSE p.store_key END AS store_key"
                + "\n FROM store_clustered_group g"
                + "\n LEFT OUTER JOIN store_cluster_node p ON p.proj=g.proj AND g.group_key=p.cluster_key AND g.>1"
                + "\n WHERE g.proj=" + sqlNum(projID) + " AND analysis_key=" + sqlNum(analysis_key)
                + " AND g.display_flag=1"
                + "\n AND g.group_key NOT IN (" + cluster_keys + ")";
        return runSqlResult();
    }

    public boolean getReallocatingNodes(String projID, String analysis_key, String cluster_keys)
            throws SQLException {
        cluster_keys = keyList(cluster_keys);
        query = "SELECT CASE WHEN g.=1 THEN g.prev_group_key ELSE p.store_key END"
                + "\n FROM store_clustered_group g"
                + "\n LEFT OUTER JOIN store_cluster_node p ON p.proj=g.proj AND g.group_key=p.cluster_key AND g.>1"
                + "\n WHERE g.proj=" + sqlNum(projID) + " AND analysis_key=" + sqlNum(analysis_key)
                + " AND g.display_flag=1"
                + "\n AND g.group_key IN (" + cluster_keys + ")";
        return runSqlResult();
    }

    public boolean createReallocatedSKUMatrix(String projID, String analysis_key, String solution_key, String cluster_keys, String sku_type,
            int jobID, long[] count) throws SQLException {
        cluster_keys = keyList(cluster_keys);
        knownLongQuery=true;
        query = "do $$/*createReallocatedSKUMatrix*/\n DECLARE"
                + "\n   v_proj int:=" + sqlNum(projID)
                + ";\n   v_analysis_key int:=" + sqlNum(analysis_key)
                + ";\n   v_solution int:=" + sqlNum(solution_key)
                + ";\n   v_jobID int:=" + sqlNum(jobID)
                + ";"
                + "\n BEGIN"
                + "\n   TRUNCATE TABLE temp_unassigned_sku;"
                + "\n   INSERT INTO temp_unassigned_sku(proj,analysis_key,cluster_key,store_key)"
                + "\n   SELECT g.proj,v_analysis_key,CASE WHEN g.group_key IN (" + cluster_keys + ") THEN 0 ELSE 1 END"
                + "\n     ,CASE WHEN g.=1 THEN g.prev_group_key ELSE p.store_key END"
                + "\n   FROM store_clustered_group g"
                + "\n   LEFT OUTER JOIN store_cluster_node p ON p.proj=g.proj AND g.group_key=p.cluster_key AND g.>1"
                + "\n   WHERE g.proj=v_proj AND solution_key=v_solution"
                + "\n   AND g.display_flag=1;"
                + "\n   TRUNCATE TABLE temp_cluster_matrix;"
                + "\n   INSERT INTO temp_cluster_matrix(row_ind,jobID,p1,p2,distance)"
                + "\n   SELECT row_number() over (),v_jobID,p1,p2,distance"
                + "\n   FROM prod_matrix_" + namePart(projID) + " m"
                + "\n   INNER JOIN temp_unassigned_sku p1 On p1.store_key=m.p1"
                + "\n   INNER JOIN temp_unassigned_sku p2 On p2.store_key=m.p2"
                + "\n   WHERE m.proj=v_proj AND m.analysis_key=v_analysis_key AND p1.cluster_key+p2.cluster_key=1;"
                + "\n END;$$;";
        query = "/*JQueue" + jobID + "*/" + query;
        // The count is read only after the block succeeds. On either failure the method returns
        // false and leaves count untouched.
        if (!runSql()) {
            return false;
        }
        query = "SELECT count(*) FROM temp_cluster_matrix WHERE jobID=" + sqlNum(jobID);
        query = "/*JQueue" + jobID + "*/" + query;
        if (!runSqlResult()) {
            return false;
        }
        // The caller must pass an array of at least one element, and the row count is returned
        // through count[0].
        count[0] = Util.ntol(getReturnResult());
        return true;
    }

    public boolean uploadReallocateResult(String projID, String analysis_key, String cluster_keys, String user)
            throws SQLException {
        cluster_keys = keyList(cluster_keys);
        String store_cluster_node = "store_cluster_node_" + namePart(projID);
        query = "do $$/*uploadReallocateResult*/\n DECLARE"
                + "\n   v_proj int:=" + sqlNum(projID)
                + ";\n   v_analysis_key int:=" + sqlNum(analysis_key)
                + ";\n   v_solution_key int:=" + sqlNum(analysis_key)
                + ";\n   v_count int;"
                + "\n BEGIN"
                + (isDatabaseXL() ? (
                "\n   TRUNCATE TABLE temp_store_clustered_group_xl;"
                + "\n   INSERT INTO temp_store_cluster_node_xl"
                + "\n   SELECT * FROM " + store_cluster_node + " p"
                + "\n   WHERE p.proj=v_proj AND p.analysis_key=v_analysis_key AND p.cluster_key NOT IN (" + cluster_keys + ");"
                + "\n   INSERT INTO temp_store_cluster_node_xl(proj,analysis_key,cluster_key,store_key,prev_cluster,saved_cluster)"
                + "\n   SELECT p.proj,p.analysis_key,t.cluster_key AS new_cluster_key,t.store_key,p.cluster_key AS prev_cluster,1"
                + "\n   FROM temp_cluster_store_result t"
                + "\n   INNER JOIN " + store_cluster_node + " p"
                + "\n   ON p.proj=v_proj AND p.analysis_key=v_analysis_key AND p.cluster_key IN (" + cluster_keys + ")"
                + " AND p.store_key=t.store_key;"
                + "\n   DELETE FROM " + store_cluster_node + " WHERE proj=v_proj AND analysis_key=v_analysis_key;"
                + "\n   INSERT INTO " + store_cluster_node + " SELECT * FROM temp_store_cluster_node_xl;"
                + "\n   TRUNCATE TABLE temp_store_clustered_group_xl;"
                + "\n   INSERT INTO temp_store_clustered_group_xl(proj,group_key,solution_key,group_name,display_flag,,w,prev_group_key,created_date,created_by)"
                + "\n   SELECT g.proj,g.group_key,g.solution_key,g.group_name"
                + "\n     ,CASE WHEN g.group_key IN (" + cluster_keys + ") THEN 0 ELSE g.display_flag END"
                + "\n     ,t.,g.w,g.prev_group_key,g.created_date,g.created_by"
                + "\n   FROM store_clustered_group g"
                + "\n   INNER JOIN ("
                + "\n     SELECT cluster_key,count(*) AS "
                + "\n     FROM store_cluster_node"
                + "\n     WHERE proj=v_proj AND analysis_key=v_analysis_key"
                + "\n     GROUP BY cluster_key"
                + "\n   ) t"
                + "\n   ON g.group_key=t.cluster_key"
                + "\n   WHERE g.proj=v_proj AND g.analysis_key=v_analysis_key;"
                + "\n   DELETE FROM store_clustered_group WHERE proj=v_proj AND analysis_key=v_analysis_key;"
                + "\n   INSERT INTO store_clustered_group SELECT * FROM temp_store_clustered_group_xl;"
                + "\n   TRUNCATE TABLE temp_store_clustered_group_xl;"
                + "\n   TRUNCATE TABLE temp_store_cluster_node_xl;") : (
                "\n   UPDATE " + store_cluster_node + " p"
                + "\n   SET saved_cluster=1,cluster_key=t.new_cluster_key,prev_cluster=t.prev_cluster"
                + "\n   FROM ("
                + "\n     SELECT t.cluster_key AS new_cluster_key,t.store_key,p.cluster_key AS prev_cluster"
                + "\n     FROM temp_cluster_store_result t"
                + "\n     INNER JOIN " + store_cluster_node + " p"
                + "\n     ON p.proj=v_proj AND p.analysis_key=v_analysis_key AND p.cluster_key IN (" + cluster_keys + ")"
                + " AND p.store_key=t.store_key"
                + "\n   ) t"
                + "\n   WHERE p.proj=v_proj AND p.analysis_key=v_analysis_key AND p.cluster_key=t.prev_cluster AND p.store_key=t.store_key;"
                + "\n   UPDATE store_clustered_group"
                + "\n   SET display_flag=0"
                + "\n   WHERE proj=v_proj AND analysis_key=v_analysis_key AND group_key IN (" + cluster_keys + ");"
                + "\n   UPDATE store_clustered_group g SET num_node=t.num_node FROM ("
                + "\n     SELECT cluster_key,count(*) AS num_node"
                + "\n     FROM store_cluster_node"
                + "\n     WHERE proj=v_proj"
                + "\n        AND cluster_key IN (SELECT group_key FROM store_clustered_group WHERE proj=v_proj AND solution_key=v_solution_key AND display_flag=1)"
                + "\n     GROUP BY cluster_key"
                + "\n   ) t"
                + "\n   WHERE g.proj=v_proj AND solution_key=v_solution_key AND display_flag=1 AND g.group_key=t.cluster_key;")) +
                "\n   ANALYZE store_clustered_group;"
                + "\n   ANALYZE " + store_cluster_node + ";"
                + "\n   TRUNCATE TABLE temp_cluster_store_result;"
                + "\n END;$$;";
        query = "/*JQueue" + jobID + "*/" + query;
        return runSql();
    }
}
