/*
 * The periodic job that UpdateCoordinator.schedule() registers. Each run checks only when a check
 * is due and finishes when the coordinator posts its callback; a stopped job cancels the work.
 */
package com.talnotia.skazka.update.android;

import android.app.job.JobParameters;
import android.app.job.JobService;

public final class UpdateCheckJob extends JobService {
    @Override public boolean onStartJob(JobParameters params) {
        var coordinator = UpdateCoordinator.get(this);
        if (!coordinator.checkDue()) return false;
        coordinator.check(() -> jobFinished(params, false));
        return true;
    }

    /**
     * The job is periodic, so it is not rescheduled; the next period checks again.
     */
    @Override public boolean onStopJob(JobParameters params) {
        UpdateCoordinator.get(this).cancel();
        return false;
    }
}
