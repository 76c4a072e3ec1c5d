/*
 * Uploads a locally saved game-progress snapshot to the cloud on a periodic job. schedulePeriodic
 * registers a single 12-hour job that needs any network. On each run, onStartJob reads shared
 * preferences, and only when the session is online, the cloud data is marked dirty and a snapshot
 * exists does it parse the snapshot and pass it to AgsApiClient. The job ends asynchronously
 * through jobFinished.
 */
package com.zentavel.starfallbastion;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;

public class CloudSyncJobService extends JobService {
    private static final int JOB_ID = 6006;
    private static final long PERIOD_MS = 12L * 60 * 60 * 1000;  // 12 hours

    public static void schedulePeriodic(Context ctx) {
        try {
            JobScheduler js = (JobScheduler) ctx.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            if (js == null) return;
            // A pending job with this ID means nothing is scheduled, since scheduling again under
            // the same ID would replace it and restart its period.
            for (JobInfo j : js.getAllPendingJobs()) if (j.getId() == JOB_ID) return;
            ComponentName cn = new ComponentName(ctx, CloudSyncJobService.class);
            JobInfo job = new JobInfo.Builder(JOB_ID, cn)
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setPeriodic(PERIOD_MS)
                .setPersisted(false)
                .build();
            js.schedule(job);
        } catch (Throwable ignored) {}
    }

    @Override
    public boolean onStartJob(final JobParameters params) {
        SharedPreferences prefs = getSharedPreferences("ags_starfall_bastion_v1", Context.MODE_PRIVATE);
        AgsApiClient api = new AgsApiClient(prefs);
        // Returning false tells the scheduler there is no work in progress, so the job ends at
        // once.
        if (!api.isOnlineSession() || !api.isCloudDirty()) return false;
        String snap = prefs.getString("ags_pending_snapshot", "");
        if (snap.isEmpty()) return false;
        try {
            api.syncGameProgress(AgsApiClient.GAME_SLUG, new JSONObject(snap), new AgsApiClient.ApiCallback() {
                @Override public void onSuccess(JSONObject resp) { jobFinished(params, false); }
                @Override public void onError(String error) { jobFinished(params, true); }
            });
            // True keeps the job running until a callback reports the result: success finishes
            // without a retry, while an error asks the scheduler to retry with backoff.
            return true;
        } catch (Throwable ignored) { return false; }
    }

    @Override
    public boolean onStopJob(JobParameters params) { return true; }
}
