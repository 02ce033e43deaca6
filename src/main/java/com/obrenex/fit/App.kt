package com.obrenex.fit

import android.app.Application
import com.obrenex.fit.core.RemoteConfig

class App : Application() {
    override fun onCreate() {
        super.onCreate()
        // правила рекламы: сначала локально, затем обновление с сервера в фоне
        RemoteConfig.load(this)
        // Local rules are loaded first so ad decisions made before the server replies have values
        // to use.
        RemoteConfig.fetchInBackground(this)
    }
}
