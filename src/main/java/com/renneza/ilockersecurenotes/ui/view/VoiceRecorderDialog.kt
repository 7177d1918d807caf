/*
 * Runs a modal dialog that records voice through VoiceRecordHelper and hands the finished file to
 * an OnRecordSuccessListener. The int in screenState picks what the two buttons do, and switchUi
 * changes it, relabels the buttons and starts or stops a Handler ticker that advances the
 * on-screen timer. Done runs the helper's stop-and-merge on an IO thread, measures the merged file
 * with AudioUtils and reports its path and duration on the main thread. Every way out goes through
 * dismissDialog, which disposes pending work, stops the ticker and cancels the helper.
 */
package com.renneza.ilockersecurenotes.ui.view

import android.app.Dialog
import android.content.Context
import android.os.Handler
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog

import com.airbnb.lottie.LottieAnimationView
import com.renneza.ilockersecurenotes.R
import com.renneza.ilockersecurenotes.VoiceRecordHelper
import com.renneza.ilockersecurenotes.utils.AudioUtils
import com.renneza.ilockersecurenotes.utils.DateTimeUtils
import com.renneza.ilockersecurenotes.utils.decorateAndShow

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import timber.log.Timber

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Only showDialog builds an instance, so show() always runs right after construction.
 */
class VoiceRecorderDialog private constructor(
    private val context: Context,
    private val recordSuccessListener: OnRecordSuccessListener
) {
    /**
     * Inflated with no parent on first access, which is in show(); all later findViewById calls
     * search this view.
     */
    private val view: View by lazy {
        View.inflate(context, R.layout.dialog_voice_record, null)
    }
    private var dialog: Dialog? = null
    /**
     * The no-argument Handler binds to the Looper of the thread that builds the dialog, and
     * tickExecutor runs there.
     */
    private val handler = Handler()
    /**
     * Read by both button listeners to decide whether they start, pause, resume, stop or close.
     */
    private var screenState = SCREEN_READY_RECORD
    private val voiceRecordHelper = VoiceRecordHelper()
    private val disposables = CompositeDisposable()
    /**
     * Milliseconds shown on the timer, counted in RECORD_TIME_INTERVAL steps; it is reset only in
     * startRecording, so paused time is left out and resumed time adds on.
     */
    private var recordDuration: Long = 0

    companion object {
        private const val TAG = "VoiceRecorderDialog"
        /**
         * Serves as both the tick period and the amount added per tick.
         */
        const val RECORD_TIME_INTERVAL = 100L
        const val SCREEN_READY_RECORD = 100
        const val SCREEN_RECORDING = 101
        const val SCREEN_PAUSE_RECORDING = 102

        const val ANIMATION_VOICE_WAVE = "voice_wave.json"

        fun showDialog(context: Context, recordSuccessListener: OnRecordSuccessListener) {
            val dialog = VoiceRecorderDialog(context, recordSuccessListener)
            dialog.show()
        }
    }

    private fun show() {
        view.findViewById<ImageView>(R.id.btn_close).setOnClickListener { dismissDialog() }
        view.findViewById<TextView>(R.id.btn_dialog_negative).setOnClickListener {
            // The negative button reads Cancel, Pause or Continue in these three states.
            when (screenState) {
                SCREEN_READY_RECORD -> dismissDialog()
                SCREEN_RECORDING -> pauseRecording()
                SCREEN_PAUSE_RECORDING -> resumeRecording()
            }
        }
        view.findViewById<TextView>(R.id.btn_dialog_positive).setOnClickListener {
            // The positive button reads Start when ready and Done in both other states.
            if (screenState == SCREEN_READY_RECORD) {
                startRecording()
            } else {
                stopRecording()
            }
        }

        // The wave animation is loaded but held still until showRecording plays it.
        view.findViewById<LottieAnimationView>(R.id.animation_view).setAnimation(ANIMATION_VOICE_WAVE)
        view.findViewById<LottieAnimationView>(R.id.animation_view).pauseAnimation()

        // Not cancelable, so back and outside touches cannot close it; every close goes through
        // dismissDialog and releases the recorder.
        val builder = AlertDialog
            .Builder(context)
            .setView(view)
            .setCancelable(false)
        dialog = builder.decorateAndShow()
    }

    private fun dismissDialog() {
        // Disposing first means a merge still running does not reach the listener or call
        // dismissDialog a second time.
        disposables.dispose()
        // A recording closed before Done is dropped: the ticker ends, the recorder is released and
        // its segments are deleted.
        handler.removeCallbacks(tickExecutor)
        voiceRecordHelper.cancelRecording()
        dialog?.dismiss()
    }

    fun startRecording() {
        recordDuration = 0
        // The UI switches before the recorder starts; if the start throws, going back to ready
        // removes the tick already posted and resets the labels.
        switchUi(SCREEN_RECORDING)
        // Each new recording gets a fresh file name; resume keeps writing to the same session.
        val outputPath = generateOutputPath()
        try {
            voiceRecordHelper.startRecording(outputPath)
        } catch (e: Exception) {
            switchUi(SCREEN_READY_RECORD)
            Toast.makeText(context, "Failed to start recording: ${e.message}", Toast.LENGTH_SHORT).show()
        }
    }

    fun resumeRecording() {
        switchUi(SCREEN_RECORDING)
        try {
            voiceRecordHelper.resumeRecording()
        } catch (e: Exception) {
            // A failed resume leaves the session paused, so the user can retry Continue or press
            // Done.
            switchUi(SCREEN_PAUSE_RECORDING)
            Toast.makeText(context, "Failed to start recording: ${e.message}", Toast.LENGTH_SHORT).show()
        }
    }

    private fun pauseRecording() {
        switchUi(SCREEN_PAUSE_RECORDING)
        voiceRecordHelper.pauseRecording()
    }

    private fun stopRecording() {
        // Moving to the pause state first stops the ticker and the animation while the merge runs.
        switchUi(SCREEN_PAUSE_RECORDING)
        // The buttons stay off until the merge ends and the dialog closes, so no second stop,
        // resume or cancel runs beside it.
        view.findViewById<TextView>(R.id.btn_dialog_positive).isEnabled = false
        view.findViewById<TextView>(R.id.btn_dialog_negative).isEnabled = false
        view.findViewById<ImageView>(R.id.btn_close).isEnabled = false
        // stopRecording merges the recorded parts, so it runs off the main thread, and the result
        // is handled back on the main thread where views and Toast are used.
        val disposable = Observable.fromCallable {
            //Merge all files and return path to whole merged file
            voiceRecordHelper.stopRecording()
        }
            .subscribeOn(Schedulers.io()) //Executes on IO Thread
            .observeOn(AndroidSchedulers.mainThread()) //Listens on Main Thread
            .subscribe(
                { mergedOutputPath ->
                    //Complete
                    if (mergedOutputPath != null) {
                        // The reported duration is measured from the merged file, not taken from
                        // recordDuration.
                        val durationInMillis =
                            AudioUtils.getAudioDuration(
                                context,
                                mergedOutputPath
                            )
                        recordSuccessListener.recordSuccess(
                            mergedOutputPath,
                            durationInMillis
                        )
                    } else {
                        Toast.makeText(
                            context,
                            "Failed to save recorded file",
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                    // The dialog closes after success and after a failed save alike; the buttons
                    // stay disabled until then.
                    dismissDialog()
                },
                {
                    Toast.makeText(
                        context,
                        "Error merging recorded audios: ${it.message}",
                        Toast.LENGTH_SHORT
                    ).show()
                    dismissDialog()
                })
        // Held here so that dismissDialog can cut off the callbacks.
        disposables.add(disposable)
    }

    private fun cancelRecording() {
        deleteRecord()
    }

    private fun deleteRecord() {
        // Cancels the helper on an IO thread and returns the screen to ready on the main thread;
        // failures are only logged.
        val disposable = Observable.fromCallable {
            voiceRecordHelper.cancelRecording()
        }
            .subscribeOn(Schedulers.io()) //Executes on IO Thread
            .observeOn(AndroidSchedulers.mainThread()) //Listens on Main Thread
            .subscribe(
                {
                    switchUi(SCREEN_READY_RECORD)
                },
                {
                    Timber.tag(TAG).e(it)
                })
        disposables.add(disposable)
    }

    private fun switchUi(state: Int) {
        screenState = state

        when (state) {
            SCREEN_READY_RECORD -> {
                // Leaving the recording state always removes the pending tick, so the timer
                // freezes at its last value.
                handler.removeCallbacks(tickExecutor)
                showReadyToRecord()
            }
            SCREEN_RECORDING -> {
                // The first tick fires one interval after entering recording; for example, 25
                // ticks make recordDuration 2500.
                handler.postDelayed(tickExecutor, RECORD_TIME_INTERVAL)
                showRecording()
            }
            SCREEN_PAUSE_RECORDING -> {
                handler.removeCallbacks(tickExecutor)
                showPauseRecording()
            }
        }
    }

    /**
     * Each run adds one interval, redraws the timer and posts itself again, so it keeps going
     * until switchUi or dismissDialog removes it.
     */
    private val tickExecutor = object: Runnable {
        override fun run () {
            recordDuration += RECORD_TIME_INTERVAL
            val tvTimer = view.findViewById<TextView>(R.id.tv_timer)
            tvTimer.text = DateTimeUtils.convertMillisecsToReadableTime(recordDuration)
            handler.postDelayed(this, RECORD_TIME_INTERVAL)
        }
    }

    private fun showReadyToRecord() {
        view.findViewById<LottieAnimationView>(R.id.animation_view).pauseAnimation()
        val negativeButton = view.findViewById<TextView>(R.id.btn_dialog_negative)
        negativeButton.text = "Cancel"
        val positiveButton = view.findViewById<TextView>(R.id.btn_dialog_positive)
        positiveButton.text = "Start"
        val tvTimer = view.findViewById<TextView>(R.id.tv_timer)
        // Shows a zero timer, matching the reset in startRecording.
        tvTimer.text = "00:00:00"
    }

    private fun showRecording() {
        view.findViewById<LottieAnimationView>(R.id.animation_view).playAnimation()
        val negativeButton = view.findViewById<TextView>(R.id.btn_dialog_negative)
        negativeButton.text = "Pause"
        val positiveButton = view.findViewById<TextView>(R.id.btn_dialog_positive)
        positiveButton.text = "Done"
    }

    private fun showPauseRecording() {
        view.findViewById<LottieAnimationView>(R.id.animation_view).pauseAnimation()
        val negativeButton = view.findViewById<TextView>(R.id.btn_dialog_negative)
        negativeButton.text = "Continue"
        val positiveButton = view.findViewById<TextView>(R.id.btn_dialog_positive)
        // Done stays available while paused, so a paused recording can be finished without
        // resuming.
        positiveButton.text = "Done"
    }

    private fun generateOutputPath(): String {
        // A timestamp down to the millisecond forms the file name; Locale.US keeps the digits
        // ASCII, and two starts in the same millisecond would share a name.
        val dateFormat = SimpleDateFormat("yyyyMMdd_HHmmssSSS", Locale.US)
        // The files go in a voices folder under the app's private filesDir, which is created on
        // first use.
        val recordingDir = File(context.filesDir.path + "/voices")
        if (!recordingDir.exists()) {
            recordingDir.mkdirs()
        }
        return recordingDir.absolutePath + "/" + dateFormat.format(Date()) + ".m4a"
    }

    interface OnRecordSuccessListener {
        /**
         * Called once on the main thread with the merged file path and its measured duration.
         */
        fun recordSuccess(path: String, duration: Long)
    }
}
