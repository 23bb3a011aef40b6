/*
 * Application subclass that owns the Dagger application component and exposes it, and the session
 * manager it provides, through a static instance and many alias accessors. Construction records
 * the instance and posts sticky default vehicle-bus data and a DISCONNECTED status, so subscribers
 * always find a value. onCreate creates the notification channels first. Unless running in
 * LeakCanary's analyzer process, it then installs or reuses the leak watcher, builds the component
 * and loads city data with the component's scheduler provider. Accessors that read appComponent or
 * refWatcher work only after onCreate has finished in the main process.
 */
package com.solnonia.vtlib.app

import android.annotation.TargetApi
import android.app.Application
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import android.support.v7.app.AppCompatDelegate
import android.support.annotation.StringRes
import com.squareup.leakcanary.LeakCanary
import com.squareup.leakcanary.RefWatcher
import com.solnonia.geo.CityGeoLookup
import com.solnonia.vtlib.di.component.AppComponent
import com.solnonia.vtlib.di.component.DaggerApplicationComponent
import com.solnonia.vtlib.events.ConnectionStatusHolder
import com.solnonia.vtlib.events.VbusDataHolder
import com.solnonia.vtlib.analytics.Analytics
import com.solnonia.vtlib.model.impl.ConnectionStatus
import com.solnonia.vtlib.model.impl.VbusData
import org.greenrobot.eventbus.EventBus

open class VtApplication : Application() {
    /**
     * Assigned only in onCreate; reading it earlier, or in the analyzer process where onCreate
     * returns before this point, throws UninitializedPropertyAccessException.
     */
    lateinit var appComponent: AppComponent
        private set

    /**
     * Taken from the component in onCreate and handed to the city loader.
     */
    private lateinit var schedulerProvider: Analytics
    private lateinit var refWatcher: RefWatcher

    /**
     * Runs in the constructor, before onCreate, so instance is set early while appComponent is not
     * yet built.
     */
    init {
        instance = this
        // Publish the initial vehicle bus data and connection state.
        EventBus.getDefault().postSticky(VbusDataHolder(VbusData()))
        EventBus.getDefault().postSticky(ConnectionStatusHolder(ConnectionStatus.DISCONNECTED))
    }

    /** The component under the name some callers use. */
    fun getAppComp(): AppComponent = appComponent

    /** Builds the splash screen's injector from the application component. */
    fun splashComponentBuilder(): AppComponent.SplashComponent.Builder = appComponent.splashComponentBuilder()

    override fun onCreate() {
        super.onCreate()

        // Runs before the analyzer-process check, so the channels are registered in that process
        // as well.
        createNotificationChannels()

        if (LeakCanary.isInAnalyzerProcess(this)) {
            // This process is dedicated to LeakCanary for heap analysis.
            // You should not init your app in this process.
            return
        }

        // LeakCanary allows one install per process; an Application built again in the same
        // process (as the tests do) takes the watcher already installed.
        refWatcher = LeakCanary.installedRefWatcher().takeIf { it !== RefWatcher.DISABLED } ?: LeakCanary.install(this)

        // Built only after the leak watcher is in place, so the analyzer process never creates the
        // dependency graph.
        appComponent = DaggerApplicationComponent.builder().application(this).build()
        // Must follow the component build, because the provider comes from the component.
        schedulerProvider = appComponent.schedulerProvider

        loadCityData()
    }

    private fun loadCityData() {
        val resources = resources
        CityGeoLookup.loadCities(schedulerProvider, resources)
    }

    @TargetApi(Build.VERSION_CODES.O)
    private fun createNotificationChannels() {
        // Notification channels exist only from API 26; on older devices the method does nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

            var channel = NotificationChannel(
                    SERVICE_CHANNEL_ID,
                    "Services",
                    NotificationManager.IMPORTANCE_HIGH
            )
            channel.description = "Notifications for running services."
            notificationManager.createNotificationChannel(channel)


            // The variable is reused for the second channel. This method runs on every start, but
            // Android keeps an existing channel's importance, so changing it here only reaches
            // channels created fresh.
            channel = NotificationChannel(
                    ALERT_CHANNEL_ID,
                    "Alerts",
                    NotificationManager.IMPORTANCE_DEFAULT
            )
            channel.description = "Notifications for driving alerts."
            channel.setShowBadge(true)
            // Alert notifications are shown in full on the lock screen.
            channel.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            notificationManager.createNotificationChannel(channel)
        }
    }

    companion object {


        fun serviceChannelId(): String {
            return SERVICE_CHANNEL_ID
        }

        fun alertChannelId(): String {
            return ALERT_CHANNEL_ID
        }

        /**
         * Runs when the companion is first loaded, setting the app-wide default night mode before
         * any activity is created.
         */
        init {
            AppCompatDelegate.setDefaultNightMode(0)
        }

        private val SERVICE_CHANNEL_ID = "vt_service_channel"
        private val ALERT_CHANNEL_ID = "vt_alert_channel"

        /**
         * Set by the instance initializer; static accessors that read it before any VtApplication
         * is constructed throw.
         */
        lateinit var instance: VtApplication

        @JvmStatic
        fun getAppInstance(): VtApplication = instance

        @JvmStatic
        fun getComponentHolder(): VtApplication = instance

        /** The session manager of the application that context belongs to. */
        @JvmStatic
        fun from(context: Context): UserSessionManager = userSessionManager(context)

        /**
         * This and the neighbouring aliases all delegate to userSessionManager, so each returns
         * the same manager for a given context.
         */
        @JvmStatic
        fun getInstance(context: Context): UserSessionManager = userSessionManager(context)

        @JvmStatic
        fun getUserSessionManager(context: Context): UserSessionManager = userSessionManager(context)

        @JvmStatic
        fun getAppServices(context: Context): UserSessionManager = userSessionManager(context)

        @JvmStatic
        fun getApplicationState(context: Context): UserSessionManager = userSessionManager(context)

        @JvmStatic
        fun getAppState(context: Context): UserSessionManager = userSessionManager(context)

        /**
         * Uses the static instance, so it needs no context and resolves against the application's
         * resources.
         */
        fun getString(@StringRes resId: Int): String = instance.getString(resId)

        /**
         * Both channel-id properties return the alert channel, not the service channel.
         */
        @JvmStatic
        val notificationChannelId: String
            get() = ALERT_CHANNEL_ID

        val channelId: String
            get() = ALERT_CHANNEL_ID

        @JvmStatic
        fun userSessionManager(context: Context): UserSessionManager {
            // Goes through applicationContext, so any context of this app works, but the component
            // must already be built by onCreate.
            return (context.applicationContext as VtApplication).appComponent.applicationState
        }

        @JvmStatic
        fun getRefWatcher(appContext: Context): RefWatcher = refWatcher(appContext)

        fun refWatcher(appContext: Context): RefWatcher {
            // Casts the given context itself rather than its applicationContext, so callers must
            // pass the application; passing an activity throws ClassCastException.
            val application = appContext as VtApplication
            return application.refWatcher
        }
    }
}
