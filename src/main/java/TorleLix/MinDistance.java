/*
 * Keeps a sorted singly linked list of candidate distances. add inserts an entry in order and
 * returns the head, which changes when the new entry sorts first, so callers must keep the
 * returned value. When the entry lands after the head, the tail past max_size entries is cut.
 */
package TorleLix;

import java.util.SortedMap;

/**
 * The MinDistance class
 *
 * Store all minimum distances, ordered by distance ASC, then spend DESC
 * 
 */
public class MinDistance implements Comparable<MinDistance> {


    public double distance;
    public ProductPair key;

    public double spend = 0;
    public String prod_code = "";

    public MinDistance nextDistance = null;

    static int max_size = 500;

    public MinDistance(ProductPair k, double d1) {

        key = k;
        this.distance = d1;
        this.nextDistance = null;
    }

    public MinDistance(ProductPair k, double d1, SortedMap<Long, ProductSummary> ps) {
        
        key = k;
        this.distance = d1;
        this.nextDistance = null;
        
    }

    /**
     * count holds md's position, starting at 1 for the head, and a new entry equal to existing
     * ones goes before them. If the walk reaches position 500 (max_size), the entry is linked at
     * 501 and the truncation loop cuts it off at once; otherwise the loop walks on and cuts
     * whatever lies past position 500.
     */
    public MinDistance add(MinDistance add) {
    	MinDistance start = this;

        if (start.compareTo(add) > 0) {

            add.nextDistance = start;
            start = add;

        } else {

            int count = 1;
            MinDistance md = start;
            while ((md.nextDistance != null) && (md.nextDistance.compareTo(add) < 0) && (count < max_size)) {
                md = md.nextDistance;				
                count++;
            }

            if (md.nextDistance == null) {
                md.nextDistance = add;
            } else {
                add.nextDistance = md.nextDistance;
                md.nextDistance = add;
            }

            // truncate the list at max_size entries
            during:  while (md.nextDistance != null) {
            	if (count < max_size) {
            	md = md.nextDistance;
            	count++;
            	}
            	else {
            		md.nextDistance = null;
            		break during;
            	}
            }
        }

        return start;

    }
    
    /**
     * Ties on both distance and spend fall back to prod_code in string order.
     */
    @Override
    public int compareTo(MinDistance p)
    {
        if (distance < p.distance) return -1;
        if (distance > p.distance) return 1;

        if (spend < p.spend) return 1;
        if (spend > p.spend) return -1;

        return prod_code.compareTo(p.prod_code);
    }

   
	public String printList() {
    	String str = "";
    	String lt = "";
    	MinDistance md = this;
    	while (md != null) {
    		str += lt + md.distance;
    		md = md.nextDistance;
    		lt = ",";
    	}
    	return str;
    }
   
}
