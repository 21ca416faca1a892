package DraviRio;

/**
 * Data Object for distance between two products
 */
public class ClusterDistance implements Comparable<ClusterDistance>{
    public double distance;
    public int node2;

    public ClusterDistance(int node2, double distance){
        this.distance = distance;
        this.node2 = node2;
    }

    public boolean equalKey(int key){
        if (node2==key) return true; else return false;
    }

    /*
     * Sort the list first by distance, then by node2
     */
    @Override
    public int compareTo(ClusterDistance other) {
        // Equal distances fall back to node2, so only an equal distance with an equal node2
        // compares as 0.
        if (distance<other.distance) return -1 ;
        else if (distance>other.distance) return 1 ;
        if (node2<other.node2) return -1 ; else
        if (node2>other.node2) return 1 ;
        return 0 ;
    }

    @Override
    public String toString(){
        return "node2="+node2+";d="+distance;
    }
}
