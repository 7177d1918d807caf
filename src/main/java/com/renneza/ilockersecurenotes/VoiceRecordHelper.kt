package com.renneza.ilockersecurenotes

import android.media.MediaRecorder
import android.os.Build
import android.util.Log
import com.coremedia.iso.boxes.Container
import com.googlecode.mp4parser.authoring.Movie
import com.googlecode.mp4parser.authoring.Track
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator
import com.googlecode.mp4parser.authoring.tracks.AppendTrack
import timber.log.Timber
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.LinkedList

/**
 * Records one logical note as several numbered segment files, one per start or resume, and joins
 * them into the original path on stop.
 */
@Suppress("unused")
class VoiceRecordHelper {

    var recorder: MediaRecorder? = null

    var originalOutputPath: String? = null
    var index = 0
    var recordedFiles = mutableListOf<String>()

    fun startRecording(outputPath: String) {
        originalOutputPath = outputPath
        // Segment numbering restarts at 0 for each new recording.
        index = 0
        recordedFiles = mutableListOf()

        createTempOutputFile(outputPath, index).run {
            recordedFiles.add(this)
            recordAudioToFile(this)
        }
    }

    /**
     * Does nothing until startRecording has set the output path.
     */
    fun resumeRecording() {
        originalOutputPath?.also { outputPath ->
            index += 1
            createTempOutputFile(outputPath, index).run {
                recordedFiles.add(this)
                recordAudioToFile(this)
            }
        }
    }

    /**
     * The recorder is released and cleared even if stop() throws, so the next segment always gets
     * a fresh recorder.
     */
    fun pauseRecording() {
        try {
            recorder?.also { r ->
                try {
                    r.stop()
                } finally {
                    r.release()
                }
            }
        } catch (e: Exception) {
            Timber.e(e)
        }
        recorder = null
    }

    /**
     * Temp segments are deleted whether or not the merge succeeded. Null means no recording was
     * started or the merge failed.
     */
    fun stopRecording(): String? {
        pauseRecording()
        originalOutputPath?.run {
            val success = mergeAudioFiles(
                sourceFiles = recordedFiles.toTypedArray(),
                targetFile = this
            )
            deleteTempFiles(recordedFiles)
            return if (!success) null else this
        }
        return null
    }

    fun cancelRecording() {
        pauseRecording()
        deleteTempFiles(recordedFiles)

        // Clearing the path makes a later resumeRecording or stopRecording a no-op.
        originalOutputPath = null
        index = 0
        recordedFiles.clear()
    }

    private fun deleteTempFiles(tempFiles: List<String>) {
        tempFiles.forEach {
            File(it).apply {
                if (exists()) {
                    delete()
                }
            }
        }
    }

    private fun createMediaRecorder(): MediaRecorder {
        // MediaRecorder expects source, then format, then encoder settings, all before prepare().
        // Changing this order makes the setters throw.
        return MediaRecorder().apply {
            // Step 1 - Audio Source
            setAudioSource(MediaRecorder.AudioSource.MIC)

            // Step 2 - Output Format
            setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)

            // Step 3 - Encoder either use HE_AAC or AAC.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                setAudioEncoder(MediaRecorder.AudioEncoder.HE_AAC)
                setAudioEncodingBitRate(48000)
            } else {
                setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
                setAudioEncodingBitRate(64000)
            }
            // 16000 Hz sampling, with 48000 bps for HE-AAC or 64000 bps for AAC.
            setAudioSamplingRate(16000)
        }
    }

    /**
     * Inserts the index before the extension, e.g. "/notes/memo.m4a" with index 2 gives
     * "/notes/memo2.m4a".
     */
    private fun createTempOutputFile(originalOutputFile: String, index: Int): String {
        val f = File(originalOutputFile)
        return originalOutputFile.replace(
            oldValue = f.name,
            newValue = "${f.nameWithoutExtension}${index}.${f.extension}",
            ignoreCase = false
        )
    }

    /**
     * A failed prepare() or start() releases the recorder, drops the segment and is rethrown, so
     * the caller knows nothing records and the merge keeps only the recorded segments.
     */
    private fun recordAudioToFile(
        outputPath: String
    ) {
        recorder = createMediaRecorder().also { r ->
            val file = File(outputPath)
            file.parentFile?.mkdirs()

            // Step 4.
            r.setOutputFile(file.absolutePath)
            try {
                // Step 5.
                r.prepare()

                // Step 6.
                r.start()
            } catch (e: Exception) {
                Timber.tag("Voice Recorder").e(
                    "prepare() failed ${e.message}"
                )
                r.release()
                recordedFiles.remove(outputPath)
                file.delete()
                throw e
            }
        }
    }

    /**
     * Only IOException gives false. Other exceptions from parsing or building reach the caller of
     * stopRecording.
     */
    private fun mergeAudioFiles(
        sourceFiles: Array<String>,
        targetFile: String
    ): Boolean {
        try {
            // Create movie objects for all files to be merged.
            val movies = sourceFiles.map {
                MovieCreator.build(it)
            }

            // Extract all audio tracks.
            val audios = LinkedList<Track>().apply {
                // Every track of every segment is appended in recording order. This relies on all
                // segments sharing the same encoder settings.
                movies.forEach { movie ->
                    movie.tracks.forEach {
                        this.add(it)
                    }
                }
            }

            // Create an empty Movie
            val audioBase = Movie().apply {

                // Add all audio tracks into AppendTrack
                if (audios.isNotEmpty()) {
                    this.addTrack(AppendTrack(*audios.toTypedArray()))
                }
            }

            // Get resultant movie mp4 container
            val mp4file: Container = DefaultMp4Builder().build(audioBase)

            // Export result to file, replacing any longer earlier file there
            FileOutputStream(targetFile).channel.use { mp4file.writeContainer(it) }
            // Closing the tracks closes the segment files they read from.
            audios.forEach { it.close() }
            return true
        } catch (e: IOException) {
            Log.e(TAG, "Error merging media files. exception: ${e.message}")
            return false
        }
    }

    companion object {
        private const val TAG = "VoiceRecordHelper"
    }
}
