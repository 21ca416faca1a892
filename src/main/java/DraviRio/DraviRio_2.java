/*
 * Agglomerative clustering over a sparse distance table loaded from the database, using a
 * Ward-style distance update. initData loads the active node summaries and the pair distances. It
 * then registers every node as a leaf and seeds a bounded cache of the smallest pair distances.
 * runClusterMethod2 then performs totalNode-1 merges: each merge takes the cached minimum and
 * creates a cluster with a negative id. It also recomputes that cluster's distance to every
 * remaining active node and prunes rows that are no longer needed. outputCluster writes the
 * resulting tree to temp files, bulk-loads them and uploads the result; nodeSummary,
 * distanceMatrix and minDistanceList are shared state that must stay consistent across each merge.
 */
package DraviRio;

import QueueManager.JQueue;
import QueueManager.Job;

import global.database.DataWriter;
import global.util.Util;

import gnu.trove.map.hash.THashMap;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Map.Entry;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.TreeSet;

public class DraviRio_2 {
    /**
     * Sparse pair distances keyed first by the smaller id; getDistanceMethod2 treats any pair
     * absent from it as 2.0.
     */
    private THashMap<Integer, THashMap<Integer, Double>> distanceMatrix;
    /**
     * Read only as a fallback by getDistanceMethod3 and counted by getMatrixSize; the code shown
     * never adds entries to it.
     */
    private THashMap<Integer, THashMap<Integer, Double>> usedSkuDistance;

    /**
     * Holds only the nodes still eligible to merge: unmerged leaves plus top-level clusters.
     * Merged children are removed, so membership here is the test for a live pair.
     */
    private THashMap<Integer, NodeSummary> nodeSummary; // id, summary
    /**
     * Keeps every node ever created, leaves under positive ids and merges under -i, so the final
     * merge of a run is always stored under -1.
     */
    private SortedMap<Integer, ClusterNode> clusterList; // id (negative for merged clusters), node
    /**
     * Cache of at most max_min_distance of the smallest candidate pairs; it may hold stale pairs
     * whose nodes were already merged, which getMinDistanceMethod2 discards lazily.
     */
    private TreeSet<Distance> minDistanceList;
    /**
     * Read by getDistanceMethod3 and counted by getMatrixSize; the code shown never fills it.
     */
    private SortedMap<Integer, TreeSet<ClusterDistance>> clusterDistance;

    Job parentJob = null;
    DraviRioDBConn conn; // conn to read / write cluster result
    DraviRioDBConn logConn; // conn to store log
    String projID;
    int jobID;
    public String profile_key;
    public String analysis_key;
    public String groupID = "";
    public String tempPath;
    public String user;
    public String method;
    public String excludeStores;
    public String onlineStoreID;
    public String includeOnline;
    public String statsColumn;
    int totalNode;
    /**
     * Total sum of squared distances divided by totalNode, with every pair not loaded counted as
     * distance 2 (square 4); computed in loadMatrixFromDBMethod.
     */
    double t;
    /**
     * Set once the pairs missing from the matrix have been filled in with 2.0, so
     * createDistance2Method2 runs at most once per run.
     */
    boolean flag_insertDist2 = false;
    /**
     * Output of getMinDistanceMethod2, read by the merge loop right after that call.
     */
    Distance minimumDistance;
    Date timer;
    /**
     * Number of pair distances found by the last sumOfSquare call, passed to calculateW alongside
     * the sum.
     */
    int countSumSq;
    int countClusterDisDeep = 0;
    private String message = "";

    /**
     * Cache capacity: 2000 pairs. Rebuilding the cache means a full scan of distanceMatrix, so a
     * larger value means fewer rebuilds but more memory.
     */
    static int max_min_distance = 2000;

    /**
     * Passes the job id to the result connection before any query runs; the remaining collections
     * start empty and are filled by initData.
     */
    public DraviRio_2(Job job, DraviRioDBConn conn, DraviRioDBConn logConn,
            String projID, int jobID) throws Exception {
        System.out.println("Version 120 method 6");
        this.parentJob = job;
        this.conn = conn;
        this.conn.setJobID(jobID);
        this.projID = projID;
        this.jobID = jobID;
        this.logConn = logConn;

        distanceMatrix = new THashMap<Integer, THashMap<Integer, Double>>();
        nodeSummary = new THashMap<Integer, NodeSummary>();
        clusterList = new TreeMap<Integer, ClusterNode>();
        minDistanceList = new TreeSet<Distance>();
        clusterDistance = new TreeMap<Integer, TreeSet<ClusterDistance>>();
        usedSkuDistance = new THashMap<Integer, THashMap<Integer, Double>>();
    }

    /**
     * Prefers the message set by this class and falls back to the connection's own error text when
     * none was set.
     */
    public String getErrorMessage() {
        if (Util.strEmpty(message)) {
            return conn.getErrorMsg();
        }

        return message;
    }

    /**
     * Clears inner maps before the outer ones so their entries can be reclaimed even if other
     * references to the rows remain.
     */
    public void clearData() {
        for (THashMap<Integer, Double> map : distanceMatrix.values()) {
            map.clear();
        }

        distanceMatrix.clear();
        nodeSummary.clear();
        clusterList.clear();
        minDistanceList.clear();
        for (THashMap<Integer, Double> map : usedSkuDistance.values()) {
            map.clear();
        }
        usedSkuDistance.clear();

        System.gc();
    }

    /**
     * Cleanup and closing both connections happen only when runSteps returns without
     * throwing.
     */
    public boolean runAllProcess() throws Exception {
        boolean flag = runSteps();
        printClusterList(0, 20);
        clearData();
        conn.closeConnection();
        logConn.closeConnection();
        return flag;
    }

    /**
     * Runs the steps in order: load, cluster, output. A false result from any step stops the run;
     * the cause is in getErrorMessage or the log.
     */
    private boolean runSteps() throws Exception {
        if (!initData()) {
            return false;
        }

        // Because && binds before ||, a parent job that is no longer live skips runCluster, and
        // likewise outputCluster below. The method then still logs and returns true.
        if (parentJob != null && !parentJob.isLive()
                || runCluster()) {
            if (parentJob != null && !parentJob.isLive()
                    || outputCluster()) {
                // The last merge gets id -1, so this is the root covering all nodes; it is missing
                // only if clustering was skipped or failed.
                ClusterNode c = clusterList.get(-1);
                if (c != null) {
                    logDB(String.format("t=%.8f. Cluster g=%d,w=%.8f,n=%d,d=%.8f,t2=%.8f", t, c.g, c.w, c.n, c.distance, c.pseudot2));
                } else {
                    logDB("Cannot get cluster g=1");
                }
            } else {
                return false;
            }

            return true;
        }

        return false;
    }

    /**
     * Acts only for a full run; a regroup run (groupID set) skips profile selection and reports
     * success.
     */
    public boolean selectProfile(String solution_name) throws Exception {
        if (Util.strEmpty(groupID)) {
            if (!conn.selectProfile(projID, jobID, analysis_key, profile_key, solution_name, excludeStores, onlineStoreID, includeOnline, statsColumn, method)) {
                message = "Cannot select Profile, " + conn.getErrorMsg() + conn.getQuery();
                return false;
            }
        }

        return true;
    }

    /**
     * Order matters: summaries must load first because totalNode feeds the t formula, and leaves
     * must be registered before the cache is seeded. addToMinDistanceListMethod2 accepts only
     * pairs whose nodes are already in nodeSummary.
     */
    public boolean initData() throws Exception {
        if (Util.strEmpty(groupID)) {
            logDB("Starting clustering proj:" + projID
                    + ", profile:" + profile_key
                    + ", analysis: " + analysis_key);
        } else {
            logDB("Starting clustering proj:" + projID
                    + ", profile:" + profile_key
                    + ", group:" + groupID);
        }

        if (!loadStoreSummary()) {
            return false;
        }
        logDB("Loaded Stores :" + totalNode);

        logDB("Loading distance matrix");

        if (!loadMatrixFromDBMethod()) {
            return false;
        }
        logDB("Loaded distance matrix into memory, size=" + getMatrixSize()
                    + ", t=" + t + ". Free Memory " + String.format("%,.1fM", Util.getFreeMemory()));

        log("totalNode=" + totalNode + ", t=" + t);

        // Every loaded node becomes a single-member leaf in clusterList under its own positive
        // key.
        for (Entry<Integer, NodeSummary> entry : nodeSummary.entrySet()) {
            ClusterNode node = new ClusterNode(entry.getKey());
            clusterList.put(entry.getKey(), node);
        }

        // Seeds the cache from the full matrix so the first merge does not need to rebuild it.
        getMinDistanceListMethod2();

        log("nodeSummary size: " + nodeSummary.size());
        log("distanceMatrix size: " + distanceMatrix.size());
        log("clusterList size: " + clusterList.size());

        startTimer();
        System.gc();
        showTiming("System.gc.");
        log(Util.showMemoryUsage());

        return true;
    }

    /**
     * Wraps the merge loop with timing; returns false only if a merge step threw.
     */
    public boolean runCluster() {
        startTimer();
        boolean flag = runClusterMethod2();
        showTiming("runCluster ");

        return flag;
    }

    /**
     * Writes two delimited files, one row per cluster and one row per member key, then bulk-loads
     * them into temp tables. A failure in any load or upload sets the result to false, but the
     * remaining steps still run and the temp files are still deleted.
     */
    public boolean outputCluster() throws Exception {
        logDB("Outputing cluster results");

        DataWriter dw1 = new DataWriter(conn);
        dw1.fileName = "clusterNode";
        dw1.path = tempPath;
        dw1.openWriter(true);
        String SEP = dw1.SEP;
        String pre1 = jobID + "";

        // Leaves (n == 1) are skipped, so only merged clusters are written, each prefixed with the
        // job id.
        for (ClusterNode c : clusterList.values()) {
            if (c.n == 1) {
                continue;
            }
            dw1.writeln(pre1 + c.output(SEP));
        }
        dw1.closeWriter();

        //load cluster Items;
        SortedMap<Integer, ClusterNode> cl = new TreeMap<Integer, ClusterNode>();
        // Second file lists membership: for each cluster whose g is at most 100, its non-leaf
        // children are collected in cl keyed by g, and each member key of those children is
        // written.
        DataWriter dw2 = new DataWriter(conn);
        dw2.fileName = "clusterNode";
        dw2.path = tempPath;
        dw2.openWriter(true);
        for (ClusterNode c : clusterList.values()) {
            if (c.n == 1) {
                continue;
            }
            // Clusters with g above 100 are skipped entirely, so only children of the first 100 g
            // values get membership rows.
            if (c.g > 100) {
                continue;
            }
            if (c.lChild.n > 1) {
                cl.put(c.lChild.g, c.lChild);
            }
            if (c.rChild.n > 1) {
                cl.put(c.rChild.g, c.rChild);
            }
        }
        for (ClusterNode c : cl.values()) {
            for (Integer key : c.getList()) {
                dw2.writeln(pre1 + SEP + c.g + SEP + key);
            }
        }
        dw2.closeWriter();

        log("Write to file:" + dw1.path);
        log("Write to file:" + dw2.path);

        boolean flag = true;

        // A negative row count from loadTable marks a failed load; the message is not set here, so
        // getErrorMessage falls back to the connection's text.
        long rows = dw1.loadTable("temp_cluster_node_result", false);
        if (rows < 0) {
            flag = false;
        } else {
            logDB("Uploaded cluster nodes, rows: "+ rows);
        }

        rows = dw2.loadTable("temp_cluster_store_result", false);
        if (rows < 0) {
            flag = false;
        } else {
            logDB("Uploaded cluster SKUs, rows: "+ rows);
        }

        // Full runs and regroup runs upload through different calls; the cluster count logged is
        // clusterList.size() - totalNode, i.e. the number of merges.
        if (Util.strEmpty(groupID)) {
            if (!conn.uploadClusterResult(projID, analysis_key, totalNode, t, user)) {
                message = "Cannot upload cluster result, " + conn.getErrorMsg() + conn.getQuery();
                flag = false;
            } else {
                logDB("Finished clustering proj:" + projID
                        + ", Clusters: " + (clusterList.size() - totalNode));
            }
        } else {
            if (!conn.uploadReClusterResult(projID, analysis_key, groupID, totalNode, t)) {
                message = "Cannot upload recluster result xx, " + conn.getErrorMsg();
                flag = false;
            } else {
                logDB("Finished clustering proj:" + projID
                        + ", group:" + groupID
                        + ", Clusters: " + (clusterList.size() - totalNode));
            }
        }

        dw1.delete();
        dw2.delete();

        return flag;
    }

    /**
     * Fills nodeSummary from either the full or the regroup query. Column 1 is the key, column 2
     * is passed through, and column 3 is read as text; every loaded node is flagged as a leaf.
     */
    private boolean loadStoreSummary() throws Exception {
        startTimer();

        if (Util.strEmpty(groupID)) {
            if (!conn.getStoreSummary(projID, profile_key, statsColumn)) {
                message = "Cannot get store summary, " + conn.getErrorMsg();
                return false;
            }
        } else if (!conn.getReclusterStoreSummary(projID, profile_key, groupID, statsColumn)) {
            message = "Cannot get recluster store summary, " + conn.getErrorMsg();
            return false;
        }

        ResultSet rs = conn.getResultSet();
        while (rs.next()) {
            // A later row with the same key replaces the earlier one, so totalNode counts distinct
            // keys.
            int key = Util.ntoi(rs.getObject(1));
            nodeSummary.put(key, new NodeSummary(key, rs.getObject(2),
                    rs.getObject(3).toString(), true));
        }
        conn.closeResultSet();

        totalNode = nodeSummary.size();
        log("totalNode=" + totalNode);

        showTiming("nodeSummary loaded.");

        // Zero nodes is an error; a single node passes and later yields no merges.
        if (totalNode < 1) {
            message = "No products in the department";
            return false;
        }

        return true;
    }

    /**
     * Each pass of the loop merges the two closest live nodes into one cluster, so totalNode-1
     * passes leave a single root. For example, totalNode = 4 gives merges -3, -2, -1, with -1 as
     * the root.
     */
    private boolean runClusterMethod2() {
        int slow_flag=0; // 1: a step took over a minute, log detailed timing
        double mem = 1000;

        // i counts down, so cluster ids run from -(totalNode-1) to -1 in merge order.
        for (int i = totalNode - 1; i > 0; i--) {
            try {
                Date step_start = new Date();
                getMinDistanceMethod2();
                Date step_end = new Date();
                long timing1 = step_end.getTime() - step_start.getTime();
                step_start = step_end;
                
                int node1 = minimumDistance.node1;
                int node2 = minimumDistance.node2;
                // Negative ids keep merged clusters apart from leaves, which isLeaf relies on; -i
                // is also lower than any leaf, so it is the row key when paired with a leaf.
                int clusterID = -i;
                ClusterNode clusterNode = new ClusterNode(clusterID);
                clusterNode.setChildren(i, clusterList.get(node1), clusterList.get(node2), minimumDistance.distance);
                clusterList.put(clusterID, clusterNode);
                    
                // Both children leave the live set before relink, so relink computes distances
                // only to the other live nodes and never to the new cluster itself.
                NodeSummary ps1 = nodeSummary.remove(node1);
                NodeSummary ps2 = nodeSummary.remove(node2);
                NodeSummary cs = new NodeSummary(clusterID, ps1.spend + ps2.spend, "C" + i, false);
                    
                // Relink must run before cs is inserted into nodeSummary; otherwise it would
                // iterate over the new cluster and record a distance from the cluster to itself.
                relinkMethod2(clusterNode, cs);

                step_end = new Date();
                long timing2 = step_end.getTime() - step_start.getTime();
                step_start = step_end;
                
                nodeSummary.put(clusterID, cs);
                // Reads the matrix before removeFromMatrixMethod2 deletes the pairs that now fall
                // inside the cluster; pairs removed at an earlier merge are not counted.
                double sumD = sumOfSquare(clusterNode.getList());
                clusterNode.calculateW(sumD, countSumSq);
                // Prunes rows and pairs no longer needed; it needs node1 and node2 to tell whether
                // the children were clusters.
                removeFromMatrixMethod2(clusterNode.getList(), node1, node2);
                step_end = new Date();
                long timing3 = step_end.getTime() - step_start.getTime();
                step_start = step_end;

                // The flag is never reset: once any phase of one merge exceeds a minute, every
                // later progress line includes per-phase timings.
                if (timing1>60000 || timing2>60000 || timing3>60000)
                    slow_flag = 1;
                // Progress goes to the DB log every 1000 merges normally, or every 10 after a slow
                // step; console echo happens only on multiples of 100 or in the last 20 merges.
                if ((slow_flag<1 && i%1000 == 0) || (slow_flag>0 && i%10 == 0)) {
                    String logmsg = "Running cluster, ind: " + i + " " + printTime() +
                        " M:" + minDistanceList.size() + " DM:"+ getMatrixSize();
                    if (slow_flag>0)
                        logmsg += String.format(" getMinDistance: %1$d:%2$02d; relink: %3$d:%4$02d; sumOfSq+CalW+remove: %5$d:%6$02d", 
                                                timing1/1000/60, (timing1/1000)%60,
                                                timing2/1000/60, (timing2/1000)%60,
                                                timing3/1000/60, (timing3/1000)%60);
                    logDB(logmsg);
                    if (i % 100 == 0 || i <=20) {
                        log(logmsg);                    
                        if (mem<500)
                            log("Free memory: "+ mem);
                    }
                }
            } catch (Exception ex) {
                System.out.println("Error when running cluster "+ i +". " + ex.toString());
                ex.printStackTrace();
                return false;
            }
            // Tracks the lowest free memory seen during the run, starting at 1000; it is reported
            // only when below 500.
            mem = Math.min(mem, Util.getFreeMemory());
        }
        System.gc();

        return true;
    }

    /**
     * Reads rows of (key, key, distance) into the matrix and sums the squared distances. Query
     * logging is switched off for the bulk read and set back to long-query logging afterwards.
     */
    private boolean loadMatrixFromDBMethod() throws Exception {
        startTimer();
        double sumD2 = 0;

        // Set before the query so the large matrix read is not logged.
        conn.setWatchingQuery(DraviRioDBConn.LOG_QUERY_NONE);

        if (Util.strEmpty(groupID)) {
            if (!conn.getMatrix(projID, profile_key, statsColumn, jobID)) {
                message = "Cannot get distance matrix, " + conn.getErrorMsg();
                return false;
            }
        } else if (!conn.getReclusterMatrix(projID, profile_key, groupID, statsColumn, jobID)) {
            message = "Cannot get recluster distance matrix, " + conn.getErrorMsg();
            return false;
        }

        ResultSet rs = conn.getResultSet();
        while (rs.next()) {
            Double d = Util.ntod(rs.getObject(3));
            // Stored under column 1 as given; lookups go through the smaller key, so a row is
            // found later only if column 1 holds the smaller key.
            addDistanceMethod2(Util.ntoi(rs.getObject(1)),  Util.ntoi(rs.getObject(2)), d);
            sumD2 += d * d;
        }
        rs.close();

        conn.setWatchingQuery(DraviRioDBConn.LOG_QUERY_LONG);
        conn.closeResultSet();

        // An empty matrix is an error even when nodes were loaded.
        if (distanceMatrix.size() < 1) {
          message = "No distance summary";
          return false;
        }
        log("sumD2=" + sumD2);

        int ms = getMatrixSize();
        // Pairs not loaded count as distance 2, adding 4 each. Example: 4 nodes give 6 pairs; with
        // 4 loaded and sumD2 = 1.0, t = (1.0 + 2*4) / 4 = 2.25.
        t = (sumD2 + ((totalNode * (totalNode - 1) / 2) - ms) * 4) / totalNode;
        showTiming("Loaded into matrix, lines: " + ms + ".");

        return true;
    }

    /**
     * Rejects pairs whose nodes are not live, so seeding skips merged nodes; returns whether the
     * pair was offered to the set.
     */
    private boolean addToMinDistanceListMethod2(double d, int p1, int p2) {
        if (nodeSummary.containsKey(p1) == false)
            return false;
        if (nodeSummary.containsKey(p2) == false)
            return false;

        minDistanceList.add(new Distance(d, nodeSummary.get(p1), nodeSummary.get(p2)));

        return true;
    }

    /**
     * Refills the cache with the smallest live pairs by a full scan of the matrix. maxD tracks the
     * largest cached distance; once the cache holds max_min_distance entries, a pair is added only
     * if it is no larger than maxD, and the largest entry is then dropped.
     */
    private void getMinDistanceListMethod2() throws Exception {
        startTimer();
        double maxD = -1;
        // When the cache already holds entries, the scan starts with their largest distance as the
        // admission bar.
        if (minDistanceList.size() > 0) {
            maxD = minDistanceList.last().distance;
        }

        for (Entry<Integer, THashMap<Integer, Double>> entry1 : distanceMatrix.entrySet()) {
            for (Entry<Integer, Double> entry2 : entry1.getValue().entrySet()) {
                double d = entry2.getValue();
                // Below capacity every live pair is added, and the bar moves to whatever is now
                // last.
                if (minDistanceList.size() < max_min_distance) {
                    if (addToMinDistanceListMethod2(d, entry1.getKey(), entry2.getKey())) {
                        maxD = minDistanceList.last().distance;
                    }
                } else if (d <= maxD && addToMinDistanceListMethod2(d, entry1.getKey(), entry2.getKey())) {
                    minDistanceList.pollLast();
                    maxD = minDistanceList.last().distance;
                }
            }
        }

        showTiming(String.format("getMinDist: %d %,d %.4f.", 
                                 totalNode - 1 - (clusterList.size() - totalNode),
                                 minDistanceList.size(), minDistanceList.last().distance));
    }

    /**
     * Offers a freshly relinked distance to the cache without a rescan. Anything larger than the
     * current largest entry is ignored, because a later rebuild will pick it up from the matrix if
     * it is needed.
     */
    private void maintainMinDistanceListMethod2(double newD, NodeSummary cs, int p1, int p2) {
        // An empty cache is left empty so that getMinDistanceMethod2 rebuilds it from the full
        // matrix.
        if (minDistanceList.size() < 1)
            return;

        Distance maxMinD = minDistanceList.last();
        if (newD > maxMinD.distance) {
            return;
        }

        Distance newDis = new Distance(newD, cs.spend, cs.code, p1, p2);

        // A distance equal to the largest is admitted only if compareTo orders it no later than
        // that entry; an overflow beyond capacity drops the last entry.
        if (newDis.compareTo(maxMinD) <= 0) {
            minDistanceList.add(newDis);
            if (minDistanceList.size() > max_min_distance) {
                minDistanceList.pollLast();
            }
        }
    }

    /**
     * Returns the closest live pair in minimumDistance and removes it from the cache. It recurses
     * past stale pairs and rebuilds the cache whenever it runs empty.
     */
    private boolean getMinDistanceMethod2() throws Exception {
        if (minDistanceList.size() < 1) getMinDistanceListMethod2();

        // The first entry in the TreeSet order is the candidate; TreeSet.first throws if the cache
        // is still empty after the rebuild.
        minimumDistance = minDistanceList.first();
        if (nodeSummary.containsKey(minimumDistance.node1) == false
            || nodeSummary.containsKey(minimumDistance.node2) == false) {
            minDistanceList.remove(minimumDistance);
            return getMinDistanceMethod2();
        }
        // Once the smallest remaining distance reaches 2.0, the pairs absent from the matrix must
        // compete at 2.0 too. They are written in once, and the cache is rebuilt so it includes
        // them.
        if (flag_insertDist2 == false && minimumDistance.distance >= 2.0) {
            createDistance2Method2();
            flag_insertDist2 = true;
            minDistanceList.clear();
            return getMinDistanceMethod2();
        }
        minDistanceList.remove(minimumDistance);

        return true;
    }

    /**
     * Symmetric lookup through the smaller key; any pair not stored counts as 2.0. For example,
     * (5, -3) is looked up as row -3, column 5.
     */
    private double getDistanceMethod2(int p1, int p2) {
        if (p1 > p2) {
            return getDistanceMethod2(p2, p1);
        }

        THashMap<Integer, Double> map = distanceMatrix.get(p1);
        if (map == null) {
            // 2.0 is the default for unrelated pairs, matching the 4 per pair added to t.
            return 2.0;
        }
        if (map.containsKey(p2)) {
            return map.get(p2);
        }
        return 2.0;
    }

    /**
     * After a merge, drops the rows of children that were clusters and removes them as columns
     * from every other cluster row. It then deletes the pairs among the new cluster's member keys,
     * checked from the earlier key in list order. Leaf rows of the merged children are kept.
     */
    private void removeFromMatrixMethod2(ArrayList<Integer> prod, int prod1, int prod2) {
        int l = prod.size();
        boolean flag1 = !isLeaf(prod1);
        boolean flag2 = !isLeaf(prod2);

        // Only cluster children have their rows dropped; leaf rows still hold distances to other
        // leaves, which sumOfSquare reads later.
        if (flag1) {
            THashMap<Integer, Double> map = distanceMatrix.remove(prod1);
            if (map != null) {
                map.clear();
            }
        }
        if (flag2) {
            THashMap<Integer, Double> map = distanceMatrix.remove(prod2);
            if (map != null) {
                map.clear();
            }
        }
        // Cluster distances are stored only under cluster rows, so only those rows can hold a
        // column for a merged cluster child.
        for(Integer key: clusterList.keySet()) {
            if (isLeaf(key))
                continue;
            THashMap<Integer, Double> map = distanceMatrix.get(key);
            if (map == null) continue;
            if (flag1) {
                map.remove(prod1);
            }
            if (flag2) {
                map.remove(prod2);
            }
            if (map.size() < 0) {
                distanceMatrix.remove(key);
            }
        }

        //remove prod pair in the same cluster
        for (int i = 0; i < l - 1; i++) {
            THashMap<Integer, Double> map = distanceMatrix.get(prod.get(i));
            if (map == null) {
                continue;
            }
            for (int j = i + 1; j < l; j++) {
                map.remove(prod.get(j));
            }
            if (map.size() < 1) {
                distanceMatrix.remove(prod.get(i));
            }
        }
    }

    /**
     * Ward-style update: for each live node j, the distance to the merged cluster M = K + L is
     * ((NJ+NK)*DJK + (NJ+NL)*DJL - NJ*DKL) / (NJ+NM). Each result is stored in the matrix and
     * offered to the cache.
     */
    private void relinkMethod2(ClusterNode clusterNode, NodeSummary cs) {
        ClusterNode K = clusterNode.lChild;
        ClusterNode L = clusterNode.rChild;
        double DKL = clusterNode.distance;
        double NK = K.n;
        double NL = L.n;
        double NM = NK + NL;

        Iterator<Integer> iter = nodeSummary.keySet().iterator();

        int cid = clusterNode.cluster_id;
        int k = K.cluster_id;
        int l = L.cluster_id;

        // nodeSummary at this point excludes both children and the new cluster, so every remaining
        // live node gets exactly one new distance.
        while(iter.hasNext()){
            int j = iter.next();
            double DJK = getDistanceMethod2(k, j);
            double DJL = getDistanceMethod2(l, j);
            double newDis;

            // Live nodes always have a clusterList entry, since leaves are added in initData and
            // clusters at merge time.
            double NJ = clusterList.get(j).n;
            // Example: NJ = NK = NL = 1, DJK = 0.5, DJL = 0.7, DKL = 0.2 gives (2*0.5 + 2*0.7 -
            // 0.2) / 3 = 2.2 / 3 ≈ 0.7333.
            newDis = ((NJ + NK) * DJK + (NJ + NL) * DJL - NJ * DKL)/(NJ + NM);

            addDistance2Method2(cid, j, newDis);
            maintainMinDistanceListMethod2(newDis, cs, cid, j);
        }
    }

    /**
     * Orders the pair so the smaller key becomes the row, matching getDistanceMethod2.
     */
    private void addDistance2Method2(int p1, int p2, double d) {
        if (p1 < p2) {
            addDistanceMethod2(p1, p2, d);
        } else {
            addDistanceMethod2(p2, p1, d);
        }
    }

    /**
     * Stores under p1 exactly as given, creating the row on first use; ordering is the caller's
     * job.
     */
    private void addDistanceMethod2(int p1, int p2, double d) {
        if (distanceMatrix.containsKey(p1)) {
                distanceMatrix.get(p1).put(p2, d);
        } else {
                THashMap<Integer, Double> map = new THashMap<Integer, Double>();
                map.put(p2, d);
                distanceMatrix.put(p1, map);
        }
    }

    /**
     * Writes 2.0 for every pair of leaves still unmerged that has no loaded distance, under the
     * smaller key. Fewer than two leaves means nothing is added.
     */
    private void createDistance2Method2() {
        ArrayList<Integer> node = new ArrayList<Integer>();
        for (Entry<Integer, NodeSummary> entry: nodeSummary.entrySet()) {
            if (entry.getValue().isLeaf)
                node.add(entry.getKey());
        }
        int l = node.size();
        log("Adding "+ l+ " node(s) of distance 2");
        if (l <=1) return ;
        for (int i=0; i< l; i++) {
            for (int j=i+1; j<l; j++) {
                if (getDistanceMethod2(node.get(i), node.get(j)) == 2.0)
                    addDistance2Method2(node.get(i), node.get(j), 2.0);
            }
        }
    }

    /**
     * Recomputes a cluster's distance to p2 from its two children with the same Ward formula used
     * in relinkMethod2.
     */
    private double getClusterDistanceMethod3(int cluster, int p2) {
        ClusterNode c1 = clusterList.get(cluster);
        return getClusterDistanceMethod3(c1, p2);
    }

    /**
     * countClusterDisDeep counts every recomputation, including the nested ones made for children
     * that are themselves clusters.
     */
    private double getClusterDistanceMethod3(ClusterNode c1, int p2) {
        this.countClusterDisDeep++;
        double NK = c1.lChild.n;
        double NL = c1.rChild.n;
        double DJK = getDistanceMethod3(c1.lChild.cluster_id, p2);
        double DJL = getDistanceMethod3(c1.rChild.cluster_id, p2);
        double NJ = clusterList.get(p2).n;
        return ((NJ + NK) * DJK + (NJ + NL) * DJL - NJ * c1.distance)/(NJ + NK + NL);
    }

    /**
     * Symmetric lookup that recurses through the cluster tree instead of relying on a stored row.
     */
    private double getDistanceMethod3(int p1, int p2) {
        if (p1 > p2) {
            return getDistanceMethod3(p2, p1);
        }

        // A leaf row is checked in the main matrix, then in usedSkuDistance; if neither has the
        // pair, the result is 2.0.
        if (isLeaf(p1)) {
            THashMap<Integer, Double> map = distanceMatrix.get(p1);
            if (map != null && map.containsKey(p2)) {
                return map.get(p2);
            }
            map = usedSkuDistance.get(p1);
            if (map != null && map.containsKey(p2)) {
                return map.get(p2);
            }
        } else {
            // Scans the stored set for the entry whose node2 is p2; the scan is linear because the
            // set is ordered by distance, not by key.
            TreeSet<ClusterDistance> map = clusterDistance.get(p1);
            if (map != null) {
                for (ClusterDistance c: map) {
                   if (c.node2 == p2)
                       return c.distance;
                }
            }
            // Not cached: rebuilt from the cluster's children, which can recurse down to leaves.
            return getClusterDistanceMethod3(p1, p2);
        }

        return 2.0;
    }

    /**
     * Leaves are loaded with positive keys and clusters get -i, so the sign alone tells them
     * apart; 0 counts as non-leaf.
     */
    private boolean isLeaf(int key) {
        if (key > 0) {
            return true;
        }
        return false;
    }

    /**
     * Sums squared distances over member pairs that are still in the matrix, checking each pair
     * under the earlier key in list order. countSumSq is reset here and then receives the number
     * of pairs found.
     */
    private double sumOfSquare(ArrayList<Integer> prod) {
        double dSum = 0.0;
        countSumSq = 0;

        int l = prod.size();
        // Pairs are visited once each, i before j, so a list of 3 keys checks at most 3 pairs.
        for (int i = 0; i < l - 1; i++) {
            THashMap<Integer, Double> map = distanceMatrix.get(prod.get(i));
            if (map == null) {
                continue;
            }
            for (int j = i + 1; j < l; j++) {
                Double d = map.get(prod.get(j));
                if (d != null) {
                    dSum += d * d;
                    countSumSq++;
                }
            }
        }

        return dSum;
    }

    // for debug
    public void printMinDistanceList(int length) {
        String str = "";
        String lt = "";
        int count = 0;
        for (Distance d : minDistanceList) {
            str += lt + String.format("%.5f", d.distance);
            lt = "<";
            count++;
            if (count > length)
                break;
        }
        System.out.println("DSize"+minDistanceList.size()+";"+str);
    }

    /**
     * Logs merged clusters whose absolute id falls within [start, end]; called with (0, 20) it
     * shows the last 20 merges (ids -1 to -20). A negative start is rebased on the number of
     * merges still pending.
     */
    public void printClusterList(int start, int end) {
        // The rebased start is the count of merges not yet done: totalNode-1 minus the clusters
        // created so far.
        if (start < 0) {
            int t = start;
            start = totalNode - 1 - (clusterList.size() - totalNode);
            end = t - start;
        }

        // Leaves are skipped, so only merged clusters are printed.
        for (ClusterNode c : clusterList.values()) {
            if (c.n == 1
                || Math.abs(c.cluster_id)< start
                || Math.abs(c.cluster_id)> end)
                continue;
            log(String.format("g=%1$d,w=%2$.8f,n=%3$d,d=%4$.8f,t2=%5$.8f", c.g, c.w, c.n, c.distance, c.pseudot2));
        }
        System.out.println("clusterList size: "+ (clusterList.size() - totalNode));
    }

    private int getSkuMatrixSize() {
        int l = 0;
        for (Entry<Integer, THashMap<Integer, Double>> entry: distanceMatrix.entrySet()) {
			l += entry.getValue().size();
        }
        return l;
    }

    private int getClusterMatrixSize() {
        int l = 0;
        for (TreeSet<ClusterDistance> map: clusterDistance.values()) {
            l += map.size();
        }
        return l;
    }
    private int getUsedSkuMatrixSize() {
        int l = 0;
        for (Entry<Integer, THashMap<Integer, Double>> entry: usedSkuDistance.entrySet()) {
                l += entry.getValue().size();
        }
        return l;
    }

    /**
     * Counts stored distances across all three structures, not the number of rows.
     */
    private int getMatrixSize() {
        return getSkuMatrixSize() + getClusterMatrixSize() + getUsedSkuMatrixSize();
    }

    /**
     * Persists a progress line through the separate log connection, tagged with the job id.
     */
    private void logDB(String msg) throws Exception {
        logConn.logProcess(msg, "ProdCluster", jobID + "");
    }

    /**
     * Sends the message to both stdout and the queue log.
     */
    private void log(String msg) {
        System.out.println(msg);
        JQueue.log(msg);
    }
    
    private void startTimer() {
        timer = new Date();
    }
    
    /**
     * Reports elapsed time since the last startTimer call; timer is shared, so nested timed
     * sections restart it.
     */
    private void showTiming(String s) {
        log(s + " " + Util.diff(timer));
    }

    /**
     * Wall-clock time as hours:minutes:seconds followed by milliseconds.
     */
    private String printTime() {
        return String.format("%1$tH:%1$tM:%1$tS %1$tL", new Date());
    }
}
