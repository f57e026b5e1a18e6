/*
 * Shows a fullscreen video player that loads one fixed video once the player is ready. It closes
 * itself when playback ends or when the no-connection dialog is dismissed. onCreate sets up the
 * window and player and attaches the inner listener, which reaches back into the activity through
 * closeTutorial.
 */
package ee.almemex

import android.content.Context
import android.os.Build
import android.os.Bundle
import android.view.Window
import android.view.WindowManager
import app.ui.BaseActivity
import app.ui2.DialogUtils
import app.util.NetworkState
import app.util.DeviceUtils
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.views.YouTubePlayerView
import ee.almeMexContainer.R
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.PlayerConstants.PlayerState
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayer as VideoPlayer
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.listeners.AbstractYouTubePlayerListener as AbstractPlayerListener

/**
 * This is a fullscreen Activity that plays a YouTube tutorial video
 */
class YouTubeTutorialActivity : BaseActivity() {
  private val context: Context = this

  private fun closeTutorial() {
    finish()
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)

    // The feature request must come before setContentView, because Android rejects feature
    // requests once content has been added.
    requestWindowFeature(Window.FEATURE_NO_TITLE)
    setContentView(R.layout.activity_youtube_tutorial)
    window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)

    // The !! throws if the layout has no view with this id.
    val youTubePlayerView = findViewById<YouTubePlayerView>(R.id.youTubePlayer)!!
    youTubePlayerView.addYouTubePlayerListener(PlayerListener())
    youTubePlayerView.matchParent()
    // With no network the player stays behind the dialog, and dismissing the dialog finishes the
    // activity.
    if (!NetworkState.isNetworkAvailable(context)) {
      DialogUtils
          .DialogBuilder(context).setMessage(R.string.you_currently_have_no_internet_connection).setPositiveButton(R.string.ok, true, null).setCancelable(true)
          .setOnDismissListener { closeTutorial() }.build()
          .show()
    }
  }

  private inner class PlayerListener : AbstractPlayerListener() {
    override fun onReady(youTubePlayer: VideoPlayer) {
      youTubePlayer.loadVideo("fXBLmh-C3Zc", 0f)
    }

    override fun onStateChange(youTubePlayer: VideoPlayer, state: PlayerState) {
      // Only the ended state closes the screen, so pausing or buffering keeps it open.
      if (state == PlayerState.ENDED) {
        closeTutorial()
      }
    }
  }

  companion object {

    /**
     * True on devices at API 17 (Jelly Bean MR1) or newer.
     */
    fun isAtLeastApi17(): Boolean {
      return DeviceUtils.getSdkVersion() >= Build.VERSION_CODES.JELLY_BEAN_MR1
    }
  }
}
