/*
 * Runs the main screen, with two drawers. The left drawer shows either the navigation list or the
 * logged-in account list, and the right drawer hosts the driver log card fragment. onCreate builds
 * the account list and header, then the full catalogue of navigation items. updateDrawerSelection
 * filters that catalogue into the adapter and picks the item to show, and selectDrawerPosition
 * either swaps a fragment into frame_container or opens a dialog or another activity.
 * currentPosition holds the drawer item id of the screen being shown; it is saved with the
 * instance state and read back on recreate. Content observers and the preference listener are
 * registered in onResume and removed in onPause, and they redraw the drawer when sessions, users,
 * account properties or visibility preferences change.
 */
package com.solnonia.hvat.main_activity_drawer

import android.content.Intent
import android.content.res.Configuration
import android.database.ContentObserver
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.support.v4.app.DialogFragment
import android.support.v4.widget.DrawerLayout
import android.support.v7.app.ActionBarDrawerToggle
import android.view.Gravity
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.AdapterView
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView

import com.solnonia.drivertraq.dialogs.DriverAuthenticationDialog
import com.solnonia.drivertraq.dialogs.SwitchEquipmentDialog
import com.solnonia.drivertraq.dialogs.UncertifyLogDialog
import com.solnonia.drivertraq.driver_documents.DriverDocumentFragment
import com.solnonia.drivertraq.driverlog.DriverLogCardFragment
import com.solnonia.drivertraq.dvir.SelectDvirFormFragment
import com.solnonia.drivertraq.equipment.manage.EquipmentFragment
import com.solnonia.drivertraq.hos.HosFragment
import com.solnonia.drivertraq.logreview.RoadsideInspectionStartActivity
import com.solnonia.drivertraq.user_help.UserHelpActivity
import com.solnonia.drivertraq.user_help.UserHelpExtras
import com.solnonia.hos.model.impl.EventType
import com.solnonia.hvat.jobsite.JobSiteListFragment
import com.solnonia.hvat.workorder.WorkOrderListFragment
import com.solnonia.vtlib.R
import com.solnonia.vtlib.authentication.StartMainActivity
import com.solnonia.vtlib.di.component.AppComponent
import com.solnonia.vtlib.dialogs.ConfirmDialog
import com.solnonia.vtlib.events.BooleanValueHolder
import com.solnonia.vtlib.model.IUserSession
import com.solnonia.vtlib.model.OnUserPreferenceChangeListener
import com.solnonia.vtlib.preferences.AppPreferencesActivity
import com.solnonia.vtlib.preferences.VtDevicePreferences
import com.solnonia.vtlib.provider.VtProviderContract
import com.solnonia.vtlib.services.service_violation.DriverViolationActivityDialog
import com.solnonia.vtlib.util.NetworkChecker
import com.solnonia.vtlib.util.UserPermissionChecker
import com.solnonia.vtlib.util.VtActivity

import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.joda.time.DateTime
import org.joda.time.LocalDate

/**
 * Implements the callbacks of the dialogs it opens: manage requests from the switch-equipment
 * dialog, authentication results, missing accounts, logout from an account row, and the buttons of
 * the make-driver confirm dialog.
 */
class MainActivityDrawer : VtActivity(), SwitchEquipmentDialog.ManageClickListener, DriverAuthenticationDialog.OnAuthenticationListener, DriverAuthenticationDialog.OnAccountNotFoundListener, AccountListAdapter.AccountListAdapterListener, ConfirmDialog.AlertDialogListener {

    lateinit private var listViewDrawerItems: ListView
    lateinit private var listViewAccounts: ListView
    lateinit private var drawerLayout: DrawerLayout
    lateinit private var drawerToggle: ActionBarDrawerToggle
    lateinit private var listViewDescription: TextView
    lateinit private var makePrimaryDriverFooter: View

    /**
     * Key under which currentPosition is saved; onCreate reads it from the saved state or from an
     * intent "bundle" extra.
     */
    private val defaultPositionKey = "key_default_drawer_item_position"

    companion object {
        /**
         * These ids are both drawer item ids and indices into the nav_drawer_items and
         * nav_drawer_icons_grey resource arrays, so their values must match the array order. They
         * are not adapter rows: jobsite has id 3 but is the second row when all items are
         * available.
         */
        private val DRAWER_ITEM_DOCUMENTS = 0
        private val DRAWER_ITEM_FUEL_RECEIPTS = 1
        private val DRAWER_ITEM_HOURS_OF_SERVICE_TILE = 2
        private val DRAWER_ITEM_JOBSITE = 3
        private val DRAWER_ITEM_LOGOUT = 4
        private val DRAWER_ITEM_SETTINGS = 5
        private val DRAWER_ITEM_DVIR = 6
        private val DRAWER_ITEM_WORKORDER = 7
        private val DRAWER_ITEM_SWITCH_TRUCK = 8
        private val DRAWER_ITEM_LOG_REVIEW_MODE = 9
        private val DRAWER_ITEM_USER_HELP = 10

        val itemIdDocuments: Int
            get() = DRAWER_ITEM_DOCUMENTS

        val itemIdJobsite: Int
            get() = DRAWER_ITEM_JOBSITE

        val itemIdDvir: Int
            get() = DRAWER_ITEM_DVIR

        val itemIdWorkorder: Int
            get() = DRAWER_ITEM_WORKORDER

        val itemIdSwitchTruck: Int
            get() = DRAWER_ITEM_SWITCH_TRUCK

        val itemIdLogReview: Int
            get() = DRAWER_ITEM_LOG_REVIEW_MODE
    }
    val isDrawerLeftOpen: Boolean
        get() = drawerLayout!!.isDrawerOpen(drawerLeft!!)

    /**
     * Decides which list the left drawer shows and which branch updateDrawerSelection takes.
     */
    private val isAccountListVisible: Boolean
        get() = listViewAccounts!!.visibility == View.VISIBLE

    /**
     * Index of the first foreground session in the sorted list, or -1 when there is none. It lines
     * up with adapter rows because the adapter shares userSessions.
     */
    private val selectedAccountIndex: Int
        get() {
            var index = 0
            for (us in userSessions!!) {
                if (us.isForeground) {
                    return index
                }
                index++
            }
            return -1
        }

    private val TAG = MainActivityDrawer::class.java.simpleName

    /**
     * Left drawer container; the navigation and account lists are inside it, and the drawer toggle
     * only animates for it.
     */
    lateinit private var drawerLeft: View

    /**
     * Right drawer container, which holds DriverLogCardFragment; it is locked closed when
     * multi-account is off.
     */
    lateinit private var drawerRight: View

    /**
     * Drawer item id of the screen shown, not an adapter row. It starts at -1, which matches no
     * id, so the first updateDrawerSelection always loads a screen.
     */
    private var currentPosition = -1

    /**
     * Holds only the items that pass isAvailable, and updateDrawerSelection clears and refills it
     * each time; its rows are the positions used by click handling and findAdapterPosition.
     */
    lateinit private var fragmentsAdapter: NavDrawerAdapter
    /**
     * Full catalogue in display order, built once in setupDrawerItems; switch truck is included
     * only for subscribed sessions.
     */
    lateinit private var navDrawerItems: MutableList<NavDrawerItem>

    lateinit private var tileSkinDrawerItem: NavDrawerItem
    /**
     * Reset to the hours-of-service item on each rebuild, or to the first available row when that
     * item is hidden; a back press returns to it.
     */
    lateinit private var defaultDrawerItem: NavDrawerItem

    lateinit private var accountAdapter: AccountListAdapter
    /**
     * Shared with accountAdapter by reference, so refreshUserSessions changes it in place rather
     * than replacing it.
     */
    lateinit private var userSessions: MutableList<IUserSession>

    /**
     * Its HOS algorithm decides whether the make-driver footer is enabled.
     */
    lateinit private var backgroundSession: IUserSession

    /**
     * Preference keys that change which items are available; a change to any other key leaves the
     * drawer alone.
     */
    lateinit private var drawerPrefNames: MutableSet<String>

    /**
     * Gates locking of the right drawer, the account switcher in the header and item availability;
     * the data observer recomputes it.
     */
    private var multiAccountEnabled: Boolean = false

    lateinit private var devicePrefs: VtDevicePreferences
    lateinit private var networkUtils: NetworkChecker
    lateinit private var userUtils: UserPermissionChecker


    /**
     * onCreate, updateMakePrimaryFooter and the observers read these fields, so they must be
     * assigned before those run.
     */
    override fun injectComponent(applicationComponent: AppComponent) {
        backgroundSession = appState.requireBackgroundSession()
        devicePrefs = appComponent.devicePrefs
        networkUtils = appComponent.networkUtils
        userUtils = appComponent.userUtils
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // When the system gives no saved state, a "bundle" extra in the launching intent stands in
        // for it, so a relaunch can restore the shown screen.
        var mySavedInstanceState: Bundle? = savedInstanceState
        if (intent.hasExtra("bundle") && mySavedInstanceState == null) {
            mySavedInstanceState = intent.extras!!.getBundle("bundle")
        }
        super.onCreate(mySavedInstanceState)
        multiAccountEnabled = userUtils!!.isDriverFromPrefs(userPrefs)

        // These are the visibility preferences the preference listener watches.
        drawerPrefNames = HashSet()
        drawerPrefNames!!.add(getString(R.string.preference_show_driverlogs_key))
        drawerPrefNames!!.add(getString(R.string.preference_show_jobsite_key))
        drawerPrefNames!!.add(getString(R.string.preference_show_insp_key))
        drawerPrefNames!!.add(getString(R.string.preference_show_workorder_key))

        // The layout must be set before the setup calls, because each of them looks up views in
        // it.
        setContentView(R.layout.drawer_nav_activity)

        // Order matters: the account list must exist before the header click handler tests its
        // visibility, and setupDrawerItems assigns drawerLayout, which the toggle below needs.
        setupAccountList()
        updateAccountContainer()
        handleViolationIntent()
        setupDrawerItems()

        // Opening the left drawer while the account list is showing switches back to the
        // navigation items. Only left-drawer slides reach the toggle, so the home icon does not
        // animate for the right drawer.
        drawerToggle = object : ActionBarDrawerToggle(this, drawerLayout, R.string.app_name, R.string.app_name) {

            override fun onDrawerClosed(drawerView: View) {

            }

            override fun onDrawerOpened(drawerView: View) {
                if (drawerView === drawerLeft && isAccountListVisible) {
                    showDrawerItemsView()
                }
            }

            override fun onDrawerSlide(drawerView: View, slideOffset: Float) {
                if (drawerView === drawerLeft) {
                    super.onDrawerSlide(drawerView, slideOffset)
                }
            }
        }


        drawerLayout!!.setDrawerListener(drawerToggle)
        if (mySavedInstanceState != null) {
            // Restores the shown item id, defaulting to hours of service. The item is loaded
            // later, when onResume calls updateDrawerSelection.
            currentPosition = mySavedInstanceState.getInt(defaultPositionKey, DRAWER_ITEM_HOURS_OF_SERVICE_TILE)
        }
    }

    private fun setupAccountList() {
        listViewAccounts = findViewById<ListView>(R.id.account_items)!!

        // The footers are added before setAdapter, which older ListView versions require.
        addDrawerFooter(R.string.add_driver, R.drawable.ic_plus_grey600_24dp,
                object : View.OnClickListener {
                    override fun onClick(v: View) {
                        val startMainIntent = Intent(this@MainActivityDrawer, StartMainActivity::class.java)
                        val bundle = Bundle()
                        bundle.putBoolean("is_add_codriver", true)
                        startMainIntent.putExtras(bundle)
                        startActivity(startMainIntent)
                    }
                })

        makePrimaryDriverFooter = addDrawerFooter(R.string.make_driver, R.drawable.ic_plus_grey600_24dp,
                object : View.OnClickListener {
                    override fun onClick(v: View) {
                        // The current session's driver name fills the placeholder in the confirm
                        // message; a yes answer reaches onPositiveClick.
                        val driverId = userSession.userPreferenceUtil.userServerId
                        var confirmMsg = getString(R.string.make_driver_confirm_message)
                        confirmMsg = String.format(confirmMsg, userUtils!!.getUserName(driverId))
                        ConfirmDialog.newInstance(getString(R.string.make_driver),
                                confirmMsg,
                                getString(R.string.yes),
                                getString(R.string.no), null)
                                .show(getSupportFragmentManager(), null)
                    }
                })
        makePrimaryDriverFooter.setPadding(0, 10, 0, 0)
        // Starts with no pending request; BooleanValueHolder events update it later.
        updateMakePrimaryFooter(false)

        userSessions = ArrayList<IUserSession>()
        accountAdapter = AccountListAdapter(this, userSessions)
        listViewAccounts!!.setAdapter(accountAdapter)
        listViewAccounts!!.setOnItemClickListener(AccountItemClickListener())

        refreshUserSessions()
    }

    /**
     * Inflates a drawer row with no parent, binds its icon, title and click handler, and appends
     * it as a footer of the account list; the row is returned so the caller can change it later.
     */
    private fun addDrawerFooter(titleRes: Int, iconRes: Int, clickListener: View.OnClickListener): View {
        val drawerItem = layoutInflater.inflate(R.layout.drawer_list_item, null)
        val drawerIcon = drawerItem.findViewById<View>(R.id.drawer_icon) as ImageView
        drawerIcon.setImageResource(iconRes)
        val textView = drawerItem.findViewById<View>(R.id.drawer_title) as TextView
        textView.setText(titleRes)
        drawerItem.setOnClickListener(clickListener)
        listViewAccounts!!.addFooterView(drawerItem)

        return drawerItem
    }

    /**
     * Enabled only when no request is pending and the background session's current HOS event is
     * not Driving. For example, pending false while driving gives disabled, with the title
     * replaced. Subscribed sessions hide the footer whatever the enabled state.
     */
    private fun updateMakePrimaryFooter(hasPendingRequest: Boolean) {
        val hos = backgroundSession!!.hosAlgorithm
        val isDriving = hos.currentHistory.eventType === EventType.Driving
        val enabled = !hasPendingRequest && !isDriving
        if (!enabled) {
            val textView = makePrimaryDriverFooter.findViewById<View>(R.id.drawer_title) as TextView
            textView.setText(R.string.updated_string_id)
        }
        makePrimaryDriverFooter.visibility = if (userSession.isSubscribed) View.GONE else View.VISIBLE
        makePrimaryDriverFooter.isEnabled = enabled
    }

    /**
     * Runs on the main thread; the value is the pending-request flag passed to the footer.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    /**
     * Handle make driver primary events.
     */
    fun onEvent(valueHolder: BooleanValueHolder) {
        updateMakePrimaryFooter(valueHolder.value)
    }

    /**
     * Sorting uses IUserSession's natural order, and selectedAccountIndex relies on the adapter
     * rows following that order.
     */
    private fun refreshUserSessions() {
        userSessions!!.clear()
        userSessions!!.addAll(appState.loggedInSessions)
        userSessions!!.sort()
        accountAdapter!!.notifyDataSetChanged()
    }

    /**
     * The header toggles between the two lists only when multi-account and team driving are both
     * enabled; otherwise its click handler is cleared and the description hidden. It runs again
     * when account properties change.
     */
    private fun updateAccountContainer() {
        updatePrimaryAccountName()
        listViewDescription = findViewById<TextView>(R.id.list_view_description)!!
        if (multiAccountEnabled && acctPropUtils.isTeamDrivingEnabled) {
            findViewById<View>(R.id.account_container)!!.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    if (isAccountListVisible) {
                        showDrawerItemsView()
                    } else {
                        showAccountsView()
                    }
                }
            })
            listViewDescription!!.visibility = View.VISIBLE
        } else {
            findViewById<View>(R.id.account_container)!!.setOnClickListener(null)
            listViewDescription!!.visibility = View.GONE
        }
    }

    private fun updatePrimaryAccountName() {
        val textView = findViewById<View>(R.id.primary_account_name) as TextView
        textView.text = userSession.accountName
    }

    /**
     * Only when ALERT_NOTIFICATION_CLICKED is true are the title, message and image passed on to
     * the violation dialog; a missing image id reads as 0.
     */
    private fun handleViolationIntent() {
        val bundle = intent.extras

        if (bundle != null) {
            val isClicked = bundle.getBoolean("ALERT_NOTIFICATION_CLICKED")
            val violationTitle = bundle.getString("VIOLATION_RULE_TITLE")
            val violationMessage = bundle.getString("VIOLATION_MESSAGE")
            val imageId = bundle.getInt("VIOLATION_RULE_IMAGE")

            if (isClicked) {
                startViolationDialog(violationTitle, violationMessage, imageId)
            }
        }
    }

    private fun setupDrawerItems() {
        val drawerItems = resources.getStringArray(R.array.nav_drawer_items)
        // This typed array is recycled once every icon id has been read; a missing icon yields -1.
        val drawerIcons = resources.obtainTypedArray(R.array.nav_drawer_icons_grey)

        drawerLayout = findViewById<View>(R.id.drawer_layout) as DrawerLayout
        drawerLayout!!.setDrawerShadow(R.drawable.drawer_shadow_start, Gravity.START)
        drawerLayout!!.setDrawerShadow(R.drawable.drawer_shadow_end, Gravity.END)

        drawerLeft = findViewById<View>(R.id.slider_menu_left)!!
        drawerRight = findViewById<View>(R.id.slider_menu_right)!!

        // Without multi-account, the right drawer cannot be opened by swiping.
        if (!multiAccountEnabled) {
            drawerLayout!!.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, Gravity.END)
        }

        // Show driver logs in right drawer
        if (supportFragmentManager.findFragmentByTag(DriverLogCardFragment::class.java.simpleName) == null) {
            // The tag check keeps a recreated activity from adding a second copy when the fragment
            // manager has already restored the retained one.
            val driverLogCardFragment = DriverLogCardFragment().apply { retainInstance = true }
            supportFragmentManager.beginTransaction().add(R.id.slider_menu_right, driverLogCardFragment, DriverLogCardFragment::class.java.simpleName).commit()
        }

        navDrawerItems = ArrayList<NavDrawerItem>()
        tileSkinDrawerItem = NavDrawerItem(acctPropUtils, DRAWER_ITEM_HOURS_OF_SERVICE_TILE, drawerItems[DRAWER_ITEM_HOURS_OF_SERVICE_TILE],
                drawerIcons.getResourceId(DRAWER_ITEM_HOURS_OF_SERVICE_TILE, -1), HosFragment::class.java)

        navDrawerItems!!.add(tileSkinDrawerItem!!)
        navDrawerItems!!.add(NavDrawerItem(acctPropUtils, DRAWER_ITEM_JOBSITE, drawerItems[DRAWER_ITEM_JOBSITE],
                drawerIcons.getResourceId(DRAWER_ITEM_JOBSITE, -1), JobSiteListFragment::class.java))

        navDrawerItems!!.add(NavDrawerItem(acctPropUtils, DRAWER_ITEM_DVIR, drawerItems[DRAWER_ITEM_DVIR],
                drawerIcons.getResourceId(DRAWER_ITEM_DVIR, -1), SelectDvirFormFragment::class.java))

        navDrawerItems!!.add(NavDrawerItem(acctPropUtils, DRAWER_ITEM_WORKORDER, drawerItems[DRAWER_ITEM_WORKORDER],
                drawerIcons.getResourceId(DRAWER_ITEM_WORKORDER, -1), WorkOrderListFragment::class.java))

        if (userSession.isSubscribed) {
            navDrawerItems!!.add(NavDrawerItem(acctPropUtils, DRAWER_ITEM_SWITCH_TRUCK, drawerItems[DRAWER_ITEM_SWITCH_TRUCK],
                    drawerIcons.getResourceId(DRAWER_ITEM_SWITCH_TRUCK, -1), EquipmentFragment::class.java))
        }
        // Items with a null fragment class run an action or start an activity in
        // selectDrawerPosition instead of showing a fragment.
        navDrawerItems!!.add(NavDrawerItem(acctPropUtils, DRAWER_ITEM_LOG_REVIEW_MODE, drawerItems[DRAWER_ITEM_LOG_REVIEW_MODE], drawerIcons.getResourceId(DRAWER_ITEM_LOG_REVIEW_MODE, -1), null))

        navDrawerItems!!.add(NavDrawerItem(acctPropUtils, DRAWER_ITEM_DOCUMENTS, drawerItems[DRAWER_ITEM_DOCUMENTS],
                drawerIcons.getResourceId(DRAWER_ITEM_DOCUMENTS, -1), DriverDocumentFragment::class.java))
        navDrawerItems!!.add(NavDrawerItem(acctPropUtils, DRAWER_ITEM_FUEL_RECEIPTS, drawerItems[DRAWER_ITEM_FUEL_RECEIPTS],
                drawerIcons.getResourceId(DRAWER_ITEM_FUEL_RECEIPTS, -1), DriverDocumentFragment::class.java))
        navDrawerItems!!.add(NavDrawerItem(acctPropUtils, DRAWER_ITEM_SETTINGS, drawerItems[DRAWER_ITEM_SETTINGS],
                drawerIcons.getResourceId(DRAWER_ITEM_SETTINGS, -1), null))
        navDrawerItems!!.add(NavDrawerItem(acctPropUtils, DRAWER_ITEM_USER_HELP, drawerItems[DRAWER_ITEM_USER_HELP],
                drawerIcons.getResourceId(DRAWER_ITEM_USER_HELP, -1), null))
        navDrawerItems!!.add(NavDrawerItem(acctPropUtils, DRAWER_ITEM_LOGOUT, drawerItems[DRAWER_ITEM_LOGOUT],
                drawerIcons.getResourceId(DRAWER_ITEM_LOGOUT, -1), null))

        drawerIcons.recycle()
        // Starts empty; onResume fills it through updateDrawerSelection.
        fragmentsAdapter = NavDrawerAdapter(this, ArrayList<NavDrawerItem>())
        listViewDrawerItems = findViewById<View>(R.id.navigation_items) as ListView
        listViewDrawerItems!!.setOnItemClickListener(DrawerItemClickListener())
        listViewDrawerItems!!.setAdapter(fragmentsAdapter)
    }

    /**
     * Swaps the header text to the back-to-list label and hides the navigation list, then
     * highlights the foreground account.
     */
    private fun showAccountsView() {
        listViewDescription!!.text = getString(R.string.show_view_list)
        listViewAccounts!!.visibility = View.VISIBLE
        listViewDrawerItems!!.visibility = View.INVISIBLE

        updateDrawerSelection()
    }

    /**
     * Swaps the header text to the add-or-change label and shows the navigation list again, then
     * rebuilds and reselects it.
     */
    private fun showDrawerItemsView() {
        listViewDescription!!.text = getString(R.string.add_change_account)
        listViewAccounts!!.visibility = View.INVISIBLE
        listViewDrawerItems!!.visibility = View.VISIBLE

        updateDrawerSelection()
    }

    private fun startViolationDialog(ruleTitle: String?, violationMessage: String?, ruleImage: Int) {

        val violationDialog = Intent(this, DriverViolationActivityDialog::class.java)
        violationDialog.putExtra("VIOLATION_RULE_TITLE", ruleTitle)
        violationDialog.putExtra("VIOLATION_MESSAGE", violationMessage)
        violationDialog.putExtra("VIOLATION_RULE_IMAGE", ruleImage)
        // Clears activities above an existing instance and allows a start outside the current
        // task.
        violationDialog.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
        startActivity(violationDialog)
    }

    override fun onSaveInstanceState(savedInstanceState: Bundle) {
        if (savedInstanceState != null) {
            savedInstanceState.putInt(defaultPositionKey, currentPosition)
        }

        super.onSaveInstanceState(savedInstanceState)
    }

    override fun onResume() {
        super.onResume()
        // Sessions may have changed while the observers were off during the pause.
        refreshUserSessions()

        // The same observer is registered for three URIs without descendants, so only exact URI
        // matches arrive. One unregister call in onPause removes all three.
        contentResolver.registerContentObserver(VtProviderContract.LoggedInUserTable.HELPER.contentUri,
                false, dataChangeObserver)
        contentResolver.registerContentObserver(VtProviderContract.UserTable.HELPER.contentUri, false,
                dataChangeObserver)
        contentResolver.registerContentObserver(VtProviderContract.AccountPropertyTable.HELPER.contentUri,
                false, dataChangeObserver)
        userPrefs.addListener(preferenceChangeListener)

        updateDrawerSelection()
    }

    override fun onPause() {
        super.onPause()
        contentResolver.unregisterContentObserver(dataChangeObserver)
        userPrefs.removeListener(preferenceChangeListener)
    }

    /**
     * In the account branch, only the foreground session's row is highlighted. Otherwise the
     * adapter is rebuilt from the available items. For example, with currentPosition 7 (work
     * order) and its preference turned off, no match is found, so the hours-of-service item (id 2)
     * is chosen, or the first row if that item is hidden too.
     */
    private fun updateDrawerSelection() {
        if (isAccountListVisible) {
            val selectedIndex = selectedAccountIndex
            listViewAccounts!!.setSelection(selectedIndex)
            listViewAccounts!!.setItemChecked(selectedIndex, true)
        } else {
            defaultDrawerItem = tileSkinDrawerItem!!
            var selectedDrawerItem: NavDrawerItem? = null
            fragmentsAdapter!!.clear()
            val filteredList = ArrayList<NavDrawerItem>()
            for (drawerItem in navDrawerItems!!) {

                if (drawerItem.isAvailable(userPrefs, multiAccountEnabled)) {

                    filteredList.add(drawerItem)
                    if (drawerItem.drawerItemId == currentPosition) {

                        selectedDrawerItem = drawerItem
                    }
                }
            }

            fragmentsAdapter!!.addAll(filteredList)
            if (!defaultDrawerItem!!.isAvailable(userPrefs, multiAccountEnabled)) {
                defaultDrawerItem = fragmentsAdapter!!.getItem(0)
            }

            if (selectedDrawerItem == null || !selectedDrawerItem!!.isAvailable(userPrefs, multiAccountEnabled)) {
                selectedDrawerItem = defaultDrawerItem
            }
            // When the chosen id equals currentPosition, this only re-checks the row, so a resume
            // does not reload the fragment.
            selectDrawerPosition(selectedDrawerItem!!.drawerItemId, fragmentsAdapter!!.getPosition(selectedDrawerItem!!))
            setTitle(selectedDrawerItem!!.title)
            // While roadside inspection mode is set, every rebuild of the navigation list starts
            // the inspection activity.
            if (devicePrefs!!.isRoadsideInspectionMode) {
                val roadsideIntent = Intent(this, RoadsideInspectionStartActivity::class.java)
                startActivity(roadsideIntent)
            }

        }
    }

    override fun onLogout(userSession: IUserSession) {
        validateLogout(userSession.account)
    }

    override fun onManageRequested(dialog: DialogFragment) {
        // Acts only when the switch-truck item is in the filtered adapter and is not already
        // shown. It replaces the fragment directly, because selectDrawerPosition would open the
        // switch dialog again for this id.
        val adapterPos = findAdapterPosition(DRAWER_ITEM_SWITCH_TRUCK)

        if (DRAWER_ITEM_SWITCH_TRUCK != currentPosition && adapterPos != -1) {
            val item = fragmentsAdapter!!.getItem(adapterPos)
            val fragment = item.createFragment()
            val fragmentManager = supportFragmentManager
            fragmentManager.beginTransaction().replace(R.id.frame_container, fragment).commit()
            setTitle(R.string.activity_switchtruck)
            currentPosition = DRAWER_ITEM_SWITCH_TRUCK

            listViewDrawerItems!!.setItemChecked(adapterPos, true)
            listViewDrawerItems!!.setSelection(adapterPos)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        super.onCreateOptionsMenu(menu)
        return true
    }

    private fun showConfirmUncertifyDialog(date: LocalDate) {
        UncertifyLogDialog.newInstance(date).show(supportFragmentManager, "ConfirmUncertifyDialog")
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Home closes the right drawer and then falls through, so the toggle can still open or
        // close the left drawer.
        if (item.itemId == android.R.id.home) {
            drawerLayout!!.closeDrawer(drawerRight!!)
        } else if (item.itemId == R.id.showRightDrawerMenuItem) {
            toggleRightDrawer()
            return true
        }

        return drawerToggle!!.onOptionsItemSelected(item) || super.onOptionsItemSelected(item)
    }

    /**
     * The left drawer is always closed afterwards, so at most the right one stays open.
     */
    fun toggleRightDrawer() {
        if (drawerLayout!!.isDrawerOpen(drawerRight!!)) {
            drawerLayout!!.closeDrawer(drawerRight!!)
        } else {
            drawerLayout!!.openDrawer(drawerRight!!)
        }
        drawerLayout!!.closeDrawer(drawerLeft!!)
    }

    /**
     * id is a drawer item id and position is its adapter row. Items that show a fragment update
     * currentPosition. The uncertify dialog, logout and switch truck reset pos to the current
     * item's row, so the highlight stays. Settings, log review and help start activities without
     * changing currentPosition, so the next rebuild reselects the screen still shown.
     */
    private fun selectDrawerPosition(id: Int, position: Int) {
        var pos = position
        if (currentPosition != id) {
            if (id == DRAWER_ITEM_DVIR) {
                val hos = hosAlg
                val now = DateTime.now()
                val today = hos.getDailyAt(now)
                // When today's daily log is certified, an uncertify dialog is shown instead of the
                // DVIR screen, and the current item keeps its row.
                if (today.isCertified) {
                    showConfirmUncertifyDialog(today.date)
                    pos = findAdapterPosition(currentPosition)
                } else {
                    val item = fragmentsAdapter!!.getItem(pos)
                    val fragment = item.createFragment()
                    val args = Bundle()
                    args.putBoolean("ARG_IS_FUEL_RECEIPT", true)
                    fragment?.arguments = args
                    val fragmentManager = supportFragmentManager
                    fragmentManager.beginTransaction().replace(R.id.frame_container, fragment).commit()
                    title = fragmentsAdapter!!.getItem(pos).title
                    currentPosition = id
                }
            } else if (id == DRAWER_ITEM_FUEL_RECEIPTS) {
                // The same document fragment class is used for both documents and receipts; only
                // this item passes ARG_IS_FUEL_RECEIPT, which marks the receipt view.
                val item = fragmentsAdapter!!.getItem(pos)
                val fragment = item.createFragment()
                val args = Bundle()
                args.putBoolean("ARG_IS_FUEL_RECEIPT", true)
                fragment?.arguments = args
                val fragmentManager = supportFragmentManager
                fragmentManager.beginTransaction().replace(R.id.frame_container, fragment).commit()
                title = fragmentsAdapter!!.getItem(pos).title
                currentPosition = id
            } else if (id == DRAWER_ITEM_LOGOUT) {
                validateLogout(userSession.account)
                pos = findAdapterPosition(currentPosition)
            } else if (id == DRAWER_ITEM_LOG_REVIEW_MODE) {
                val roadsideIntent = Intent(applicationContext, RoadsideInspectionStartActivity::class.java)
                roadsideIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                startActivity(roadsideIntent)
            } else if (id == DRAWER_ITEM_SETTINGS) {
                val preferencesIntent = Intent(applicationContext, AppPreferencesActivity::class.java)
                preferencesIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                startActivity(preferencesIntent)
            } else if (id == DRAWER_ITEM_SWITCH_TRUCK) {
                SwitchEquipmentDialog.FACTORY.newInstance(true, null, true, SwitchEquipmentDialog.SwitchDialogMode.SWITCH)
                        .show(supportFragmentManager, "switchTruckDialogFragment")

                pos = findAdapterPosition(currentPosition)
            } else if (id == DRAWER_ITEM_USER_HELP) {
                val intent = Intent(applicationContext, UserHelpActivity::class.java)
                intent.putExtra(UserHelpExtras.getUrlKey(), getString(R.string.uh_url))
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                startActivity(intent)
            } else {
                val item = fragmentsAdapter!!.getItem(pos)
                val fragment = item.createFragment()
                val fragmentManager = supportFragmentManager
                fragmentManager.beginTransaction().replace(R.id.frame_container, fragment).commit()
                title = fragmentsAdapter!!.getItem(pos).title
                currentPosition = id
            }
        }

        // Runs in every case, including when id already equals currentPosition.
        listViewDrawerItems!!.setItemChecked(pos, true)
        listViewDrawerItems!!.setSelection(pos)
    }

    /**
     * Linear search of the filtered rows; it returns -1 when the id is not available.
     */
    private fun findAdapterPosition(drawerItemId: Int): Int {
        val count = fragmentsAdapter!!.count
        for (i in 0..count - 1) {
            if (drawerItemId == fragmentsAdapter!!.getItem(i).drawerItemId) {
                return i
            }
        }
        return -1
    }

    override fun onCancel(dialog: DialogFragment) {

    }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        // Syncs the toggle icon with the drawer state after any restore has been applied.
        drawerToggle!!.syncState()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        drawerToggle!!.onConfigurationChanged(newConfig)
    }

    /**
     * Three stages: the first back press closes any open drawer, the next returns to the default
     * item, and a back press on the default item moves the task to the background instead of
     * finishing the activity.
     */
    override fun onBackPressed() {
        if (drawerLayout!!.isDrawerOpen(drawerLeft!!) || drawerLayout!!.isDrawerOpen(drawerRight!!)) {
            drawerLayout!!.closeDrawer(drawerRight!!)
            drawerLayout!!.closeDrawer(drawerLeft!!)
        } else if (currentPosition != defaultDrawerItem!!.drawerItemId) {
            selectDrawerPosition(defaultDrawerItem!!.drawerItemId, fragmentsAdapter!!.getPosition(defaultDrawerItem!!))
        } else {
            moveTaskToBack(true)
        }
    }

    /**
     * The confirm dialog shown here is the make-driver one; yes switches the active account to the
     * current session's account with main authentication set.
     */
    override fun onPositiveClick(dialog: DialogFragment) {
        appState.switchActiveAccount(userSession.accountName, true)
    }

    override fun onNegativeClick(dialog: DialogFragment) {

    }

    /**
     * The account list is reloaded so the row of the missing account disappears.
     */
    override fun onAccountNotFound(accountName: String) {
        refreshUserSessions()
        updateDrawerSelection()
    }

    override fun onAuthenticated(accountName: String, dialog: DriverAuthenticationDialog, isMainAuth: Boolean) {
        // isMainAuth is false when the request came from an account row.
        appState.switchActiveAccount(accountName, isMainAuth)
    }

    private inner class DrawerItemClickListener : AdapterView.OnItemClickListener {

        override fun onItemClick(parent: AdapterView<*>, view: View, position: Int, id: Long) {
            // The click position is a row of the filtered adapter; it is turned into an item id
            // before selection.
            val selectedId = fragmentsAdapter!!.getItem(position).drawerItemId
            selectDrawerPosition(selectedId, position)
            drawerLayout!!.closeDrawer(drawerLeft!!)
        }
    }

    private inner class AccountItemClickListener : AdapterView.OnItemClickListener {

        override fun onItemClick(parent: AdapterView<*>, view: View, position: Int, id: Long) {
            // Tapping the foreground account does nothing. Otherwise the highlight goes back to
            // the foreground row until authentication succeeds and switches the account.
            if (position != selectedAccountIndex) {
                val userSession = accountAdapter!!.getItem(position)
                (parent as ListView).setItemChecked(selectedAccountIndex, true)
                DriverAuthenticationDialog.newInstance(userSession.accountName, false).show(supportFragmentManager, "SwitchDriverAuthenticationDialog")
            }
        }
    }

    /**
     * Registered in onResume and removed in onPause; it only rebuilds for keys in drawerPrefNames.
     */
    private val preferenceChangeListener = object : OnUserPreferenceChangeListener {
        override fun onUserPreferenceChanged(key: String) {
            if (drawerPrefNames!!.contains(key)) {
                updateDrawerSelection()
            }
        }

        override fun onUserPreferenceReinitialized() {

        }
    }

    /**
     * Handler() binds to the looper of the thread building the activity, the main thread, so
     * onChange can touch views.
     */
    private val dataChangeObserver = object : ContentObserver(Handler()) {
        override fun onChange(selfChange: Boolean, uri: Uri?) {
            if (uri == VtProviderContract.LoggedInUserTable.HELPER.contentUri) {
                refreshUserSessions()
            }

            // Logged-in or user table changes recompute multiAccountEnabled, but only when at
            // least one session is loaded.
            if ((uri == VtProviderContract.LoggedInUserTable.HELPER.contentUri || uri == VtProviderContract.UserTable.HELPER.contentUri) && userSessions!!.size > 0) {
                multiAccountEnabled = userUtils!!.isDriverFromPrefs(userPrefs)
                // Logged-in users changed, so the drawer selection is refreshed
                updateDrawerSelection()
            }

            // Account properties changed: refresh the account container and the drawer items.
            if (uri == VtProviderContract.AccountPropertyTable.HELPER.contentUri) {
                updateAccountContainer()
                updateDrawerSelection()
            }
        }

        override fun onChange(selfChange: Boolean) {
            // The callback without a URI is treated as a logged-in user change, so it reloads the
            // sessions and refreshes the drawer.
            onChange(selfChange, VtProviderContract.LoggedInUserTable.HELPER.contentUri)
        }
    }
}
