/*
 * Turns taps and long presses on RecyclerView rows into NoteClickCallback calls, passing the
 * touched child view and its adapter position. Touch events are watched in onInterceptTouchEvent
 * and fed to a GestureDetector. They are never consumed, so scrolling and the child views still
 * get them.
 */
package com.renneza.ilockersecurenotes.ui.events

import android.content.Context
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View

import androidx.recyclerview.widget.RecyclerView

import com.renneza.ilockersecurenotes.utils.DeviceUtils

class RecyclerTouchListener(
        context: Context,
        recyclerView: RecyclerView,
        private val noteClickCallback: NoteClickCallback?
) : RecyclerView.OnItemTouchListener {

    /**
     * Because onSingleTapUp returns true, onTouchEvent returns true when a tap is lifted, and
     * onInterceptTouchEvent treats that as a click.
     */
    private val gestureDetector: GestureDetector = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
        override fun onSingleTapUp(e: MotionEvent): Boolean {
            return true
        }

        // The detector calls this after a held press. It finds the row under the press point,
        // vibrates, and reports the row's position, which can be RecyclerView.NO_POSITION if the
        // row is being removed.
        override fun onLongPress(e: MotionEvent) {
            val view: View? = recyclerView.findChildViewUnder(e.x, e.y)

            if (view != null && noteClickCallback != null) {
                DeviceUtils.vibrate(context)
                noteClickCallback.onLongClick(view, recyclerView.getChildAdapterPosition(view))
            }
        }
    })

    override fun onInterceptTouchEvent(rv: RecyclerView, e: MotionEvent): Boolean {
        val childView = rv.findChildViewUnder(e.x, e.y)

        // The detector is fed only when a child is under the touch and a callback exists, because
        // && stops at the first false value.
        if (childView != null && noteClickCallback != null && gestureDetector.onTouchEvent(e)) {
            noteClickCallback.onClick(childView, rv.getChildAdapterPosition(childView))
        }

        // Returning false never claims the gesture, so onTouchEvent below is never called.
        return false
    }

    override fun onTouchEvent(rv: RecyclerView, e: MotionEvent) {
        // no-op
    }

    override fun onRequestDisallowInterceptTouchEvent(disallowIntercept: Boolean) {
        // no-op
    }
}
