package com.eldevan.guard.common

import android.os.Handler
import android.os.Looper
import java.util.concurrent.Executors

/** Runs work off the main thread and hands its outcome back on the main thread. */
object Bg {
    private val pool = Executors.newCachedThreadPool()
    private val main = Handler(Looper.getMainLooper())

    fun <T> run(block: () -> T, onDone: (Result<T>) -> Unit) {
        pool.execute {
            val result = runCatching(block)
            main.post { onDone(result) }
        }
    }
}
