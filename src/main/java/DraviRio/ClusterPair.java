/*
 * Holds an unordered pair of product keys, stored so that prod1 is never above prod2. As a result,
 * (5,3) and (3,5) hold the same fields and compareTo returns 0 for them, ordering pairs by prod1
 * and then by prod2.
 */
package DraviRio;

/**
 * Data object for distance between two products
 */
public class ClusterPair implements Comparable<ClusterPair>{
	public int prod1;
	public int prod2;

	public ClusterPair(int prod1, int prod2) {
		if (prod1 > prod2) { // swap
			int temp = prod1;
			prod1 = prod2;
			prod2 = temp;
		}
		this.prod1 = prod1;
		this.prod2 = prod2;
	}

	/**
	 * Reuses this object and returns it; Integer arguments are unboxed, so a null key throws.
	 */
	public ClusterPair setKeys(Integer p1, Integer p2) {
		if (p1 > p2) { // swap
			Integer temp = p1;
			p1 = p2;
			p2 = temp;
		}
		prod1 = p1;
		prod2 = p2;
		return this;
	}

	public boolean containKey(long key) {
		if (prod1 == key)
			return true;
		else if (prod2 == key)
			return true;
		else
			return false;
	}

	/*
	 * Sort the list first by prod1, then by prod2
	 */
	@Override
	public int compareTo(ClusterPair other) {
		if (prod1 < other.prod1)
			return -1;
		else if (prod1 > other.prod1)
			return 1;
		if (prod2 < other.prod2)
			return -1;
		else if (prod2 > other.prod2)
			return 1;
		return 0;
	}

	@Override
	public String toString() {
		return prod1 + ", " + prod2;
	}
}
