package com.taltetra.scanscribe;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * Lists OCR settings, Tips, About Us and Legal & Privacy. The last three open Legal with the flag
 * of their page: 0, 1 and 2.
 */
public class Settings extends ActionBarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        Toolbar actionBarToolbar = (Toolbar) findViewById(R.id.action_bar);
        if (actionBarToolbar != null) {
            actionBarToolbar.setTitleTextColor(getResources().getColor(R.color.orange));
        }

        String[] entries = new String[] {"OCR Settings", "Tips", "About Us", "Legal & Privacy"};
        ListView list = (ListView) findViewById(R.id.settingsList);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, entries));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent nextScreen;
                if (position == 0) {
                    nextScreen = new Intent(getApplicationContext(), OcrSettings.class);
                } else {
                    nextScreen = new Intent(getApplicationContext(), Legal.class);
                    nextScreen.putExtra("flag", position - 1);
                }
                startActivity(nextScreen);
            }
        });
    }
}
