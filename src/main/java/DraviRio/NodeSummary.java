/*
 * Holds a node's key, spend, code and leaf flag; spend goes through Util.ntod, and code is cast,
 * so a non-String value throws ClassCastException.
 */
package DraviRio;

import global.util.Util;

/**
 * Data object for product summary (sales)
 */
public class NodeSummary {
    public int key;
    public double spend;
    public String code;
    public boolean isLeaf;

    public NodeSummary(int key, Object spend, Object code, boolean isLeaf){
        this.key = key;
        this.spend = Util.ntod(spend);
        this.code = (String)code;
        this.isLeaf = isLeaf;
    }

    @Override
    public String toString(){
        return "key="+key+";spend="+spend+";code="+code;
    }
}
