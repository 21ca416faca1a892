/*
 * Node of a binary cluster tree, or a cluster loaded directly from stored data. setChildren merges
 * two nodes into this one: it sums n, links the parents and builds a sorted product list, after
 * which calculateW derives w and pseudot2 from the children. initCluster and addSKU instead take
 * n, w and members as given, which is how AllocateExcluded builds its clusters.
 */
package TorleLix;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

/**
 * The ClusterNode class
 *
 * A product cluster
 * 
 */
public class ClusterNode {

	public int cluster_id;

	public ClusterNode parent;
	public ClusterNode lChild;
	public ClusterNode rChild;

	public int n;
	public double w;
	public int g;
	public double pseudot2;
	public double distance;
	
	public long cluster_start_line = -1;
	public boolean store_in_db = false;

	/**
	 * Stays null until setChildren or initCluster creates it; addSKU and getProductList depend on
	 * one of them running first.
	 */
	private ArrayList<Integer> prodList = null;
	
	double pg;
	double pseudof;

	public ClusterNode(int cluster_id) {

		this.cluster_id = cluster_id;

		parent = null;
		lChild = null;
		rChild = null;

		n=1;
		w=0;
		g=-99;
		pseudot2=0;
		distance=0;
		pg=0;
        pseudof = 0;
	}

	public boolean isSKU() {
		if (cluster_id>0) return true;
			else return false;
	}
	
	public void setChildren(int g, ClusterNode lChild, ClusterNode rChild, double distance) {

		this.g = g;
		this.distance = distance;
		
		this.lChild = lChild;
		this.rChild = rChild;

		n = lChild.n+rChild.n;

		lChild.parent = this;
		rChild.parent = this;
		
		this.prodList = new ArrayList<Integer>();
		this.buildProductList();
	}

	public void initCluster(int n, double w) {
		this.w = w;
		this.n = n;
		this.prodList = new ArrayList<>();
	}
	
	public void addSKU(int sku) {
		this.prodList.add(sku);
	}
	
	public void calculateW(double sumD) {
		w = sumD/n;
		
		if (n>2){
			pseudot2 = (w - lChild.w - rChild.w) / ((lChild.w + rChild.w)/(n - 2));
		}
	
	}

	/**
	 * Cross pairs number n(n-1)/2 minus each child's internal pairs; those with a distance add
	 * sumD, the rest add 4 each. With children of n 2 and 1, w 1 and 0, sumD 0.5 and one distance
	 * found: (2 + 0.5 + 4*(3-1-0-1)) / 3 ≈ 2.17. The long casts keep the pair counts from
	 * overflowing int, and pseudot2 keeps its last value when n ≤ 2 or both children have w 0.
	 */
	public void calculateW(double sumD, int countSumSq) {
		// new W
		w = (lChild.w*lChild.n + rChild.w*rChild.n + sumD + 4*((long)n*(n-1)/2 - (long)lChild.n*(lChild.n-1)/2 - (long)rChild.n*(rChild.n-1)/2 - countSumSq)) / n;					
		
		if (n>2 && lChild.w+rChild.w != 0){
			pseudot2 = (w - lChild.w - rChild.w) / ((lChild.w + rChild.w)/(n - 2));
		}
	
	}
	
	private void buildProductList() {
		if (lChild.n==1) this.prodList.add(lChild.cluster_id);
			else this.prodList.addAll(lChild.prodList);		
		if (rChild.n==1) this.prodList.add(rChild.cluster_id);
			else this.prodList.addAll(rChild.prodList);
		
		Collections.sort(prodList);
					
	}
	
	public ArrayList<Integer> getProductList() {
		return this.prodList;
	}
	
	public ArrayList<Integer> getProductListClone() {
		ArrayList<Integer> l = new ArrayList<Integer>();
		l.addAll(prodList);
		return l;
	}
	
	@Override
	public String toString() {
		String s = "";
		if (lChild!=null) s+="|"+lChild.cluster_id+","+rChild.cluster_id; 
		return "("+cluster_id+s+")";
	}
	
	/**
	 * Locale.ROOT keeps a dot as the decimal separator whatever the default locale.
	 */
	public String output(String SEP) {
		String s = SEP+cluster_id;
		s+=SEP+(lChild!=null?lChild.cluster_id:"");
		s+=SEP+(rChild!=null?rChild.cluster_id:"");
		s+=SEP+(lChild!=null?lChild.n:"0");
		s+=SEP+(rChild!=null?rChild.n:"0");
		s+=SEP+n;
		s+=SEP+String.format(Locale.ROOT, "%.13f", w);
		s+=SEP+Math.abs(cluster_id);
		s+=SEP+String.format(Locale.ROOT, "%.13f", pseudot2);
		s+=SEP+String.format(Locale.ROOT, "%.13f", distance);
		return s;
	}	
	
}
