/*
 * Builds and runs PostgreSQL statements for a store clustering workflow: it checks pgagent job and
 * process state, reads selected factors, writes cluster means, computes per-store segment
 * profiles, bulk-loads cluster assignments and registers cluster solutions in project_param. The
 * query methods set the inherited query string and then call runSql or runSqlResult, reporting
 * success as a boolean. Scalar results come back through one-element array arguments, while
 * getProfile leaves its rows in the inherited result set. updateClusters must fill
 * temp_store_cluster through DataWriter before its DO block reads the table and then truncates it.
 */
package SelnoBex;

import global.database.DBConnect;
import global.database.DataWriter;
import global.util.Util;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;

public class SelnoBexDBConn extends DBConnect {

  /**
   * Substitutes every "#proj_id#" placeholder in a table name template, e.g. "store_#proj_id#"
   * with "7" gives "store_7".
   */
  protected String getProjTable(String table,String project_id) {
    return table.replace("#proj_id#", project_id);
  }

  protected String getCustomerSegmentsTable (String project_id) {
    return "customer_segments_"+project_id;
  }

  /**
   * Formats each integer from start to end inclusive and joins the results, e.g.
   * (1,3,"mean_%s",",") gives "mean_1,mean_2,mean_3"; start greater than end gives an empty
   * string.
   */
  private String repeatStr(int start,int end,String format, String join) {
    String result="";
    String separator="";
    for (int i=start;i<=end;i++) {
      // The separator is empty on the first pass, so no leading join string is emitted.
      result+=separator+String.format(format, i+"");
      separator=join;
    }
    return result;
  }

  private String repeatStr(String[] list,String format, String join) {
    String result="";
    String separator="";
    for (String s:list) {
      result+=separator+String.format(format, s);
      separator=join;
    }
    return result;
  }

  /**
   * Passes each item as %1$s and its 1-based position as %2$d, so getProfile can name columns
   * profile_1, profile_2 and so on in list order.
   */
  private String repeatStr2(String[] list,String format, String join) {
    String result="";
    String separator="";
    int formatIndex=1;
    for (String s:list) {
      result+=separator+String.format(format, s,formatIndex);
      separator=join;
      formatIndex++;
    }
    return result;
  }

  /**
   * Check running/waiting jobs
   */
  public boolean checkRunningJob(String jobID, int[] count) throws SQLException {
    // Counts pgagent jobs other than the checker and "Trigger" jobs, plus RUNNING processes
    // started within the last day that belong to another job; a non-zero count in count[0] means
    // other work is active.
    query="SELECT count(*) FROM (\n SELECT 1\n FROM pgagent.pga_job\n"
        + " WHERE jobname!='SequentialJobChecker' /*AND jobenabled='t'*/\n"
        + " AND jobdesc NOT LIKE 'Trigger%'\n"
        + " UNION ALL\n SELECT 1\n FROM pgagent.zinprocess\n"
        + " WHERE process_status='RUNNING' AND start_time>now()-interval'1 day' AND job_id!="+sqlNum(jobID)+"\n )t";
    if (!runSqlResult())
      return false;

    count[0]=Util.ntoi(getReturnResult());
    return true;
  }

  public boolean checkProcessStatus(String UID, String[] status) throws SQLException {
    // min() returns NULL when the UID has no rows, so status[0] can be null on a successful call.
    query="SELECT min(process_status)\n FROM pgagent.zinprocess\n"
        + " WHERE process_uid="+sqlStr(UID);
    if (!runSqlResult()) {
      return false;
    }
    status[0]=(String)getReturnResult();

    return true;
  }

  public boolean getSlnSelectedFactors(String project_id, String profile_key, String[] selected_factors) throws SQLException {
    // COALESCE turns a missing parameter row into an empty string, so on success
    // selected_factors[0] is never null.
    query="SELECT COALESCE(max(char_val),'') FROM project_param\n"
        + " WHERE project_id="+sqlNum(project_id)
        + " AND param_type='FACTOR_SLN_PARAM' AND param_name='SELECT_FACTOR'"
        + "\n AND parent_key="+sqlNum(profile_key);
    if (!runSqlResult()) {
      return false;
    }

    selected_factors[0]=(String)getReturnResult();
    return true;
  }

  public boolean updateClusterMeans(String project_id, String factor_solution, String cluster_type, int num_factor, ArrayList<double[]> cluster) throws SQLException {
    // Builds one multi-row INSERT, with columns mean_1..mean_num_factor; each array in cluster
    // must hold at least num_factor values.
    query="INSERT INTO segment_cluster_mean(proj,analysis_key,cluster_type,total_cluster,cluster,"+repeatStr(1, num_factor, "mean_%s", ",")+") VALUES ";

    int k=cluster.size();
    String comma=" ";
    String common=sqlNum(project_id)+","+sqlNum(factor_solution)+","+sqlStr(cluster_type);

    double[] m;
    for (int i=0; i<k; i++) {
      // Each row carries the total cluster count k and a 1-based cluster number; e.g. two clusters
      // give rows (...,2,1,...) and (...,2,2,...), the second prefixed by a comma.
      query+="\n "+comma+"("+common+","+sqlNum(k)+","+sqlNum(i+1);
      m=cluster.get(i);
      for (int j=0; j<num_factor; j++) {
        query+=","+sqlNum(m[j]);
      }
      comma=",";
      query+=")";
    }
    return runSql();
  }

  public boolean getCustomerMeanZeroCluster
      (String project_id, String profile_key, String selected_factors, int sample_ind, ArrayList<double[]> cluster, int ind) throws SQLException {
    // Profile rows for this lookup are stored under the sample index offset by 10.
    sample_ind+=10;
    double[] m=cluster.get(ind);
    String sum="";
    String add="";
    String[] s=selected_factors.split("\\,");
    int num_factor=s.length;
    for (int j=0; j<num_factor; j++) {
      // Builds the squared distance from the current mean, factor by factor; factor order in
      // selected_factors must match the order of values in the mean array.
      sum+=add+"(factor_"+s[j]+" - "+sqlNum(m[j])+")^2";
      add="+";
    }
    query="SELECT "+repeatStr(s, "factor_%s", ",")
        + "\n FROM customer_normal_profile"
        + "\n WHERE proj="+sqlNum(project_id)+" AND analysis_key="+sqlNum(profile_key)
        + "\n   AND sample_ind="+sqlNum(sample_ind)
        + "\n ORDER BY "+sum+" DESC LIMIT 1;";

    if (!runSqlResult()) {
      return false;
    }

    if (resultSet.next()) {
      for (int j=0; j<num_factor; j++) {
        // Overwrites the cluster's mean array in place with the chosen row's factor values.
        m[j]=resultSet.getDouble(j+1);
      }
      cluster.set(ind, m);
      resultSet.close();
      return true;
    } else {
      resultSet.close();
      message="No results returned when getting customer mean for zero cluster";
      return false;
    }
  }

  public boolean clearClusterMeans
      (String project_id, String analysis, int minSegment, int maxSegment) throws SQLException {
    query="DELETE FROM segment_cluster_mean\n WHERE proj="+sqlNum(project_id)
        + " AND analysis_key="+sqlNum(analysis)
        + "\n   AND total_cluster BETWEEN "+sqlNum(minSegment)+" AND "+sqlNum(maxSegment);
    return runSql();
  }

  public boolean selectProfile(String project_id, String job_id, String analysis_key, String profile_key, String solution_name
      , String exc, String online, String incOnline, String stats) throws SQLException {
    String exc2=exc;
    // When online stores are given but not to be included, they join the exclusion list; e.g. exc
    // "12,15", online "30", incOnline "0" gives exc2 "12,15,30". THEME_EXC still records only exc.
    if (!(Util.strEmpty(online)) && incOnline.equals("0")) {
      if (!Util.strEmpty(exc2))
        exc2+=",";
      exc2+=online;
    }
    knownLongQuery=true;
    query="do  $$/*selectProfile*/\n"
        + " DECLARE\n"
        + "   v_jobID int:="+sqlNum(job_id)+";"
        + "\n   v_proj int:="+sqlNum(project_id)+";"
        + "\n   v_analysis_key int:="+sqlNum(analysis_key)+";"
        + "\n   v_profile_key int:="+sqlNum(profile_key)+";"
        + "\n   v_rowcount int;"
        + "\n BEGIN"
        + "\n   PERFORM logMsg('--Start selecting profile, proj:'||v_proj||' solution:'||v_profile_key,'selectProfile',v_jobID);"
        + "\n   INSERT INTO project_param(project_id,param_type,param_key,parent_key,param_name,created_date,created_by)"
        + "\n   VALUES(v_proj,'CLUSTER_THEME',v_analysis_key,v_profile_key,"+sqlStr(solution_name)+",now(),"+sqlStr(getUser())+");"
        + (Util.strEmpty(online) ? ""
        : "\n   INSERT INTO project_param(project_id,param_type,param_key,parent_key,char_val,num_val,created_date,created_by)" +
        "\n   VALUES(v_proj,'THEME_ONLINE',nextval('sub_proj_seq'),v_analysis_key,"+sqlStr(online)+","+sqlNum(incOnline)+",now(),"+sqlStr(getUser())+");")
        + "\n   INSERT INTO project_param(project_id,param_type,param_key,parent_key,char_val,created_date,created_by) VALUES"
        + "\n    (v_proj,'THEME_METHOD',nextval('sub_proj_seq'),v_analysis_key,'KMEAN',now(),"+sqlStr(getUser())+")"
        + (Util.strEmpty(exc) ? ""
        : "\n   ,(v_proj,'THEME_EXC',nextval('sub_proj_seq'),v_analysis_key,"+sqlStr(exc)+",now(),"+sqlStr(getUser())+")")
        + "\n   ,(v_proj,'THEME_STATS',nextval('sub_proj_seq'),v_analysis_key,"+sqlStr(stats)+",now(),"+sqlStr(getUser())+");"
        + "\n   UPDATE store_segment_summary_"+project_id+" SET include_flag=1"
        + "\n   WHERE profile_key=v_profile_key AND include_flag=0;"
        + (Util.strEmpty(exc2) ? ""
        : "\n   UPDATE store_segment_summary_"+project_id+" SET include_flag=0"
        + "\n   WHERE profile_key=v_profile_key AND store_key IN ("+sqlStrList(exc2)+");"
        + "\n   GET DIAGNOSTICS v_rowcount = ROW_COUNT;"
        + "\n   PERFORM logMsg('Removed excluded stores: '||"+sqlStr(exc2) +"||', rows '||v_rowcount,'selectProfile',v_jobID);")
        + "\n   PERFORM logMsg('--Finished selecting profile, proj:'||v_proj||' solution:'||v_profile_key,'selectProfile',v_jobID);"
        + "\n END;$$;";
    // Prefixes the block with a comment tag carrying the connection's jobID value.
    query="/*JQueue"+jobID+"*/"+query;
    return runSql();
  }

  public boolean getProfile(String project_id, String profile_key, String selectedSeg, String stats) throws SQLException {
    String[] s=selectedSeg.split("\\,");
    String[] segValues=new String[s.length];
    for (int i=0; i<s.length; i++) {
      segValues[i]=sqlStr(s[i]);
    }
    // stats is an SQL expression evaluated per row of store_segment_summary, not a bound value,
    // and only rows with include_flag=1 are used.
    query="WITH ttt AS (SELECT store_key,segment_cd, "+stats+" AS stats FROM store_segment_summary_"+project_id
        + " WHERE profile_key="+sqlNum(profile_key)+" AND include_flag=1)"
        + "\n SELECT to_number(store_key,'99999') AS store_ind,store_key"
        + "\n  ,"+repeatStr2(segValues, "COALESCE(sum(CASE WHEN segment_cd=%1$s THEN (seg_index-avg)/stddev END),0) AS profile_%2$d", "\n,")
        + "\n FROM ("
        + "\n   SELECT *,avg(seg_index) OVER (PARTITION BY segment_cd) AS avg,stddev_samp(seg_index) OVER (PARTITION BY segment_cd) AS stddev"
        + "\n   FROM ("
        + "\n     SELECT s.store_key,s.segment_cd,s.stats/t.store_total/(seg_total/grand_total) AS seg_index"
        + "\n     FROM ttt s"
        + "\n     INNER JOIN (SELECT store_key,sum(stats) AS store_total FROM ttt GROUP BY 1) t ON s.store_key=t.store_key"
        + "\n     INNER JOIN (SELECT segment_cd,sum(stats) AS seg_total FROM ttt GROUP BY 1) st ON s.segment_cd=st.segment_cd"
        + "\n     CROSS JOIN (SELECT sum(stats) AS grand_total FROM ttt) g"
        + "\n ) t) t"
        + "\n GROUP BY store_key"
        + "\n ORDER BY 1";
    return runSqlResult();
  }

  public boolean updateClusters
      (String project_id, String job_id, String path, String analysis, int minSegment, int maxSegment, HashMap<Integer,long[]> customer, HashMap<Integer,Object> customer_ids) throws SQLException {
    int recn=0;
    try {
      DataWriter dw=new DataWriter(this);
      dw.path=path;
      dw.openWriter(true);
      int n=maxSegment-minSegment+1;
      int extra_col=1;
      long[] seg;
      Object[] rec=new Object[n+1];
      // customer and customer_ids are read by keys 0..size-1, so both maps need consecutive
      // integer keys starting at 0.
      for (int j=0;j<customer.size();j++) {
        seg=customer.get(j);
        rec[0]=customer_ids.get(j);
        for (int i=1;i<n+1;i++) {
          // Copies assignments for the minSegment..maxSegment solutions; e.g. min 3, max 5 gives
          // rec[1..3] = seg[3], seg[4], seg[5], so each seg array needs more than maxSegment
          // entries.
          rec[i]=seg[i+minSegment-1];
        }
        dw.write(rec);
        recn++;
        // Flushes the writer every 1000 records.
        if (recn%1000==0)
          dw.flush();
      }
      dw.closeWriter();
      
      String col="store_key,"+repeatStr(minSegment, maxSegment, "seg_%s", ",");
      // A negative load result aborts before the DO block runs, leaving store_cluster untouched.
      if (dw.loadTable("temp_store_cluster", col, false)<0)
        return false;
    } catch (Exception e) {
      this.message="update Clusters error on "+recn+" : "+e.toString();
      System.out.println(this.message);
      e.printStackTrace();
      Util.logApp("updateClusters", "update Clusters error on "+recn+" : "+e.toString(), e.getStackTrace(), e);
      return false;
    }
    knownLongQuery=true;
    query="do  $$/*updateClusters*/\n"
        + " DECLARE\n"
        + "   v_jobID int:="+sqlNum(job_id)+";"
        + "\n   v_proj int:="+sqlNum(project_id)+";"
        + "\n   v_solution_key int:="+sqlNum(analysis)+";"
        + "\n   v_count int;"
        + "\n BEGIN"
        + "\n   PERFORM logMsg('--Start update Clusters, proj:'||v_proj||' solution:'||v_solution_key,'updateClusters',v_jobID);"
        + "\n   SELECT INTO v_count count(*) FROM (SELECT * FROM store_cluster WHERE proj=v_proj AND analysis_key=v_solution_key LIMIT 1) t;"
        + "\n   IF v_count>0 THEN"
        + (isDatabaseXL() ?
        "\n     ANALYZE temp_store_cluster;"
            + "\n     TRUNCATE TABLE temp_store_cluster_xl;"
            + "\n     INSERT INTO temp_store_cluster_xl(proj,analysis_key,store_key,"+repeatStr(1, 30, "seg_%s", ",")+")"
            + "\n     SELECT c.proj,c.analysis_key,c.store_key,"+repeatStr(1, 30, "c.seg_%s", ",").replace(repeatStr(minSegment, maxSegment, "c.seg_%s", ","), repeatStr(minSegment, maxSegment, "t.seg_%s", ","))
            + "\n     FROM store_cluster_"+project_id+" c"
            + "\n     LEFT OUTER JOIN temp_store_cluster t ON t.store_key=c.store_key"
            + "\n     WHERE c.proj=v_proj AND c.analysis_key=v_solution_key;"
            + "\n     GET DIAGNOSTICS v_count = ROW_COUNT;"
            + "\n     PERFORM logMsg('Inserted into temp_store_cluster_xl, rows '||v_count,'updateClusters',v_jobID);"
            + "\n     DELETE FROM store_cluster_"+project_id+" WHERE proj=v_proj AND analysis_key=v_solution_key;"
            + "\n     GET DIAGNOSTICS v_count = ROW_COUNT;"
            + "\n     PERFORM logMsg('Deleted from store_cluster_"+project_id+", rows '||v_count,'updateClusters',v_jobID);"
            + "\n     INSERT INTO store_cluster_"+project_id+" SELECT * FROM temp_store_cluster_xl;"
            + "\n     TRUNCATE TABLE temp_store_cluster_xl;" :
            "\n     UPDATE store_cluster_"+project_id+" SET "+repeatStr(minSegment, maxSegment, "seg_%s=NULL", ",")+"\n     WHERE proj=v_proj AND analysis_key=v_solution_key;"
                + "\n     UPDATE store_cluster c SET "+repeatStr(minSegment, maxSegment, "seg_%1$s=t.seg_%1$s", ",")
                + "\n     FROM temp_store_cluster t"
                + "\n     WHERE t.store_key=c.store_key AND c.proj=v_proj AND c.analysis_key=v_solution_key;")
        + "\n     INSERT INTO store_cluster_"+project_id+"(proj,analysis_key,store_key,"+repeatStr(minSegment, maxSegment, "seg_%s", ",")+")"
        + "\n     SELECT v_proj,v_solution_key,t.store_key,"+repeatStr(minSegment, maxSegment, "t.seg_%s", ",")
        + "\n     FROM temp_store_cluster t"
        + "\n     LEFT OUTER JOIN store_cluster c"
        + "\n     ON c.store_key=t.store_key AND c.proj=v_proj AND c.analysis_key=v_solution_key"
        + "\n     WHERE c.store_key IS NULL;"
        + "\n   ELSE"
        + "\n     INSERT INTO store_cluster_"+project_id+"(proj,analysis_key,store_key,"+repeatStr(minSegment, maxSegment, "seg_%s", ",")+")"
        + "\n     SELECT v_proj,v_solution_key,store_key,"+repeatStr(minSegment, maxSegment, "seg_%s", ",")+" FROM temp_store_cluster;"
        + "\n   END IF;"
        + "\n   TRUNCATE TABLE temp_store_cluster;"
        + "\n   PERFORM logMsg('--Finished update Clusters, proj:'||v_proj||' solution:'||v_solution_key,'updateClusters',v_jobID);"
        + "\n END;$$;";
    query="/*JQueue"+jobID+"*/"+query;
    return runSql();
  }

  public boolean createClusters(String project_id, String job_id, String analysis, int numFactor, int minSegment, int maxSegment) throws SQLException {
    query="do  $$/*createClusters*/\n"
        + " DECLARE\n"
        + "   v_jobID int:="+sqlNum(job_id)+";"
        + "\n   v_proj int:="+sqlNum(project_id)+";"
        + "\n   v_solution_key int:="+sqlNum(analysis)+";"
        + "\n   v_num_segment int:="+sqlNum(numFactor)+";"
        + "\n   v_seg_solution int;"
        + "\n BEGIN"
        + "\n   PERFORM logMsg('Creating clusters','createClusters',v_jobID);"
        + "\n   ANALYZE store_cluster_"+project_id+";"
        + "\n   FOR v_num_segment IN "+minSegment+".."+maxSegment+" LOOP"
        + "\n     SELECT INTO v_seg_solution nextval('sub_proj_seq');"
        + "\n     INSERT INTO project_param(project_id,param_type,param_key,parent_key,param_name,num_val,created_date,created_by)"
        + "\n     VALUES(v_proj,'STORE_CLUSTER',v_seg_solution,v_solution_key,v_num_segment||' Cluster Solution',v_num_segment,now(),"+sqlStr(getUser())+");"
        + "\n     INSERT INTO project_param(project_id,param_type,param_key,parent_key,param_name,char_val,num_val,created_date,created_by)"
        + "\n     WITH RECURSIVE t(n) AS ("
        + "\n       VALUES (1)"
        + "\n       UNION ALL"
        + "\n       SELECT n+1 FROM t WHERE n<v_num_segment"
        + "\n     )"
        + "\n     SELECT v_proj,'CLUSTER_NAME',nextval('sub_proj_seq'),v_seg_solution,'Cluster '||n,''||(n-1),n,now(),"+sqlStr(getUser())+" FROM t;"
        + "\n   END LOOP;"
        + "\n   PERFORM logMsg('--Finished creating clusters, proj:'||v_proj||' solution:'||v_solution_key||' num_segment:'||v_num_segment,'createClusters',v_jobID);"
        + "\n END;$$;";
    query="/*JQueue"+jobID+"*/"+query;
    return runSql();
  }

}
