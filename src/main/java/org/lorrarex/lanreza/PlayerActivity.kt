/*
 * Plays one downloaded video full screen, resuming where it was left off, and writes progress back
 * to OfflineLibrary. onCreate finds the item by the intent's "key", loads the views and restores
 * position, play state and audio track. Each time the surface appears, surfaceCreated builds a
 * MediaPlayer and prepares it asynchronously; when the surface goes away, surfaceDestroyed
 * releases it. The helper listener objects get this activity and call back into its public
 * methods. The fields prepared, position, playing and seeking are shared state, and every
 * MediaPlayer query is guarded by mediaPlayer being non-null and prepared being true.
 */
package org.lorrarex.lanreza

import android.app.Activity
import android.content.IntentFilter
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Handler
import android.os.Looper
import android.view.KeyEvent
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.view.WindowInsets
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast
import app.lanreza.AudioFocusListener
import app.lanreza.CallbackRunnable
import app.lanreza.CompletionListener
import app.lanreza.DeferredValue
import app.lanreza.LoadTracksTask
import app.lanreza.OfflineItem
import app.lanreza.OfflineLibrary
import app.lanreza.OfflineManager
import app.lanreza.PauseReceiver
import app.lanreza.PlaybackErrorListener
import app.lanreza.PlayerControlsClickListener
import app.lanreza.PlayerLayoutChangeListener
import app.lanreza.PlayerPreparedListener
import app.lanreza.PlayerSeekBarListener
import app.lanreza.ProgressUpdate
import app.lanreza.SubtitleCue
import app.lanreza.VideoSizeListener
import app.lanreza.WindowInsetsHelper
import java.io.File
import java.io.IOException
import java.util.Locale

/**
 * Implementing SurfaceHolder.Callback ties the player's lifetime to the video surface rather than
 * to the activity.
 */
class PlayerActivity : Activity(), SurfaceHolder.Callback {
    /**
     * These lateinit fields are assigned in onCreate, and only after the item and its video file
     * have been found.
     */
    lateinit var item: OfflineItem
    lateinit var mediaFile: File
    lateinit var root: FrameLayout
    lateinit var surface: SurfaceView
    lateinit var subtitleView: TextView
    lateinit var loadingView: View
    lateinit var controls: View
    lateinit var seekBar: SeekBar
    lateinit var positionText: TextView
    lateinit var durationText: TextView
    lateinit var playPauseButton: ImageButton
    lateinit var audioButton: ImageButton
    @JvmField val handler = Handler(Looper.getMainLooper())
    /**
     * Uses LazyThreadSafetyMode.NONE because the manager is only fetched from main-thread
     * callbacks, when audio focus is first requested or abandoned.
     */
    val audioManagerProvider = lazy(LazyThreadSafetyMode.NONE, DeferredValue(this, 1))
    @JvmField var mediaPlayer: MediaPlayer? = null
    /**
     * Guards every MediaPlayer query; it is reset to false whenever a player is created or
     * released.
     */
    @JvmField var prepared = false
    /**
     * Last known playback position in milliseconds, used when there is no prepared player to ask.
     */
    @JvmField var position = 0L
    @JvmField var duration = 0L
    /**
     * Records whether the user wants playback running, even while the player is not yet prepared.
     */
    @JvmField var playing = true
    @JvmField var videoWidth = 0
    @JvmField var videoHeight = 0
    @JvmField var audioTrack = -1
    @JvmField var cues: List<SubtitleCue> = emptyList()
    /**
     * Once posted, it refreshes the position and re-posts itself every 500 ms until releasePlayer
     * or onDestroy removes it.
     */
    @JvmField val positionUpdater: Runnable = object : Runnable {
        override fun run() {
            updatePosition()
            handler.postDelayed(this, 500)
        }
    }
    @JvmField val hideControlsTask: Runnable = CallbackRunnable(1, this)
    val noisyReceiver = PauseReceiver(this)
    val audioFocusListener = AudioFocusListener(this)
    /**
     * Throttles the periodic save in updatePosition to at most one save every 10 seconds.
     */
    var lastSavedTime = 0L

    /**
     * While true, updatePosition leaves the seek bar and position text alone, so a drag in
     * progress is not overwritten.
     */
    @JvmField var seeking = false
    @JvmField var audioFocusHeld = false
    /**
     * Index into item.subtitles, or -1 when subtitles are off.
     */
    @JvmField var subtitleTrack = -1

    /**
     * Letterboxes the video. For a 1920x800 video in a 1280x720 root, the scales are 0.667 and
     * 0.9, so the smaller one, 0.667, gives a 1280x533 surface. Nothing happens until both the
     * video and root sizes are known.
     */
    fun updateSurfaceSize() {
        if (videoWidth > 0 && videoHeight > 0 && root.width > 0 && root.height > 0) {
            // Fit the video into the root view while keeping its aspect ratio.
            val scale = Math.min(root.width.toFloat() / videoWidth, root.height.toFloat() / videoHeight)
            val width = (videoWidth * scale).toInt()
            val height = (videoHeight * scale).toInt()
            val params = surface.layoutParams
            // Layout params are reassigned only when the size actually changes, which avoids a
            // needless relayout.
            if (params.width != width || params.height != height) {
                params.width = width
                params.height = height
                surface.layoutParams = params
            }
        }
    }

    /**
     * Precondition: subtitleTrack is -1 or a valid index into item.subtitles. The file lives at
     * filesDir/offline/<short id>/<subtitle file> and is parsed off the main thread by
     * LoadTracksTask, which is given the index so it knows which track the result belongs to.
     */
    fun loadSubtitles() {
        val index = subtitleTrack
        if (index < 0) {
            cues = emptyList()
            subtitleView.visibility = View.GONE
            return
        }
        val subtitle = item.subtitles[index]
        val file = File(File(File(getFilesDir(), "offline"), item.computeShortId()), subtitle.file)
        val self = LoadTracksTask(file, subtitle, this, index)
        val thread = Thread(self)
        thread.start()
    }

    /**
     * Any key press while the controls are visible restarts their auto-hide timer; the event is
     * then dispatched as usual.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        if (event.action == KeyEvent.ACTION_DOWN) {
            if (controls.visibility == View.VISIBLE) {
                showControls()
            }
        }
        return super.dispatchKeyEvent(event)
    }

    /**
     * Sets playing to false even when the player is not ready, so a later prepare does not
     * auto-start. Saves progress only if it really paused, and keeps the controls up by cancelling
     * the hide task.
     */
    fun pause() {
        val player = mediaPlayer
        playing = false
        if (player != null && prepared && player.isPlaying) {
            player.pause()
            position = player.currentPosition.toLong()
            saveProgress()
        }
        playPauseButton.setImageResource(R.drawable.ic_play)
        playPauseButton.contentDescription = getString(R.string.player_play)
        setControlsVisible(true)
        handler.removeCallbacks(hideControlsTask)
    }

    /**
     * Without a player it returns without changing playing. Before preparation it only records the
     * intent to play. Audio focus is requested once until onPause abandons it, and start() runs
     * whether or not focus was granted.
     */
    fun play() {
        val player = mediaPlayer ?: return
        playing = true
        if (prepared) {
            if (!audioFocusHeld) {
                audioFocusHeld = (audioManagerProvider.value as AudioManager).requestAudioFocus(
                    audioFocusListener,
                    AudioManager.STREAM_MUSIC,
                    AudioManager.AUDIOFOCUS_GAIN
                ) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED
            }
            player.start()
            playPauseButton.setImageResource(R.drawable.ic_pause)
            playPauseButton.contentDescription = getString(R.string.player_pause)
            showControls()
        }
    }

    fun releasePlayer() {
        // The updater is removed first so it cannot run against a player that is being released.
        handler.removeCallbacks(positionUpdater)
        val player = mediaPlayer ?: return
        if (prepared) {
            position = player.currentPosition.toLong()
            saveProgress()
        }
        player.release()
        mediaPlayer = null
        prepared = false
    }

    /**
     * Nothing is saved while the duration is unknown. An item counts as finished at 90% or more:
     * with a duration of 3,600,000 ms and a position of 3,240,000 ms, both sides are 324,000,000,
     * so it is finished. Multiplying instead of dividing avoids integer rounding.
     */
    fun saveProgress() {
        if (duration <= 0) return
        lastSavedTime = System.currentTimeMillis()
        val finished = position * 100 >= duration * 90
        OfflineLibrary.updateItem(this, item.key(), ProgressUpdate(position, duration, finished, 0))
    }

    /**
     * Offsets from the live position when the player is prepared, and from the last stored
     * position otherwise.
     */
    fun seekBy(delta: Long) {
        val currentPos = mediaPlayer?.takeIf { prepared }?.currentPosition?.toLong() ?: position
        seekTo(currentPos + delta)
        showControls()
    }

    /**
     * Clamps the target to [0, duration − 1000]. With a duration of 60,000, a request for 65,000
     * becomes 59,000, so the seek stays just short of the end. A duration under one second gives a
     * maximum of 0.
     */
    fun seekTo(requested: Long) {
        val player = mediaPlayer ?: return
        if (!prepared) return
        val max = (duration - 1000).coerceAtLeast(0)
        val next = when {
            requested < 0 -> 0L
            requested > max -> max
            else -> requested
        }
        position = next
        player.seekTo(next.toInt())
        updatePosition()
    }

    /**
     * Showing the controls moves focus to play/pause only when nothing, or the root, holds focus,
     * so D-pad focus inside the controls is kept. Hiding them returns focus to the root so
     * onKeyDown handles the hidden-state keys.
     */
    fun setControlsVisible(visible: Boolean) {
        controls.visibility = if (visible) View.VISIBLE else View.GONE
        if (visible) {
            if (currentFocus == null || currentFocus == root) {
                playPauseButton.requestFocus()
            }
        } else {
            root.requestFocus()
        }
    }

    /**
     * The 4-second auto-hide is scheduled only while the player is actually playing; when paused,
     * the controls stay up.
     */
    fun showControls() {
        setControlsVisible(true)
        handler.removeCallbacks(hideControlsTask)
        mediaPlayer?.takeIf { it.isPlaying }?.let {
            handler.postDelayed(hideControlsTask, 4000)
        }
    }

    /**
     * Example: ["eng", null, "eng"] becomes "eng", the track_number label for 2, and "eng (2)".
     * Generated labels are counted too, so they get suffixes the same way.
     */
    fun uniqueTrackLabels(names: List<String?>): List<String> {
        val counts = HashMap<String, Int>()
        return names.mapIndexed { index, name ->
            val label = name ?: getString(R.string.track_number, index + 1)
            val count = (counts[label] ?: 0) + 1
            counts[label] = count
            // Number repeated labels so every track stays distinguishable.
            if (count > 1) "$label ($count)" else label
        }
    }

    fun updatePosition() {
        val player = mediaPlayer ?: return
        if (!prepared) return
        val current = player.currentPosition.toLong()
        position = current
        if (!seeking) {
            // The seek bar works in whole seconds, so 90,500 ms shows as 90.
            seekBar.progress = (current / 1000).toInt()
            positionText.text = OfflineLibrary.formatDuration(current)
        }
        var subtitleText = ""
        if (subtitleTrack >= 0) {
            val cueList = cues
            // Binary search for the last cue that starts at or before the current position.
            var low = 0
            var high = cueList.size - 1
            var idx = -1
            while (low <= high) {
                val mid = (low + high) ushr 1
                if (cueList[mid].startMs <= current) {
                    low = mid + 1
                    idx = mid
                } else {
                    high = mid - 1
                }
            }
            if (idx >= 0) {
                val texts = ArrayList<String>(2)
                // Only the 20 cues ending at idx are checked. A long cue that started more than 20
                // cues earlier is not shown.
                val maxStart = (idx - 19).coerceAtLeast(0)
                for (i in idx downTo maxStart) {
                    val c = cueList[i]
                    // Collect the recent cues that are still on screen, oldest first.
                    if (c.endMs > current) {
                        // The loop walks backwards, so inserting at 0 leaves the list ordered
                        // oldest first.
                        texts.add(0, c.text)
                    }
                }
                subtitleText = texts.joinToString("\n")
            }
        }
        // The view is updated only when the text changes, which avoids relayout on every 500 ms
        // tick.
        val currentText = subtitleView.text.toString()
        if (subtitleText != currentText) {
            subtitleView.text = subtitleText
            subtitleView.visibility = if (subtitleText.isEmpty()) View.GONE else View.VISIBLE
        }
        // Saves periodically during playback so that a crash loses at most about 10 seconds of
        // progress.
        if (player.isPlaying && System.currentTimeMillis() - lastSavedTime > 10000) {
            saveProgress()
        }
    }

    /**
     * Finishes right away, with a toast, if the key is absent, no item matches, or its videoPath
     * is not an existing file.
     */
    override fun onCreate(state: android.os.Bundle?) {
        super.onCreate(state)
        val key = intent.getStringExtra("key")
        val itemExact = if (key != null) {
            // The library is read under OfflineLibrary.lock.
            synchronized(OfflineLibrary.lock) { OfflineLibrary.getItems(this) }.firstOrNull { it.key() == key }
        } else {
            null
        }
        val file = itemExact?.videoPath?.let(::File)?.takeIf { it.isFile }
        if (itemExact == null || file == null) {
            Toast.makeText(this, R.string.download_file_missing, Toast.LENGTH_LONG).show()
            finish()
            return
        }
        val item = itemExact
        val mediaFile = file
        this.item = item
        this.mediaFile = mediaFile
        setContentView(R.layout.activity_player)
        root = findViewById(R.id.root)
        surface = findViewById(R.id.surface)
        subtitleView = findViewById(R.id.subtitle)
        loadingView = findViewById(R.id.loading)
        controls = findViewById(R.id.controls)
        seekBar = findViewById(R.id.seek)
        positionText = findViewById(R.id.position)
        durationText = findViewById(R.id.duration)
        playPauseButton = findViewById(R.id.play_pause)
        audioButton = findViewById(R.id.audio)
        (findViewById<TextView>(R.id.title)).text = OfflineManager.episodeTitle(item)
        // Saved instance state wins, then the fromStart extra (position 0), then the library's
        // stored resume position.
        position = if (state != null) {
            state.getLong("position")
        } else {
            if (intent.getBooleanExtra("fromStart", false)) {
                0L
            } else {
                OfflineLibrary.resumePosition(item)
            }
        }
        playing = if (state != null) state.getBoolean("playing") else true
        audioTrack = if (state != null) state.getInt("audio") else -1
        duration = item.durationMs
        surface.holder.addCallback(this)
        root.setOnClickListener { showControls() }
        controls.setOnClickListener { showControls() }
        root.addOnLayoutChangeListener(PlayerLayoutChangeListener(this))
        playPauseButton.setOnClickListener(PlayerControlsClickListener(this, 4))
        findViewById<View>(R.id.rewind).setOnClickListener(PlayerControlsClickListener(this, 5))
        findViewById<View>(R.id.forward).setOnClickListener(PlayerControlsClickListener(this, 6))
        val subtitlesButton = findViewById<View>(R.id.subtitles)
        val hasSubtitles = item.subtitles.isNotEmpty()
        subtitlesButton.visibility = if (hasSubtitles) View.VISIBLE else View.GONE
        subtitlesButton.setOnClickListener(PlayerControlsClickListener(this, 0))
        audioButton.setOnClickListener(PlayerControlsClickListener(this, 1))
        // Because the bar's units are seconds, one key step moves it 10 seconds.
        seekBar.keyProgressIncrement = 10
        seekBar.setOnSeekBarChangeListener(PlayerSeekBarListener(this))
        // An out-of-range stored choice falls back to -1, which also keeps loadSubtitles from
        // indexing past the list.
        subtitleTrack = if (item.subtitleChoice in item.subtitles.indices) item.subtitleChoice else -1
        loadSubtitles()
        val window = window
        // API 30 and later hide the bars through the insets controller; older versions use the
        // system UI visibility flags.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
            window.insetsController?.apply {
                hide(android.view.WindowInsets.Type.systemBars())
                WindowInsetsHelper.applyImmersiveBehavior(this)
            }
        } else {
            window.decorView.systemUiVisibility = (android.view.View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                or android.view.View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                or android.view.View.SYSTEM_UI_FLAG_FULLSCREEN
                or android.view.View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)
        }
        // No player exists yet at this point, so showControls does not schedule an auto-hide.
        showControls()
    }

    override fun onDestroy() {
        // Cancel handlers before releasing the player.
        handler.removeCallbacksAndMessages(null)
        releasePlayer()
        super.onDestroy()
    }

    /**
     * Media keys always act: fast-forward and rewind jump 30 seconds. The D-pad acts only while
     * the controls are hidden, where left and right jump 10 seconds and up or down reveal the
     * controls.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        val hidden = controls.visibility != View.VISIBLE
        return when (keyCode) {
            KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE,
            KeyEvent.KEYCODE_SPACE,
            KeyEvent.KEYCODE_HEADSETHOOK -> {
                val player = mediaPlayer
                if (player != null && player.isPlaying) {
                    pause()
                } else {
                    play()
                }
                true
            }
            KeyEvent.KEYCODE_MEDIA_PLAY -> {
                play()
                true
            }
            KeyEvent.KEYCODE_MEDIA_PAUSE -> {
                pause()
                true
            }
            KeyEvent.KEYCODE_MEDIA_FAST_FORWARD -> {
                seekBy(30_000)
                true
            }
            KeyEvent.KEYCODE_MEDIA_REWIND -> {
                seekBy(-30_000)
                true
            }
            // The remaining keys are only handled while the controls are hidden.
            else -> if (!hidden) {
                super.onKeyDown(keyCode, event)
            } else when (keyCode) {
                KeyEvent.KEYCODE_DPAD_CENTER,
                KeyEvent.KEYCODE_ENTER,
                KeyEvent.KEYCODE_NUMPAD_ENTER -> {
                    val player = mediaPlayer
                    if (player != null && player.isPlaying) {
                        pause()
                    } else {
                        play()
                    }
                    true
                }
                KeyEvent.KEYCODE_DPAD_LEFT -> {
                    seekBy(-10_000)
                    true
                }
                KeyEvent.KEYCODE_DPAD_RIGHT -> {
                    seekBy(10_000)
                    true
                }
                KeyEvent.KEYCODE_DPAD_UP,
                KeyEvent.KEYCODE_DPAD_DOWN -> {
                    showControls()
                    playPauseButton.requestFocus()
                    true
                }
                else -> super.onKeyDown(keyCode, event)
            }
        }
    }

    /**
     * Unregisters the receiver registered in onResume. Pausing here also saves progress, and focus
     * is abandoned so the next play() requests it again. A configuration change does not pause, so
     * the saved state keeps playing and releasePlayer saves the progress.
     */
    override fun onPause() {
        super.onPause()
        unregisterReceiver(noisyReceiver)
        if (mediaPlayer != null && prepared && !isChangingConfigurations) {
            pause()
        }
        if (audioFocusHeld) {
            (audioManagerProvider.value as AudioManager).abandonAudioFocus(audioFocusListener)
            audioFocusHeld = false
        }
    }

    /**
     * Registers for the becoming-noisy broadcast and reapplies immersive mode, because the system
     * bars can come back while the activity is in the background.
     */
    override fun onResume() {
        super.onResume()
        @Suppress("DEPRECATION")
        registerReceiver(noisyReceiver, IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY))
        val window = window
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
            val controller = window.insetsController ?: return
            controller.hide(WindowInsets.Type.systemBars())
            WindowInsetsHelper.applyImmersiveBehavior(controller)
        } else {
            @Suppress("DEPRECATION")
            window.decorView.systemUiVisibility = (android.view.View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                or android.view.View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                or android.view.View.SYSTEM_UI_FLAG_FULLSCREEN
                or android.view.View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)
        }
    }

    override fun onSaveInstanceState(state: android.os.Bundle) {
        super.onSaveInstanceState(state)
        val player = mediaPlayer
        // A prepared player gives the exact position; otherwise the last stored value is saved.
        val pos = if (player != null && prepared) player.currentPosition.toLong() else position
        state.putLong("position", pos)
        state.putBoolean("playing", playing)
        state.putInt("audio", audioTrack)
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
    }

    /**
     * A new player is built each time the surface is created. prepareAsync returns at once, and
     * the listeners receive this activity to handle the prepared, size, completion and error
     * events. An IOException from setDataSource ends the activity with an error toast.
     */
    override fun surfaceCreated(holder: SurfaceHolder) {
        val player = MediaPlayer()
        mediaPlayer = player
        prepared = false
        loadingView.visibility = View.VISIBLE
        try {
            player.setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MOVIE)
                    .build()
            )
            player.setDataSource(mediaFile.path)
            player.setDisplay(holder)
            player.setScreenOnWhilePlaying(true)
            player.setOnPreparedListener(PlayerPreparedListener(this))
            player.setOnVideoSizeChangedListener(VideoSizeListener(this))
            player.setOnCompletionListener(CompletionListener(this))
            player.setOnErrorListener(PlaybackErrorListener(this))
            player.prepareAsync()
        } catch (_: IOException) {
            Toast.makeText(this, R.string.player_error, Toast.LENGTH_LONG).show()
            finish()
        }
    }

    /**
     * The player draws into this holder, so it is released with the surface, and surfaceCreated
     * builds a fresh one.
     */
    override fun surfaceDestroyed(holder: SurfaceHolder) {
        releasePlayer()
    }

    companion object {
        @JvmStatic
        fun getAudioTracks(player: MediaPlayer): List<Pair<Int, String?>> {
            return try {
                val trackInfo: Array<MediaPlayer.TrackInfo> = player.trackInfo
                trackInfo.mapIndexed { index, info ->
                    if (info.trackType == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO) {
                        index to info
                    } else {
                        null
                    }
                }.filterNotNull().map {
                    Pair(it.first, it.second.language)
                }
            } catch (_: RuntimeException) {
                emptyList()
            }
        }

        @JvmStatic
        fun languageName(lang: String?): String? {
            if (lang.isNullOrBlank() || lang == "und") return null
            val loc = Locale(lang)
            var translated = loc.getDisplayLanguage(Locale.getDefault())
            if (translated.isBlank() || translated.equals(lang, ignoreCase = true)) {
                return lang
            }
            if (translated.isNotEmpty()) {
                // Title-case the first letter using the default locale.
                translated = translated[0].titlecase(Locale.getDefault()) + translated.substring(1)
            }
            return translated
        }
    }
}
