// Stands in for Firebase JobDispatcher's Driver (not served): the scheduler a dispatcher hands jobs to.
package com.firebase.jobdispatcher;

public interface Driver {
    void schedule(Job job);

    void cancel(String tag);
}
