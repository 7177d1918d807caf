/*
 * Reads a media file's length in milliseconds by briefly creating and then releasing a
 * MediaPlayer.
 */
package com.renneza.ilockersecurenotes.utils

import android.content.Context
import android.media.MediaPlayer
import android.net.Uri

object AudioUtils {
 fun getAudioDuration(context: Context, path: String): Long {
  val mediaPlayer = MediaPlayer.create(context, Uri.parse(path))
  // create gives null when the source can't be prepared, and then 0 is returned.
  return if (mediaPlayer != null) {
   val duration = mediaPlayer.duration.toLong()
   mediaPlayer.release()
   duration
  } else 0
 }
}
