/*
 * Runs one poll of every child's event feed per WorkManager run and reports success once it
 * returns.
 */
package com.eldevan.guard.parent

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters

class AlertsWorker(context: Context, params: WorkerParameters) : Worker(context, params) {
    override fun doWork(): Result {
        Alerts.fetchAll(applicationContext)
        return Result.success()
    }
}
