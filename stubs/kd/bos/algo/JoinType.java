/* Stand-in for the host ERP platform (kd.bos): join kinds of DataSet.join. */
package kd.bos.algo;

public enum JoinType {
    INNER, LEFT, FULL
}
