/*
 * Callbacks for a job-style component: binding by Intent, stopping by start id, finishing with a
 * reschedule flag.
 */
package service.ipc;

import android.app.job.JobParameters;
import android.content.Intent;

public interface JobDelegate {
    void onBind(Intent localObserver);
    boolean onStopJob(int startId);
    void finishJob(JobParameters params, boolean needsReschedule);
}
