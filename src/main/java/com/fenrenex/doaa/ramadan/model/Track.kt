/*
 * A row of the tracks table: a title, its category's id, a stream url, a local path, a duration
 * and a download flag, which also marks tracks picked for download.
 */
package com.fenrenex.doaa.ramadan.model

import com.activeandroid.Model
import com.activeandroid.annotation.Column
import com.activeandroid.annotation.Table

@Table(name = "tracks")
class Track : Model() {

    @Column(name = "title")
    var title: String? = null

    @Column(name = "category_id")
    var categoryId: Long = 0

    @Column(name = "url")
    var url: String? = null

    @Column(name = "path")
    var path: String? = null

    @Column(name = "duration")
    var duration: Int? = null

    @Column(name = "download")
    var download: Boolean = false
}
