package com.eldevan.guard.parent

import androidx.work.Configuration
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowApplication
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.reflector.Direct
import org.robolectric.util.reflector.ForType
import org.robolectric.util.reflector.Reflector.reflector

/**
 * The host's part that Robolectric skips: Android runs the manifest's androidx.startup provider,
 * which initialises WorkManager, before Application.onCreate.
 */
@Implements(ParentApp::class)
class ShadowParentApp : ShadowApplication() {
    @RealObject
    private lateinit var app: ParentApp

    @Implementation
    protected fun onCreate() {
        // The sandbox is reused between tests, so the last test's WorkManager, bound to the last
        // test's application, goes first.
        ReflectionHelpers.setStaticField(WorkManagerImpl::class.java, "sDefaultInstance", null)
        WorkManagerImpl.setDelegate(null)
        WorkManager.initialize(app, Configuration.Builder().build())
        reflector(AppReflector::class.java, app).onCreate()
    }

    @ForType(ParentApp::class)
    interface AppReflector {
        @Direct
        fun onCreate()
    }
}
