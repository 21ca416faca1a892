/*
 * Builds a hierarchical clustering of products from pairwise distances held in a database: product
 * rows and a distance matrix are loaded, products are merged two at a time by smallest distance
 * until one root remains, and the resulting tree is written to temp files and bulk-loaded back.
 * runAllProcess drives initData, runCluster and outputCluster in that order, all sharing the maps
 * on this object. Method 2 keeps every distance, including those to new clusters, in one nested
 * map, while method 3 keeps only product-to-product distances there and holds a short sorted set
 * per cluster, recomputing missing cluster distances from the children. Both draw each merge from
 * a bounded sorted set of candidate pairs, update distances with the Ward form of the
 * Lance–Williams formula, and treat any missing pair as distance 2.0.
 */
package TorleLix;

import global.database.DataWriter;
import global.util.Util;

import gnu.trove.map.hash.THashMap;

import java.io.BufferedReader;
import java.io.FileReader;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.TreeSet;

public class TorleLix_2 
{
	/**
	 * Distances by row id, then column id. New pairs are filed under the smaller of the two ids,
	 * so a cluster row (negative id) can hold distances to products. Method 2 keeps product and
	 * cluster pairs here; method 3 only product-to-product pairs.
	 */
	private THashMap<Integer, THashMap<Integer, Double>> distanceMatrix;
	/**
	 * Entities still open for merging: unmerged products plus clusters not yet absorbed into a
	 * larger one. Liveness checks throughout are membership tests on this map.
	 */
	private THashMap<Integer, ProductSummary> productSummary;
	/**
	 * Every node ever created: a leaf per product under its own id and one node per merge under id
	 * -i, so ascending iteration visits clusters before products and clusterList.size() -
	 * totalProd is the number of merges done.
	 */
	private SortedMap<Integer, ClusterNode> clusterList;
	/**
	 * Candidate pairs in ProdDistance order; the code reads first() as the next pair to merge and
	 * last() as the largest distance kept, and caps the set at max_min_distance entries.
	 */
	private TreeSet<ProdDistance> minDistanceList; // re-usable
	/**
	 * Method 3 only: per cluster, a sorted set of at most max_cluster_distance distances, each
	 * pair filed under its smaller id and each set seeded with a sentinel of id int_max and
	 * distance double_max.
	 */
	private SortedMap<Integer, TreeSet<ClusterDistance>> clusterDistance; // cluster distance when method 3;
	TorleLixDBConn conn;
	String projID;
	int jobID;
	String deptID;
	public String client = "";
	public String groupID ="";
	public String minSpend;
	public String maxSpend;
	public String matrixDistance ="distance";
	public String prod_cluster_sku, sku_type, method, tempPath, user;
	int totalProd;
	/**
	 * Sum of squared distances over all product pairs divided by totalProd, with each missing pair
	 * counting as 4 (2.0 squared); set by the matrix loaders.
	 */
	double t; // to calculate t
	/**
	 * Set once the nearest live pair reaches 2.0 and explicit 2.0 links have been added between
	 * all remaining products, so that happens only once.
	 */
	boolean flag_insertDist2= false;
	ProdDistance minimumDistance;
	Date timer;
	/**
	 * Number of stored pairs found by the last sumOfSquareMethod2 call, handed on to calculateW.
	 */
	int countSumSq;
	/**
	 * Counts getClusterDistanceMethod3 calls; relinkMethod3 resets it for each pair so deep
	 * recomputations can be logged.
	 */
	private int countClusterDisDeep= 0;
	private String message = "";
	/**
	 * Candidate-set cap, matrix size below which pages of 5,000,000 rows are fetched, matrix size
	 * below which method 2 is chosen, and per-cluster set cap.
	 */
	static int max_min_distance = 2000;
	static int fast_load_distance  = 40000000;
	static int method2_distance = 30000000;
	static int max_cluster_distance  = 500;
	static int int_max  = Integer.MAX_VALUE;
	static double double_max  = Double.MAX_VALUE;
	
	public TorleLix_2(TorleLixDBConn conn, String projID, int jobID, String deptID)
	{
	    System.out.println("Version 107 method 2");
		this.conn = conn;
		this.projID = projID;
		this.jobID = jobID;
		this.deptID = deptID;
		
		distanceMatrix= new THashMap<Integer, THashMap<Integer, Double>>();
		productSummary= new THashMap<Integer, ProductSummary>();
		clusterList= new TreeMap<Integer, ClusterNode>();
		minDistanceList= new TreeSet<ProdDistance>();
		clusterDistance= new TreeMap<Integer, TreeSet<ClusterDistance>>();
	}

	public String getErrorMessage() 
	{
		// A message set by this class takes precedence; otherwise the connection's own error text
		// is returned.
		return Util.strEmpty(message)? conn.getErrorMsg(): message;
	}
	
	/**
	 * Each row map is emptied before the outer map is cleared, so the nested tables are released
	 * before the collection request.
	 */
	public void clearData()
	{
		for ( THashMap<Integer, Double> map : distanceMatrix.values() )
			map.clear();
		distanceMatrix.clear();
		productSummary.clear();
		clusterList.clear();
		minDistanceList.clear();
		System.gc();
		System.out.println(Util.showMemoryUsage());
	}
	
	public boolean runAllProcess() throws Exception
	{   
	    // clearData and closeConnection run whether the steps succeed, fail or throw.
	    try {
	        return runSteps();
	    } finally {
	        clearData();
	        conn.closeConnection();
	    }
	}
	
	/**
	 * Each step depends on the data left by the one before, so the first failure stops the run,
	 * with the reason kept in message or on the connection.
	 */
	private boolean runSteps() throws Exception
	{  
		if ( !initData() ) return false;
		if ( !runCluster() ) return false;
		if ( !outputCluster() ) return false;
		return true;		
	}

	public boolean initData() throws Exception
	{	
	    // An empty groupID means a department run bounded by spend; otherwise the products of one
	    // group are reclustered.
	    if (Util.strEmpty(groupID))
	        logDB("Starting clustering proj:"+ projID + ", dept:"+ deptID + ", min:"+ minSpend + ", max:" + maxSpend
	                + ", method:" + method +", distance:" + matrixDistance);
	    else logDB("Starting clustering proj:"+ projID + ", dept:"+ deptID + ", group:"+ groupID 
	                + ", distance:" + matrixDistance);
		/*START OF RUNCLUSTER*/
		
	    if ( !loadProductSummary() )
            return false;
	    logDB("Loaded products :"+ totalProd) ;
	    
	    // One-element array used as an out-parameter so loadMatrix can report the entry count.
	    long[] matrixCount= new long[1];
		if ( !loadMatrix(matrixCount) ) return false;
		// Any value other than "2" or "3" is replaced by a choice by size: 12,000,000 entries
		// gives method 2, while 45,000,000 gives method 3 (threshold method2_distance).
		if ( !method.equals("2") && !method.equals("3") )
		    method= matrixCount[0] < method2_distance? "2": "3";
		logDB("Loading distance matrix: "+ String.format("%,d", matrixCount[0]) + " method: "+ method); 
		if (method.equals("2"))
		{
	        if ( !loadMatrixFromDBMethod2(matrixCount[0]) ) return false;
		}
		else if ( !loadMatrixFromDBMethod3(matrixCount[0]) ) return false;
		
		logDB("Loaded distance matrix into memory, t="+ t + ". Free Memory "+ String.format("%,.1fM", Util.getFreeMemory()));
		log("totalProd=" + totalProd + ", t=" + t);
		
		// Each product becomes a leaf node under its own id so merges can look it up in
		// clusterList.
		for ( Map.Entry<Integer, ProductSummary> entry: productSummary.entrySet() )
		{
			ClusterNode node= new ClusterNode(entry.getKey());
			clusterList.put(entry.getKey(), node);
		}
		// Serves both methods at this point, since before any merge every stored pair is product
		// to product.
		getMinDistanceListMethod2();
		
		log("productSummary size: " + productSummary.size());
		log("distanceMatrix size: " + distanceMatrix.size());
		log("clusterList size: "+ clusterList.size());
		/*END OF RUNCLUSTER*/
		startTimer();
		System.gc();
		showTiming("System.gc.");
		log(Util.showMemoryUsage());
		return true;
	}
	
	/**
	 * Relies on initData having settled method to "2" or "3"; any other value runs method 3.
	 */
	public boolean runCluster()
	{ 
		startTimer();
		boolean flag;
		if (method.equals("2")) flag= runClusterMethod2();
		else flag= runClusterMethod3();
		showTiming("runCluster, method " + method);
		return flag;
	}
	
	/**
	 * this method will output cluster node and upload it, along with cluster SKU, to database.
	 * @return
	 */
	public boolean outputCluster() throws Exception
	{	
		logDB("Outputing cluster results");
		DataWriter dw1= new DataWriter(conn);
		dw1.fileName= "clusterNode"+ deptID + ".txt";
		dw1.path= tempPath;
		dw1.openWriter(true);
		
		String SEP= dw1.SEP;
		String pre1= jobID +"" ;
		// Only merged nodes go to the node file; leaves (n of 1) are skipped. Ascending ids write
		// the earliest merges (most negative ids) first.
		for ( ClusterNode c: clusterList.values() )
		    if (c.n == 1) continue;
		    else dw1.writeln( pre1 + c.output(SEP) );
		
		dw1.closeWriter();
		
		SortedMap<Integer, ClusterNode> cl= new TreeMap<Integer, ClusterNode>();
		DataWriter dw2= new DataWriter(conn);
		dw2.fileName= "clusterSKU"+ deptID + ".txt";
		dw2.path= tempPath;
		dw2.openWriter(true);
	    // For each merged node whose g is at most 100, its children that are themselves merged are
	    // collected into a map keyed and ordered by their g.
	    for ( ClusterNode c: clusterList.values() )
	    if (c.n == 1 || c.g > 100) continue;
	    else
	    {
	        if (c.lChild.n > 1)
	            cl.put(c.lChild.g, c.lChild);
	        if (c.rChild.n > 1)
	            cl.put(c.rChild.g, c.rChild);
	    }
	    // One line per product of each collected cluster: job id, that cluster's g and the product
	    // id.
	    for ( ClusterNode c: cl.values() )
                for (Integer key: c.getProductList()) 
                {
                    dw2.writeln( pre1 + SEP + c.g + SEP+ key);
                }
        dw2.closeWriter();
        log("Write to file:"+dw1.path);
        log("Write to file:"+dw2.path);
		// A failed table load marks the result as failed, but the remaining uploads still run.
		boolean flag= true;
		long rows= dw1.loadTable("temp_cluster_node_result", false);
		if (rows < 0)
		{
	        flag= false;
		}else logDB("Uploaded cluster nodes, rows: "+ rows);
		rows= dw2.loadTable("temp_cluster_sku_result", false);
		if (rows < 0)
	    {
            flag= false;
	    }else logDB("Uploaded cluster SKUs, rows: "+ rows);
		// The final upload differs for a department run and a group recluster; the cluster count
		// logged is the number of merges done.
		if (Util.strEmpty(groupID)) 
	    {
            if (!conn.uploadClusterResult(projID, deptID, totalProd, t,  
                    prod_cluster_sku, matrixDistance, minSpend, maxSpend, user))
            {
                message= "Cannot upload cluster result, "+ conn.getErrorMsg();
                flag= false;
            }else
                logDB("Finished clustering proj:"+ projID + ", dept:"+ deptID 
                    + ", Clusters: "+ (clusterList.size()-  totalProd) );
	    }else
        {
            if (!conn.uploadReClusterResult(projID, deptID, groupID
                    , totalProd, t,  prod_cluster_sku))
            {
                message= "Cannot upload recluster result, "+ conn.getErrorMsg();
                flag= false;
            }else
                logDB("Finished clustering proj:"+ projID + ", group:"+ groupID 
                    + ", Clusters: "+ (clusterList.size()-  totalProd) );
        }
        // The temp files are removed whatever the upload results.
        dw1.delete();
        dw2.delete();
		return flag;
	}

	private boolean loadProductSummary() throws Exception
	{
		startTimer();
		if (Util.strEmpty(groupID)) 
	    {
            if ( !conn.getProductSummary(projID, deptID, minSpend, maxSpend, sku_type) ) 
            {
                    message= "Cannot get product summary, "+ conn.getErrorMsg();
                    return false;
            }
	    }else if ( !conn.getReclusterProductSummary(projID, groupID, sku_type) ) 
        {
          message= "Cannot get recluster product summary, "+ conn.getErrorMsg();
          return false;
        }
		// Column 1 is the product id; columns 2 and 3 are passed on to ProductSummary as read,
		// with true as the last argument here and false for merged clusters.
		ResultSet rs= conn.getResultSet();
		while (rs.next())
		{
			int key= Util.ntoi(rs.getObject(1));
			productSummary.put(key, new ProductSummary(key, rs.getObject(2), rs.getObject(3), true));
		}
		conn.closeResultSet();
		totalProd= productSummary.size();
		log("totalProd=" + totalProd);
		showTiming("ProductSummary loaded.");
		// An empty result aborts the run, since there is nothing to merge.
		if (totalProd < 1) {
			message= "No products in the department";
			return false;
		}
		return true;
	}
	
	private boolean loadMatrix(long[] matrixCount) throws Exception
	{
		startTimer();
		// Either call reports the number of matrix entries through matrixCount[0]; the entries
		// themselves are read page by page later by the method-specific loaders.
		if (Util.strEmpty(groupID)) 
		{
            if ( !conn.createProductMatrix(projID, deptID, minSpend, 
                    maxSpend, sku_type, matrixDistance, jobID, matrixCount) ) 
            {
                    message= "Cannot get product matrix, "+ conn.getErrorMsg();
                    return false;
            }
		}else if ( !conn.createReclusterMatrix(projID, deptID, groupID, 
                sku_type, matrixDistance, jobID, matrixCount) ) 
        {
          message= "Cannot get product matrix for group, "+ conn.getErrorMsg();
          return false;
        }
	    showTiming("ProductMatrix query done. "+ matrixCount[0]);
		if (matrixCount[0] < 1) {
			message= "No distance summary";
			return false;
		}
		return true;
	}
	
	// ********************************** Method 2  ************************** //
	// ********************************** Method 2  *************************** //
	// ********************************** Method 2  *************************** //
	
	private boolean runClusterMethod2() 
	{	
		double mem= 1000.0;
		ProductSummary cs, ps1, ps2;
		// Exactly totalProd-1 merges, merge i creating cluster id -i: with 3 products the merges
		// get ids -2 then -1, and -1 is the root.
		for (int i= totalProd-1; i> 0; i--) {
			try {
				
				// Sets minimumDistance to the nearest candidate whose two ends are both still
				// live.
				getMinDistanceMethod2();
				
				int prod1= minimumDistance.prod1;
				int prod2= minimumDistance.prod2;
				
				int clusterID= - i;
				ClusterNode clusterNode= new ClusterNode(clusterID);				
				// The new node takes the two existing nodes as its children, with the merge
				// distance.
				clusterNode.setChildren(i, clusterList.get(prod1), clusterList.get(prod2), minimumDistance.distance);	
				clusterList.put(clusterID, clusterNode);
				
				//replace three variables
				ps1= productSummary.remove(prod1);
				ps2= productSummary.remove(prod2);
				// The merged entity's spend is the sum of both parts; its code is "C" followed by
				// the merge index.
				cs= new ProductSummary(clusterID, ps1.spend + ps2.spend, "C" + i, false);
				
				// Relinking runs after prod1 and prod2 leave productSummary and before the new
				// cluster joins it, so distances are computed only to other live entities, never
				// to itself or its own parts.
				relinkMethod2(clusterNode, cs);
				productSummary.put(clusterID, cs);
				//t2= 2*w*n/(n-1) when n>1
				//when n=1, it should be the same as D[k,l]
				double sumD= sumOfSquareMethod2( clusterNode.getProductList() );
				clusterNode.calculateW(sumD, countSumSq);
				
				removeFromMatrixMethod2( clusterNode.getProductList() , prod1, prod2);
				// Progress goes to the database log every 1000 merges and to the console every 100
				// and for the last 20; mem keeps the lowest free memory seen since the last
				// console report.
				if (i % 1000 == 0) logDB("Running cluster, ind: "+ i 
					+" "+ printTime() +" M:"+ minDistanceList.size() + " DM:" + getMatrixSize());
				if (i % 100 == 0 || i <= 20)
				{
					log("Ind: "+ i +" "+ printTime() +" M:"+ minDistanceList.size() + " DM:" + getMatrixSize());
					if (mem < 500) log("Free memory: "+ mem);
					mem= 1000;
				}
			} catch (Exception ex) {
				System.out.println("Error when running cluster "+ i + ". " + ex.toString());
				ex.printStackTrace();
				return false;
			}
			mem= Math.min(mem, Util.getFreeMemory());
		}
		
		System.out.println(Util.showMemoryUsage());
		System.gc();
		return true;
	}
	
	private boolean loadMatrixFromDBMethod2(long matrixCount) throws Exception
	{
		startTimer();
		// Page size: 5,000,000 rows when the matrix has fewer than fast_load_distance entries,
		// otherwise 1,000,000.
		int db_load_Size= matrixCount < fast_load_distance ? 5000000: 1000000;
		int start= 0; 
		double sumD2= 0, d;
		// Query logging is switched off for the paged reads and set back to long-query logging
		// after the loop.
		conn.setWatchingQuery(TorleLixDBConn.LOG_QUERY_NONE);
		while (start < matrixCount)
		{
			if ( !conn.getProductMatrix(deptID, 
            jobID, start, db_load_Size, !Util.strEmpty(groupID)) ) 
			{
				message= "Cannot get product matrix, start:"+ start + conn.getErrorMsg();
				return false;
			}
			ResultSet rs= conn.getResultSet();
			while (rs.next())
			{
				d= Util.ntod(rs.getObject(3));
				// Rows are stored with column 1 as the row key; each distance is also squared into
				// sumD2 for t.
				addDistanceMethod2( Util.ntoi(rs.getObject(1)), Util.ntoi(rs.getObject(2)), d);
				sumD2+= d*d;
			}
			rs.close();
			log("Loading matrix, lines: "+ getMatrixSize() +" "+ printTime());
			Double mem= Util.getFreeMemory();
			if (mem < 1000) log("Free memory: "+ mem);
			
			start+= db_load_Size;
		}
		conn.setWatchingQuery(TorleLixDBConn.LOG_QUERY_LONG);
		conn.closeResultSet();
		if (distanceMatrix.size() < 1) {
			message= "No distance summary";
			return false;
		}
		
		log("sumD2="+ sumD2);
		// Stored entries must equal the count reported by loadMatrix; a pair delivered twice
		// overwrites itself, lowers the stored count and fails this check.
		int ms= getMatrixSize();
		if ( ms != matrixCount ) {
			message= "MatrixSize does not match: "+ ms +"!="+ matrixCount;
			log(message);
			return false;
		}
		// Pairs absent from the matrix count as 2.0, so each adds 4. Example: 4 products have 6
		// pairs; with 4 loaded and sumD2=1.0, t=(1.0+2*4)/4=2.25. The long cast keeps n(n-1) from
		// overflowing int.
		t= (sumD2 + ((long)totalProd * (totalProd-1)/2 - matrixCount) * 4) / totalProd;
		showTiming("Loaded into matrix, lines: "+ matrixCount +"." );
		return true;
	}
	
	/**
	 * For each combination, only record the minimum TOP_Client combinations, with a minimum distance
	 * @param p1
	 * @param p2
	 * @param d
	 */
	private boolean addToMinDistanceListMethod2(double d, int p1, int p2) 
	{
	    // Pairs with an end no longer in productSummary are refused, which filters out leftover
	    // matrix entries of merged products.
	    if ( !productSummary.containsKey(p1) )
	        return false;
	    if ( !productSummary.containsKey(p2) )
	        return false;
	    minDistanceList.add( new ProdDistance(
	       d
	    , productSummary.get(p1)
	    , productSummary.get(p2)));
	    return true;
	}
	
	/*
	 * Just run all at one time, then use above method to maintain the list
	 * */
	private void getMinDistanceListMethod2() throws Exception 
	{
		startTimer();
		// Full scan of the matrix: the first max_min_distance pairs fill the set, after which a
		// pair is added only if no larger than the current largest, and the largest is then
		// evicted, so the set ends with the smallest distances found.
		double d, maxD= minDistanceList.size() > 0? minDistanceList.last().distance: -1;
		for (Map.Entry<Integer, THashMap<Integer, Double>> entry1 : distanceMatrix.entrySet())
		{
			for (Map.Entry<Integer,Double> entry2 : entry1.getValue().entrySet())
			{
				d= entry2.getValue();
			    if (minDistanceList.size() < max_min_distance)
			    {
			      	 if ( addToMinDistanceListMethod2(d, entry1.getKey(), entry2.getKey() ) )
					    maxD= minDistanceList.last().distance;
			    }
			    else if (d <= maxD && addToMinDistanceListMethod2(d, entry1.getKey(), entry2.getKey() ))
				{		
					minDistanceList.pollLast();
					maxD= minDistanceList.last().distance;
				}
			}
		}
		// The first figure is the number of merges still to do: with 100 products and 30 clusters
		// made, 99-30=69.
		showTiming(String.format("getMinDist: %d %,d %.4f.", totalProd-1-(clusterList.size() - totalProd) 
		    , minDistanceList.size(), minDistanceList.last().distance));
	}
	
	private void maintainMinDistanceListMethod2(double newD, ProductSummary cs, int p1, int p2)
	{
		// With an empty set nothing is added here; getMinDistanceMethod2 instead rebuilds the set
		// from the whole matrix.
		if (minDistanceList.size() < 1) return;
		
		ProdDistance maxMinD= minDistanceList.last();
			
		if (newD > maxMinD.distance) return;
		
		// New distances enter only if not beyond the current largest, keeping the set to the
		// smallest known distances; the entry takes its spend and code from cs.
		ProdDistance newDis= new ProdDistance(newD, cs.spend,  cs.prod_code, p1, p2);
		// At an equal distance, the ProdDistance ordering decides whether the new entry ranks
		// before the current last.
		if (newDis.compareTo(maxMinD) <= 0 ){
			minDistanceList.add(newDis);			
			if (minDistanceList.size() > max_min_distance)
				minDistanceList.pollLast();
		}
	}
	
	/**
	 * Stale candidates (an end already merged) are removed one at a time by recursing until a live
	 * pair is found; the chosen pair is then removed from the set.
	 */
	private boolean getMinDistanceMethod2() throws Exception
	{
		if (minDistanceList.size() < 1) // no pair available, calculate all
		    getMinDistanceListMethod2();
		minimumDistance= minDistanceList.first();
		if (productSummary.containsKey(minimumDistance.prod1) && productSummary.containsKey(minimumDistance.prod2))
	    {
	        // The first time the nearest live distance reaches 2.0, explicit 2.0 links are added
	        // among all unmerged products so products without stored distances can still merge;
	        // those links reach the candidate set once it is rebuilt from the matrix.
	        if (!flag_insertDist2 && minimumDistance.distance >= 2.0)
	        {
	            createDistance2Method2();
	            flag_insertDist2= true;
	            minimumDistance= minDistanceList.first();
	        }
	        minDistanceList.remove(minimumDistance);
	        return true;
	    }
	    // this will remove the first record which is outdated, and reset value
		minDistanceList.remove(minimumDistance);
		return getMinDistanceMethod2();
	}

	/**
	 * Sums squared stored distances over all unordered pairs of the list and counts them in
	 * countSumSq; absent pairs add nothing. A pair is found only in the row of the element that
	 * comes first in the list. For [a,b,c] with d(a,b)=0.5 and d(b,c)=1.0 stored, the sum is 1.25
	 * and the count 2.
	 */
	private double sumOfSquareMethod2(ArrayList<Integer> prod)
	{
		double dSum= 0.0;
		this.countSumSq= 0;
		Double d;
		int l= prod.size();
		for (int i=0; i< l-1; i++)
		{
			THashMap<Integer, Double> map= distanceMatrix.get(prod.get(i));
			if (map != null )
			for (int j= i+1; j< l; j++)
			{
				d= map.get(prod.get(j));
				if (d != null) {
					dSum+= d*d;
					countSumSq++;
				}
			}
		}
		return dSum;
	}
	
	private double getDistanceMethod2(int p1, int p2)
	{
		// Looks only in the row of the smaller id; any pair not stored counts as 2.0.
		if (p1 > p2) return getDistanceMethod2(p2, p1);
			THashMap<Integer, Double> map= distanceMatrix.get(p1);
		if (map == null ) return 2.0;
		return map.containsKey(p2)? map.get(p2): 2.0;
	}
	
	private void removeFromMatrixMethod2(ArrayList<Integer> prod, int prod1, int prod2)
	{
		int l= prod.size();
	    // Drops the rows of merged clusters and their entries in every other cluster row, then
	    // deletes pairs between products now inside the new cluster. Rows of merged products
	    // toward outside products stay; the liveness checks on productSummary skip them.
	    boolean flag1= !isSKU(prod1);
	    boolean flag2= !isSKU(prod2);
	    if (flag1)
	    {
	        THashMap<Integer, Double> map= distanceMatrix.remove(prod1);
	        if (map != null)
	             map.clear();
	    }
	    if (flag2)
	    {
	        THashMap<Integer, Double> map= distanceMatrix.remove(prod2);
	        if (map != null)
	             map.clear();
	    }
	    // A cluster id is negative, so entries pointing at one can only sit in rows of other
	    // clusters; product rows are not scanned.
	    for (Integer key: clusterList.keySet()) // merged map
	        if (this.isSKU(key)) continue;
	        else
	        {
	            THashMap<Integer, Double> map= distanceMatrix.get(key);
	            if (map != null)
                {
	                if (flag1)
	                    map.remove(prod1);
	                if (flag2)
	                    map.remove(prod2);
	                if (map.size() < 0)
	                    distanceMatrix.remove(key);
                }
	        }
		//- delete row m, and it's relation row and col
		for (int i=0; i < l-1; i++)
		{
			THashMap<Integer, Double> map= distanceMatrix.get(prod.get(i));
			if (map == null) continue;
			for (int j= i+1; j < l; j++)
				map.remove(prod.get(j));
			if (map.size() < 1)
				distanceMatrix.remove(prod.get(i));
		}		
	}
	
	private void relinkMethod2(ClusterNode clusterNode, ProductSummary cs)
	{
		// Computes the new cluster's distance to every live entity J with the Ward form of the
		// Lance–Williams update, d(J,KL)=((nJ+nK)d(J,K)+(nJ+nL)d(J,L)-nJ d(K,L))/(nJ+nK+nL), the n
		// fields acting as weights. Example: all n equal 1, d(J,K)=0.5, d(J,L)=0.7, d(K,L)=0.3
		// gives (1.0+1.4-0.3)/3=0.7. Each result is stored and offered to the candidate set.
		ClusterNode K= clusterNode.lChild;
		ClusterNode L= clusterNode.rChild;
		double DKL= clusterNode.distance;
		double NK= K.n;
		double NL= L.n;
		double NM= NK+NL;
		//re-link with all other prod/clust excl. K, L
		Iterator<Integer> iter= productSummary.keySet().iterator();
		int k, l, cid= clusterNode.cluster_id;
		k= K.cluster_id;
		l= L.cluster_id;
		double NJ, DJK, DJL, newDis;
		while (iter.hasNext()){
			int j= iter.next();
			DJK= getDistanceMethod2(k, j);
			DJL= getDistanceMethod2(l, j);
			NJ =  clusterList.get(j).n;
			newDis= ((NJ + NK) * DJK + ( NJ + NL) * DJL - NJ * DKL) / (NJ + NM);
			
			/* Save the new link */
			addDistance2Method2(cid, j, newDis);
			maintainMinDistanceListMethod2( newDis, cs, cid, j);
		}	
	}
	
	private void addDistanceMethod2(int p1, int p2, double d)
	{
		// Stores under p1 exactly as given, creating the row on first use; addDistance2Method2
		// orders the ids before calling this.
		if (distanceMatrix.containsKey(p1))
			distanceMatrix.get(p1).put(p2, d);
		else{
			THashMap<Integer, Double> map= new THashMap<Integer, Double>();
			map.put(p2, d);
			distanceMatrix.put(p1, map);
		}
	}
	
	private void addDistance2Method2(int p1, int p2, double d)
	{
		// Files the pair under the smaller id, for example cluster -5 and product 17 go into row
		// -5.
		if (p1 < p2)
			addDistanceMethod2(p1, p2, d);
		else
			addDistanceMethod2(p2, p1, d);
	}
	
	private void createDistance2Method2()
	{
	    // Adds a 2.0 link for every pair of remaining entries with isProd set, overwriting any
	    // stored distance between them; l products give l(l-1)/2 links, so 1,000 products give
	    // 499,500.
	    ArrayList<Integer> prod= new ArrayList<Integer>();
	    for ( Map.Entry<Integer, ProductSummary> entry: productSummary.entrySet() )
        {
	        if (entry.getValue().isProd)
	            prod.add(entry.getKey());
        }
	    int l= prod.size();
	    log("Adding "+ l +" SKU(s) of distance 2");
	    if (l <= 1) return;
	    for (int i= 0; i< l; i++)
	        for (int j= i+1; j< l; j++)
	            addDistance2Method2(prod.get(i), prod.get(j), 2.0);
	}
	
	// ********************************** Method 3 *************************** //
	// ********************************** Method 3 *************************** //
	// ********************************** Method 3 *************************** //
	
	private boolean runClusterMethod3()
	{	
		// Same merge loop as method 2 but on the method 3 structures: relinking fills
		// clusterDistance and stale cluster entries are purged from the per-cluster sets.
		double mem= 1000;
		ProductSummary cs, ps1, ps2;
		for (int i= totalProd-1; i> 0; i--) {
			try {
				getMinDistanceMethod3(); // it includes validation, finding pair in middle
				int prod1= minimumDistance.prod1;
				int prod2= minimumDistance.prod2;
				
				int clusterID= - i;
				ClusterNode clusterNode= new ClusterNode(clusterID);
				clusterNode.setChildren(i, clusterList.get(prod1), clusterList.get(prod2), minimumDistance.distance);
				
				//replace three variables
				clusterList.put(clusterID, clusterNode);
				
				ps1= productSummary.remove(prod1);
				ps2= productSummary.remove(prod2);	
				cs= new ProductSummary(clusterID, ps1.spend + ps2.spend, "C" + i, false);
				
				relinkMethod3(clusterNode, cs);
				productSummary.put(clusterID, cs);
				//t2= 2*w*n/(n-1) when n>1
				//when n=1, it should be the same as D[k,l]
				double sumD= sumOfSquareMethod3( clusterNode.getProductListClone());
				clusterNode.calculateW(sumD);
				
				// Sets that end up empty here are refilled by recomputation.
				removeFromMatrixMethod3(prod1, prod2);
				
				if (i % 100 == 0 || i <= 20)
				{
					log("Ind: "+ i +" "+ printTime()+" M:"+ minDistanceList.size() + " DM:" + getClusterMatrixSize());
					if (mem < 500) log("Free memory: "+ mem);
					mem= 1000;
				}
			} catch (Exception ex) {
				log("Error when running cluster "+ i + ". " + ex.toString());
				ex.printStackTrace();
				return false;
			}
			mem= Math.min(mem, Util.getFreeMemory());
		}
		log(Util.showMemoryUsage());
		System.gc();
		return true;
	}
	
	private boolean loadMatrixFromDBMethod3(long matrixCount) throws Exception
	{
		startTimer();
		// Same paging and t calculation as loadMatrixFromDBMethod2, but rows go to
		// addSKUDistanceMethod3; an empty matrix is caught by the size check.
		int db_load_Size= matrixCount < fast_load_distance? 5000000: 1000000;
		int start= 0; 
		double sumD2= 0, d;
		conn.setWatchingQuery(TorleLixDBConn.LOG_QUERY_NONE);
		while (start < matrixCount)
		{
			if ( !conn.getProductMatrix(deptID, 
	        jobID, start, db_load_Size, !Util.strEmpty(groupID)) ) 
			{
				message= "Cannot get product matrix, start:"+ start + conn.getErrorMsg();
				return false;
			}
			ResultSet rs= conn.getResultSet();
			while (rs.next())
			{
				d= Util.ntod(rs.getObject(3));
				addSKUDistanceMethod3( Util.ntoi(rs.getObject(1)), Util.ntoi(rs.getObject(2)), d);
				sumD2+= d*d;
			}
			rs.close();
			log("Loading matrix, lines: "+ getMatrixSize() +" "+ printTime());
			Double mem= Util.getFreeMemory();
			if (mem < 1000) log("Free memory: "+ mem);
	
			start+= db_load_Size;
		}
		conn.setWatchingQuery(TorleLixDBConn.LOG_QUERY_LONG);
		conn.closeResultSet();
		log("sumD2="+ sumD2);
		int ms= getMatrixSize();
		if ( ms != matrixCount ) {
			message= "MatrixSize does not match: "+ ms +"!="+ matrixCount;
			log(message);
			return false;
		}
		
		t = (sumD2 + ((long)totalProd * (totalProd-1)/2 - matrixCount) * 4) / totalProd;
		showTiming("Loaded into matrix, lines: "+ matrixCount +"." );
		return true;
	}

	@SuppressWarnings("unused")
    private void loadMatrixFromFileMethod3( String filePath ) throws Exception 
	{
		double sumD2= 0, d;
		int lineCount= 0;
		FileReader file= new FileReader(filePath);
		BufferedReader br= new BufferedReader(file);
		String line= "", vars[];
		while ((line= br.readLine()) != null)
		{
			vars = line.split("\\|");
			d= Util.atod(vars[2]);
			addSKUDistanceMethod3(Util.atoi(vars[0]), Util.atoi(vars[1]), d);
			lineCount++;
			if (lineCount % 100000 == 0) log("Loading matrix, lines: "+ lineCount +" "+ printTime());
			sumD2+= d*d;
		}
		br.close();
		file.close();
		
		log("sumD2="+ sumD2);
		t = (sumD2 + ((long)totalProd * (totalProd-1)/2 - distanceMatrix.size()) * 4) / totalProd;
		showTiming("Loaded into matrix, lines: "+ lineCount +"." );
	}
	
	private boolean addToMinDistanceList2Method3(double d, int p1, int p2) 
	{
	    // Adds without a liveness check; the product-matrix scan checks both ends itself before
	    // calling this.
	    minDistanceList.add( new ProdDistance(
	                d
	                    , productSummary.get( p1)
	                    , productSummary.get( p2)));
	    return true;
	}
	
     /**
     * For each combination, only record the minimum TOP_Client combinations, with a minimum distance
     * @param p1
     * @param p2
     * @param d
     */
	private boolean addToMinDistanceListMethod3(double d, int p1, int p2) 
    {
      // Liveness-checked version used for cluster sets, which also keeps the sentinel entry out
      // unless Integer.MAX_VALUE is itself a live id.
      if ( !productSummary.containsKey(p1) )
          return false;
      if ( !productSummary.containsKey(p2) )
          return false;
        return this.addToMinDistanceList2Method3(d, p1, p2);
    }
    
    /*
     * Just run all at one time, then use above method to maintain the list
     * */
    private void getMinDistanceListMethod3() throws Exception 
    {
        // Rebuilds the candidate set in two passes: live product-to-product pairs from
        // distanceMatrix, then the entries of each cluster's set.
        double maxD, d;
        
        maxD= minDistanceList.size() > 0? minDistanceList.last().distance: double_max;
        int p1, p2;
        // SKU to SKU distances
        for (Map.Entry<Integer, THashMap<Integer, Double>> entry1 : distanceMatrix.entrySet())
        {
            p1= entry1.getKey();
            if ( !productSummary.containsKey(p1) ) continue;
            for (Map.Entry<Integer,Double> entry2 : entry1.getValue().entrySet())
            {
                p2= entry2.getKey();
                if ( !productSummary.containsKey(p2) ) continue;
                d= entry2.getValue();
                if (minDistanceList.size() < max_min_distance)
                {
                     if ( this.addToMinDistanceList2Method3(d, p1, p2 ) )
                        maxD= minDistanceList.last().distance;
                }
                else if (d <= maxD && this.addToMinDistanceList2Method3(d, p1, p2 ))
                {       
                    minDistanceList.pollLast();
                    maxD= minDistanceList.last().distance;
                }
            }
        }
        
        // cluster distances
        double clusterMinMax= double_max;
        for (Map.Entry<Integer, TreeSet<ClusterDistance>> entry1 : clusterDistance.entrySet())
        {
            p1= entry1.getKey();
            TreeSet<ClusterDistance> map= entry1.getValue();
            // A set whose smallest distance already exceeds the current ceiling cannot add
            // anything.
            if ( maxD < map.first().distance)
                continue;
            if(map.last().distance != double_max)
                clusterMinMax= Math.min(clusterMinMax, map.last().distance);
            if (clusterMinMax < maxD && minDistanceList.size() > 0)
            {
                while (minDistanceList.size() > 0 && minDistanceList.last().distance > clusterMinMax) 
                    minDistanceList.pollLast();
                maxD = minDistanceList.size() > 0? minDistanceList.last().distance : double_max;
            }
            
            for (ClusterDistance entry2 : map)
            {
                d= entry2.distance;
                if (d > clusterMinMax) continue;
                else if (minDistanceList.size() < max_min_distance)
                {
                     if ( this.addToMinDistanceListMethod3(d, p1, entry2.prod2 ) )
                        maxD= minDistanceList.last().distance;
                }
                else if (d <= maxD && this.addToMinDistanceListMethod3(d, p1, entry2.prod2 ))
                {
                     minDistanceList.pollLast();
                    maxD= minDistanceList.last().distance;
                }
            }
        }
    }
    
    private void maintainMinDistanceListMethod3(double newD, ProductSummary cs, int p1, int p2)
    {
        // Same admission rule as maintainMinDistanceListMethod2, including doing nothing when the
        // set is empty.
        if (minDistanceList.size() < 1) return;
        
        ProdDistance maxMinD= minDistanceList.last();
            
        if (newD > maxMinD.distance) return;
        
        ProdDistance newDis= new ProdDistance(newD, cs.spend,  cs.prod_code, p1, p2);
        if (newDis.compareTo(maxMinD) <= 0 )
        {
            minDistanceList.add(newDis);            
            if (minDistanceList.size() > max_min_distance)
                minDistanceList.pollLast();
        }
    }
    
    /**
	 * if the recalculated cluster is in the pair, it will be out of date
	 * so we need to check and recalculate it
	 * @return
	 * @throws Exception
	 */
    private boolean getMinDistanceMethod3() throws Exception
    {
        if (minDistanceList.size() < 1)
             getMinDistanceListMethod3();
        minimumDistance= minDistanceList.first(); // peek is better than pull
        if (productSummary.containsKey(minimumDistance.prod1) && productSummary.containsKey(minimumDistance.prod2))
        {
            // As in method 2, the 2.0 links go into distanceMatrix and reach the candidate set
            // only when it is rebuilt.
            if (!flag_insertDist2 && minimumDistance.distance >= 2)
            {
                createDistance2Method3();
                flag_insertDist2= true;
                minimumDistance= minDistanceList.first();
            }
            minDistanceList.remove(minimumDistance);
            return true;
        }
        minDistanceList.remove(minimumDistance);
        return getMinDistanceMethod3();
    }

    private double sumOfSquareMethod3(ArrayList<Integer> prod)
    {
        return sumOfSquareMethod3( prod, 0.0);
    }
    // consumes the list: removes the first element and sums its pairs with the rest, until empty
    private double sumOfSquareMethod3(ArrayList<Integer> prod, Double dSum)
    {
        // Sums squared distances over all unordered pairs: for [a,b,c] that is
        // d(a,b)²+d(a,c)²+d(b,c)². Unlike method 2, missing pairs count as 2.0 (4.0 each).
        Iterator<Integer> i1= prod.iterator();
        Integer P1 = null, P2 = null;
        while (i1.hasNext())
        {
            P1 = i1.next();  
            // Removing the head lets the inner loop pair it only with later elements; this
            // invalidates the outer iterator, so it is recreated at the end of each pass.
            prod.remove(P1);
            Iterator<Integer> i2 = prod.iterator();
            while (i2.hasNext())
            {
                try{
                    P2= i2.next();
                    dSum+= Math.pow( getDistanceMethod3(P1, P2), 2);
                }catch(Exception e)
                { // this log could take lots of screen space when cluster was in the big sets to merge with
                    // A pair that throws is logged and left out of the sum.
                    log("Sum of square error with "+ P1 + "," + P2
                    + ". " + e.toString());
                }
            }
            i1= prod.iterator();
        }
        return dSum;
    }
    
    private double getClusterDistanceMethod3(int cluster, int p2)
    {
        ClusterNode c1= clusterList.get( cluster);
        return getClusterDistanceMethod3( c1, p2);
    }

    private double getClusterDistanceMethod3(ClusterNode c1, int p2)
    {
            countClusterDisDeep++;
        // Every 1000th call is logged so long recursive descents show up.
        if (countClusterDisDeep % 1000 == 0)
            log("getClusterDistanceMethod3 called back "+ countClusterDisDeep +" times");
        double NK= c1.lChild.n;
        double NL= c1.rChild.n;
        double DJK= getDistanceMethod3(c1.lChild.cluster_id, p2);
        double DJL= getDistanceMethod3(c1.rChild.cluster_id, p2);
        double NJ =  clusterList.get(p2).n;
        double newDis= ((NJ + NK) * DJK + ( NJ + NL) * DJL - NJ * c1.distance) 
            / (NJ + NK + NL);
        return newDis;
    }
    
    private double getDistanceMethod3(int p1, int p2)
    {
        // With ids ordered, a positive smaller id means both are products, read from
        // distanceMatrix with 2.0 for absent pairs; otherwise the cluster's set is searched
        // linearly and, if the pair was trimmed away or never stored, the distance is rebuilt from
        // the cluster's children.
        if (p1 > p2) return getDistanceMethod3(p2, p1);
        if ( isSKU(p1) ) {
            THashMap<Integer, Double> map= distanceMatrix.get(p1);
            if (map == null )  return 2.0;
            return map.containsKey(p2)? map.get(p2): 2.0;
        }
        // p1 is a cluster
        TreeSet<ClusterDistance> map= clusterDistance.get(p1);
        if (null != map )
        {
            for (ClusterDistance c: map)
                if (c.prod2 == p2)
                    return c.distance;
            // already calculated cluster distance couldn't be found on list
        }
        return getClusterDistanceMethod3(p1, p2);
    }
    
    private void removeFromMatrixMethod3(int prod1, int prod2)
    {
	    // Drops the sets of merged clusters and, in every other cluster's set, the entries
	    // pointing at prod1 or prod2; product rows in distanceMatrix stay and are filtered by
	    // liveness later.
	    boolean flag1= !isSKU(prod1);
	    boolean flag2= !isSKU(prod2);
	    if (flag1)
	    {
	        TreeSet<ClusterDistance> map= clusterDistance.remove(prod1);
	        if (map != null)
	             map.clear();
	    }
	    if (flag2)
	    {
	        TreeSet<ClusterDistance> map= clusterDistance.remove(prod2);
	        if (map != null)
	             map.clear();
	    }
	    Iterator<ClusterDistance> iter;
        ClusterDistance cd;
	    
	    for (Integer key: clusterList.keySet()) // merged map
	        if (this.isSKU(key)) continue;
	        else
	        {
                TreeSet<ClusterDistance> map= clusterDistance.get(key);
	            if (map != null )
	            {
                iter = map.iterator();
	    	    while ( iter.hasNext() )
                {
	    	      	cd= iter.next();
                    if (cd.prod2 == prod1)
                    {
		    	  		// The break right after removal keeps the iterator from advancing over a
		    	  		// changed set; only the first match per id is removed.
		    	  		map.remove(cd);
		    	  		break;
		    	  	}
                }
                iter = map.iterator();
	    	    while ( iter.hasNext() )
                {
	    	      	cd= iter.next();
                    if (cd.prod2 == prod2)
                    {
		    	  		map.remove(cd);
		    	  		break;
		    	  	}
                }
	            // An emptied set is rebuilt so later lookups and candidate scans have entries for
	            // this cluster.
	            if ( map.size() < 1 ) loadMoreClusterDistanceMethod3( key );
	        }
	    }
    }
    
    private void loadMoreClusterDistanceMethod3(int cluster)
    {
              // Rebuilds a cluster's set: sentinel first, then recomputed distances to each live
              // entity with a larger id, since pairs with a smaller id are filed under that id.
              // Each value is also offered to the candidate set, built with J's spend and code.
              ClusterNode clusterNode= clusterList.get(cluster);
              int J;
              double newDis;
              addClusterDistanceMethod3( cluster, int_max, double_max );
              Iterator<Integer> iter= productSummary.keySet().iterator();
              while ( iter.hasNext() )
              {
                  J= iter.next();
                  if ( cluster >= J) continue;
                  newDis= getClusterDistanceMethod3(clusterNode, J);
                  addClusterDistanceMethod3( cluster, J, newDis);
                  maintainMinDistanceListMethod3( newDis, productSummary.get(J), cluster, J);
              }
    }
    
    private void relinkMethod3(ClusterNode clusterNode, ProductSummary cs)
    {
        //re-link with all other prod/clust excl. K, L
	      Iterator<Integer> iter= productSummary.keySet().iterator();
	      int cid= clusterNode.cluster_id;
	      double newDis;
	      addClusterDistanceMethod3( clusterNode.cluster_id, int_max, double_max );
	      while (iter.hasNext())
	      {
	          int j= iter.next();
	          // Reset for each pair so the count covers one computation; 1000 or more calls are
	          // logged.
	          countClusterDisDeep= 0;
	          newDis= getClusterDistanceMethod3(clusterNode, j);
	          if (countClusterDisDeep >= 1000) 
	              log("getClusterDistanceMethod3(" + cid+","+j+") called  "+ countClusterDisDeep +" times");
	          /* Save the new link */
	          addClusterDistanceMethod3(cid, j, newDis);
	          maintainMinDistanceListMethod3( newDis, cs, cid, j);
	      }    
    }
    
    private void addSKUDistanceMethod3(int p1, int p2, double d)
    { //only input SKU<>SKU
        if (distanceMatrix.containsKey(p1))
            distanceMatrix.get(p1).put(p2, d);
        else{
            THashMap<Integer, Double> map= new THashMap<Integer, Double>();
            map.put(p2, d);
            distanceMatrix.put(p1, map);
        }
    }

    private boolean addClusterDistanceMethod3(int p1, int p2, double d)
    { //all distances in cluster dist
        // When last() is the sentinel no finite distance exceeds double_max, so every distance is
        // accepted; once size passes max_cluster_distance the last entry is polled, and if the
        // sentinel is last the 500th real distance removes it, after which additions above the new
        // last are refused with false.
        if (p1 > p2) return addClusterDistanceMethod3(p2, p1, d);
        if (clusterDistance.containsKey(p1))
        {
            TreeSet<ClusterDistance> map= clusterDistance.get(p1);
	        if (d != double_max && d > map.last().distance) return false;
            map.add(new ClusterDistance(p2, d));
            if (map.size() > max_cluster_distance)
                map.pollLast();
        }
        else
        {
            TreeSet<ClusterDistance> map= new TreeSet<ClusterDistance>();
            map.add(new ClusterDistance(p2, d));
            clusterDistance.put(p1, map);
        }
        return true;
    }
    
    private void createDistance2Method3()
    {
        // Same as createDistance2Method2 but writes each pair through addSKUDistanceMethod3 in
        // list order, without ordering the two ids.
        ArrayList<Integer> prod= new ArrayList<Integer>();
        for ( Map.Entry<Integer, ProductSummary> entry: productSummary.entrySet() )
        {
            if (entry.getValue().isProd)
                   prod.add(entry.getKey());
        }
        int l= prod.size();
        log("Adding "+ l +" SKU(s) of distance 2");
        if (l <= 1) return;
        for (int i= 0; i< l; i++)
             for (int j= i+1; j< l; j++)
                 addSKUDistanceMethod3(prod.get(i), prod.get(j), 2);
    }
	
	/**
	 * Merge ids run from -(totalProd-1) to -1, so this sign test separates them from product ids.
	 */
	private boolean isSKU(int key)
	{
		if (key > 0) // SKUs; clusters are <= 0
			return true;
		return false;
	}
	
	/**
	 * Prints the set size, then up to length+1 of the first candidate distances joined by "<";
	 * length 3 prints four values.
	 */
	public void printMinDistanceList(int length)
	{
		String str= "";
		String lt= "";
		int count= 0;
		for (ProdDistance d : minDistanceList) {
			str= str + lt + String.format("%.5f", d.distance );
			lt= "<";
			count++;
			if (count > length ) break;
		}
		System.out.println("DSize" + minDistanceList.size() + ";"+str);
	}
	
	public void printClusterList(int start, int end)
	{
	    // A negative start selects the latest merges: with 50 merges and start -10, end becomes 50
	    // and start 40, printing merged nodes whose id magnitude lies from 40 to 50.
	    if (start < 0)
        {
	        end = clusterList.size() - totalProd;
	        start= end + start;
        }
	    for (ClusterNode c: clusterList.values() )
	        if (c.n == 1 ||  Math.abs(c.cluster_id) < start || Math.abs(c.cluster_id) > end) continue;
	        else log(String.format("g=%1$d,w=%2$.8f,n=%3$d,d=%4$.8f,t2=%5$.8f", c.g, c.w,c.n,c.distance,c.pseudot2));
	    System.out.println("clusterList size: "+ (clusterList.size()- totalProd));
	}
	
	/**
	 * Counts stored entries over all rows rather than rows; the loaders compare it with the
	 * expected entry count.
	 */
	private int getMatrixSize()
	{
		int l= 0;
		for (Map.Entry<Integer, THashMap<Integer, Double>> entry : distanceMatrix.entrySet())
			l+= entry.getValue().size();
		return l;
	}

	/**
	 * Total entries across all cluster sets, sentinels included.
	 */
	protected int getClusterMatrixSize()
	{
		int l= 0;
		for (TreeSet<ClusterDistance> map : clusterDistance.values())
			l+= map.size();
		return l;
	}
    
	/**
	 * Writes a progress line to the database process log under the job id; unlike log, it can
	 * throw.
	 */
	private void logDB(String str) throws Exception
	{
		conn.logProcess(str, "ProdCluster", jobID +"");
	}

	private void log(String str) 
	{
		System.out.println(str);
	}
	
	private void startTimer()
	{
		timer= new Date();
	}
	
	/**
	 * Reports time elapsed since the last startTimer call.
	 */
	private void showTiming(String s)
	{
		log(s + " " + Util.diff(timer));
	}
	/**
	 * output current time, with milliseconds
	 * @return
	 */
	private String printTime()
	{
		return String.format("%1$tH:%1$tM:%1$tS %1$tL", new Date());
	}
	
}
