/*
 * A plain TextView subclass, inflatable from layouts through its (Context, AttributeSet)
 * constructor.
 */
package com.fenrenex.doaa.ramadan.customView

import android.content.Context
import android.util.AttributeSet
import android.widget.TextView

class CustomTextView(context: Context, attrs: AttributeSet?) : TextView(context, attrs)
