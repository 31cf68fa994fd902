/*
 * Lists the tracks of one category and lets the user download tracks that are not yet stored,
 * using the system DownloadManager. The first tap on the download menu item checks storage
 * permission and then replaces the main list with a second list of undownloaded tracks; taps there
 * toggle each track's download flag. A second tap on the item maps the flagged tracks to indices
 * in trackList, and beginDownload enqueues one request per index. A broadcast receiver removes
 * each finished id and, once none are left, marks every track whose file exists as downloaded.
 */
package com.fenrenex.doaa.ramadan.activity

import android.Manifest
import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.AdapterView
import android.widget.ListView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.github.siyamed.shapeimageview.CircularImageView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.fenrenex.doaa.ramadan.R
import com.fenrenex.doaa.ramadan.adapter.TrackListAdapter
import com.fenrenex.doaa.ramadan.model.Settings
import com.fenrenex.doaa.ramadan.model.Track
import com.fenrenex.doaa.ramadan.utils.UtilFunctions

import java.io.File

class TrackListActivity : CommonActivity() {

    /**
     * True while the selection list is shown. It decides whether taps toggle selection or open the
     * player, and whether the menu item starts or ends selection.
     */
    private var isDownloadActionPressed: Boolean = false
    private lateinit var listAdapter: TrackListAdapter
    private var categoryId: Long = 0
    /**
     * downloadList holds indices into this list, so its order must stay the same between selection
     * and completion.
     */
    private lateinit var trackList: ArrayList<Track>
    /**
     * Tracks not downloaded before, rebuilt each time selection mode starts. This list backs
     * download_list_view, so tap positions in that view index this list.
     */
    private val downloadTrackList = ArrayList<Track>()
    /**
     * DownloadManager ids still pending. The completion handler checks files only once this list
     * is empty, that is, after the last download of the batch reports back.
     */
    private val downloadedIds = ArrayList<Long>()
    private var selectToDownload: Boolean = false
    private var settings: Settings? = null
    /**
     * Indices into trackList of the tracks chosen for the current batch. It is filled when
     * selection ends and read by beginDownload and by the receiver.
     */
    private var downloadList: MutableList<Int> = ArrayList()
    val STORAGE_REQUEST_CODE = 1000

    /**
     * Handles only ids enqueued in beginDownload; any other id is ignored, and -1 is used when the
     * extra is missing.
     */
    private val onDownloadComplete = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            //Fetching the download id received with the broadcast
            val id = intent!!.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1)
            //Checking if the received broadcast is for our enqueued download by matching download id
            if (downloadedIds.contains(id)) {
                downloadedIds.remove(id)

                // For a batch of three ids, the first two broadcasts only shrink the list to 2 and
                // then 1 entry; the third empties it and runs the file check for the whole batch.
                if (downloadedIds.isEmpty()) {

                    // Rebuilds each path the same way beginDownload names the file: categoryId,
                    // then title, then ".mp3", inside the app-named folder. For example, category
                    // 3 and title "Dua" give <folder>/3Dua.mp3. A failed or cancelled download
                    // leaves no file, so only tracks whose file is there count as downloaded, each
                    // with a toast.
                    for (i in 0 until downloadList.size) {
                        val track = trackList[downloadList[i]]
                        val dir = context!!.getExternalFilesDir(null)
                        val folder = File(dir, context.getString(R.string.app_name))
                        val fileName = track.categoryId.toString() + track.title!! + ".mp3"
                        if (File(folder, fileName).exists()) {
                            track.path = folder.absolutePath + "/" + fileName
                            trackService.updateTrackDownloadedStatus(track, true)
                            Toast.makeText(context, getString(R.string.download_completed), Toast.LENGTH_SHORT).show()
                        }
                    }
                }

            }

        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_track_list)
        settings = settingsService.load()

        // Registered before any download can start; onDestroy unregisters it.
        registerReceiver(onDownloadComplete, IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE))

        categoryId = intent.getLongExtra("categoryId", 0)

        trackList = ArrayList(trackService.getTracks(categoryId))

        CommonActivity.setToolbarTitle(trackService.getCategory(categoryId)[0]!!.title)
        listAdapter = TrackListAdapter(this, R.layout.track_list, trackList)
        findViewById<ListView>(R.id.track_list_view).adapter = listAdapter

        // Both lists send taps to onClickAction, which reads the position against whichever list
        // isDownloadActionPressed says is showing.
        findViewById<ListView>(R.id.track_list_view).onItemClickListener =
            object : AdapterView.OnItemClickListener {
                override fun onItemClick(parent: AdapterView<*>?, view: View, position: Int, id: Long) {
                    onClickAction(position, view)
                }
            }
        findViewById<ListView>(R.id.download_list_view).onItemClickListener =
            object : AdapterView.OnItemClickListener {
                override fun onItemClick(parent: AdapterView<*>?, view: View, position: Int, id: Long) {
                    onClickAction(position, view)
                }
            }


    }

    /**
     * In selection mode, a tap unflags and greys a flagged track, or flags and highlights an
     * unflagged one. Outside selection mode, the tap opens PlayerActivity at that position.
     */
    private fun onClickAction(position: Int, view: View) {
        val track = if (isDownloadActionPressed) downloadTrackList[position] else trackList[position]
        if ((isDownloadActionPressed) && (track.download)) {
            track.download = false
            view.findViewById<FloatingActionButton>(R.id.download_floating_button).visibility = View.GONE
            view.findViewById<FloatingActionButton>(R.id.download_start_floating_button).visibility = View.VISIBLE
            view.findViewById<CircularImageView>(R.id.track_image_view).visibility = View.GONE

            view.setBackgroundColor(ContextCompat.getColor(this, R.color.myTextPrimaryColor))
            // Stops at the first track that is still flagged, and refreshes the main adapter only
            // if it reaches the last entry with none flagged. For example, flags [false, true]
            // stop at index 1 with no refresh, while [false, false] refresh at index 1.
            for (i in 0 until downloadTrackList.size) {
                if (!downloadTrackList[i].download) {
                    if (i == downloadTrackList.size - 1) {
                        selectToDownload = false
                        listAdapter.notifyDataSetChanged()
                        break
                    }
                } else break
            }
        } else if (isDownloadActionPressed) {
            track.download = true
            view.findViewById<FloatingActionButton>(R.id.download_floating_button).visibility = View.VISIBLE

            view.findViewById<FloatingActionButton>(R.id.download_start_floating_button).visibility = View.GONE
            view.findViewById<CircularImageView>(R.id.track_image_view).visibility = View.GONE

            view.setBackgroundColor(ContextCompat.getColor(this, R.color.selected_to_download))
        } else {
            // The player gets the tap position together with categoryId; the position indexes
            // trackList in its order here.
            val data = Bundle()
            data.putInt("trackPos", position)
            data.putLong("categoryId", categoryId)
            startActivity(PlayerActivity::class.java, data)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_audio, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The same menu item toggles. Outside selection mode it goes through the permission check
        // into selection; inside selection mode it ends selection and starts the batch.
        if (item.itemId == R.id.action_download) {
            if (!isDownloadActionPressed) {
                setupPermissions()
            } else {
                isDownloadActionPressed = false
                downloadList.clear()
                // Maps each flagged selection entry back to trackList by title, because the two
                // lists have different positions. Every trackList entry with an equal title is
                // added, so a repeated title adds more than one index. Each flag is cleared after
                // mapping.
                for (i in 0 until downloadTrackList.size) {
                    if (downloadTrackList[i].download) {
                        for (j in 0 until trackList.size) {
                            if (trackList[j].title.equals(downloadTrackList[i].title)) {
                                downloadList.add(j)
                            }
                        }
                        downloadTrackList[i].download = false
                    }
                }

                // Shows the main list again; taps now index trackList because
                // isDownloadActionPressed was cleared above.
                findViewById<ListView>(R.id.track_list_view).visibility = View.VISIBLE
                findViewById<ListView>(R.id.download_list_view).visibility = View.GONE
                listAdapter.notifyDataSetChanged()
                selectToDownload = false
                // With no connection nothing is enqueued.
                if (!UtilFunctions.checkInternetConnection(this)) {
                    Toast.makeText(
                        this,
                        this.resources.getString(R.string.network_connection_error),
                        Toast.LENGTH_LONG
                    ).show()
                } else if (downloadList.size > 0) {
                    // downloadList stays filled until selection next ends, and the receiver relies
                    // on that when it rebuilds file paths.
                    beginDownload()
                }
                listAdapter.isDownloadAction = false
                listAdapter.notifyDataSetChanged()
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Enters selection mode with only the tracks UtilFunctions reports as not downloaded. It runs
     * only after storage permission is known to be granted.
     */
    private fun completeDownloadProcessAfterRequestPermission() {
        isDownloadActionPressed = true
        this.listAdapter.isDownloadAction = true
        downloadTrackList.clear()
        for (i in 0 until trackList.size) {
            val track = trackList[i]
            if (!UtilFunctions.isTrackDownloadedBefore(track)) {
                downloadTrackList.add(trackList[i])
            }
        }
        val downloadListAdapter = TrackListAdapter(this, R.layout.track_list, downloadTrackList)
        findViewById<ListView>(R.id.download_list_view).adapter = downloadListAdapter
        downloadListAdapter.isDownloadAction = true
        findViewById<ListView>(R.id.track_list_view).visibility = View.GONE
        findViewById<ListView>(R.id.download_list_view).visibility = View.VISIBLE
    }


    /**
     * Goes straight into selection mode if permission is already held. Otherwise it requests
     * permission, first showing an explanation dialog when a rationale is due; the answer arrives
     * in onRequestPermissionsResult.
     */
    private fun setupPermissions() {
        val permission = ContextCompat.checkSelfPermission(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE)

        if (permission != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                val builder = AlertDialog.Builder(this)
                builder.setMessage("Permission to write to storage is required for this app to download tracks.")
                    .setTitle("Permission required")

                builder.setPositiveButton("OK"
                ) { _, _ ->
                    makeRequest()
                }

                val dialog = builder.create()
                dialog.show()
            } else {
                makeRequest()
            }
        } else {
            completeDownloadProcessAfterRequestPermission()
        }
    }

    private fun makeRequest() {
        ActivityCompat.requestPermissions(this,
            arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
            STORAGE_REQUEST_CODE)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            STORAGE_REQUEST_CODE -> {

                // An empty result array is treated as a denial, and the activity stays out of
                // selection mode.
                if (grantResults.isEmpty() || grantResults[0] != PackageManager.PERMISSION_GRANTED) {

                    Log.i("permissions", "Permission has been denied by user")
                } else {
                    completeDownloadProcessAfterRequestPermission()
                }
            }
        }
    }


    /**
     * Creates the app-named folder under the external files directory, then enqueues one request
     * per selected index and stores every returned id in downloadedIds.
     */
    private fun beginDownload() {
        val dir = this.getExternalFilesDir(null)

        val folder = File(dir, this.getString(R.string.app_name))

        folder.mkdirs()

        if (downloadList.size > 0) {
            for (i in 0 until downloadList.size) {
                val track = trackList[downloadList[i]]

                // This name must match the one rebuilt in onDownloadComplete exactly, or finished
                // files will not be recognised.
                val fileName = track.categoryId.toString() + track.title!! + ".mp3"
                val destinationFile = File(folder, fileName)
                val request = DownloadManager.Request(Uri.parse(track.url))
                    .setTitle(track.title)
                    .setDescription(getString(R.string.common_downloading))
                    .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE)
                    .setDestinationUri(Uri.fromFile(destinationFile))
                    .setAllowedOverMetered(true)
                    .setAllowedOverRoaming(true)
                val downloadManager = this.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager?
                downloadedIds.add(downloadManager!!.enqueue(request))
            }
        }
    }


    /**
     * Back first clears any download flags on trackList, then leaves selection mode if it is on.
     * The activity closes only when neither of these happened. However the back-stack lookup ends,
     * super.onBackPressed runs exactly once in that branch.
     */
    override fun onBackPressed() {
        var check = false
        for (i in 0 until trackList.size) {
            if (trackList[i].download) {
                trackList[i].download = false
                listAdapter.notifyDataSetChanged()
                selectToDownload = false
                check = true
            }
        }
        if (isDownloadActionPressed) {
            findViewById<ListView>(R.id.track_list_view).visibility = View.VISIBLE
            findViewById<ListView>(R.id.download_list_view).visibility = View.GONE
            isDownloadActionPressed = false
            listAdapter.isDownloadAction = false
            listAdapter.notifyDataSetChanged()
        } else if (!check) {
            try {
                this.supportFragmentManager.getBackStackEntryAt(0)
            } catch (e: java.lang.Exception) {
                if (e is NullPointerException || e is IndexOutOfBoundsException) {
                    super.onBackPressed()
                    return
                }
            }

            super.onBackPressed()
        }
    }

        /**
         * Pairs with registerReceiver in onCreate; after this, no completion broadcasts reach
         * onDownloadComplete.
         */
        override fun onDestroy() {
            super.onDestroy()
            unregisterReceiver(onDownloadComplete)
        }


}
