/* Stand-in for the host ERP platform (kd.bos): a source of rows for an AlgoX job (JobSession.fromInput). */
package kd.bos.algo;

/**
 * AlgoX 作业的数据输入。Stand-in：JobSession.fromInput 调用一次 createDataSet() 取得全部行。
 * 现成实现：kd.bos.algo.input.OrmInput（ORM 查询）与 kd.bos.algo.input.CollectionInput（内存行）。
 */
public interface Input {
    /** 新建一个包含本输入全部行的 DataSet（每次调用都重新取数）。 */
    DataSet createDataSet();
}
