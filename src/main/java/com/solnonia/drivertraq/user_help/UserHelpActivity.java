/*
 * Shows a HelpFragment built from the intent extra stored under HelpFragment's help-page URL key,
 * filling the activity's content view.
 */
package com.solnonia.drivertraq.user_help;

import android.os.Bundle;

import com.solnonia.vtlib.util.VtActivity;

public final class UserHelpActivity extends VtActivity {
   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      // Adds a fragment only when the content slot is empty, so a fragment restored after
      // recreation is not added a second time.
      if (getSupportFragmentManager().findFragmentById(android.R.id.content) == null) {
         HelpFragment helpFragment = HelpFragment.Companion.newInstance(
                 getIntent().getStringExtra(HelpFragment.Companion.getArgHelpPageUrl()));

         getSupportFragmentManager()
                 .beginTransaction()
                 .add(android.R.id.content, helpFragment)
                 .commit();
      }
   }
}
