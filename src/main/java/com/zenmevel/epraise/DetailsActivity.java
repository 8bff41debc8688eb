/*
 * Shows a list of entries passed in the launching intent. The "title" extra becomes the screen
 * title, and the serializable "details" list is handed to a DetailsAdapter in a vertical
 * RecyclerView.
 */
package com.zenmevel.epraise;

import android.content.Intent;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenmevel.epraise.adapters.DetailsAdapter;

import java.util.ArrayList;

public class DetailsActivity extends LoggedInActivity {

    @Override
    public void setupView() {
        Intent i = getIntent();
        String title = i.getStringExtra("title");

        setTitle(title);

        ArrayList details = (ArrayList)i.getSerializableExtra("details");

        // The layout must be set before findViewById can return the RecyclerView.
        setContentView(R.layout.activity_details);
        DetailsAdapter adapter = new DetailsAdapter(details);
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);

        super.setupView();
    }
}
