/*
 * Acts as one node of a singly linked list of pair distances kept in ascending compareTo order.
 * add inserts a node and returns the head, which may be the new node. Trimming keeps at most
 * max_size (500) nodes.
 */
package DraviRio;

import java.util.SortedMap;

/**
 * Data Object for distance between two products
 */
public class MinDistance implements Comparable<MinDistance>{
    public double distance;
    public double spend = 0;
    public String prod_code = "";
    public ClusterPair key;
    public MinDistance nextDistance = null;
    static int max_size = 500;

    public MinDistance(ClusterPair key, double distance){
        this.key = key;
        this.distance = distance;
        nextDistance = null;
    }

    /**
     * The ps map is not used, so this behaves like the two-argument constructor.
     */
    public MinDistance(ClusterPair key, double distance, SortedMap<Long,NodeSummary> ps){
        this.key = key;
        this.distance = distance;
        nextDistance = null;
    }

    public MinDistance add(MinDistance add) {
        int count = 1;
        MinDistance start = this, md = null;
        // A node that sorts before the head becomes the new head, and this branch does no
        // trimming.
        if (start.compareTo(add) > 0){
            MinDistance temp = start;
            start = add;
            add.nextDistance = temp;
        }
        else {

            md = start;
            // count is the 1-based position of md, and the walk stops at the insertion point or at
            // position max_size.
            while (md.nextDistance != null && md.nextDistance.compareTo(add) < 0 && count < max_size) {
                md = md.nextDistance;
                count++;
            }
            if (md.nextDistance == null) {
                md.nextDistance = add;
            } else
            {
                add.nextDistance = md.nextDistance;
                md.nextDistance = add;
            }
            // Walks on to position max_size; if that is reached, everything after it is cut. A
            // node whose position would exceed max_size is therefore dropped.
            while (md.nextDistance != null && count<max_size) { // check the rest list
                md = md.nextDistance;
                count++;
            }
            if (count>=max_size) md.nextDistance=null;  // remove item
        }
        return start;
    }

    /*
     * Sort the list first by distance, then by spend and prod.code
     */
    @Override
    public int compareTo(MinDistance other) {
        if (distance<other.distance) return -1 ;
        else if (distance>other.distance) return 1 ;
        // spend and prod_code keep their defaults of 0 and "" unless assigned, so ties then
        // compare equal.
        if (spend<other.spend) return 1 ;
        if (spend>other.spend) return -1 ;
        return prod_code.compareTo(other.prod_code) ;
    }

    /**
     * Joins the distances from this node to the end of the list with commas.
     */
    public String printList() {
        String str = "", lt = "";
        MinDistance md = this;
        while (md != null) {
            str += lt + md.distance;
            lt = ",";
            md = md.nextDistance;
        }
        return str;
    }
}
