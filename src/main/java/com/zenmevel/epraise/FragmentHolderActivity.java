/*
 * Hosts one of two screen layouts, chosen by the ContentType passed in the "activeContentType"
 * extra: timetable lessons or classnotes, which is titled Homework. Any other type, or a missing
 * extra, shows a toast and closes the screen.
 */
package com.zenmevel.epraise;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.zenmevel.epraise.model.ContentType;

public class FragmentHolderActivity extends LoggedInActivity  {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // The layout is set only after the base onCreate has run, and only for the two supported
        // types.
        if (intent.hasExtra("activeContentType")){

            ContentType activeContentType = (ContentType) intent.getSerializableExtra("activeContentType");
            if (activeContentType != null) {
                switch (activeContentType){
                    case timetableLessons: setContentView(R.layout.timetable_parent_view); this.setTitle("Timetable"); break;
                    case classnotes:  setContentView(R.layout.homework_parent_view); this.setTitle("Homework"); break;
                    default:
                        Toast.makeText(this, "Error loading " + activeContentType, Toast.LENGTH_LONG).show();
                        FragmentHolderActivity.this.finish();
                        break;
                }
            }
        } else {
            Toast.makeText(this, "Could not load activity", Toast.LENGTH_LONG).show();
            FragmentHolderActivity.this.finish();
        }
    }
}
