package com.solnonia.vtlib.services.jobs;

import android.os.Bundle;

public interface Task {
    /**
     * Execute a particular task.
     * @param jobData Job info.
     * @return the job result code.
     */
    int execute(Bundle jobData);
}
