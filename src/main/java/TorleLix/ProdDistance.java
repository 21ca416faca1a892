/*
 * Holds the distance between two products, with spend and code acting as tie-breakers in
 * compareTo. The five-argument constructor stores the smaller key as prod1, while the
 * ProductSummary constructor keeps the given order, adds both spends and joins the codes with '|'.
 */
package TorleLix;

public class ProdDistance implements Comparable<ProdDistance> {

    public double distance;
	public double spend = 0;
	public String prod_code = "";

	public int prod1;
	public int prod2;
	
    public ProdDistance(double distance) {
        this.distance = distance;
    }
	
    public ProdDistance(double distance, double spend, String code) {
        this.distance = distance;
        this.spend = spend;
        this.prod_code = code;
    }

    public ProdDistance(double distance, double spend, String code, int p1, int p2) {
        this.distance = distance;
        this.spend = spend;
        this.prod_code = code;
        if (p1<p2) {
        	this.prod1 = p1;
        	this.prod2 = p2;
        } else {
        	this.prod1 = p2;
        	this.prod2 = p1;
        }
    }

    /**
     * The combined spend makes a pair of higher spenders sort first among equal distances.
     */
    public ProdDistance(double distance, ProductSummary p1, ProductSummary p2) {
        this.distance = distance;
        this.spend = p1.spend+p2.spend;
        this.prod_code = p1.prod_code+"|"+p2.prod_code;
        this.prod1 = p1.prod_key;
        this.prod2 = p2.prod_key;
    }

    // Compare by distance, then spend desc, then prod_code
    @Override
    public int compareTo(ProdDistance p)
    {
        if (distance < p.distance) return -1;
        if (distance > p.distance) return 1;

        if (spend < p.spend) return 1;
        if (spend > p.spend) return -1;
        
        return prod_code.compareTo(p.prod_code);
    }

    
	@Override
    public String toString() { return "prod="+prod_code+";d="+distance+";spend="+spend; }

	
}
