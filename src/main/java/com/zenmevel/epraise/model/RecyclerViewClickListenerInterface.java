/*
 * Callback that receives the clicked View and its position.
 */
package com.zenmevel.epraise.model;

import android.view.View;

public interface RecyclerViewClickListenerInterface {
    void onItemClick(View view, int position);
}
