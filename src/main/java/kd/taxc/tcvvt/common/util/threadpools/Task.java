/*
 * T is the type of one batch. ThreadPoolsService calls getValue once on the caller's thread and
 * executor once per batch on pool threads, so executor must tolerate running concurrently.
 */
package kd.taxc.tcvvt.common.util.threadpools;

import java.util.List;

/**
 * 多线程任务：getValue 先拆分出各批数据（只调用一次），executor 再并行处理每一批
 */
public abstract class Task<T> {

    public abstract List<T> getValue();

    public abstract Object executor(T value);
}
