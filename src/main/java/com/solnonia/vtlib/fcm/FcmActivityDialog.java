/*
 * Shows a message's type and JSON payload, both taken from the launching intent's extras, in a
 * text view, with a close button that finishes the activity.
 */
package com.solnonia.vtlib.fcm;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.solnonia.vtlib.R;

public final class FcmActivityDialog extends Activity {
   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      this.setContentView(R.layout.activity_fcm);
      Intent intent = this.getIntent();
      // Expects the launching intent to carry extras with the string keys json and type.
      Bundle extras = intent.getExtras();
      String json = extras.getString("json");
      Intent typeIntent = this.getIntent();
      Bundle typeExtras = typeIntent.getExtras();
      String type = typeExtras.getString("type");
      TextView textView = (TextView)this.findViewById(R.id.fcm_activity_tv);
      // The type goes on the first line and the payload below it.
      textView.setText(type + "\n" + json);
      this.findViewById(R.id.fcm_close_btn).setOnClickListener(new View.OnClickListener() {
         @Override
         public final void onClick(View view) {
            FcmActivityDialog.this.finish();
         }
      });
   }
}
