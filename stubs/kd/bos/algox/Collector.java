/* Stand-in for the host ERP platform (kd.bos): receives the rows a GroupReduceFunction emits. */
package kd.bos.algox;

public interface Collector {
    void collect(RowX row);
}
