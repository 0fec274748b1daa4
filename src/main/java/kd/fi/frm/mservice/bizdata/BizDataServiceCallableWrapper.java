/*
 * Holds a Callable alongside an int task size, both set once by the constructor and read back
 * through getters; nothing here runs the Callable or checks the size.
 */
package kd.fi.frm.mservice.bizdata;

import java.util.concurrent.Callable;

public class BizDataServiceCallableWrapper<T> {
    private int taskSize = 0;

    private Callable<T> callable;

    public BizDataServiceCallableWrapper(int taskSize,Callable<T> callable){
        this.taskSize = taskSize;
        this.callable = callable;
    }

    public int getTaskSize() {
        return taskSize;
    }

    public Callable<T> getCallable() {
        return callable;
    }
}
