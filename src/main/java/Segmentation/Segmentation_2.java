/*
 * Splits customers into k clusters with k-means, for every k from minSegment to maxSegment, with
 * the database connection supplying the data and storing each result. buildCustomerSegment runs
 * three phases in order, each reading what the one before stored. getSeedKmeans clusters each sub
 * sample and stores INIT means, then clusters all sub samples' INIT means together to get
 * CLUSTERED means for each seed. getMainKmeans loads every customer, starts k-means from the
 * CLUSTERED means of the seed the connection returns, and writes each customer's cluster for each
 * k. createSegmentSummary then runs a summary for each k, and failures return false with the
 * reason kept in message or in the connection's error.
 */
package Segmentation;

import global.util.Util;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;

public class Segmentation_2 {
	/**
	 * Threshold for log: a call is written only when its level is at most debug, so with 1 the
	 * level 10 and 50 calls are dropped.
	 */
	private int debug = 1;
	private String jobID = "";
	/**
	 * Replaced by getSeedKmeans with the count from the database before any clustering;
	 * calcKmeansSubs uses that value for its loop and row indexing.
	 */
	private int subSamples = 10;
	private SegmentationDBConn conn;
	private int minSegment;
	private int maxSegment;
	private int numFactor;
	private String selectedFactors;
	private String projectID;
	private String profile_key;
	private String path;
	/**
	 * Holds the text of the last level -1 log call or a kMeans input error; getErrorMessage
	 * returns it ahead of the connection's error.
	 */
	private String message = "";

	public Segmentation_2(SegmentationDBConn conn, String projectID, String path, String profile_key,
			int minSegment, int maxSegment, String themes, String jobID) {
		// Reversed bounds are swapped so the segment loops still run, e.g. 8 and 3 become 3..8.
		if (minSegment > maxSegment) {
			int t = maxSegment;
			maxSegment = minSegment;
			minSegment = t;
		}
		this.conn = conn;
		this.projectID = projectID;
		this.path = path;
		this.profile_key = profile_key;
		this.minSegment = minSegment;
		this.maxSegment = maxSegment;
		// Number of comma-separated themes, e.g. "a,b,c" gives 3; kMeans compares this many values
		// per row, so every profile row needs at least that many.
		numFactor = themes.split("\\,").length;
		this.selectedFactors = themes;
		this.jobID = jobID; 
		log(1, "path="+path);
	}
	
	public String getErrorMessage() {
		return Util.strEmpty(message) ? conn.getErrorMsg() : message;
	}
	
	private boolean logQueryError(String msg) {
		log(-1, "Query falied " + msg + ":" + conn.getErrorMsg() + Util.lineSeparator() + conn.getQuery());
		return false;
	}
	
	/**
	 * A negative level records the text as the error message; the text goes to the process log and
	 * stdout when level is at most debug, with "***" added on stdout for level 1.
	 */
	private void log(int level, String msg) {
		if (level < 0)
			message = msg;
		
		// A failure writing the process log is swallowed so it never aborts the clustering.
		try {
			if (debug >= level)
				conn.logProcess(msg, "Segmentation", jobID);
		} catch (Exception e) {}
		if (debug >= level) {
			if (level == 1) msg = "***" + msg;
			System.out.println(msg);
		}
	}

	private void fill (ArrayList<Integer> list, Integer v) {
		for (int i = 0; i < list.size(); i++) {
			list.set(i, v);
		}
	}

	/**
	 * The do-while adds one element even when size is 0 or negative, so the list has max(size, 1)
	 * entries.
	 */
	private ArrayList<Integer> arrayList (Integer v, int size) {
		ArrayList<Integer> list = new ArrayList<Integer>();
		do {
			list.add(v);
		}
		while (list.size() < size);
		return list;
	}

	// Returns the indices 0..size-1 in order
	private ArrayList<Integer> firstIndexes (int size) {
		int i;
		ArrayList<Integer> list = new ArrayList<Integer>();

		for (i = 0; i < size; i++) list.add(i);
		return list;
	}	

	/**
	 * Lloyd iteration: assigns each of the first sample rows to the nearest of seg means by
	 * squared Euclidean distance over f factors, then recomputes means, until no assignment
	 * changes or 2500 rounds pass. Results come back in place in clusterMeans, sizeCluster and
	 * initCluster. Returns false only for empty input lists; non-convergence and empty clusters
	 * are logged as errors but still return true.
	 */
	private boolean kMeans(ArrayList <double []> normCustProfile, ArrayList <double []> clusterMeans,
			ArrayList <Integer> sizeCluster, ArrayList <Integer> initCluster,
			int sample, int seg, int f) {
		if (normCustProfile.size() < 1 || clusterMeans.size() < 1 ||
				sizeCluster.size() < 1 || initCluster.size() < 1) {
			message = "Invalid keam input: " + normCustProfile.size() + ";"
					+ clusterMeans.size() + ";" + sizeCluster.size() + ";" + initCluster.size() + ";";
			return false;
		}
		int i, j, k;
		int minSumSq_ind;
		double sumSq, minSumSq, diff;
		boolean no_change_flag = true;

		Date start = new Date();
		log(10, "Run kMeans3: sample=" + sample + ",num seg=" + seg + ",f=" + f);
		log(50, "profile:" + normCustProfile.size() + ",means:" + clusterMeans.size() 
				+ ",size:" + sizeCluster.size() + ",initCust:" + initCluster.size());

		//Iterate between calculate cluster mean and assign samples to nearest clusters
		int iter = 0;
		int iter_max = 2500;
		while (true) {
			no_change_flag = true;
			fill(sizeCluster, 0);
			//calculate euclidean distance between each observation and each of the cluster mean point
			//clusterMeans array contains all cluster mean values.
			for (i = 0; i < sample; i++) {
				minSumSq = Double.MAX_VALUE;
				minSumSq_ind = -1;
				for (j = 0; j < seg; j++) {
					sumSq = 0;
					for (k = 0; k < f; k++) {
						diff = (normCustProfile.get(i)[k]-clusterMeans.get(j)[k]);
						sumSq += diff*diff;
					}

					// Strict comparison sends ties to the lowest cluster index; the index stays -1
					// only if seg is below 1 or every distance is NaN, and such a row is left
					// unassigned.
					if (sumSq < minSumSq) {
						minSumSq = sumSq;
						minSumSq_ind = j;
					}
				}

				if (minSumSq_ind >= 0) {
					// Callers pre-fill initCluster with seg, an index no cluster has, so on the
					// first pass every row not already seeded counts as a change.
					if (initCluster.get(i) != minSumSq_ind) {
						no_change_flag = false;
						initCluster.set(i, minSumSq_ind);
					}
					sizeCluster.set(minSumSq_ind, sizeCluster.get(minSumSq_ind)+1);
				}
			}

			// If class assignments don't change, then the solution has converged
			if (no_change_flag || iter >= iter_max) break;

			//Now compute new means for each cluster
			for (i = 0; i < seg; i++) {
				// Only clusters that received rows are zeroed; an empty cluster keeps its previous
				// mean because no row adds to it below.
				if (sizeCluster.get(i) > 0)
					Arrays.fill(clusterMeans.get(i), 0);
			}

			for (i = 0; i < sample; i++) {
				for (j = 0; j < f; j++)
					clusterMeans.get(initCluster.get(i))[j] += normCustProfile.get(i)[j];
			}

			for (i = 0; i < seg; i++) {
				if (sizeCluster.get(i)>0)
					for (j = 0; j < f; j++) clusterMeans.get(i)[j] /= sizeCluster.get(i);
			}

			iter++;
		}

		if (iter >= iter_max)
			log(-1, "Could not converge.");
		else
			log(1, "kMeans Converged in " + iter + " tries.");

		// Collections.min cannot fail here, since the input check above rejects an empty
		// sizeCluster.
		if (Collections.min(sizeCluster) == 0)
			log(-1, "Cluster with zero elements. Sample: " + sample  + " converged in " + iter + " tries");
		
		log(10, "kmean Done: " + Util.diff(start));
		return true;
	}

	//Calculate k means
	private boolean calcKmeansMod(int sample_ind) 
			throws Exception{

		// Runs k-means on one sub sample for each segment count and stores the means as INIT under
		// the sample index; returns false when loading fails, the sample has under 100 customers,
		// or a cluster stays empty.
		ArrayList <double []> normCustProfile = new ArrayList<double []>();
		ArrayList <Double> normMeans = new ArrayList <Double>();
		int i;
		boolean zeroElement;

		// Load profile for the sub sample
		if (!conn.getSeedCustomerProfile(projectID, profile_key, selectedFactors, sample_ind, normCustProfile, normMeans))
			return false;

		int size = normCustProfile.size();
		log(50, "Loaded normCustProfile:" + size + ",normMeans:" + normMeans);

		// Return if no customers are found
		if ( size < 1) {
			log(-1, "No customers found for sample:" + sample_ind + ", process stopped.");
			return false;
		}

		// calcKmeansSubs needs the INIT means of every sub-sample, so a small one stops the run.
		if (size < 100) {
			log(-1, "Too few customers for sample:" + sample_ind + ", process stopped.");
			return false;
		}

		// Begin calculating cluster assignments
		for (int seg = minSegment; seg <= maxSegment; seg++) {

			//Indices of the customers used as initial cluster means, ex: [0, 1, 2...seg-1]
			ArrayList <Integer> initCustomers = firstIndexes(seg);

			//clusterMeans [segment number][cluster mean(s) for each factor]
			ArrayList <double []> clusterMeans = new ArrayList <double []> ();

			//initCluster: cluster assigned to each customer, ex: [ 1, 1, 0...] customers 0 and 1 are assigned to cluster 1.
			ArrayList <Integer> initCluster = arrayList(seg, size);

			// sizeCluster = number of customers in each cluster.
			ArrayList <Integer> sizeCluster = arrayList(0, seg);

			//load the initCustomers into the clusterMeans structure
			i=0;
			// The first seg customers seed the means; the clone keeps kMeans from altering their
			// profile rows. With at least 100 customers, segment counts up to 100 have enough seed
			// rows.
			for ( Integer element : initCustomers ) {
				clusterMeans.add(normCustProfile.get(element).clone());
				initCluster.set(element, i++);
			}

			// Empty clusters get new means from the database and k-means runs again, at most once
			// per customer of the sample; clusters still empty then stop the run.
			int reseeds = 0;
			do {
				if (!kMeans(normCustProfile, clusterMeans, sizeCluster, initCluster, size, seg, numFactor))
					return false;

				//re-seed empty clusters and run again
				if (Collections.min(sizeCluster) == 0) {
					zeroElement = true;
					for (i = 0; i < seg; i++)
						if (sizeCluster.get(i) == 0) {
							// The connection is given clusterMeans and the empty cluster's index i
							// to put a new mean there before the next run.
							if (!conn.getCustomerMeanZeroCluster(projectID, profile_key, selectedFactors, sample_ind, clusterMeans, i))
								return false;
						}
				}
				else
					zeroElement = false;

			} while (zeroElement && ++reseeds < size);

			if (!zeroElement) {
				//store all cluster means after kmeans run is successful.
				if (!conn.updateClusterMeans(projectID, profile_key, "INIT", selectedFactors, sample_ind, clusterMeans))
					return false;
			} else {
				log(-1, "Cluster with zero elements after " + reseeds + " re-seeds. Sample: " + sample_ind);
				return false;
			}
		}
		
		return true;
	}

	/**
	 * For each segment count, loads every sub sample's INIT means, grouped by sample with seg rows
	 * each. Sub sample s seeds from rows s*seg to s*seg+seg-1 and clusters all subSamples*seg
	 * rows. E.g. 10 sub samples and seg 3 give 30 rows, and sample 2 seeds from rows 6, 7 and 8.
	 * Results are stored as CLUSTERED under index s.
	 */
	private boolean calcKmeansSubs() 
			throws Exception {
		for (int seg = minSegment; seg <= maxSegment; seg++) {
			ArrayList <double []> normProfile = new ArrayList <double []> ();

			if (!conn.getSegmentInitMean(projectID, profile_key, selectedFactors, seg, normProfile))
				return logQueryError("getSegmentInitMean");

			// If fewer than subSamples*seg rows are returned, the indexing below throws
			// IndexOutOfBoundsException.
			ArrayList <Integer> initCluster = arrayList(seg, normProfile.size());
			ArrayList <double []> clusterMeans;
			ArrayList <Integer> sizeCluster = arrayList(0, seg);
			for (int s = 0; s < subSamples; s++) {
				clusterMeans = new ArrayList <double []> ();
				// Refilled each round so one sub sample's assignments never carry into the next;
				// the seed rows are then put in their own clusters.
				fill(initCluster, seg);

				for (int i = 0; i < seg; i++) {
					clusterMeans.add(normProfile.get(s*seg+i).clone());
					initCluster.set(i, i);
					// kMeans recounts sizes on its first pass, so these 1s are overwritten.
					sizeCluster.set(i,1);
				}

				if (!kMeans(normProfile, clusterMeans, sizeCluster, initCluster, subSamples*seg, seg, numFactor))
					return false;
				
				if (!conn.updateClusterMeans(projectID, profile_key, "CLUSTERED", selectedFactors, s, clusterMeans))
					return logQueryError("updateClusterMeans");
			}
		}
		return true;
	}

	public boolean buildCustomerSegment() throws Exception{
		// Cleared so an error from an earlier run is not reported for this one.
		message = "";
		if (!getSeedKmeans())
			return false;
		if (!getMainKmeans())
			return false;
		if (!createSegmentSummary())
			return false;
		return true;
	}
	
	public boolean getSeedKmeans() throws Exception {
		// Old means for the segment range are removed before new INIT rows are written.
		if (!conn.clearClusterMeans(projectID, profile_key, minSegment, maxSegment))
			return logQueryError("clearClusterMeans"); 

		// One-element arrays serve as out parameters for the connection calls.
		int[] count = new int[1];
		if (!conn.getProfileNumSample(projectID, profile_key, count))
			return logQueryError("getProfileNumSample");
		subSamples = count[0];

		log(1, "Start running seed Kmeans for " + subSamples + " sub samples");

		// Create Kmeans for each sub sample of the customer data
		for (int s = 0; s < subSamples; s++) {
			if (!calcKmeansMod(s))
				return false;
		}

		log(1, "Running calcKmeansSubs");
		if (!calcKmeansSubs())
			return false;

		System.gc();
		return true;
	}

	public boolean getMainKmeans() throws Exception {
		log(1, "Start running main Kmeans");

		long blockSize = 1000000;
		long[] totalCust = new long[1];

		if (!conn.getSampleCustomerSize(projectID, profile_key, totalCust))
			return logQueryError("getSampleCustomerProfile");
		
		// Block count is a ceiling division, e.g. 2,500,000 rows give 2,499,999 / 1,000,000 + 1 =
		// 3.
		log(1, "Loading customer profile, rows: " +  totalCust[0] + " in " 
				+ ((totalCust[0] - 1) / blockSize + 1) + " block(s)"); 

		// Collect data for k means allocation
		ArrayList <double []> normCustProfile = new ArrayList <double []> ();
		// Keyed by load order i, matching the normCustProfile index; slot 0 of each array holds
		// the column 1 key and slot seg holds the customer's cluster for that segment count.
		HashMap<Integer, long[]> customer = new HashMap<Integer, long[]>();
		HashMap<Integer, Object> customer_ids = new HashMap<Integer, Object>();
		ResultSet resultSet;

		// Column 1 value of the last row read, passed to the next block query as its start; the
		// first block starts at Long.MIN_VALUE.
		long startCustInd = Long.MIN_VALUE;
		long count = totalCust[0];
		String[] factorNames = selectedFactors.split("\\,");
		int num_factor = factorNames.length;
		int i = 0, j = 0, blk = 0;

		while (count > 0) {
			blk++;

			// The block size is passed as the limit only when the total is at least one block;
			// otherwise 0 is passed.
			if (!conn.getSampleCustomerProfile(
					projectID, profile_key, factorNames, maxSegment, startCustInd, blockSize <= totalCust[0] ? blockSize : 0)) {
				log(-1, "getSampleCustomerProfile error: " + conn.getErrorMsg());
				return false;
			}
			resultSet = conn.getResultSet();

			try {
				while (resultSet.next()) {
					double[] p = new double[num_factor];
					for (j = 0; j < num_factor; j++)
						p[j] = Util.ntod(resultSet.getObject(j+3));

					normCustProfile.add(p);

					long[] custSegments = new long[maxSegment+1];
					startCustInd = resultSet.getLong(1);
					custSegments[0] = startCustInd;
					customer.put(i, custSegments);
					customer_ids.put(i, resultSet.getObject(2));
					i++;
				}

				resultSet.close();
			} catch (Exception ex){
				log( -1, "loading error blk = " + blk + ", i=" + i + ", j=" + j + "." + ex.getMessage());
				return false;
			}

			// The loop ends after enough blocks by subtracting blockSize, not by counting rows,
			// e.g. 2,500,000 rows take three passes.
			count -= blockSize;
			log(1, "Loaded customer profile " + i + " in block " + blk);
		}

		// Assign customers to segments using kMeans
		int num_customer = normCustProfile.size();
		ArrayList<double []> clusterMeans;
		log(50, "Loaded normCustProfile:" + num_customer);

		for (int seg = minSegment; seg <= maxSegment; seg++) {
			log(1, "allocateCustomers segment:" + seg);

			int optSeed[] = new int[1];
			// optSeed receives the sub sample index the connection selects; its CLUSTERED means
			// seed the run over all customers.
			if (!conn.getKmeansDistortion(projectID, profile_key, selectedFactors, seg, optSeed))
				return logQueryError("getKmeansDistortion");

			log(50, "Distortion seg=" + seg + ", optSeed=" + optSeed[0]);

			clusterMeans = new ArrayList <double []> ();
			if (!conn.getSegmentClusteredMean(projectID, profile_key, selectedFactors, seg, optSeed[0], clusterMeans))
				return logQueryError("getSegmentClusteredMean");

			ArrayList <Integer> initCluster = arrayList(seg, num_customer);
			ArrayList <Integer> sizeCluster = arrayList(0, seg);

			// When no customers were loaded, kMeans rejects the empty profile and the method
			// returns false.
			if (!kMeans(normCustProfile, clusterMeans, sizeCluster, initCluster, num_customer, seg, numFactor))
				return false;

			if (Collections.min(sizeCluster) <= 0)
				log(-1, seg + "-Segment contains 0 cluster");

			// Each customer's final cluster for this segment count goes into slot seg of its
			// array, which updateCustomerSegments writes out after all segment counts.
			for (i = 0; i < num_customer; i++) {
				long[] segment = customer.get(i);
				segment[seg] = initCluster.get(i);
			}

			//update cluster means
			if (!conn.updateClusterMeans(projectID, profile_key, "KMEAN", selectedFactors, -1, clusterMeans))
				return logQueryError("updateClusterMeans");

		}

		log(1, "Updating customer segments");
		if (!conn.updateCustomerSegments(projectID, jobID, path, profile_key, minSegment, maxSegment, customer, customer_ids)) 
			return logQueryError("updateCustomerSegments");

		return true;
	}

	public boolean createSegmentSummary() throws Exception {
		// The summary for each segment count relies on the customer segments that getMainKmeans
		// stored.
		for (int seg = minSegment; seg <= maxSegment; seg++)
			if (!conn.runSegmentSummary(projectID, jobID, profile_key, selectedFactors, seg, true))
				return logQueryError("runSegmentSummary");
		return true;
	}	


}
