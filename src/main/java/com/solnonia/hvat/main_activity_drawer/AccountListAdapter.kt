/*
 * Builds one drawer row per user session, showing its account name and a logout icon whose clicks
 * are passed to the hosting context if it implements AccountListAdapterListener.
 */
package com.solnonia.hvat.main_activity_drawer

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.solnonia.hvat.adapter.ArrayAdapterBase
import com.solnonia.vtlib.R
import com.solnonia.vtlib.model.IUserSession

/**
 * For drawer account list.
 */
class AccountListAdapter(context: Context, userSessions: List<IUserSession>) : ArrayAdapterBase<IUserSession>(context, -1, userSessions) {
    private val inflater = LayoutInflater.from(context)

    interface AccountListAdapterListener {
        fun onLogout(userSession: IUserSession)
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // Only a null convertView is inflated. The name and click listener are set on every call,
        // so a recycled row always shows the current position's session.
        var v = convertView
        if (v == null) {
            v = inflater.inflate(R.layout.account_list_item, parent, false)
        }

        val userSession = getItem(position)
        val txtTitle = v!!.findViewById<TextView>(R.id.account_name)!!
        txtTitle.text = userSession.accountName

        val logoutIc = v.findViewById<View>(R.id.logout_ic)!!
        logoutIc.setOnClickListener { if (context is AccountListAdapterListener) (context as AccountListAdapterListener).onLogout(userSession) }

        return v
    }
}
