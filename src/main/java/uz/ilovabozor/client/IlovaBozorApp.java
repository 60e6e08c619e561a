/*
 * On process start, creates the notification channels, binds the preferences to the application,
 * and schedules a periodic UpdateWorker job. The job spec gets a 12-hour interval and flex and a
 * connected-network constraint, is built, and is enqueued under the name ilovabozor-updates with
 * DuplicatePolicy.KEEP.
 */
package uz.ilovabozor.client;

import android.app.Application;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import kotlin.collections.CollectionsKt;
import kotlin.ranges.RangesKt;

import unnamed.AppPreferences;
import unnamed.DuplicatePolicy;
import unnamed.JobConstraints;
import unnamed.JobSpec;
import unnamed.NetworkRequestWrapper;
import unnamed.NetworkRequirement;
import unnamed.NotificationChannels;
import unnamed.PeriodicRequest;
import unnamed.PeriodicRequestBuilder;
import unnamed.WorkChain;
import unnamed.WorkScheduler;

import uz.ilovabozor.client.data.UpdateWorker;

public final class IlovaBozorApp extends Application {
    @Override
    public final void onCreate() {
        super.onCreate();
        NotificationChannels.create(this);
        AppPreferences.bind(this);

        // Background update worker
        PeriodicRequestBuilder periodicWork = new PeriodicRequestBuilder(UpdateWorker.class, (byte) 1);
        // spec belongs to the builder; the interval, flex and constraints below are written into
        // it directly, before build is called.
        JobSpec spec = periodicWork.spec;
        // Every 12 hours; flex clamped between 5 minutes and the interval.
        spec.intervalDuration = 43200000L;
        // coerceIn(43200000, 300000, 43200000) returns 43200000, so the flex spans the whole 12-hour
        // interval.
        spec.flexDuration = RangesKt.coerceIn(43200000L, 300000L, 43200000L);

        // The trigger set starts empty and is copied with toSet, so the constraints carry no
        // content triggers.
        LinkedHashSet set = new LinkedHashSet<>();
        NetworkRequestWrapper networkRequest = new NetworkRequestWrapper(null);
        Set contentTriggers = CollectionsKt.toSet(set);
        JobConstraints constraints = new JobConstraints(networkRequest, NetworkRequirement.CONNECTED,
            false, false, false, false, -1L, -1L, contentTriggers);
        periodicWork.spec.constraints = constraints;

        PeriodicRequest work = periodicWork.build();
        // onCreate runs on every process start, so this enqueue repeats under the same name, and
        // DuplicatePolicy.KEEP decides how an existing chain with that name is handled.
        WorkChain chain = new WorkChain(WorkScheduler.getInstance(this), "ilovabozor-updates",
            DuplicatePolicy.KEEP, Collections.singletonList(work), 0);
        chain.enqueue();
    }
}
