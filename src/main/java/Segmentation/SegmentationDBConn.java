/*
 * Reads and writes customer segmentation data in a PostgreSQL database by building SQL strings and
 * running them through the inherited DBConnect helpers. Each method sets the shared inherited
 * query field and runs it. Readers hand results back through one-element arrays or caller-supplied
 * lists, and return false when the statement fails. A flow visible in the data is: seed profiles
 * and INIT cluster means are written and read per sub-sample, and getKmeansDistortion picks a
 * sub-sample. Clustered means are then read back, updateCustomerSegments stores each customer's
 * segment numbers, and runSegmentSummary aggregates them per segment. Column names built from
 * factor numbers pass through identifierPart, so a bad factor list raises IllegalArgumentException
 * before any SQL runs.
 */
package Segmentation;

import global.database.DBConnect;
import global.database.DataWriter;
import global.util.Util;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * The query, resultSet and message fields are shared across calls on one instance, so a later call
 * replaces the statement and result of an earlier one.
 */
public class SegmentationDBConn extends DBConnect {


  /**
   * Fills a table-name template by replacing every "#proj_id#" with the checked project id; for
   * example "customer_summary_#proj_id#" with "7" becomes "customer_summary_7".
   */
  protected String getProjTable(String table, String project_id) {
    return table.replace("#proj_id#", identifierPart(project_id));
  }

  /**
   * Builds the per-project segments table name, for example "customer_segments_7". The check in
   * identifierPart throws before the name is returned, so callers may reuse project_id unquoted
   * afterwards.
   */
  protected String getCustomerSegmentsTable(String project_id) {
    return "customer_segments_" + identifierPart(project_id);
  }

  /**
   * Guards text that is spliced into SQL as part of a column or table name. Every character must
   * be a letter or digit (Unicode, per Character.isLetterOrDigit), '_' or '$', so "12" passes and
   * "1;x" throws IllegalArgumentException. Null is returned unchanged without a check.
   */
  private String identifierPart(String s) {
    if (s != null) {
      for (int i = 0; i < s.length(); i++) {
        char c = s.charAt(i);
        if (!Character.isLetterOrDigit(c) && c != '_' && c != '$') {
          throw new IllegalArgumentException("Invalid identifier part: " + s);
        }
      }
    }
    return s;
  }

  /**
   * Joins one formatted item per integer from start to end inclusive; repeatStr(3, 5, "seg_%s",
   * ",") gives "seg_3,seg_4,seg_5". When start is greater than end the result is empty. The
   * separator is added only before the second and later items.
   */
  private String repeatStr(int start, int end, String format, String join) {
    String str = "";
    String j = "";
    for (int i = start; i <= end; i++) {
      str += j + String.format(format, "" + i);
      j = join;
    }
    return str;
  }

  /**
   * Joins one formatted item per list element after checking the element with identifierPart. With
   * "%1$s" the same element fills several slots, so "(c.mean_%1$s-f.mean_%1$s)^2" with "2" gives
   * "(c.mean_2-f.mean_2)^2".
   */
  private String repeatStr(String[] list, String format, String join) {
    String str = "";
    String j = "";
    for (String s : list) {
      str += j + String.format(format, identifierPart(s));
      j = join;
    }
    return str;
  }

  /**
   * Counts pgAgent jobs other than 'SequentialJobChecker' whose description does not start with
   * 'Trigger'. To that it adds zinprocess rows in RUNNING state started within the last day that
   * belong to a different job. The total goes into count[0]. On failure count is left unchanged.
   */
  public boolean checkRunningJob(String jobID, int[] count) throws SQLException {
    query = "SELECT count(*) FROM (\n" +
            " SELECT 1\n" +
            " FROM pgagent.pga_job\n" +
            " WHERE jobname!='SequentialJobChecker' /*AND jobenabled='t'*/\n" +
            " AND jobdesc NOT LIKE 'Trigger%'\n" +
            " UNION ALL\n" +
            " SELECT 1\n" +
            " FROM pgagent.zinprocess\n" +
            " WHERE process_status='RUNNING' AND start_time>now()-interval'1 day' AND job_id!=" + sqlNum(jobID) +
            "\n )t";
    if (!runSqlResult()) {
      return false;
    }
    count[0] = Util.ntoi(getReturnResult());
    return true;
  }

  /**
   * With several rows for the UID, min picks the alphabetically smallest status. With no matching
   * row the aggregate still returns one row whose value is NULL.
   */
  public boolean checkProcessStatus(String UID, String[] status) throws SQLException {
    query = "SELECT min(process_status)\n" +
            " FROM pgagent.zinprocess\n" +
            " WHERE process_uid=" + sqlStr(UID);
    if (!runSqlResult()) {
      return false;
    }
    status[0] = (String) getReturnResult();
    return true;
  }

  /**
   * COALESCE makes the result an empty string rather than NULL when no
   * FACTOR_SLN_PARAM/SELECT_FACTOR row exists for the profile. max picks one value if several rows
   * match.
   */
  public boolean getSlnSelectedFactors(String project_id, String profile_key, String[] selected_factors) throws SQLException {
    query = "SELECT COALESCE(max(char_val),'') FROM project_param\n" +
    " WHERE project_id=" + sqlNum(project_id) + " AND param_type='FACTOR_SLN_PARAM' AND param_name='SELECT_FACTOR'" +
    "\n AND parent_key=" + sqlNum(profile_key);
    if (!runSqlResult()) {
      return false;
    }
    selected_factors[0] = (String) getReturnResult();
    return true;
  }

  /**
   * Appends one row per customer, ordered by cust_sys_key, to profile, with one value per listed
   * factor in list order. The per-factor means are appended to mean. Neither list is cleared
   * first, so callers pass empty lists.
   */
  public boolean getSeedCustomerProfile(String project_id, String profile_key, String selected_factors
          , int sample_ind, ArrayList<double[]> profile, ArrayList<Double> mean) throws SQLException  {
    // Stored sample indexes are offset by 10 from the caller's value, so sample_ind 1 reads rows
    // with sample_ind 11.
    sample_ind += 10;
    // The factor list is comma-separated; "1,3,4" selects factor_1, factor_3, factor_4, and
    // num_factor is 3.
    String[] s = selected_factors.split("\\,");
    int num_factor = s.length;
    query = "SELECT " + repeatStr(s, "factor_%s", ",") +
            "\n FROM customer_normal_profile" +
            "\n WHERE proj=" + sqlNum(project_id) + " AND analysis_key=" + sqlNum(profile_key) +
            "\n   AND sample_ind=" + sqlNum(sample_ind) +
            " ORDER BY cust_sys_key";

    if (!runSqlResult()) {
      return false;
    }
    double m[] = new double[num_factor];
    double d;
    while (resultSet.next()) {
      double p[] = new double[num_factor];
      for (int j = 0; j < num_factor; j++) {
        // getDouble returns 0 for a SQL NULL, so a missing factor value counts as 0 in both the
        // profile and the mean.
        d = resultSet.getDouble(j+1);
        p[j] = d;
        m[j] += d;
      }
      profile.add(p);
    }
    int size = profile.size();
    // Means are added only when at least one row came back, which avoids dividing by zero. Two
    // rows [1,2] and [3,4] give mean [2,3].
    if (size > 0) {
      for (int j = 0; j < num_factor; j++) {
        mean.add(m[j] / size);
      }
    }
    resultSet.close();
    return true;
  }

  /**
   * Inserts all k means in one multi-row statement, numbering clusters 1 to k and storing k as
   * total_cluster. The VALUES list is built only from clusterMeans, so callers pass at least one
   * mean. Each array needs at least as many entries as there are selected factors.
   */
  public boolean updateClusterMeans(String project_id, String factor_solution, String cluster_type, String selected_factors, int sample_ind, ArrayList<double[]> clusterMeans) throws SQLException {
    String[] s = selected_factors.split("\\,");
    int num_factor = s.length;
    query = "INSERT INTO segment_cluster_mean(proj,analysis_key,cluster_type,sub_sample,total_cluster,cluster," + repeatStr(s, "mean_%s", ",") + ") VALUES ";
    int k = clusterMeans.size();
    // The first tuple is prefixed by a space and later ones by a comma, so there is no leading
    // comma after VALUES.
    String comma = " ";
    String common = sqlNum(project_id) + "," + sqlNum(factor_solution) + "," + sqlStr(cluster_type);
    double m[];
    for (int i = 0; i < k; i++) {
      query += "\n " + comma + "(" + common + "," + sqlNum(sample_ind)
              + "," + sqlNum(k) + "," + sqlNum(i + 1);
      m = clusterMeans.get(i);
      for (int j = 0; j < num_factor; j++) {
        query += "," + sqlNum(m[j]);
      }
      comma = ",";
      query += ")";
    }
    return runSql();
  }

  /**
   * Reads every sub-sample's INIT means for one cluster count as one flat list ordered by
   * sub_sample, then cluster. With total_cluster 3 and two sub-samples, entries 0 to 2 belong to
   * the first sub-sample and 3 to 5 to the second.
   */
  public boolean getSegmentInitMean(String project_id, String factor_solution, String selected_factors, int total_cluster, ArrayList<double[]> profile)
          throws SQLException  {
    String[] s = selected_factors.split("\\,");
    int num_factor = s.length;
    query = "SELECT " + repeatStr(s, "mean_%s", ",") +
          "\n FROM segment_cluster_mean" +
          "\n WHERE proj=" + sqlNum(project_id) + " AND analysis_key=" + sqlNum(factor_solution) + " AND cluster_type='INIT'" +
          "\n AND total_cluster=" + sqlNum(total_cluster) +
          "\n ORDER BY sub_sample,cluster";
    if (!runSqlResult()) {
      return false;
    }
    while (resultSet.next()) {
      double p[] = new double[num_factor];
      for (int j = 0; j < num_factor; j++) {
        p[j] = resultSet.getDouble(j+1);
      }
      profile.add(p);
    }
    resultSet.close();
    return true;
  }

  /**
   * Replaces the mean at index ind with the profile of the customer farthest from it. The ORDER BY
   * sorts by squared Euclidean distance over the selected factors, descending, and LIMIT 1 keeps
   * the top row. The array is changed in place, so any other reference to it sees the new values
   * too.
   */
  public boolean getCustomerMeanZeroCluster(String project_id, String profile_key, String selected_factors
          , int sample_ind, ArrayList<double[]> clusterMeans, int ind) throws SQLException {
    // Same +10 offset as getSeedCustomerProfile, so both read the same stored sample for a given
    // caller value.
    sample_ind += 10;
    double m[] = clusterMeans.get(ind);
    String sum = "";
    String add = "";
    String s[] = selected_factors.split("\\,");
    int num_factor = s.length;
    for (int j = 0; j < num_factor; j++) {
      // Builds the distance expression; for factors "1,2" and mean [0.5, -1] it reads (factor_1 -
      // 0.5)^2+(factor_2 - -1)^2, with the numbers formatted by sqlNum.
      sum += add + "(factor_" + identifierPart(s[j]) + " - " + sqlNum(m[j]) + ")^2";
      add = "+";
    }

    query = "SELECT " + repeatStr(s, "factor_%s", ",") +
      "\n FROM customer_normal_profile" +
      "\n WHERE proj=" + sqlNum(project_id) + " AND analysis_key=" + sqlNum(profile_key) +
      "\n   AND sample_ind=" + sqlNum(sample_ind) +
      "\n ORDER BY " + sum + " DESC LIMIT 1;";
    if (!runSqlResult()) {
      return false;
    }
    if (resultSet.next()) {
      for (int j = 0; j < num_factor; j++) {
        m[j] = resultSet.getDouble(j+1);
      }
      clusterMeans.set(ind, m);
      resultSet.close();
    } else {
      resultSet.close();
      message = "No results returned when getting customer mean for zero cluster";
      return false;
    }

    return true;
  }

  /**
   * Deletes cluster means of every cluster_type whose total_cluster lies in the inclusive range,
   * for example 2 to 5 removes the rows for 2, 3, 4 and 5.
   */
  public boolean clearClusterMeans(String project_id, String analysis, int minSegment, int maxSegment)
    throws SQLException {
    query = "DELETE FROM segment_cluster_mean\n" +
            " WHERE proj=" + sqlNum(project_id) + " AND analysis_key=" + sqlNum(analysis) +
            "\n   AND total_cluster BETWEEN " + sqlNum(minSegment) + " AND " + sqlNum(maxSegment);
    return runSql();
  }

  /**
   * count[0] receives the number of sample indexes above 1 that hold at least 100 customers for
   * this profile.
   */
  public boolean getProfileNumSample(String project_id, String profile_key, int[] count) throws SQLException {
    query = "SELECT count(*) FROM (\n" +
      "   SELECT sample_ind,count(*)\n" +
      "   FROM customer_normal_profile\n" +
      "   WHERE proj=" + sqlNum(project_id) + " AND analysis_key=" + sqlNum(profile_key) + " AND sample_ind>1" +
      "\n   GROUP BY sample_ind HAVING count(*)>=100" +
      "\n )t";
    if (!runSqlResult()) {
      return false;
    }
    count[0] = Util.ntoi(getReturnResult());
    return true;
  }

  /**
   * A long is used for the count of customers with positive cust_ind and sample_ind.
   */
  public boolean getSampleCustomerSize(String project_id, String factor_solution, long[] count) throws SQLException {
    query = "SELECT count(*)\n" +
      " FROM customer_normal_profile\n" +
      " WHERE cust_ind>0 AND sample_ind>0 AND proj=" + sqlNum(project_id) + " AND analysis_key=" + sqlNum(factor_solution);
    if (!runSqlResult()) {
      return false;
    }
    count[0] = Util.ntol(getReturnResult());
    return true;
  }

  /**
   * Leaves the rows in the inherited result set for the caller to iterate. The columns are
   * cust_ind, cust_sys_key, then the factors in list order. With size above 0 it returns one page
   * of cust_ind values greater than startCustInd, ordered by cust_ind. The caller passes the last
   * cust_ind seen to get the next page. With size 0 or less all rows come back in no set order.
   */
  public boolean getSampleCustomerProfile(String project_id, String factor_solution, String[] s, int max_segment, long startCustInd, long size) throws SQLException {
    query = "SELECT cust_ind,cust_sys_key," + repeatStr(s, "factor_%s", ",") +
    "\n FROM customer_normal_profile" +
    "\n WHERE cust_ind>0 AND sample_ind>0 AND proj=" + sqlNum(project_id) + " AND analysis_key=" + sqlNum(factor_solution) +
      (size > 0 ? "\n AND cust_ind>" + sqlNum(startCustInd) + " ORDER BY 1 LIMIT " + size : "");

    return runSqlResult();
  }

  /**
   * Scores each sub-sample's INIT means for one cluster count and stores the chosen sub_sample in
   * optSeed[0]; sub_sample is the first column of the single row kept.
   */
  public boolean getKmeansDistortion(String project_id, String factor_solution, String selected_factors,
                                     int total_cluster, int[] optSeed) throws SQLException  {
    String[] s = selected_factors.split("\\,");
    // Innermost level: every INIT row c is paired with every INIT row f of the same cluster count.
    // The recursive sequence l pairs each f with each n from f.cluster up to total_cluster, and
    // sumsq totals the squared factor differences. Outer levels take the minimum over c per
    // sub_sample and n, then sum over n per sub_sample. row_number keeps the sub_sample with the
    // smallest sum.
    query = "SELECT sub_sample,total_cluster,sumsq FROM (\n" +
            " SELECT t.*,row_number() OVER (PARTITION BY total_cluster ORDER BY sumsq) row_ind\n" +
            " FROM (\n" +
            "   SELECT sub_sample,total_cluster,sum(sumsq) sumsq\n" +
            "   FROM (\n" +
            "     SELECT sub_sample,total_cluster,cluster,min(sumsq) sumsq\n" +
            "     FROM (\n" +
            "       SELECT f.total_cluster,f.sub_sample,l.n AS cluster--,c.sub_sample AS c_sub_sample,c.cluster AS c_cluster\n" +
            "         ,sum(" + repeatStr(s, "(c.mean_%1$s-f.mean_%1$s)^2", "+") + ") AS sumsq" +
            "\n       FROM (SELECT * FROM segment_cluster_mean " +
            "\n         WHERE cluster_type='INIT' AND proj=" + sqlNum(project_id) + " AND total_cluster=" + sqlNum(total_cluster) + " AND analysis_key=" + sqlNum(factor_solution) + ") c" +
            "\n       INNER JOIN (SELECT * FROM segment_cluster_mean " +
            "\n         WHERE cluster_type='INIT' AND proj=" + sqlNum(project_id) + " AND total_cluster=" + sqlNum(total_cluster) + " AND analysis_key=" + sqlNum(factor_solution) + ") f" +
            "\n       ON c.total_cluster=f.total_cluster" +
            "\n       INNER JOIN (" +
            "\n         WITH RECURSIVE t(n) AS (" +
            "\n         VALUES (1)" +
            "\n           UNION ALL" +
            "\n           SELECT n+1 FROM t WHERE n<" + sqlNum(total_cluster) + "\n         )" +
            "\n         SELECT n FROM t" +
            "\n       ) l ON l.n>=f.cluster AND l.n<=f.total_cluster" +
            "\n       GROUP BY f.total_cluster,f.sub_sample,l.n,c.sub_sample,c.cluster" +
            "\n     ) t" +
            "\n     GROUP BY total_cluster,sub_sample,cluster" +
            "\n   ) t" +
            "\n   GROUP BY total_cluster,sub_sample" +
            "\n ) t" +
            "\n ) t" +
            "\n WHERE row_ind=1" +
            "\n ORDER BY row_ind,total_cluster";
    if (!runSqlResult()) {
      return false;
    }
    optSeed[0] = Util.ntoi(getReturnResult());
    return true;
  }

  /**
   * Reads the CLUSTERED means for one cluster count and sub-sample ordered by cluster, so list
   * index i holds cluster i + 1.
   */
  public boolean getSegmentClusteredMean(String project_id, String factor_solution, String selected_factors, int total_cluster, int sub_sample, ArrayList<double[]> profile)
       throws SQLException  {
    String[] s = selected_factors.split("\\,");
    int num_factor = s.length;
    query = "SELECT " + repeatStr(s, "mean_%s", ",") +
         "\n FROM segment_cluster_mean" +
         "\n WHERE proj=" + sqlNum(project_id) + " AND analysis_key=" + sqlNum(factor_solution) + " AND cluster_type='CLUSTERED'" +
         "\n AND total_cluster=" + sqlNum(total_cluster) + " AND sub_sample=" + sqlNum(sub_sample) +
         "\n ORDER BY cluster";
    if (!runSqlResult()) {
      return false;
    }
    while (resultSet.next()) {
      double p[] = new double[num_factor];
      for (int j = 0; j < num_factor; j++) {
        p[j] = resultSet.getDouble(j + 1);
      }
      profile.add(p);
    }
    resultSet.close();
    return true;
  }

  /**
   * Two steps in order: write every customer's segment numbers to a file and bulk-load it into
   * temp_customer_segments, then run one DO block that merges the temp rows into the customer
   * segments table. If the file step fails, the merge step is never reached.
   */
  public boolean updateCustomerSegments(String project_id, String job_id, String path, String analysis, int minSegment, int maxSegment, HashMap<Integer,long[]> customer, HashMap<Integer,Object> customer_ids)
    throws SQLException  {
    int recn = 0;
    DataWriter dw = null;
    try {
      dw = new DataWriter(this);
      dw.path = path;
      dw.openWriter(true);
      // One column per segment count; minSegment 3 and maxSegment 5 give n = 3 columns plus
      // cust_sys_key.
      int n = maxSegment - minSegment + 1;
      int extra_col = 1;
      Object[] rec = new Object[n + 1];
      long[] seg;
      // Keys of customer and customer_ids are read as 0 to size-1, so both maps are expected to be
      // keyed by consecutive integers from 0.
      for (int j = 0; j < customer.size(); j++) {
        seg = customer.get(j);
        rec[0] = customer_ids.get(j);
        for (int i = 1; i < n + extra_col; i++) {
          // seg is indexed by segment count; with minSegment 3, rec[1] to rec[3] take seg[3] to
          // seg[5], so seg needs at least maxSegment + 1 entries.
          rec[i] = seg[i+minSegment-1];
        }
        dw.write(rec);
        recn++;
        // Flushes the writer after every 1000 records.
        if (recn % 1000 == 0) dw.flush();
      }
      dw.closeWriter();
      String col = "cust_sys_key," + repeatStr(minSegment, maxSegment, "seg_%s", ",");
      // A negative result from loadTable means the load failed; the merge is skipped and false is
      // returned.
      if (dw.loadTable("temp_customer_segments", col, false) < 0) return false;
    } catch (Exception e) {
       if (dw != null) dw.closeWriter();
       message = "update Customer Segments error on " + recn + " : " + e.toString();
       System.out.println(message);
       e.printStackTrace();
       Util.logApp("updateCustomerSegments", "update Customer Segments error on " + recn + " : " + e.toString(), e.getStackTrace(), e);
       return false;
    }

    // Calling getCustomerSegmentsTable first checks project_id with identifierPart, which is what
    // lets the XL branch below splice project_id directly into table names.
    String customer_segments = getCustomerSegmentsTable(project_id);

    knownLongQuery = true;
    // If rows already exist for this project and solution, the seg_min to seg_max columns are
    // refreshed, then customers not yet present are inserted. Otherwise every temp row is
    // inserted. The temp table is truncated at the end either way.
    query = "do  $$/*updateCustomerSegments*/\n" +
            " DECLARE\n" +
            "   v_jobID int:=" + sqlNum(job_id) + ";" +
            "\n   v_proj int:=" + sqlNum(project_id) + ";" +
            "\n   v_solution_key int:=" + sqlNum(analysis) + ";" +
            "\n   v_count int;" +
            "\n BEGIN" +
            "\n   PERFORM logMsg('--Start update Customer Segments, proj:'||v_proj||' solution:'||v_solution_key,'updateCustomerSegments',v_jobID);" +

            "\n   SELECT INTO v_count count(*) FROM (SELECT * FROM customer_segments WHERE proj=v_proj AND analysis_key=v_solution_key LIMIT 1) t;" +
            "\n   IF v_count>0 THEN" +
            (isDatabaseXL() ?
            "\n     ANALYZE temp_customer_segments;" +
            "\n     TRUNCATE TABLE temp_customer_segments_xl;" +
            "\n     INSERT INTO temp_customer_segments_xl(proj,analysis_key,cust_sys_key," + repeatStr(1, 30, "seg_%s", ",") + ")" +
            "\n     SELECT c.proj,c.analysis_key,c.cust_sys_key," + repeatStr(1, 30, "c.seg_%s ", ",").replace(
              repeatStr(minSegment, maxSegment, "c.seg_%s ", ","), repeatStr(minSegment, maxSegment,"t.seg_%s ", ",")) +
            "\n     FROM customer_segments_" + project_id + " c" +
            "\n     LEFT OUTER JOIN temp_customer_segments t ON t.cust_sys_key=c.cust_sys_key" +
            "\n     WHERE c.proj=v_proj AND c.analysis_key=v_solution_key;" +
            "\n     GET DIAGNOSTICS v_count = ROW_COUNT;" +
            "\n     PERFORM logMsg('Inserted into temp_customer_segments_xl, rows '||v_count,'updateCustomerSegments',v_jobID);" +
            "\n     DELETE FROM customer_segments_" + project_id + " WHERE proj=v_proj AND analysis_key=v_solution_key;" +
            "\n     GET DIAGNOSTICS v_count = ROW_COUNT;" +
            "\n     PERFORM logMsg('Deleted from customer_segments_" + project_id + ", rows '||v_count,'updateCustomerSegments',v_jobID);" +
            "\n     INSERT INTO customer_segments_" + project_id + " SELECT * FROM temp_customer_segments_xl;" +
            "\n     ANALYZE customer_segments_" + project_id + ";" +
            "\n     TRUNCATE TABLE temp_customer_segments_xl;" :
            "\n     UPDATE customer_segments SET " + repeatStr(minSegment, maxSegment, "seg_%s=NULL", ",") +
            "\n     WHERE proj=v_proj AND analysis_key=v_solution_key;" +
            "\n     UPDATE customer_segments c SET " + repeatStr(minSegment, maxSegment, "seg_%1$s=t.seg_%1$s", ",") +
            "\n     FROM temp_customer_segments t" +
            "\n     WHERE t.cust_sys_key=c.cust_sys_key AND c.proj=v_proj AND c.analysis_key=v_solution_key;") +
            "\n     INSERT INTO " + customer_segments + "(proj,analysis_key,cust_sys_key," + repeatStr(minSegment, maxSegment, "seg_%s", ",") + ")" +
            "\n     SELECT v_proj,v_solution_key,t.cust_sys_key," + repeatStr(minSegment, maxSegment, "t.seg_%s", ",") +
            "\n     FROM temp_customer_segments t" +
            "\n     LEFT OUTER JOIN customer_segments c" +
            "\n     ON c.cust_sys_key=t.cust_sys_key AND c.proj=v_proj AND c.analysis_key=v_solution_key" +
            "\n     WHERE c.cust_sys_key IS NULL;" +

            "\n   ELSE" +
            "\n     INSERT INTO " + customer_segments + "(proj,analysis_key,cust_sys_key," + repeatStr(minSegment, maxSegment, "seg_%s", ",") + ")" +
            "\n     SELECT v_proj,v_solution_key,cust_sys_key," + repeatStr(minSegment, maxSegment, "seg_%s", ",") + " FROM temp_customer_segments;" +

            "\n   END IF;" +
            "\n   TRUNCATE TABLE temp_customer_segments;" +

            "\n   PERFORM logMsg('--Finished update Customer Segments, proj:'||v_proj||' solution:'||v_solution_key,'updateCustomerSegments',v_jobID);" +
            "\n END;$$;";
    // Prefixes a JQueue tag built from the inherited jobID field, not from the job_id parameter.
    query = "/*JQueue" + jobID + "*/" + query;
    return runSql();

  }

  /**
   * One DO block removes old summaries for this segmentation. It then creates or looks up the
   * SEGMENTATION parameter and rebuilds temp_customer_org_profile when needed. It writes one
   * customer_segment_summary row per segment taken from column seg_<num_segment>, and records
   * ASSIGNED_CUST as the total customer count.
   */
  public boolean runSegmentSummary(String project_id, String job_id, String analysis, String selected_factors
          , int num_segment, boolean create_segment)
    throws SQLException  {
    String[] s = selected_factors.split("\\,");
    // Only the check matters here: it throws before any SQL is built if project_id could not be
    // part of a table name. project_id is later concatenated directly into
    // customer_segments_<project_id> and similar names.
    identifierPart(project_id);
    knownLongQuery = true;
    query  = "do  $$/*runSegmentSummary*/\n" +
            " DECLARE\n" +
            "   v_jobID int:=" + sqlNum(job_id) + ";" +
            "\n   v_count int;" +
            "\n   v_proj int:=" + sqlNum(project_id) + ";" +
            "\n   v_num_segment int:=" + sqlNum(num_segment) + ";" +
            "\n   v_solution_key int:=" + sqlNum(analysis) + ";" +
            "\n   v_seg_solution int;" +
            "\n   v_profile_key int;" +
            "\n   v_corr_solution int;" +
            "\n   v_rowcount int;" +
            "\n BEGIN" +
            "\n   PERFORM logMsg('--Start running Segment Summary, proj:'||v_proj||' solution:'||v_solution_key||' num_segment:'||v_num_segment,'runSegmentSummary',v_jobID);" +
            (isDatabaseXL() ?
            "\n  TRUNCATE TABLE temp_customer_segment_summary_xl;" +
            "\n   INSERT INTO temp_customer_segment_summary_xl" +
            "\n   SELECT * FROM customer_segment_summary" +
            "\n   WHERE proj=v_proj AND analysis_key NOT IN (SELECT param_key FROM project_param " +
            "\n       WHERE project_id=v_proj AND param_type='SEGMENTATION' AND parent_key=v_solution_key AND num_val=v_num_segment);" +
            "\n   DELETE FROM customer_segment_summary WHERE proj=v_proj;" +
            "\n   INSERT INTO customer_segment_summary SELECT * FROM temp_customer_segment_summary_xl;" +
            "\n   TRUNCATE TABLE temp_customer_segment_summary_xl;" :
            "\n   DELETE FROM customer_segment_summary" +
            "\n   WHERE proj=v_proj AND analysis_key IN (SELECT param_key FROM project_param " +
            "\n       WHERE project_id=v_proj AND param_type='SEGMENTATION' AND parent_key=v_solution_key AND num_val=v_num_segment);");

    // When creating, the old SEGMENTATION row and its child rows are removed, a new key is drawn
    // from sub_proj_seq and num_segment SEGMENT_NAME rows are added. For 3 segments these are "Seg
    // 1" to "Seg 3", with char_val "0" to "2" and num_val 1 to 3.
    if (create_segment) {
      query += "\n   PERFORM logMsg('Creating segments','runSegmentSummary',v_jobID);" +
              (isDatabaseXL() ?
              "\n  TRUNCATE TABLE temp_project_param_xl;" +
              "\n   INSERT INTO temp_project_param_xl" +
              "\n   SELECT * FROM project_param" +
              "\n   WHERE project_id=v_proj AND param_type IN ('SEGMENT_NAME','SEG_PARAM') AND parent_key NOT IN (SELECT param_key FROM project_param " +
              "\n       WHERE project_id=v_proj AND param_type='SEGMENTATION' AND parent_key=v_solution_key AND num_val=v_num_segment);" +
              "\n   DELETE FROM project_param" +
              "\n   WHERE project_id=v_proj AND param_type IN ('SEGMENT_NAME','SEG_PARAM');" +
              "\n   INSERT INTO project_param SELECT * FROM temp_project_param_xl;" +
              "\n   TRUNCATE TABLE temp_project_param_xl;" :
              "\n   DELETE FROM project_param " +
              "\n   WHERE project_id=v_proj AND param_type IN ('SEGMENT_NAME','SEG_PARAM') AND parent_key IN (SELECT param_key FROM project_param " +
              "\n       WHERE project_id=v_proj AND param_type='SEGMENTATION' AND parent_key=v_solution_key AND num_val=v_num_segment);") +

              "\n   DELETE FROM project_param " +
              "\n   WHERE project_id=v_proj AND param_type='SEGMENTATION' AND parent_key=v_solution_key AND num_val=v_num_segment;" +
              "\n   SELECT INTO v_seg_solution nextval('sub_proj_seq');" +
              "\n   INSERT INTO project_param(project_id,param_type,param_key,parent_key,param_name,num_val,created_date,created_by)" +
              "\n   VALUES(v_proj,'SEGMENTATION',v_seg_solution,v_solution_key,NULL,v_num_segment,now()," + sqlStr(getUser()) + ");" +

              "\n   INSERT INTO project_param(project_id,param_type,param_key,parent_key,param_name,char_val,num_val,created_date,created_by)" +
              "\n   WITH RECURSIVE t(n) AS (" +
              "\n     VALUES (1)" +
              "\n     UNION ALL" +
              "\n     SELECT n+1 FROM t WHERE n<v_num_segment" +
              "\n   )" +
              "\n   SELECT v_proj,'SEGMENT_NAME',nextval('sub_proj_seq'),v_seg_solution,'Seg '||n,''||(n-1),n,now()," + sqlStr(getUser()) + " FROM t;";
    } else {
      // Without creation, the existing SEGMENTATION key for this solution and segment count is
      // reused.
      query += "\n   SELECT INTO v_seg_solution param_key FROM project_param " +
              "\n    WHERE project_id=v_proj AND param_type='SEGMENTATION' AND parent_key=v_solution_key AND num_val=v_num_segment;";
    }

    // Walks two levels up the parameter tree: the solution's parent becomes the profile key, and
    // the profile's parent becomes the solution used to look up customer_cluster_summary.
    query +=  "\n   SELECT INTO v_profile_key parent_key FROM project_param where param_key=v_solution_key;" +
            "\n   SELECT INTO v_corr_solution parent_key FROM project_param where param_key=v_profile_key;" +
            "\n   TRUNCATE temp_customer_cluster_summary;" +
            "\n   SELECT INTO v_count count(*) FROM (SELECT * FROM temp_customer_org_profile WHERE proj=v_proj AND analysis_key=v_solution_key LIMIT 1) t;" +

            "\n   IF v_count< 1 THEN" +
            "\n     PERFORM logMsg('Reloading temp_customer_org_profile','runSegmentSummary',v_jobID);" +
            "\n     TRUNCATE TABLE temp_customer_org_profile;" +
            "\n     INSERT INTO temp_customer_org_profile(proj,analysis_key,cust_sys_key," + repeatStr(s, "factor_%s", ",") + ")" +
            "\n     SELECT v_proj,v_solution_key,c.cust_sys_key," + repeatStr(s, "sum(c.spend*f.factor_%s)", ",") +
            "\n     FROM cluster_factor f" +
            "\n     INNER JOIN customer_cluster_summary c" +
            "\n     ON f.group_key=c.cluster_key AND c.proj=v_proj AND c.analysis_key=v_corr_solution" +
            "\n     WHERE f.proj=v_proj AND f.analysis_key=v_profile_key" +
            "\n     GROUP BY c.cust_sys_key;" +
            "\n     GET DIAGNOSTICS v_rowcount = ROW_COUNT;" +
            "\n     PERFORM logMsg('Reloaded temp_customer_org_profile, rows '||v_rowcount,'runSegmentSummary',v_jobID);" +
            "\n   END IF;" +

            "\n   ANALYZE temp_customer_org_profile;" +

            "\n   PERFORM logMsg('Running customer_segment_summary','runSegmentSummary',v_jobID);" +
            (isDatabaseXL() ?
            "\n  TRUNCATE TABLE temp_customer_segment_summary_xl;" +
            "\n   INSERT INTO temp_customer_segment_summary_xl(proj,analysis_key,num_segment,factor_sum,segment_ind,customer_count," + repeatStr(s, "factor_%s", ",") + ")" +
            "\n   SELECT v_proj,v_seg_solution,v_num_segment," + repeatStr(s, "f%s", "+") + ",t.*" +
            "\n   FROM (" +
            "\n     SELECT s.seg_" + num_segment + " AS segment_ind,count(*) AS customer_count," + repeatStr(s, "sum(factor_%1$s) AS f%1$s", ",") +
            "\n     FROM customer_segments_" + project_id + " s" +
            "\n     INNER JOIN temp_customer_org_profile p" +
            "\n     ON s.cust_sys_key=p.cust_sys_key" +
            "\n     WHERE s.proj=v_proj AND s.analysis_key=v_solution_key AND s.seg_" + num_segment + " IS NOT NULL" +
            "\n     GROUP BY s.seg_" + num_segment + "\n   ) t;" +
            "\n   GET DIAGNOSTICS v_rowcount = ROW_COUNT;" +
            "\n   PERFORM logMsg('Inserted into temp_customer_segment_summary_xl, rows '||v_rowcount,'runSegmentSummary',v_jobID);" +

            "\n   ANALYZE customer_summary_" + project_id + ";" +
            "\n   INSERT INTO temp_customer_segment_summary_xl(proj,analysis_key,num_segment,segment_ind,spend,quantity,num_tran,avg_dept,margin)" +
            "\n   SELECT v_proj,v_seg_solution,v_num_segment,segment_ind,t.spend,t.quantity,t.num_tran,t.num_dept,t.margin" +
            "\n   FROM (" +
            "\n     SELECT s.seg_" + num_segment + " AS segment_ind,sum(c.spend) AS spend,sum(c.quantity) AS quantity,sum(c.num_tran) AS num_tran,sum(c.num_dept) AS num_dept,sum(c.margin) AS margin" +
            "\n     FROM customer_segments_" + project_id + " s" +
            "\n     INNER JOIN customer_summary_" + project_id + " c" +
            "\n     ON s.cust_sys_key=c.cust_sys_key" +
            "\n     WHERE s.proj=v_proj AND c.proj=v_proj AND s.analysis_key=v_solution_key AND s.seg_" + num_segment + " IS NOT NULL" +
            "\n     GROUP BY s.seg_" + num_segment + "\n   ) t;" +
            "\n   GET DIAGNOSTICS v_rowcount = ROW_COUNT;" +
            "\n   PERFORM logMsg('Inserted into temp_customer_segment_summary_xl spend, rows '||v_rowcount,'runSegmentSummary',v_jobID);" +

            "\n   ANALYZE customer_cluster_summary_" + project_id + ";" +
            "\n   INSERT INTO temp_customer_segment_summary_xl(proj,analysis_key,num_segment,segment_ind,avg_prod_group)" +
            "\n   SELECT v_proj,v_seg_solution,v_num_segment,segment_ind,t.num_prod_group" +
            "\n   FROM (" +
            "\n     SELECT s.seg_" + num_segment + " AS segment_ind,sum(c.num_prod_group) AS num_prod_group" +
            "\n     FROM customer_segments_" + project_id + " s" +
            "\n     INNER JOIN (" +
            "\n       SELECT cust_sys_key,count(*) AS num_prod_group FROM customer_cluster_summary_" + project_id +
            "\n       WHERE proj=v_proj AND analysis_key=v_corr_solution GROUP BY 1) c" +
            "\n     ON s.cust_sys_key=c.cust_sys_key" +
            "\n     WHERE s.proj=v_proj AND s.analysis_key=v_solution_key AND s.seg_" + num_segment + " IS NOT NULL" +
            "\n     GROUP BY s.seg_" + num_segment + "\n   ) t;" +
            "\n   GET DIAGNOSTICS v_rowcount = ROW_COUNT;" +
            "\n   PERFORM logMsg('Inserted into temp_customer_segment_summary_xl avg_prod_group, rows '||v_rowcount,'runSegmentSummary',v_jobID);" +

            "\n   INSERT INTO customer_segment_summary(proj,analysis_key,num_segment,segment_ind,spend,quantity,num_tran,avg_dept,margin,avg_prod_group,factor_sum,customer_count," + repeatStr(s, "factor_%s", ",") + ")" +
            "\n   SELECT proj,analysis_key,num_segment,segment_ind,sum(spend),sum(quantity),sum(num_tran),round(sum(avg_dept)*1.0/sum(customer_count),10),sum(margin),round(sum(avg_prod_group)*1.0/sum(customer_count),10),sum(factor_sum),sum(customer_count)," + repeatStr(s, "sum(factor_%s)", ",") +
            "\n   FROM temp_customer_segment_summary_xl" +
            "\n   GROUP BY proj,analysis_key,num_segment,segment_ind;" +
            "\n   TRUNCATE TABLE temp_customer_segment_summary_xl;" :
            "\n   INSERT INTO customer_segment_summary(proj,analysis_key,num_segment,factor_sum,segment_ind,customer_count," + repeatStr(s, "factor_%s", ",") + ")" +
            "\n   SELECT v_proj,v_seg_solution,v_num_segment," + repeatStr(s, "f%s", "+") + ",t.*" +
            "\n   FROM (" +
            "\n     SELECT s.seg_" + num_segment + " AS segment_ind,count(*) AS customer_count," + repeatStr(s, "sum(factor_%1$s) AS f%1$s", ",") +
            "\n     FROM customer_segments s" +
            "\n     INNER JOIN temp_customer_org_profile p" +
            "\n     ON s.cust_sys_key=p.cust_sys_key" +
            "\n     WHERE s.proj=v_proj AND s.analysis_key=v_solution_key AND s.seg_" + num_segment + " IS NOT NULL" +
            "\n     GROUP BY s.seg_" + num_segment + "\n   ) t;" +
            "\n   GET DIAGNOSTICS v_rowcount = ROW_COUNT;" +
            "\n   PERFORM logMsg('Inserted into customer_segment_summary, rows '||v_rowcount,'runSegmentSummary',v_jobID);" +

            "\n   PERFORM logMsg('Updating segment summary','runSegmentSummary',v_jobID);" +
            "\n   UPDATE customer_segment_summary AS s" +
            "\n   SET spend=t.spend,quantity=t.quantity,num_tran=t.num_tran,avg_dept=round(t.num_dept*1.0/s.customer_count,10),margin=t.margin" +
            "\n   FROM (" +
            "\n     SELECT s.seg_" + num_segment + " AS segment_ind,sum(c.spend) AS spend,sum(c.quantity) AS quantity,sum(c.num_tran) AS num_tran,sum(c.num_dept) AS num_dept,sum(c.margin) AS margin" +
            "\n     FROM customer_segments s" +
            "\n     INNER JOIN customer_summary c" +
            "\n     ON s.cust_sys_key=c.cust_sys_key" +
            "\n     WHERE s.proj=v_proj AND c.proj=v_proj AND s.analysis_key=v_solution_key AND s.seg_" + num_segment + " IS NOT NULL" +
            "\n     GROUP BY s.seg_" + num_segment + "\n   ) t" +
            "\n   WHERE s.segment_ind=t.segment_ind AND s.proj=v_proj AND s.analysis_key=v_seg_solution AND s.num_segment=v_num_segment;" +

            "\n   PERFORM logMsg('Updating segment avg_prod_group','runSegmentSummary',v_jobID);" +
            "\n   UPDATE customer_segment_summary AS s" +
            "\n   SET avg_prod_group=round(t.num_prod_group*1.0/s.customer_count,10)" +
            "\n   FROM (" +
            "\n     SELECT s.seg_" + num_segment + " AS segment_ind,sum(num_prod_group) AS num_prod_group" +
            "\n     FROM customer_segments s" +
            "\n     INNER JOIN (" +
            "\n       SELECT cust_sys_key,count(*) AS num_prod_group FROM customer_cluster_summary_" + project_id +
            "\n       WHERE proj=v_proj AND analysis_key=v_corr_solution GROUP BY 1) c" +
            "\n     ON s.cust_sys_key=c.cust_sys_key" +
            "\n     WHERE s.proj=v_proj AND s.analysis_key=v_solution_key AND s.seg_" + num_segment + " IS NOT NULL" +
            "\n     GROUP BY s.seg_" + num_segment + "\n   ) t" +
            "\n   WHERE s.segment_ind=t.segment_ind AND s.proj=v_proj AND s.analysis_key=v_seg_solution AND s.num_segment=v_num_segment;") +


            "\n   DELETE FROM project_param" +
            "\n   WHERE project_id=v_proj AND parent_key=v_seg_solution AND param_type='SEG_PARAM' AND param_name='ASSIGNED_CUST';" +
            "\n   INSERT INTO project_param(project_id,param_type,parent_key,param_name,num_val,created_date,created_by)" +
            "\n   SELECT v_proj,'SEG_PARAM',v_seg_solution,'ASSIGNED_CUST',sum(customer_count),now()," + sqlStr(getUser()) +
            "\n   FROM customer_segment_summary" +
            "\n   WHERE proj=v_proj AND analysis_key=v_seg_solution AND num_segment=v_num_segment;" +

            "\n   PERFORM logMsg('--Finished running Segment Summary, proj:'||v_proj||' solution:'||v_solution_key||' num_segment:'||v_num_segment,'runSegmentSummary',v_jobID);" +
            "\n END;$$;";
    // Same JQueue prefix as in updateCustomerSegments, built from the inherited jobID field.
    query = "/*JQueue" + jobID + "*/" + query;
    return runSql();
  }
}
