package com.velberex.narodmon;

import android.app.job.JobInfo;
import android.app.job.JobWorkItem;
import android.content.ComponentName;
import android.content.Intent;

import java.util.ArrayDeque;
import java.util.Deque;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowJobScheduler;

/**
 * Part of the host: Android's JobScheduler hands enqueued work to the service it names, but
 * Robolectric's shadow drops the work item. This one keeps each item so that AppHost can run it.
 */
@Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
public class JobQueueShadow extends ShadowJobScheduler.ShadowJobSchedulerImpl {
    static final Deque<Object[]> WORK = new ArrayDeque<>();

    @Override
    @Implementation
    public int enqueue(JobInfo job, JobWorkItem work) {
        synchronized (WORK) {
            WORK.add(new Object[] {job.getService(), work.getIntent()});
        }
        return super.enqueue(job, work);
    }

    static Object[] poll() {
        synchronized (WORK) {
            return WORK.poll();
        }
    }

    @Resetter
    public static void reset() {
        synchronized (WORK) {
            WORK.clear();
        }
    }

    static ComponentName service(Object[] item) {
        return (ComponentName) item[0];
    }

    static Intent intent(Object[] item) {
        return (Intent) item[1];
    }
}
