/*
 * Receives taps and long presses on a list item, with its position.
 */
package com.renneza.ilockersecurenotes.ui.events;

import android.view.View;

public interface NoteClickCallback {

    void onClick(View view, final int position);

    void onLongClick(View view, final int position);
}
