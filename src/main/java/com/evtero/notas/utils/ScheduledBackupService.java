package com.evtero.notas.utils;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Intent;

import androidx.core.content.ContextCompat;

/**
 * The periodic auto-backup job (scheduled by BackupTabFragment). BackupService does the backup.
 */
public class ScheduledBackupService extends JobService {

    @Override
    public boolean onStartJob(JobParameters params) {
        // BackupService goes to the foreground itself on Android 8.0 and above.
        ContextCompat.startForegroundService(this, new Intent(this, BackupService.class));
        // The work now belongs to BackupService, so this job is already finished.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return false;
    }
}
