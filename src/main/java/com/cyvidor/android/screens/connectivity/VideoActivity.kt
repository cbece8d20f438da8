/*
 * Base for the looping instructional video screens: subclasses supply the raw video resource and
 * the view that plays it, and may change the crop. onCreate reads the flow mode from the launching
 * intent. onStart runs after the subclass has set its content view, then points the view at the
 * resource and starts looping playback without requesting audio focus.
 */
package com.cyvidor.android.screens.connectivity

import android.net.Uri
import android.os.Bundle
import com.cyvidor.android.shared.NuraActivity
import com.sprylab.android.widget.TextureVideoView
import com.yqritc.scalablevideoview.ScalableType
import com.yqritc.scalablevideoview.setScalableType

abstract class VideoActivity : NuraActivity()
{
    companion object
    {
        val EXTRA_MODE = "mode"
    }

    enum class Mode(val id: Int)
    {
        Normal(0),
        Insertion(1),
        Sweep(2),
        Guest(3);

        companion object { private val map = Mode.values().associateBy(Mode::id); fun fromId(id: Int) = map[id] }
    }

    var mode: Mode = Mode.Normal

    abstract val videoID: Int
    abstract val videoView: TextureVideoView
    open var cropType: ScalableType = ScalableType.CENTER_CROP

    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)

        val modeID = this.intent.getIntExtra(EXTRA_MODE, Mode.Normal.id)
        // A missing extra gives Normal (id 0). An id outside 0 to 3, such as 5, makes fromId
        // return null, and the !! then throws.
        this.mode = Mode.fromId(modeID)!!
    }

    override fun onStart()
    {
        super.onStart()

        // Play the video
        val path = "android.resource://$packageName/$videoID"
        videoView.setVideoURI(Uri.parse(path))
        videoView.setOnPreparedListener { mp ->
            mp.isLooping = true
        }
        this.videoView.setShouldRequestAudioFocus(false)
        this.videoView.setScalableType(this.cropType)
        videoView.start()
    }
}
