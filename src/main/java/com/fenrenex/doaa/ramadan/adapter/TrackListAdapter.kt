/*
 * Draws each Track as a list row in one of two modes picked by isDownloadAction. In selection mode
 * the row shows a toggle button that reflects the track's download flag. In normal mode it shows
 * the category image and a downloaded marker. Clicking a toggle changes the Track object in
 * trackList and calls notifyDataSetChanged, so getView rebuilds every row from the updated flags.
 */
package com.fenrenex.doaa.ramadan.adapter

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter

import androidx.core.content.ContextCompat

import com.github.siyamed.shapeimageview.CircularImageView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.fenrenex.doaa.ramadan.R
import com.fenrenex.doaa.ramadan.customView.CustomTextView
import com.fenrenex.doaa.ramadan.model.Track
import com.fenrenex.doaa.ramadan.utils.UtilFunctions

import java.io.IOException

class TrackListAdapter(private val mContext: Context, resource: Int, private val trackList: List<Track>)
    : ArrayAdapter<Track>(mContext, resource, trackList) {

    private val inflater: LayoutInflater = LayoutInflater.from(context)
    private var trackNameTV: CustomTextView? = null
    /**
     * Read on every getView call; after changing it, call notifyDataSetChanged so rows already on
     * screen switch mode.
     */
    var isDownloadAction = false
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // A fresh row is inflated on every call and convertView is ignored, so nothing carries
        // over between rows, such as the highlight background set for selected tracks.
        @SuppressLint("ViewHolder") val view = inflater.inflate(R.layout.track_list, parent, false)
        val track = trackList[position]
        trackNameTV = view.findViewById(R.id.track_title_text_view)
        val trackImageView = view.findViewById<CircularImageView>(R.id.track_image_view)

        val downloadButton = view.findViewById<FloatingActionButton>(R.id.download_floating_button)
        val startDownloadButton = view.findViewById<FloatingActionButton>(R.id.download_start_floating_button)

        trackNameTV!!.text = track.title
        if (isDownloadAction) {
            // In selection mode the category image is hidden. A selected track shows
            // downloadButton on a highlighted background, and an unselected one shows
            // startDownloadButton.
            if (track.download) {
                downloadButton.visibility = View.VISIBLE
                startDownloadButton.visibility = View.GONE
                trackImageView.visibility = View.GONE
                view.setBackgroundColor(context.resources.getColor(R.color.selected_to_download))
            } else {
                startDownloadButton.visibility = View.VISIBLE
                downloadButton.visibility = View.GONE
                trackImageView.visibility = View.GONE
            }
        } else {
            startDownloadButton.visibility = View.GONE
            downloadButton.visibility = View.GONE
            trackImageView.visibility = View.VISIBLE
            var trackDrawable: Drawable? = null
            try {
                // The asset path comes from the category id, so categoryId 3 opens
                // "category/3.png". The use block closes the stream once the drawable is built.
                trackDrawable = context.assets.open("category/" + track.categoryId + ".png").use { Drawable.createFromStream(it, null) }
            } catch (e: IOException) {
                // no image for this category, fall back to the app logo
                try {
                    trackDrawable = ContextCompat.getDrawable(context, R.drawable.logo)
                } catch (e1: IOException) {
                    e1.printStackTrace()
                }
            }

            trackImageView.setImageBitmap((trackDrawable as BitmapDrawable).bitmap)
            // The downloaded marker is set only in normal mode, and it is hidden again when the
            // track is not downloaded.
            if (UtilFunctions.isTrackDownloadedBefore(track)) {
                val imageView = view.findViewById<View>(R.id.downloaded_image_view)
                imageView.visibility = View.VISIBLE
            } else {
                val imageView = view.findViewById<View>(R.id.downloaded_image_view)
                imageView.visibility = View.GONE
            }
        }
        startDownloadButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // Marks the track for download. The refresh re-runs getView, which swaps this row
                // to the selected layout.
                track.download = true
                notifyDataSetChanged()
            }
        })
        downloadButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // Clears the selection, and the refresh brings back startDownloadButton without
                // the highlight.
                track.download = false
                notifyDataSetChanged()
            }
        })
        return view
    }

}
