/*
 * Pairs a product key with its distance; compareTo orders by distance, then by key, so it returns
 * 0 only when both distance and key match.
 */
package TorleLix;

public class ClusterDistance implements Comparable<ClusterDistance> {

    public double distance;
    public int prod2;

    public ClusterDistance(int prod2, double distance) {
        this.distance = distance;
        this.prod2 = prod2;
    }

    public boolean equalKey(int key) {
    	if (prod2 == key) return true; 
    	return false;
    }
    
    @Override
    public int compareTo(ClusterDistance p)
    {
        if (distance < p.distance) return -1;
        if (distance > p.distance) return 1;

        if (prod2 < p.prod2) return -1;
        if (prod2 > p.prod2) return 1;
        return 0;
    }	

	@Override
    public String toString() { return "prod2="+prod2+";d="+distance; }

	
}
