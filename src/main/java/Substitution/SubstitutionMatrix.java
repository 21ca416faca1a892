/*
 * Builds, for one department or for every department, a table of counts for each pair of
 * pseudo-products bought by the same customer, then writes it to a file and loads it into the
 * database. runAllProcess calls runDepartments, which calls runDepartment once per department.
 * runDepartment first runs loadMatrix, which reads customer rows in blocks and fills
 * distanceMatrix through addToDistanceMatrix and addDistance. It then exports either with
 * outputProductMatrix, or with loadProductSummary followed by outputSubstitutionMatrix, depending
 * on how many pairs were stored. Failures return false and leave the reason in message, and the
 * matrix is emptied between departments.
 */
package Substitution;

import QueueManager.JQueue;
import QueueManager.Job;

import global.database.DBConnect;
import global.database.DataWriter;
import global.util.Util;

import gnu.trove.map.hash.THashMap;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.TreeSet;

public class SubstitutionMatrix {
    /*
     distanceMatrix:
     <prod, <next_prod, count>>
     */
    private THashMap<Long, THashMap<Long, SubstitutionCount>> distanceMatrix;
    /**
     * Maps a product id to the second column of the product summary query. It stays null until
     * loadProductSummary runs, which happens only on the large-matrix path.
     */
    private SortedMap<Long, Long> productSummary;
    	/**
    	 * When null, every step runs unconditionally; otherwise each step is skipped once isLive()
    	 * returns false.
    	 */
    	Job parentJob = null;        
    SubstitutionDBConn conn;        
    SubstitutionDBConn logConn;      
    String projID;
    int jobID;
    /**
     * message holds the most recent failure reason; when it is empty, getErrorMessage falls back
     * to the connection's own error text.
     */
    String deptID, deptCode,message;        
    /**
     * These public fields are passed straight into the queries and the file output, so callers
     * assign them before runAllProcess.
     */
    public String user, sample, minCust, minSale, tempPath, deptType, skuType, deptCol, skuCol, summaryCol="cust_sys_key",prod_matrix;
    public String transaction;
        /**
         * Set by startTimer and read by showTiming to log elapsed time.
         */
        Date timer;
        /**
         * Number of stored pairs at or above which runDepartment switches from the product-matrix
         * export to the substitution-matrix export.
         */
        static int matrix_size_boundary=5000000;
        /**
         * Target size of a customer block, measured as the running sum of the customer summary's
         * second column.
         */
        static int summary_limit=100000;
    /**
     * Keeps the connections and identifiers and allocates an empty distanceMatrix. productSummary
     * is left null.
     */
    public SubstitutionMatrix(Job parentjob,SubstitutionDBConn _conn,SubstitutionDBConn _logConn, String _projID, int _jobID, String _deptID, String _deptCode) throws Exception{
		parentJob = parentjob;
        projID=_projID;
        conn = _conn;
        jobID=_jobID;
        deptID=_deptID;
        deptCode = _deptCode;
        logConn=_logConn;
        try{
        // A failure to log is swallowed, so the constructor still completes even when the log
        // connection is unusable.
        logDB("Starting Substitution matrix proj:"+_projID+", dept:"+_deptID+", dept code:"+_deptCode);
}catch(Exception e){}
        distanceMatrix = new THashMap<Long, THashMap<Long, SubstitutionCount>>();
        
    }
    public String getErrorMessage(){
        return Util.strEmpty(message) ? conn.getErrorMsg() : message;
    }    

    /**
     * Empties each inner map before the outer one, then requests garbage collection and prints
     * memory use.
     */
    public void clearData(){
        for (THashMap<Long, SubstitutionCount> d:distanceMatrix.values())
            d.clear();
        distanceMatrix.clear();
        if (productSummary!=null)
            productSummary.clear();
        System.gc(); 
        System.out.println(Util.showMemoryUsage());
    }
    /**
     * The finally block frees the matrices and closes both connections whether the run returns
     * true, returns false or throws.
     */
    public boolean runAllProcess() throws Exception {
        try {
            return runDepartments();
        } finally {
            clearData();
            conn.closeConnection();
            logConn.closeConnection();
        }
    }
    private boolean runDepartments() throws Exception {
        // A department id of "-1" means every department returned by getDepartment for deptType.
        if (deptID.equals("-1")){
            //run for all departments
            if (!conn.getDepartment(deptType)){
                message="Cannot get department list, "+conn.getErrorMsg();
                return false;
            }
            ResultSet rs = conn.getResultSet();
            // All department rows are read into memory and the result set is closed first, so the
            // same connection can serve each department's queries.
            ArrayList<String[]> depts = new ArrayList<String[]>();
            while (rs.next()){
                String [] dr = new String[3];
                dr[0]=rs.getString(1);
                dr[1]=rs.getString(2);
                dr[2]=rs.getString(3);
                depts.add(dr);
            }
            rs.close();
            conn.setAutoCommit(true);
            conn.closeResultSet();
            int ind = 1, num_depts = depts.size();
            logDB("Start running matrix for all departments: "+num_depts);
            boolean flag=true;
            for (String[] dept: depts){
                logDB( "Start running matrix for departments: "+dept[2]+" "+ind+"/"+num_depts );
                // These assignments overwrite the instance fields that every query reads, so after
                // the loop they hold the last department.
                deptID   =  dept[0];
                deptCode   =  dept[1];
                // A department is skipped once the parent job stops being live, but the loop keeps
                // going and flag keeps its last value.
                if (parentJob == null || parentJob.isLive())
                flag = runDepartment() && flag;
                ++ind;
                
                clearMatrix();
            }
            return flag;
        }else{
            boolean flag = runDepartment();              
            clearMatrix();            
            return flag;
        }        
    }
    private boolean runDepartment() throws Exception {
        //Load data into distance matrix
	if (!loadMatrix())
            return false;
          
        // An empty matrix is logged but counts as success, so no export happens for that
        // department.
        if (distanceMatrix.size()<1){
            message="No distance summary";
            logDB(message);
            return true;
        }
        // getMatrixSize counts stored pairs; for example, three products all bought by one
        // customer give 3 pairs, which stays on the product-matrix path.
        if (getMatrixSize() < matrix_size_boundary ){
                                       
            if (parentJob == null || parentJob.isLive())
            	if (!outputProductMatrix()) return false;
        }else{
            if (parentJob == null || parentJob.isLive())
            if (!loadProductSummary())
                return false;
            if (parentJob == null || parentJob.isLive())
            if (!outputSubstitutionMatrix())
                return false;
        }
        
        return true;
    }
    private boolean loadMatrix() throws Exception {
        logDB("Start creating temp customer pseudo-product summary");
                startTimer();
        if (!conn.createCustomerPPSummary(projID, transaction, deptID, deptCode, deptCol, skuCol, sample, minCust, minSale,summaryCol,jobID)){
            message="Cannot create temp customer pseudo-product summary, "+conn.getErrorMsg();
            return false;
        }
                showTiming("Finished creating temp customer pseudo-product summary.");
                startTimer();
        logDB("Start loading customer summary");
        long row=0;
		conn.setWatchingQuery( DBConnect.LOG_QUERY_NONE );
                long cust_id=-1;
                int count=0;
                TreeSet<Long> customerList=new TreeSet<Long>();
        if (!conn.getCustomerSummary()){
            message="Cannot get temp customer summary, "+conn.getErrorMsg();
            return false;
        }
        ResultSet rs = conn.getResultSet();                
        // Blocks are cut by adding up column 2. With summary_limit 100000 and rows of 60000 and
        // 50000, the count reaches 110000 at the second row, so that customer id becomes a block's
        // upper bound and the count restarts at 0.
        while (rs.next()){            
            //split customers into blocks of about summary_limit rows
            count += Util.ntol(rs.getObject(2));
            if (count>=summary_limit){
                cust_id = Util.ntol(rs.getObject(1));
                customerList.add(cust_id);
                count=0;
            }
                
            ++row;
            if ((row%1000000)==0 ){
                logDB("Loaded customer summary, row: "+row +" "+printTime());
            }            
        }
        rs.close();
        conn.setAutoCommit(true);
        conn.closeResultSet();
        // Long.MAX_VALUE acts as a final bound, so customers after the last cut still fall into a
        // block; the TreeSet hands out the bounds in ascending order.
        customerList.add(Long.MAX_VALUE);
                showTiming("Finished loading customer summary, num cust: "+row);
                startTimer();
        logDB("Start loading temp customer pseudo-product summary, in "+ customerList.size()+" blocks");
        row=0;
        count=0;
        THashMap<Long,TreeSet<Long>> cust_prod= new THashMap<Long,TreeSet<Long>>();
        // Each block query receives the previous bound and the current one; the first block starts
        // from -1.
        long min_cust_id=-1,max_cust_id=-1;
        for (long c:customerList){
            ++count;
            max_cust_id=c;
        if (!conn.getCustomerClusterSummary(min_cust_id, max_cust_id)){
            message="Cannot get temp customer pseudo-product summary, "+conn.getErrorMsg();
            return false;
        }
        rs = conn.getResultSet();
            for (TreeSet<Long> t:cust_prod.values())
                if (t!=null)
                    t.clear();
            cust_prod.clear();
                        // Resetting to Long.MIN_VALUE ensures the first row of every block is
                        // treated as a new customer.
                        cust_id=Long.MIN_VALUE;
            while (rs.next()){
                
                //set cust_id
                long cid = Util.ntol(rs.getObject(1));
                long pid = Util.ntol(rs.getObject(2));
                long tid = Util.ntol(rs.getObject(3));
                // A change of customer id closes the previous customer: their products are added
                // to the matrix before cust_prod is reset, so only consecutive rows with the same
                // id are grouped.
                if (cid!=cust_id){
                    cust_id=cid;
                    if (cust_prod.size()>0)
                	addToDistanceMatrix( cust_prod );
                    for (TreeSet<Long> t:cust_prod.values())
                        if (t!=null)
                            t.clear();
                    cust_prod.clear();
                    
                }
                // cust_prod maps each product of the current customer to the set of transaction
                // ids containing it; a repeated transaction id is stored once.
                if (cust_prod.containsKey(pid)){
                    TreeSet<Long> trans = cust_prod.get(pid);
                    trans.add(tid);
                }else{
                    TreeSet<Long> trans= new TreeSet<Long>();
                    trans.add(tid);
                    cust_prod.put(pid, trans);
                }
                ++row;
                if ((row%1000000)==0 ){
                    logDB("Loaded summary, row: "+row+", block: "+count+". "+printTime() + " DM:"+getMatrixSize());
                }
            }
            //check if has last cust_id
            if (cust_prod.size()>0){
                addToDistanceMatrix( cust_prod );            
            }
            // This block's upper bound becomes the next block's lower bound.
            min_cust_id=max_cust_id;
        rs.close();
        }
        customerList.clear();
        cust_prod.clear();                
        showTiming("Loaded all summary, row: "+row+".");
        logDB("Created matrix size:"+getMatrixSize());
		conn.setWatchingQuery( DBConnect.LOG_QUERY_LONG );        
        conn.setAutoCommit(true);
        conn.closeResultSet();
        return true;
    }
    /**
     * Unlike an empty matrix, an empty product summary is treated as a failure, because
     * outputSubstitutionMatrix needs an entry for every product.
     */
    private boolean loadProductSummary() throws Exception {
        logDB("Start loading pseudo-product summary");
                startTimer();
        if (!conn.getProductSummary(projID, deptID, 
                deptType, skuType, sample)){
            message="Cannot load pseudo-product summary, "+conn.getErrorMsg();
            return false;
        }
                showTiming("Finished loading pseudo-product summary.");
                startTimer();
        ResultSet rs = conn.getResultSet();
        productSummary= new TreeMap<Long, Long>();
        while (rs.next()){
            productSummary.put(  Util.ntol( rs.getObject(1)), Util.ntol(rs.getObject(2)));
        }
        rs.close();
        conn.setAutoCommit(true);
        conn.clearQueryHistory();
        conn.closeResultSet();
        if (productSummary.size()<1){
            message="No pseudo-product summary";
            return false;
        }
        showTiming("Loaded pseudo-product summary, row: "+productSummary.size()+".");
        return true;
    }
    /**
     * Writes one line per pair holding both ids, buyBoth and buyBothInSameBasket. It loads the
     * file into temp_prod_sub_matrix, and runProdMatrix then builds the product matrix in the
     * database.
     */
    public boolean outputProductMatrix() throws Exception {
        logDB("Outputing product matrix");
        DataWriter dw=new DataWriter(conn);
        dw.fileName="ProductMatrix";
        dw.path = tempPath;
        dw.openWriter(true);
        String SEP = dw.SEP;
                
        for (Map.Entry<Long, THashMap<Long, SubstitutionCount>> entry1 : distanceMatrix.entrySet()) {
            Long p1 = entry1.getKey();             
            for (Map.Entry<Long, SubstitutionCount> entry2 : entry1.getValue().entrySet()) {
                dw.writeln(p1 + SEP + entry2.getKey()+SEP+entry2.getValue().buyBoth+SEP+entry2.getValue().buyBothInSameBasket);
            }            
            // Flushing after each first product keeps the writer's buffer from growing with the
            // whole matrix.
            dw.flush();
        }
        dw.closeWriter();
        log("Write to file:"+dw.path);
        
        boolean flag=true;
        if (!conn.createSubstitutionMatrixTable(projID, deptID, prod_matrix,jobID)){
            message="Cannot upload Substitution matrix, "+conn.getErrorMsg();
            flag=false;
        }else{
            logDB("Created Substitution matrix table proj:"+projID+", dept:"+deptID+", size: "+getMatrixSize());            
            long rows =dw.loadTable("temp_prod_sub_matrix", "", false);        
            if (rows < 0){
                flag=false;
            }
            else{
                logDB("Finished Substitution matrix proj:"+projID+", dept:"+deptID+", rows: "+rows);            
                
                if (!conn.runProdMatrix(projID,deptID,deptType,skuType,prod_matrix,sample,jobID)){
                    message="Cannot upload product matrix, "+conn.getErrorMsg();
                    flag=false;
                }
				JQueue.log("runProdMatrix "+conn.getQuery());
            }
        }
        // The temp file is deleted on every outcome of the upload steps.
        dw.delete();
        if (flag)
        logDB("Finished product matrix proj:"+projID+", dept:"+deptID+", size: "+getMatrixSize());
        return flag;
    }
    /**
     * Writes one line per pair with union and disjoint counts and a score, loads it into the table
     * named prod_matrix plus "_" plus deptID, and aborts if either product lacks a summary entry.
     */
    public boolean outputSubstitutionMatrix() throws Exception {
        logDB("Outputing Substitution matrix");
        DataWriter dw=new DataWriter(conn);
        dw.fileName="Substitutionmatrix";
        dw.path = tempPath;
        dw.openWriter(true);
        String SEP = dw.SEP;        
        
        String pre = projID+SEP;
                
        for (Map.Entry<Long, THashMap<Long, SubstitutionCount>> entry1 : distanceMatrix.entrySet()) {
            Long p1 = entry1.getKey();             
            Long e = productSummary.get(p1);            
            if (e==null){
                message="Cannot find product summary for prod: "+p1;
                dw.closeWriter();
                dw.delete();
                return false;
            }
            for (Map.Entry<Long, SubstitutionCount> entry2 : entry1.getValue().entrySet()) {
                Long p2 = entry2.getKey();               
                Long g = productSummary.get(p2);                
                if (g==null){
                    message="Cannot find product summary for prod: "+p2;
                    dw.closeWriter();
                    dw.delete();
                    return false;
                }
                Long a = entry2.getValue().buyBoth;
                // b is e plus g minus a. For example, e=10, g=8 and a=5 give b=13; with
                // buyBothInSameBasket=3, never is 2 and the score is 1-2/13, about 0.846.
                Long b = e+g-a;
                Long never= a-entry2.getValue().buyBothInSameBasket; //p1 and p2 bought, but never in the same basket
                // Columns are project, p1, p2, department, a, b, an empty field, never and the
                // score printed to 25 decimals, followed by a trailing separator.
                dw.writeln(pre + p1 + SEP + p2 + SEP + deptID+ SEP + a + SEP + b + SEP +SEP + never + SEP + String.format("%.25f",(1- (never*1.0/b)))+SEP);
            }
            dw.flush();
        }
        dw.closeWriter();
        log("Write to file:"+dw.path);
        
        boolean flag=true;
        if (!conn.createSubstitutionMatrixTable(projID, deptID, prod_matrix,jobID)){
            message="Cannot upload Substitution matrix, "+conn.getErrorMsg();
            flag=false;
        }else{
            logDB("Created Substitution matrix table proj:"+projID+", dept:"+deptID+", size: "+getMatrixSize());            
            long rows =dw.loadTable(prod_matrix+"_"+deptID, "", false);        
            if (rows < 0){
                flag=false;
                logDB("Cannot load file "+dw.path+" into table prod_matrix_"+deptID+": "+dw.message);
            }
            else{
                logDB("Finished Substitution matrix proj:"+projID+", dept:"+deptID+", rows: "+rows);            
                // The file is deleted only after a successful load; after a failure its path is
                // logged and the file stays.
                dw.delete();
            }
        }
        return flag;
    }
    /**
     * Creates the inner map and the counter when they are missing. buyBoth rises once per customer
     * who bought both products, and buyBothInSameBasket rises only when they share a transaction.
     */
    private void addDistance(long p1, long p2, boolean together) {
        SubstitutionCount count = null;        
        THashMap<Long, SubstitutionCount> map;
        if (distanceMatrix.containsKey(p1)) {
            map = distanceMatrix.get(p1);            
            count =(SubstitutionCount)map.get(p2);
        } else {
            map = new THashMap<Long, SubstitutionCount>();
            distanceMatrix.put(p1, map);            
        }
        if (count==null){
            count=new SubstitutionCount(0,0);
            map.put(p2, count);
        }
        count.buyBoth++;
        if (together)
            count.buyBothInSameBasket++;
    }
    /**
     * Visits each unordered pair once through the p1 < p2 test. together is true as soon as one
     * transaction id appears in both sets; for example, {7,9} and {9} share 9.
     */
    private void addToDistanceMatrix(THashMap<Long, TreeSet<Long>> cust_prod) {
        for (Map.Entry<Long, TreeSet<Long>> p1 : cust_prod.entrySet()) {
            for (Map.Entry<Long, TreeSet<Long>> p2 : cust_prod.entrySet()) {
                if (p1.getKey().longValue() < p2.getKey().longValue()) {                    
                    boolean together = false;
                    for (Long t1:p1.getValue()){
                        for (Long t2:p2.getValue()){
                            if (t1.equals(t2)){
                                together=true;
                                break;
                            }
                        }
                        if (together)
                            break;
                    }
                    addDistance(p1.getKey().longValue(), p2.getKey().longValue(), together);
                }
            }
        }
    }  
    /**
     * Sums the sizes of the inner maps, giving the number of stored pairs rather than the number
     * of products.
     */
    private int getMatrixSize(){
        int l=0;
        for (Map.Entry<Long, THashMap<Long, SubstitutionCount>> entry : distanceMatrix.entrySet())
            l+=entry.getValue().size();
        return l;
    }
    /**
     * Does the same clearing as clearData but without the garbage collection request or memory
     * printout, so it can run between departments.
     */
    private void clearMatrix(){
    	//need to go through to clear each cell
	if (distanceMatrix!=null){
	    for (Map.Entry<Long, THashMap<Long, SubstitutionCount>> entry : distanceMatrix.entrySet())
		entry.getValue().clear();
		distanceMatrix.clear();
	}
	if (productSummary!=null)
	    productSummary.clear();
    }
	/**
	 * Prints the message and also writes it through logConn tagged with the job id; a failure
	 * there is thrown to the caller.
	 */
	private void logDB( String msg ) throws Exception {
		log(msg);
		logConn.logProcess(msg,"SubstitutionMatrix",""+jobID);
	}
    private void log(String msg){
        System.out.println(msg);
    }
        private void startTimer(){
            timer=new Date();
        }
        private void showTiming(String s) throws Exception{
            logDB(s+" "+Util.diff(timer));
        }
        /**
         * Formats the current wall-clock time as hours:minutes:seconds followed by milliseconds,
         * for the progress logs.
         */
        private  String printTime(){
        return String.format("%1$tH:%1$tM:%1$tS %1$tL", new Date());
    }
}
