/*
 * Normalized pair of product keys, ordered by prod1 then prod2. setKeys reuses the same object for
 * a new pair and returns it; its Integer arguments are unboxed for the comparison, so neither may
 * be null.
 */
package TorleLix;

/**
 * The ProductPair class
 *
 * An ordered pair of product keys
 * 
 */
public class ProductPair implements Comparable<ProductPair> {

	public int prod1;
	public int prod2;

	// prod1 is always the smaller key
	public ProductPair(int k1, int k2)  {
		if (k1>k2) {
			int t = k2; k2 = k1; k1 = t;
		}
		prod1 = k1;
		prod2 = k2;
	}

	public ProductPair setKeys(Integer k1, Integer k2) {
		if (k1>k2) {
			Integer t = k2; k2 = k1; k1 = t;
		}
		prod1 = k1;
		prod2 = k2;
		return this;
	}

	public boolean containKey(long key) {
		if (prod1==key || prod2==key) return true; 
		return false;
	}

	@Override
	public int compareTo(ProductPair p)
	{
		if (prod1 < p.prod1) return -1;
		if (prod1 > p.prod1) return 1;

		if (prod2 < p.prod2) return -1;
		if (prod2 > p.prod2) return 1;

		return 0;
	}

	@Override
	public String toString() {
		return prod1+", "+prod2;
	}

}
