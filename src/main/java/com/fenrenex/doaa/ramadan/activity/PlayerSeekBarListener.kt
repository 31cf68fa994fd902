/*
 * Sends a seek only when the user lets go of the bar. The position is read from
 * PlayerActivity.progressBar rather than the seekBar argument, and it is passed to
 * PlayingService.changeSeekBar as a Float.
 */
package com.fenrenex.doaa.ramadan.activity

import android.widget.SeekBar

import com.fenrenex.doaa.ramadan.service.PlayingService

class PlayerSeekBarListener : SeekBar.OnSeekBarChangeListener {
    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {

    }

    override fun onStartTrackingTouch(seekBar: SeekBar) {

    }

    override fun onStopTrackingTouch(seekBar: SeekBar) {
        PlayingService.changeSeekBar(PlayerActivity.progressBar.progress.toFloat())
    }
}
