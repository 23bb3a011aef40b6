/*
 * A fragment whose whole view is a WebView that loads the page address from its arguments.
 * newInstance stores the address under argHelpPageUrl.
 */
package com.solnonia.drivertraq.user_help

import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient

/**
 * Shows the help page whose address comes in the argument [argHelpPageUrl].
 */
class HelpFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val webView = WebView(requireContext())
        // With a WebViewClient set, followed links load inside this WebView instead of being
        // handed to another app.
        webView.webViewClient = WebViewClient()
        // A missing or null address leaves the WebView blank.
        arguments?.getString(argHelpPageUrl)?.let { webView.loadUrl(it) }
        return webView
    }

    companion object {
        val argHelpPageUrl = "help_page_url"

        fun newInstance(url: String?): HelpFragment {
            val fragment = HelpFragment()
            fragment.arguments = Bundle().apply { putString(argHelpPageUrl, url) }
            return fragment
        }
    }
}
