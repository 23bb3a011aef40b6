/*
 * Base activity that, on creation, takes the dependency component from VtApplication, caches the
 * session manager and application context, fetches the foreground user session, and then hands the
 * component to subclasses through injectComponent. The session-derived properties such as hosAlg,
 * username and userPrefs are re-read from userSession on each access. They therefore work only
 * after onCreate has set that lateinit field.
 */
package com.solnonia.vtlib.util

import android.content.Context
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import com.solnonia.vtlib.app.UserSessionManager
import com.solnonia.vtlib.app.VtApplication
import com.solnonia.vtlib.di.component.AppComponent
import com.solnonia.vtlib.model.IHosAlgUpdateManager
import com.solnonia.vtlib.model.IHosAlgorithm
import com.solnonia.vtlib.model.IUserPreferenceUtil
import com.solnonia.vtlib.model.IUserSession

abstract class BaseActivity : AppCompatActivity() {

    val userServerId get() = userPrefs.userServerId
    lateinit var userSession: IUserSession
        private set

    val hosContainer: IHosAlgUpdateManager get() = userSession.hosAlgUpdateManager
    val hosAlg: IHosAlgorithm get() = userSession.hosAlgorithm
    val username: String get() = userSession.accountName
    val userPrefs: IUserPreferenceUtil get() = userSession.userPreferenceUtil

    lateinit var appComponent: AppComponent
        private set
    lateinit var appState: UserSessionManager
    lateinit var appUtils: VbusServiceManager
    lateinit var appContext: Context

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        appComponent = (application as VtApplication).appComponent
        appState = appComponent.applicationState
        appContext = applicationContext
        userSession = appState.requireForegroundSession()

        // Runs last so that overrides can already rely on appComponent, appState, appContext and
        // userSession being set.
        injectComponent(appComponent)
    }

    protected open fun injectComponent(applicationComponent: AppComponent) { }
}
