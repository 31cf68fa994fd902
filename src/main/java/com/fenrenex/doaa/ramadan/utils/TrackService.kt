/*
 * Wraps ActiveAndroid queries for Category and Track records, and sets a track's download flag
 * before saving it.
 */
package com.fenrenex.doaa.ramadan.utils

import com.activeandroid.query.Select
import com.fenrenex.doaa.ramadan.model.Category
import com.fenrenex.doaa.ramadan.model.Track

class TrackService {

    /**
     * Clears the download flag before saving, whatever else the caller changed on the track.
     */
    fun updateTrack(track: Track) {
        track.download = false
        track.save()
    }

    fun updateTrackDownloadedStatus(track: Track, download: Boolean) {
        track.download = download
        track.save()
    }

    fun getCategories(): List<Category> = Select().from(Category::class.java).execute()

    fun getTracks(categoryId: Long): List<Track> = Select().from(Track::class.java).where("category_id = ?", categoryId).execute()

    /**
     * Returns a list rather than a single Track, so callers must pick the element themselves.
     */
    fun getTrack(trackId: Long): List<Track> = Select().from(Track::class.java).where("id = ?", trackId).execute()

    fun getCategory(categoryId: Long): List<Category> = Select().from(Category::class.java).where("id = ?", categoryId).execute()

}
