/*
 * Represents one node of a binary cluster tree, either a single item or a merge of two child
 * nodes. setChildren links the children, sums their counts and builds a sorted list of member ids.
 * Alternatively, initCluster sets a preset size and within-cluster value and starts an empty list
 * that addSKU appends to. The calculateW variants then derive w and pseudot2 from the children,
 * and output renders one delimited row per node.
 */
package DraviRio;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

/**
 * Data object for recording a node in cluster
 */
public class ClusterNode {
    public int cluster_id;
    public ClusterNode parent;
    public ClusterNode lChild;
    public ClusterNode rChild;
    public int g; // level
    public int n; // number of items
    public double w; // within cluster distance
    public double pseudot2;
    public double distance; // distance between children
    public long cluster_start_line = -1; // starting line number in cache file
    public boolean store_in_db = false;

    private ArrayList<Integer> nodeList = null;

    double pg, pseudof;

    public ClusterNode (int cluster_id){
        this.cluster_id = cluster_id;
        parent=null;
        lChild=null;
        rChild=null;
        // A fresh node counts as one item with zero within-cluster value; g stays -99 until
        // setChildren assigns a level.
        n=1; //item number
        w=0; //distance sum
        g=-99;
        pseudot2=0;
        distance=0;
        pg=0;
        pseudof=0;
    }

    /**
     * @return true when it is a sku number, zero value does not included
     */
    public boolean isSKU(){
        // Ids of zero or below return false, so only positive ids count as items.
        if (cluster_id>0) return true; else return false;
    }

    public void setChildren(int g, ClusterNode left, ClusterNode right, double distance){
        this.g = g;
        this.distance = distance;
        lChild=left;
        rChild=right;
        // n is summed before buildList runs, and buildList reads each child's n and nodeList.
        n = lChild.n+rChild.n;
        left.parent = this;
        right.parent = this;
        nodeList = new ArrayList<Integer>();
        buildList();
    }

    public void initCluster(int n, double w) {
        this.w = w;
        this.n = n;
        // nodeList is null until initCluster or setChildren runs, so addSKU before either throws
        // NullPointerException.
        nodeList = new ArrayList<Integer>();
    }


    public void addSKU(int sku) {
        nodeList.add(sku);
    }

    public void calculateW(double dSum) {
        w = dSum/n;
        // Reads both children, so this is valid only on a node built by setChildren; pseudot2
        // stays unchanged when n is 2 or less.
        if (n>2) pseudot2=(w-lChild.w-rChild.w)/((lChild.w+rChild.w)/(n-2));
    }

    // zero value removed
	public void calculateW(double dSum, int count) {
        // Cross pairs are n(n-1)/2 minus each child's own pairs; count is subtracted and each
        // remaining pair adds 4. Example: children of 2 and 1 items give 3-1-0 = 2 cross pairs;
        // with count 1 and w values 0, w = (dSum+4)/3.
        w=(lChild.w*lChild.n+rChild.w*rChild.n+dSum+4*(
                (n*(n-1)/2-lChild.n*(lChild.n-1)/2-rChild.n*(rChild.n-1)/2-count)
                ))/n; // zero value count
        // Skips pseudot2 when both children have zero w, which would divide by zero.
        if (n>2 && lChild.w+rChild.w!=0)
            pseudot2=(w-lChild.w-rChild.w)/((lChild.w+rChild.w)/(n-2));
    }

    private void buildList(){
        // A one-item child contributes its own id, while a merged child contributes its whole
        // member list.
        if (lChild.n==1)
            nodeList.add(lChild.cluster_id);
        else {
            nodeList.addAll(lChild.nodeList);
        }
        if (rChild.n==1)
            nodeList.add(rChild.cluster_id);
        else {
            nodeList.addAll(rChild.nodeList);
        }
        // sort nodeList
        Collections.sort(nodeList);
    }

    public ArrayList<Integer> getList(){
        // Returns the node's own list rather than a copy, so changes made by callers alter this
        // node; getListClone gives a separate list.
        return nodeList;
    }

    public ArrayList<Integer> getListClone(){
        ArrayList<Integer> l = new ArrayList<Integer>();
        l.addAll(nodeList);
        return l;
    }

    @Override
    public String toString(){
        String s="";
        // rChild is read whenever lChild is set, since setChildren assigns both.
        if (lChild!=null) s+="|"+lChild.cluster_id+","+rChild.cluster_id;
        return "("+cluster_id+s+")";
    }

    public String output(String SEP){
        //Cluster_id, Lchild col,Rchild col, lleef, rleef, n, w, leader, pseudot2 col, distance
        String s = SEP+cluster_id;
        s+=SEP+(lChild!=null?lChild.cluster_id:"");
        s+=SEP+(rChild!=null?rChild.cluster_id:"");
        s+=SEP+(lChild!=null?lChild.n:"0");
        s+=SEP+(rChild!=null?rChild.n:"0");
        s+=SEP+n;
        // Locale.ROOT keeps '.' as the decimal mark, whatever the default locale is.
        s+=SEP+String.format(Locale.ROOT, "%.13f",w);
        // The leader column holds the absolute value of cluster_id.
        s+=SEP+Math.abs(cluster_id);
        s+=SEP+String.format(Locale.ROOT, "%.13f",pseudot2);
        s+=SEP+String.format(Locale.ROOT, "%.13f",distance);
        return s;
    }
}
