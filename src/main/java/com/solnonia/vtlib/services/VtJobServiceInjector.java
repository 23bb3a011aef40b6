/*
 * Writes a TaskFactory into the public jobFactory field of a VtJobService, the same field that
 * onCreate fills by injection.
 */
package com.solnonia.vtlib.services;

import com.solnonia.vtlib.services.jobs.TaskFactory;

/**
 *
 * Convenience injector job service.
 *
 */
public final class VtJobServiceInjector {
    public static void setJobFactory(VtJobService service, TaskFactory jobFactory) {
        service.jobFactory = jobFactory;
    }
}
