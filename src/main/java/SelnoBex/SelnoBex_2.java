/*
 * Runs k-means clustering over store profile rows read through a SelnoBexDBConn, once for each
 * segment count from minSegment to maxSegment, and writes the means and per-store labels back
 * through the same connection. getMainKmeans loads the rows and seeds each run with the first seg
 * rows as means. It then calls kMeans and collects every store's label for each segment count
 * before one final updateClusters call. selectProfile and createClusters pass the stored settings
 * straight to the connection. Failures return false and leave their text in message, which
 * getErrorMessage reports ahead of the connection's own error.
 */
package SelnoBex;

import global.util.Util;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;

public class SelnoBex_2 {
	/**
	 * Messages whose level is above this value are neither sent to the connection nor printed.
	 */
	private int debug = 100; // max debug level to log messages
	
	private String jobID = "";
	
	private SelnoBexDBConn conn; // DB Connection
	
		
		
		// input variables
		private int minSegment, maxSegment, numFactor;
		private String projectID, profile_key, analysis_key, selectedSeg, 
					   excludeStores,onlineStoreID, includeOnline, statsColumn;
		private String path;
	
		/**
		 * Set by every negative-level log call and by kMeans on invalid input.
		 */
		private String message = "";	// error message	
		// Constructor
		
		public SelnoBex_2(SelnoBexDBConn conn, String projectID, String path, String analysis_key, String profile_key, 
				int minSegment, int maxSegment, String selectedSeg, String exc, String online,String incOnline, String statsColumn, String jobID ) 
		{
			// change minSegment and maxSegment if need
			if(minSegment > maxSegment){
				// Swapping keeps the segment loop in getMainKmeans non-empty, e.g. 8 and 3 become
				// the range 3..8.
				int swap = maxSegment;
				maxSegment = minSegment;
				minSegment = swap;
			}
			
			// save variables
			this.conn = conn;
			this.projectID = projectID;
			this.path = path;
			this.analysis_key = analysis_key;
			this.profile_key = profile_key;
			this.minSegment = minSegment;
			this.maxSegment = maxSegment;
			this.selectedSeg = selectedSeg;
			// Counts the comma-separated entries, used as the number of profile columns: "a,b,c"
			// has two commas, so 3, and an empty string still gives 1.
			numFactor = selectedSeg.length() - selectedSeg.replace(",", "").length() + 1;
			this.excludeStores = exc;
			this.onlineStoreID = online;
			this.includeOnline = incOnline;
			this.statsColumn = statsColumn;
			this.jobID = jobID;
			
			log(1,"path="+path);
		}
		
	    public String getErrorMessage() {
	    	return Util.strEmpty(message) ? conn.getErrorMsg() : message;
	    }
	    
	    private boolean logQueryError(String msg) {	    	
	    	log(-1,"Query falied " + msg + ":" + conn.getErrorMsg() + Util.lineSeparator() + conn.getQuery());
	    	return false;
	    }
				
	    private void log( int level, String msg) {
	    	// A negative level marks an error, so its text becomes the message and, being below
	    	// debug, is always printed.
	    	if(level<0) message = msg;
	    	// Exceptions from the connection's logging are swallowed, so logging failures never
	    	// stop clustering.
	    	try {
	    		if(debug>=level)
	    			conn.logProcess(msg, "KMean", jobID );
	    	} catch(Exception er) {}
	    	
	    	if(debug>=level) {
	    		if(level==1) msg = "***"+msg;
	    		System.out.println(msg);
	    	}
	    }
	    
		private void fill(ArrayList<Integer> list, Integer v) {
			for(int i=0; i<list.size(); i++)
				list.set(i, v);
		}
		
		private ArrayList<Integer> arrayList(Integer v, int size) {
			ArrayList<Integer> list = new ArrayList<Integer>();
			// The do-while adds at least one element, so a size of 0 or less still gives a
			// one-element list.
			do {
				list.add(v);
			} while(list.size()<size);
			return list;
		}
		/**
		 * Returns the indices 0 to size-1 in order.
		 */
		private ArrayList<Integer> firstIndexes( int size ){
			ArrayList<Integer> list = new ArrayList<Integer>();
			for(int i=0; i<size; i++) {
				list.add(i);
			}
			return list;
		}
		/**
		 * Assigns each of the first size rows to the nearest of seg means by squared distance over
		 * f columns. It then recomputes the means and repeats until no label changes or 2500
		 * recalculations have run. Results are left in clusterMeans, sizeCluster and initCluster,
		 * and it returns false only when an input list is empty.
		 */
		private boolean kMeans(ArrayList<double []> normProfile, ArrayList<double []> clusterMeans,
				ArrayList<Integer> sizeCluster, ArrayList<Integer> initCluster, int size, int seg, int f) {

			if(normProfile.size()<1 || clusterMeans.size()<1 || 
			   sizeCluster.size()<1 || initCluster.size()<1) {
				message = "Invalid keam input: " + normProfile.size() + ";" + clusterMeans.size() + ";"
					+ sizeCluster.size() + ";" + initCluster.size() + ";";
				return false;
			}

			Date start = new Date();
			log(10,"Run kMeans3: size=" + size + ",num seg=" + seg + ",f=" + f);
			log(50,"profile:" + normProfile.size() + ",means:" + clusterMeans.size() + 
				   ",size:" + sizeCluster.size() + ",initCust:" + initCluster.size() );
			
			int iter = 0, iter_max = 2500, i, j, k;
			boolean no_change_flag = true;
  
			do {
				no_change_flag = true;
				fill( sizeCluster, 0 );
				for( i = 0; i < size; i++ ) {
					// Calculate minimum distance between point and
					// previous cluster iteration means
					double sumSq, diff, minSumSq = Double.MAX_VALUE;
					int minSumSq_ind = -1;
					// The strict comparison below keeps the lower index on ties: point (1,2) is 5
					// from both (0,0) and (3,3), so cluster 0 wins.
					for( j = 0; j < seg; j++ ) {
						sumSq = 0.0;
						for( k = 0; k < f; k++ ) {
							diff = normProfile.get(i)[k] - clusterMeans.get(j)[k];
							sumSq += diff * diff;
						}
						// Update minimum indicator
						if( sumSq < minSumSq ) {
							minSumSq = sumSq;
							minSumSq_ind = j;
						}
					}
					// Update cluster element count and element index
					if( minSumSq_ind >= 0 ) {
						// Labels arrive from getMainKmeans at seg or above, outside 0..seg-1, so
						// the first pass always flags a change and at least one mean update runs.
						if( initCluster.get(i) != minSumSq_ind ) {
						  no_change_flag = false;
						  initCluster.set(i,minSumSq_ind);
						}
						sizeCluster.set(minSumSq_ind, sizeCluster.get(minSumSq_ind) + 1 );
					}
				}
				
				// Recalculate new cluster means if result is still changing
				if( no_change_flag || iter >= iter_max ) break;
				// Only clusters that received points are reset; an empty cluster keeps its
				// previous mean and can still attract points next pass.
				for( i = 0; i < seg; i++ )
					if( sizeCluster.get(i)>0 )
						Arrays.fill( clusterMeans.get(i), 0.0);
				for( i = 0; i < size; i++ )
					for( j = 0; j < f; j++ )
						clusterMeans.get(initCluster.get(i))[j] += normProfile.get(i)[j];
				// Points (1,2) and (3,4) sum to (4,6), and dividing by a count of 2 gives the mean
				// (2,3).
				for( i = 0; i < seg; i++ )
					if( sizeCluster.get(i)>0 )
						for( j = 0; j < f; j++ )
							clusterMeans.get(i)[j] /= sizeCluster.get(i);
					
				// Increment iterator and loop end condition if necessary
				if( ++iter > iter_max ) break;
			} while( true );
			
			if( iter >= iter_max )
				log(-1,"Could not converge.");
			else
				log(1,"kMeans Converged in " + iter + " tries.");
			// An empty cluster is recorded in message, yet the method still returns true.
			if(Collections.min(sizeCluster)==0)
				log(-1,"Cluster with zero elements. Size: " + size + 
				" converged in " + iter + " tries");
			log(10,"kmean Done: " + (Util.diff(start)));
			
			return true;
		}


		public boolean selectProfile(String solution_name) throws Exception {
			if(!conn.selectProfile(projectID, jobID, analysis_key, profile_key, solution_name,
					excludeStores,onlineStoreID, includeOnline, statsColumn)) 
				return logQueryError("selectProfile");
			return true;
		}

		/**
		 * Columns are read as 1 a long key, 2 an identifier object, and 3 onward numFactor values.
		 * Row index i maps to a long[maxSegment+1] whose slot 0 holds the key and whose slot seg
		 * holds the label from the seg-cluster run; slots below minSegment stay 0.
		 */
		public boolean getMainKmeans() throws Exception {
			// run over each store from start to finish of SQL
			log(1,"Start running cluster Kmeans");
			ArrayList<double[]> normProfile = new ArrayList<double []>();
			HashMap<Integer,long[]> list = new HashMap<>();
			HashMap<Integer, Object> list_ids = new HashMap<>();
			long key = Long.MIN_VALUE;
			int j = 0, i=0;
			if(!conn.getProfile( projectID, profile_key, selectedSeg, statsColumn )) {
				log(-1,"getProfile error: " + conn.getErrorMsg());
				return false;
			}
			ResultSet resultSet = conn.getResultSet();

		
			try {
				while (resultSet.next()) {
					double[] values = new double[numFactor];
					for (j = 0; j < numFactor; j++) {
						values[j] = Util.ntod(resultSet.getObject(j+3));
					}
					normProfile.add(values);
					long[] row = new long[maxSegment+1]; 
					key = resultSet.getLong(1);
					row[0] = key;
					list.put(i, row);
					list_ids.put(i,resultSet.getObject(2));
					i++;
				}
				resultSet.close();
				log(1,"Loaded store profile, rows " + i);
			}
			catch(Exception ex) {
				log(-1,"loading error, i="+i+", j="+j+"."+ex.getMessage());
				return false;
			}
			
			int num_node = normProfile.size();
		    log(50,"Loaded normProfile:" + num_node);	
			// Seeding needs at least maxSegment rows, e.g. 5 stores cannot seed 6 means.
			if (num_node < maxSegment) {
				log(-1,"Too few stores for " + maxSegment + " segments: " + num_node);
				return false;
			}
			
			for(int seg = minSegment; seg <= maxSegment; seg++) {
		    	log(1,"allocate cluster:" + seg);
				
				// Create initial cluster means 
				// Use the first seg nodes as initial cluster means
				ArrayList<Integer> initSet = firstIndexes(seg);
				ArrayList<double[]> clusterMeans = new ArrayList<double[]>();
				ArrayList<Integer> initCluster = arrayList(seg, num_node);
				ArrayList<Integer> sizeCluster = arrayList(0, seg);

				// Prepare cluster means
				for( Integer ii : initSet ) {
					// The clone lets kMeans move the means without changing the seed row's
					// profile, which later segment counts reuse.
					clusterMeans.add( normProfile.get(ii).clone() );
					initCluster.set(ii, i++);
				}

				// Perform k-Means
				if(!kMeans(normProfile, clusterMeans, sizeCluster, initCluster, num_node, seg, numFactor ))
					return false;
				// Check for 0-element clusters
				if(Collections.min(sizeCluster)<=0)
					log(-1,seg + "-Segment some cluster has no nodes");
				// Stores each label in slot seg of its row, the layout passed to updateClusters.
				for( i = 0; i < num_node; i++ ) {
					long[] segment = list.get(i);
					segment[seg] = initCluster.get(i);
				}

				// Save cluster means
				if( !conn.updateClusterMeans( projectID, analysis_key, "KMEAN", numFactor, clusterMeans) )
					return logQueryError("updateClusterMeans");

			} // end of segment iteration

			log(1,"Updating store clusters");
			// Reached only when every segment run and its means update succeeded.
			if( !conn.updateClusters(projectID, jobID, path, analysis_key, minSegment, maxSegment, list, list_ids ))
				return logQueryError("updateClusters");

			return true;
		}
		
		public boolean  createClusters() throws Exception {
			if( !conn.createClusters(projectID, jobID, analysis_key, numFactor, minSegment, maxSegment ))
				return logQueryError("createClusters");	                               
			return true;
		}
}
