/*
 * Runs Alerts.setUp and then AppLock.install at application start.
 */
package com.eldevan.guard.parent

import android.app.Application

class ParentApp : Application() {
    override fun onCreate() {
        super.onCreate()
        Alerts.setUp(this)
        AppLock.install(this)
    }
}
