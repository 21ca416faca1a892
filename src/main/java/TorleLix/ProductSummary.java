package TorleLix;

import global.util.Util;

/**
 * The ProductSummary class
 *
 * Detail product spend
 * 
 */
public class ProductSummary {

	public int prod_key;
	public boolean isProd; // isProd: true for prod, false for cluster
	public double spend;
	public String prod_code;

	/**
	 * The code is cast to String, so any other non-null type throws ClassCastException; spend goes
	 * through Util.ntod.
	 */
	public ProductSummary(int prod_key, Object spend, Object code, boolean isProd) {
		this.prod_key = prod_key;
		this.spend = Util.ntod(spend);
		this.prod_code = (String)code;
		this.isProd = isProd;
	}

	@Override
	public String toString() { return "key="+prod_key+";spend="+spend+";code="+prod_code; }

}
