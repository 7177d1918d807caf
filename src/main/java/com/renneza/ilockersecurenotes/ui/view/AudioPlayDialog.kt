/*
 * Plays one voice recording from a list inside a dialog that cannot be cancelled, and lets the
 * user step to neighbouring entries, loop, seek, rename or delete. A string `state` drives the
 * play button: idle starts fresh playback through `playAudio`, play and resume both go to pause,
 * and pause goes to resume. While audio plays, `playTimeExecutor` reposts itself on `handler` to
 * copy the player position into the time label and seek bar; pausing, switching track and
 * dismissing all remove it. One `MediaPlayer` is reset on each track change and released on
 * dismiss. Rename and delete are only reported to the two listener properties.
 */
package com.renneza.ilockersecurenotes.ui.view

import android.app.Dialog
import android.content.Context
import android.content.res.ColorStateList
import android.content.res.Configuration.UI_MODE_NIGHT_MASK
import android.content.res.Configuration.UI_MODE_NIGHT_YES
import android.media.MediaPlayer
import android.os.Handler
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatSeekBar
import androidx.core.widget.ImageViewCompat

import com.renneza.ilockersecurenotes.R
import com.renneza.ilockersecurenotes.database.entity.VoiceEntity
import com.renneza.ilockersecurenotes.utils.AudioUtils
import com.renneza.ilockersecurenotes.utils.DateTimeUtils
import com.renneza.ilockersecurenotes.utils.SharedPrefsHelper

/**
 * `selectedAudioPath` is expected to match the path of an entry in `voicesList`, because `init`
 * reads `voicesList` at the index found for it.
 */
class AudioPlayDialog(private val context: Context, private var selectedAudioPath: String = "", private val voicesList: List<VoiceEntity>) {

    private var dialog: Dialog? = null
    private var view = View.inflate(context, R.layout.dialog_play_audio, null)
    /**
     * This is the position of the current track in `voicesList`; next and previous change it
     * together with `selectedAudioPath`.
     */
    private var selectedAudioIndex: Int
    /**
     * This holds one of the four companion strings. Resume acts like play, but the button reaches
     * it only from pause.
     */
    private var state = STATE_IDLE
    private var isLoop = false
    /**
     * The no-argument `Handler` binds to the looper of the constructing thread, so
     * `playTimeExecutor` runs on that thread.
     */
    private val handler = Handler()
    private val player = MediaPlayer()
    var onRenameMediaListener: ((path: String, newName: String) -> Unit)? = null
    var onDeleteMediaListener: ((path: String) -> Unit)? = null

    fun show() {
        dialog?.show()
    }

    init {
        selectedAudioIndex = voicesList.indexOfFirst { it.path == selectedAudioPath }
        val duration = AudioUtils.getAudioDuration(context, selectedAudioPath)
        view.findViewById<TextView>(R.id.tv_audio_max_time).text = DateTimeUtils.convertMillisecsToReadableTime(duration)
        // The seek bar max is the duration in milliseconds, so its progress shares units with
        // `player.currentPosition`; `playTimeExecutor` treats reaching max as the end of the
        // track.
        view.findViewById<AppCompatSeekBar>(R.id.seekbar_audio).max = duration.toInt()
        view.findViewById<EditText>(R.id.et_record_title).setText(voicesList[selectedAudioIndex].name)

        view.findViewById<TextView>(R.id.btn_delete_audio).setOnClickListener {
            // This sends the current path, which differs from the constructor argument after next
            // or previous.
            onDeleteMediaListener?.invoke(selectedAudioPath)
            dialog?.dismiss()
        }

        view.findViewById<TextView>(R.id.btn_back).setOnClickListener {
            // A rename is reported only when the edited title differs from the stored name; an
            // unchanged title just closes the dialog.
            if (view.findViewById<EditText>(R.id.et_record_title).text.toString() != voicesList[selectedAudioIndex].name) {
                onRenameMediaListener?.invoke(selectedAudioPath, view.findViewById<EditText>(R.id.et_record_title).text.toString())
            }
            dialog?.dismiss()
        }


        view.findViewById<ImageView>(R.id.btn_play).setOnClickListener {
            when (state) {
                STATE_IDLE -> updatePlayState()
                STATE_PLAY -> updatePauseState()
                STATE_PAUSE -> updateResumeState()
                STATE_RESUME -> updatePauseState()
            }
        }

        view.findViewById<ImageView>(R.id.btn_next).setOnClickListener {
            // Stepping is clamped at both ends of the list: with 3 items and index 2, next does
            // nothing.
            if (selectedAudioIndex < (voicesList.size - 1)) {
                selectedAudioIndex++
                selectedAudioPath = voicesList[selectedAudioIndex].path
                updateIdleState()
            }
        }

        view.findViewById<ImageView>(R.id.btn_previous).setOnClickListener {
            if (selectedAudioIndex > 0) {
                selectedAudioIndex--
                selectedAudioPath = voicesList[selectedAudioIndex].path
                updateIdleState()
            }
        }

        view.findViewById<ImageView>(R.id.btn_loop).setOnClickListener {
            isLoop = !isLoop
            // The player flag is set here for the current playback, and `isLoop` is kept so that
            // `playAudio` applies it after the next `setDataSource`.
            player.isLooping = isLoop
            updateRepeatButton()
        }

        view.findViewById<AppCompatSeekBar>(R.id.seekbar_audio).setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                // Progress set by `playTimeExecutor` arrives with `fromUser` false, so only drags
                // by the user seek the player.
                if (fromUser) player.seekTo(progress)
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {}
            override fun onStopTrackingTouch(seekBar: SeekBar) {}
        })

        // The dialog is not cancellable, so only the delete and back buttons close it. On dismiss,
        // the callback is removed before stop and release so the runnable cannot poll a released
        // player.
        dialog = AlertDialog.Builder(context).setView(view).setCancelable(false)
                .setOnDismissListener { handler.removeCallbacks(playTimeExecutor); player.stop(); player.release(); }
                .create()
        setPlayIcon()
    }

    // Refreshes the elapsed time and seek bar every 100 ms until the end of the track
    private val playTimeExecutor: Runnable = object : Runnable {
        override fun run() {
            // The player position is read here and is also compared against the seek bar max
            // further down.
            view.findViewById<TextView>(R.id.tv_audio_current_time).text = DateTimeUtils.convertMillisecsToReadableTime(player.currentPosition.toLong())
            view.findViewById<AppCompatSeekBar>(R.id.seekbar_audio).progress = player.currentPosition
            val currentPosition = player.currentPosition
            if (currentPosition < view.findViewById<AppCompatSeekBar>(R.id.seekbar_audio).max) {
                // Once the position reaches max, the dialog switches to pause; the next press then
                // resumes through `updateResumeState`, which rewinds to 0.
                handler.postDelayed(this, 100)
            } else updatePauseState()
        }
    }

    private fun updatePlayState() {
        // `state` is set before `playAudio` because its catch block resets it to idle; the check
        // below then skips starting the timer when preparation failed.
        state = STATE_PLAY
        setPauseIcon()
        playAudio(selectedAudioPath)
        if (state == STATE_PLAY) handler.postDelayed(playTimeExecutor, 100)
    }

    private fun updateResumeState() {
        state = STATE_RESUME
        setPauseIcon()
        val seekBar = view.findViewById<AppCompatSeekBar>(R.id.seekbar_audio)
        val currentPosition = seekBar.progress
        // At the end of the track, for example progress 5000 with max 5000, playback restarts from
        // 0 instead of resuming at the end.
        if (currentPosition == seekBar.max) {
            player.seekTo(0)
            player.start()
        } else {
            player.start()
        }
        handler.postDelayed(playTimeExecutor, 100)
    }

    private fun updatePauseState() {
        state = STATE_PAUSE
        setPlayIcon()
        player.pause()
        handler.removeCallbacks(playTimeExecutor)
    }

    private fun updateIdleState() {
        state = STATE_IDLE
        // `stop` then `reset` return the player to its idle state, which `setDataSource` needs on
        // the next play.
        player.stop()
        player.reset()
        setPlayIcon()
        // The duration is read from the newly selected path, so the label and seek bar max match
        // the new track.
        val duration = AudioUtils.getAudioDuration(context, selectedAudioPath)
        view.findViewById<TextView>(R.id.tv_audio_current_time).text = "00:00:00"
        view.findViewById<TextView>(R.id.tv_audio_max_time).text = DateTimeUtils.convertMillisecsToReadableTime(duration)
        view.findViewById<AppCompatSeekBar>(R.id.seekbar_audio).progress = 0
        view.findViewById<AppCompatSeekBar>(R.id.seekbar_audio).max = duration.toInt()
        view.findViewById<EditText>(R.id.et_record_title).setText(voicesList[selectedAudioIndex].name)
        handler.removeCallbacks(playTimeExecutor)
    }

    private fun updateRepeatButton() {
        val repeatBtn = view.findViewById<ImageView>(R.id.btn_loop)
        if (isLoop) {
            // This reads the theme attribute `dialog_icon_tint`, falls back to colour 0 if it is
            // absent, and recycles the `TypedArray` after use.
            val typedArray = repeatBtn.context.theme.obtainStyledAttributes(intArrayOf(R.attr.dialog_icon_tint))
            val color = typedArray.getColor(0, 0)
            ImageViewCompat.setImageTintList(repeatBtn, ColorStateList.valueOf(color))
            typedArray.recycle()
            repeatBtn.setImageResource(R.drawable.ic_repeat)
        } else repeatBtn.setImageResource(R.drawable.repeat_off)
    }

    /**
     * prepare() runs synchronously on the calling thread; failures are printed, the player is reset
     * and the dialog returns to idle, so play can be pressed again.
     */
    private fun playAudio(path: String) {
        selectedAudioPath = path
        try {
            player.apply {
                // `setDataSource` is accepted only by an idle player, which callers provide:
                // either a fresh one or one reset by `updateIdleState`.
                setDataSource(path)
                prepare()
                isLooping = isLoop
                setOnPreparedListener { player.start() }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            player.reset()
            state = STATE_IDLE
            setPlayIcon()
        }
    }

    /**
     * The drawable is picked from the saved theme; when following the system, the night bits of
     * `uiMode` decide. An unmatched theme value leaves the icon unchanged.
     */
    private fun setPlayIcon() {

        when (SharedPrefsHelper.getAppTheme(context)) {
            SharedPrefsHelper.APP_THEME_DARK -> view.findViewById<ImageView>(R.id.btn_play).setImageResource(R.drawable.play_dark)
            SharedPrefsHelper.APP_THEME_LIGHT -> view.findViewById<ImageView>(R.id.btn_play).setImageResource(R.drawable.play)
            SharedPrefsHelper.APP_THEME_FOLLOW_SYSTEM -> {
                val nightMode = context.resources.configuration.uiMode and UI_MODE_NIGHT_MASK
                if (nightMode == UI_MODE_NIGHT_YES)
                    view.findViewById<ImageView>(R.id.btn_play).setImageResource(R.drawable.play_dark)
                else view.findViewById<ImageView>(R.id.btn_play).setImageResource(R.drawable.play)
            }
        }
    }

    /**
     * This uses the same theme mapping as `setPlayIcon`, with the pause drawables.
     */
    private fun setPauseIcon() {

        when (SharedPrefsHelper.getAppTheme(context)) {
            SharedPrefsHelper.APP_THEME_DARK -> view.findViewById<ImageView>(R.id.btn_play).setImageResource(R.drawable.pause_dark)
            SharedPrefsHelper.APP_THEME_LIGHT -> view.findViewById<ImageView>(R.id.btn_play).setImageResource(R.drawable.pause)
            SharedPrefsHelper.APP_THEME_FOLLOW_SYSTEM -> {
                val nightMode = context.resources.configuration.uiMode and UI_MODE_NIGHT_MASK
                if (nightMode == UI_MODE_NIGHT_YES)
                    view.findViewById<ImageView>(R.id.btn_play).setImageResource(R.drawable.pause_dark)
                else view.findViewById<ImageView>(R.id.btn_play).setImageResource(R.drawable.pause)
            }
        }
    }

    /**
     * The states are compared as strings in the `when` of the play button listener.
     */
    companion object {
        private const val STATE_IDLE = "Idle"
        private const val STATE_PLAY = "Play"
        private const val STATE_PAUSE = "Pause"
        private const val STATE_RESUME = "Resume"
    }
}
