package com.me.edr.core.scheduler;

/**
 * Interface to which all callables from the scheduler are delegated.
 */
public interface EDRSchedulerInterface {

    /**
     * Common scheduler invocation point.
     * All schedulers must be invoked from here.
     */
    abstract void invokeSchedulerTasks(Object[] Args) throws Exception;
}
