package DraviRio;

import QueueManager.Job;

import global.database.DataWriter;
import global.util.Util;

import gnu.trove.map.hash.THashMap;
import gnu.trove.set.hash.THashSet;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;

/**
 * Finds the min sum of squared error when allocate a node into all existing cluster
 */
public class AllocateExcluded {
    /**
     * Memory table for distance value. A hash map with a hash-map inside.
     */
    protected THashMap<Integer,THashMap<Integer,Double>> distanceMatrix;

    /**
     * List of SKU to allocate to cluster
     */

    protected THashMap<Integer,Integer> unallocatedNodes;

    /**
     * List of clusters in Store Cluster analysis
     */
    protected THashSet<ClusterNode> clusterList;

    /**
     * Parent Job object for job monitoring.
     */
    Job parentJob = null;

    /**
     * Database connection for this thread
     */
    protected DraviRioDBConn conn;
    /**
     * Project ID
     */
    protected String projID;

    protected int jobID;
    protected String analysis_key;

    /**
     * Client prefix. Could be empty
     */
    public String client = "";
    /**
     * Temporary file location
     */
    public String tempPath;
    /**
     * Database user ID
     */
    public String user;
	/**
	 * Statistics column name
	 */
	public String statsColumn;

    protected int countSumSq = 0;
    // timer
    protected Date timer;
    protected String message = "";


    /**
     * Creates none of the maps and sets no connection, so these fields must be set before any run
     * method is called.
     */
    public AllocateExcluded() {}

    public AllocateExcluded(Job job, DraviRioDBConn conn, String projID, int jobID, String analysis_key) {
        this.parentJob = job;
        this.conn = conn;
        this.projID = projID;
        this.jobID = jobID;
        this.analysis_key = analysis_key;

        distanceMatrix = new THashMap<Integer,THashMap<Integer,Double>>();
        unallocatedNodes = new THashMap<Integer,Integer>();
        clusterList = new THashSet<ClusterNode>();
    }

    /**
     * The object's own message wins. When it is empty, the connection's last error is returned
     * instead.
     */
    public String getErrorMessage(){
        return Util.strEmpty(message)?conn.getErrorMsg():message;
    }

    /*
     * try to release memory.
     */
    public void clearData(){
        // Each inner map is cleared before the outer map, so no inner map stays filled while still
        // referenced from elsewhere.
        for (THashMap<Integer,Double> list: distanceMatrix.values())
            list.clear();
        distanceMatrix.clear();
        unallocatedNodes.clear();
        clusterList.clear();
        System.gc();
        System.out.println(Util.showMemoryUsage());
    }

    /*
     * Main routine to run the clustering process
     */
    public boolean runAllProcess() throws Exception {
        // clearData and closeConnection run whether the steps succeed, fail or throw.
        try {
            return runSteps();
        } finally {
            clearData();
            conn.closeConnection();
        }
    }

// internal process
    protected boolean runSteps() throws Exception {
        if (!initData()) return false;
        startTimer();
        // a job that is no longer live skips the remaining steps
        if ((parentJob== null || parentJob.isLive()) && !allocateExcluded()) return false;
        showTiming("allocateExcluded");
        if ((parentJob== null || parentJob.isLive()) && !outputCluster()) return false;
        return true;
    }

    /*
     * Init process. Retrieving initial data before process
     */
    public boolean initData() throws Exception {
        logDB("Starting "+( Reallocation.class.isInstance(this)?"reallocate groups":"allocate excluded" )+" proj:"+projID+", solution:"+analysis_key );

        // Load existing cluster nodes in database
        if (!loadClusterNode()) return false;

        log("clusterList size: "+clusterList.size());

        // Load unallocated SKU
        int result = loadUnallocatedSKU();
        if (result<0) // error
            return false;
        else if (result==0) { // no SKU. OK to return
            // With no unallocated SKUs the matrix is never loaded. The later steps then run over
            // an empty map, and the output file gets no node rows.
            logDB(message);
            return true;
        }

        log("unallocatedNodes size: "+unallocatedNodes.size());
        logDB("Loaded clusters: "+clusterList.size()+",unallocated SKUs"+unallocatedNodes.size());

        // Load distance matrix. Most slow part of the code.
        if (!loadMatrixFromDB()) return false;
        logDB("Loaded distance matrix into memory. Free Memory "+String.format("%,.1fM", (Double)Util.getFreeMemory()));
        log("distanceMatrix size: "+getMatrixSize());
        startTimer();
        System.gc();
        showTiming("System.gc.") ;
        log(Util.showMemoryUsage());

        return true;
    }

    /*
     * Save results to a text file, then load it into db
     */
    public boolean outputCluster() throws Exception{
        logDB("Outputing cluster results");
        boolean success = true;
        // create temp file and save to text file first
        DataWriter dw = new DataWriter(conn);
        dw.fileName = "unallocatedNode";
        dw.path = tempPath;
        dw.openWriter(true);

        String SEP = dw.SEP;
        String pre = projID+SEP+analysis_key+SEP;

        for(Map.Entry<Integer,Integer> entry: unallocatedNodes.entrySet()){
            // Each row holds project, solution key, chosen cluster id (-1 if none was chosen),
            // SKU, item count 1, and -1.
            dw.writeln(pre+entry.getValue()+SEP+entry.getKey()+SEP+1+SEP+-1); // number of items = 1
        }
        dw.closeWriter();

        log("Write to file:"+dw.path);
        // load to db
        long rows = dw.loadTable("store_cluster_node_"+projID, "",true);
        if (rows<0) success = false;
        else {
            logDB("Finished allocate excluded proj:"+projID+", analysis_key:"+analysis_key+
                    ", products: "+unallocatedNodes.size()+", rows: "+rows);
        }
        dw.delete();

        return success;
    }

    /**
     * Load Existing clusters from db
     */
    protected boolean loadClusterNode() throws Exception {
        // Load existing cluster
        if (!conn.getAllocatedClusterNodes(projID, analysis_key)) {
            message = "Cannot get allocated cluster nodes, " + conn.getErrorMsg();
            return false;
        }
        ClusterNode cl = null;
        // The -1 start makes the first row open a cluster, unless that row's id is itself -1, in
        // which case cl is still null.
        int key0 = -1;
        ResultSet rs = conn.getResultSet();
        // Rows must arrive grouped by cluster id in column 1; an id that comes back after a
        // different one starts a second ClusterNode. Column 2 is n, column 3 is w, column 4 is one
        // member SKU.
        while (rs.next()){
            int key = Util.ntoi(rs.getObject(1));
            if (key != key0) {
                cl = new ClusterNode(key);
                cl.initCluster(Util.ntoi(rs.getObject(2)), Util.ntod(rs.getObject(3)));
                clusterList.add(cl);
                key0 = key;
            }
            cl.addSKU(Util.ntoi(rs.getObject(4)));
        }
        conn.closeResultSet();

        if (clusterList.size()<1) {
            message = "No cluster created";
            return false;
        }

        return true;
    }

    /**
     * load unallocated SKU into HashMap
     */
    protected int loadUnallocatedSKU() throws Exception {
        if (!conn.getUnallocatedNodes(projID, analysis_key)) {
            message = "Cannot get unallocated SKUs, " + conn.getErrorMsg();
            return -1;
        }

        ResultSet rs = conn.getResultSet();
        while (rs.next()){
            // -1 marks a SKU with no cluster yet. A SKU repeated in the result set is kept only
            // once.
            unallocatedNodes.put(Util.ntoi(rs.getObject(1)), -1);
        }
        conn.closeResultSet();

        if (unallocatedNodes.size()<1) {
            message = "No unallocated SKUs";
            return 0;
        }

        return 1;
    }

    // Finds the cluster proving minimum squared error
    protected boolean allocateExcluded() {
        int best_custer=-1;

        // Each SKU is scored against the clusters as loaded. Allocating one SKU never changes any
        // cluster's n, w or member list.
        for(Map.Entry<Integer,Integer> entry1: unallocatedNodes.entrySet()){
            int sku=entry1.getKey();
            best_custer=-1;
            double min_w_diff=Double.MAX_VALUE;

            for (ClusterNode cluster: clusterList){
                // sumOfSquare must run first, because it resets and then sets countSumSq, which
                // the next line reads.
                double sumD = sumOfSquare(sku,cluster.getList());
                // This is the cluster's w if the SKU joined it. Each of the n members with no
                // stored distance to the SKU adds 4. Example: n=3, w=2.0, sumD=5, countSumSq=2
                // gives ((3-2)*4 + 2.0*3 + 5)/4 = 3.75, so diff = 1.75.
                double w = ((cluster.n-countSumSq)*4 + cluster.w* cluster.n+sumD)/(cluster.n+1);
                double diff = Math.abs(w-cluster.w);
                // The strict comparison keeps the first cluster met on ties, in THashSet iteration
                // order.
                if (diff<min_w_diff){
                    min_w_diff=diff;
                    best_custer=cluster.cluster_id;
                }
            }
            entry1.setValue(best_custer);
        }
        log("Allocated all "+printTime()+" DM:"+getMatrixSize());
        System.out.println(Util.showMemoryUsage());
        System.gc();
        return true;
    }

// distance matrix related method
    protected boolean loadMatrixFromDB() throws Exception {
        startTimer();
        if (!conn.getAllocateExcludedMatrix(projID, analysis_key, statsColumn, jobID)) {
            message = "Cannot get product matrix, " + conn.getErrorMsg();
            return false;
        }

        ResultSet rs = conn.getResultSet();
        while (rs.next()){
            // Column 1 becomes the outer key. sumOfSquare looks each pair up under its smaller id,
            // so rows are expected with column 1 <= column 2.
            addDistance(Util.ntoi(rs.getObject(1)), Util.ntoi(rs.getObject(2)), Util.ntod(rs.getObject(3)));
        }
        rs.close();
        log("Loading matrix, lines: "+getMatrixSize()+" "+printTime());

        conn.setWatchingQuery(DraviRioDBConn.LOG_QUERY_LONG);
        conn.closeResultSet();

        if (distanceMatrix.size()<1) {
            message = "No distance summary";
            return false;
        }
        int ms = getMatrixSize();
        showTiming("Loaded into matrix, lines: "+ms+".");
        return true;
    }

    /**
     * add product distance into Distance Matrix
     */
    protected void addDistance(int key1, int key2, double value){
        // A repeated pair overwrites the earlier value.
        if (distanceMatrix.containsKey(key1)){ // key exist
            THashMap<Integer,Double> list = distanceMatrix.get(key1);
            list.put(key2,value);
        }
        else {
            THashMap<Integer,Double> list = new THashMap<Integer,Double>();
            list.put(key2,value);
            distanceMatrix.put(key1,list);
        }
    }

    /**
     * calculate the sum of square difference between one product and other products in the cluster
     */
    protected double sumOfSquare(int sku, ArrayList<Integer> prod) {
        double dSum = 0;
        THashMap<Integer,Double> map2 = distanceMatrix.get(sku);
        THashMap<Integer,Double> map = null;
        Double d = null;
        int p2 = 0;
        countSumSq = 0;
        for(Integer p : prod){
            // Pairs are stored under the smaller id. For p < sku the value sits in p's row at key
            // sku; otherwise it sits in sku's row at key p.
            if (p<sku) {
                map = distanceMatrix.get(p);
                p2 = sku;
            }
            else {
                map = map2;
                p2 = p;
            }
            if (map==null) {
                continue; //In case one of the prod has no distance to this product
            }

            // Remove rather than get, so each distance is used at most once and its memory is
            // freed. A later lookup of the same pair finds nothing and counts as a missing
            // distance.
            d = map.remove(p2);
            if (d!=null) {
                dSum +=(d.doubleValue()*d.doubleValue());
                countSumSq++;
            }
        }
        return dSum;
    }

    /**
     * Counts inner entries. The total falls as sumOfSquare consumes them.
     */
    protected int getMatrixSize(){
        int l=0;
        for(Map.Entry<Integer,THashMap<Integer,Double>> entry: distanceMatrix.entrySet()){
            l += entry.getValue().size();
        }
        return l;
    }

    protected void logDB(String msg) throws Exception {
        conn.logProcess(msg,"ProdCluster",jobID+"");
    }

    protected void log(String msg) {
        System.out.println(msg);
    }

    protected void startTimer(){
        timer = new Date();
    }

    protected void showTiming(String s){
        log(s+" "+Util.diff(timer));
    }

    protected String printTime(){
        java.util.Date date= new java.util.Date();
        // Format is hours:minutes:seconds followed by milliseconds.
        return String.format("%1$tH:%1$tM:%1$tS %1$tL", date);
    }



}
