package com.norlatra.songs.chifayarab;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The dashboard: lists the app's sections by their titles and opens the one tapped.
 */
public class MainActivity extends AndromoActivity {

    /**
     * Sections by class name, so the list does not depend on the screens' classes at build time.
     */
    private static final String[] SECTION_CLASSES = {
        "com.norlatra.songs.chifayarab.Audio505412",
        "com.norlatra.songs.chifayarab.Gallery197139"
    };

    private static final int[] SECTION_TITLES = {
        R.string.Audio505412_activity_title,
        R.string.Gallery197139_activity_title
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String[] titles = new String[SECTION_TITLES.length];
        for (int i = 0; i < titles.length; i++) {
            titles[i] = getString(SECTION_TITLES[i]);
        }
        ListView list = findViewById(R.id.list);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    Intent intent = new Intent(MainActivity.this, Class.forName(SECTION_CLASSES[position]));
                    ActivityLauncher.start(MainActivity.this, intent);
                } catch (ClassNotFoundException e) {
                    // the section is not part of this build
                }
            }
        });
    }

    @Override
    protected boolean isParentReachable() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.list_main);
    }
}
