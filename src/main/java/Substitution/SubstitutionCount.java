/*
 * Holds two public counters, buyBoth and buyBothInSameBasket, which start at 0 unless set through
 * the second constructor.
 */
package Substitution;

public class SubstitutionCount {
    public long buyBoth = 0;
    public long buyBothInSameBasket = 0;
    
    public SubstitutionCount(){
        buyBoth = 0;
        buyBothInSameBasket = 0;
    }
    
    
    public SubstitutionCount(long buyBothValue, long buyBothInSameBasketValue){
        buyBoth = buyBothValue;
        buyBothInSameBasket = buyBothInSameBasketValue;
    }
}
