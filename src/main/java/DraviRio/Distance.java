/*
 * Records a distance between two nodes, along with a spend and code used to break ties when
 * sorting. compareTo orders by ascending distance, then by descending spend, then by code.
 */
package DraviRio;

/**
 * Data object for distance between two products
 */
public class Distance implements Comparable<Distance>{
    public double distance;
    public double spend = 0;
    public String code = "";
    public int node1, node2;

    public Distance(double distance){
        this.distance = distance;
    }

    public Distance(double distance, double spend, String code){
        this.distance = distance;
        this.spend = spend;
        this.code = code;
    }

    public Distance(double distance, double spend, String code, int node1, int node2){
        this.distance = distance;
        this.spend = spend;
        this.code = code;
        // Stores the smaller key in node1; equal keys take the else branch with the same result.
        if (node1<node2) {
            this.node1 = node1;
            this.node2 = node2;
        }
        else { // swap
            this.node1 = node2;
            this.node2 = node1;
        }
    }

    /**
     * Unlike the five-argument constructor, this one keeps the argument order instead of sorting
     * the keys, and it joins the two codes with "|".
     */
    public Distance(double distance, NodeSummary prod1, NodeSummary prod2){
        this.distance = distance;
        this.spend = prod1.spend + prod2.spend;
        this.code=prod1.code+"|"+prod2.code;
        this.node1=prod1.key;
        this.node2=prod2.key;
    }

    /*
     * Sort the list first by distance, then by spend and prod.code
     */
    @Override
    public int compareTo(Distance other) {
        if (distance<other.distance) return -1 ;
        else if (distance>other.distance) return 1 ;
        // Higher spend sorts first. Example: at equal distance 1.0, a spend of 10 comes before a
        // spend of 5.
        if (spend<other.spend) return 1 ;
        if (spend>other.spend) return -1 ;
        return code.compareTo(other.code) ;
    }

    @Override
    public String toString(){
        return "prod="+code+";d="+distance+";spend="+spend;
    }
}
