/*
 * Schedules a persisted periodic background job that needs any network and calls
 * ContentNotifier.check on its own thread on each run. schedule registers the job once under a
 * fixed ID, onStartJob starts the worker and reports the job as ongoing, and onStopJob interrupts
 * that worker.
 */
package mm.futurecode.sportsjournal;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;

public final class JournalJob extends JobService {
    /**
     * Worker started by the latest onStartJob; onStopJob interrupts it.
     */
    private Thread running;

    public static void schedule(Context context) {
        JobScheduler scheduler = (JobScheduler) context.getSystemService(JOB_SCHEDULER_SERVICE);
        // Skips scheduling when a job with the same ID is already pending, so repeated calls keep
        // the existing schedule.
        if (scheduler.getPendingJob(7318) != null) return;
        // The period is 15 minutes, or 900,000 ms.
        scheduler.schedule(new JobInfo.Builder(7318, new ComponentName(context, JournalJob.class))
            .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
            .setPersisted(true)
            .setPeriodic(15 * 60 * 1000)
            .build());
    }

    @Override
    public boolean onStartJob(JobParameters job) {
        running = new Thread(() -> {
            boolean reschedule = false;
            try {
                ContentNotifier.check(this);
            } catch (Exception ignored) {
                reschedule = true;
            }
            // An interrupted worker was stopped by the system, so it does not also report
            // completion; a failed check asks for a retry.
            if (!Thread.currentThread().isInterrupted()) jobFinished(job, reschedule);
        }, "JournalUpdates");
        running.start();
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters job) {
        if (running != null) running.interrupt();
        return true;
    }
}
