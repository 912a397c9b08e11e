/*
 * Shows the body text carried by the intent that started it, on a title-less screen built from
 * R.layout.activity_notification.
 */
package com.evdalia.webeapp;

import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class NotificationActivity extends AppCompatActivity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_notification);

        TextView textView = findViewById(R.id.txtNotifica);

        Intent intent = getIntent();
        Bundle extras = intent.getExtras();

        String title = null;
        String body = null;

        // When the intent carries any extras, the body extra is displayed; an intent with no
        // extras at all shows a fixed message instead.
        if (extras != null) {
            title = intent.getStringExtra("title");
            body = intent.getStringExtra("body");
            textView.setText(body);
        } else {
            textView.setText("No intent extras");
        }
    }
}
