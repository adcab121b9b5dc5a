// Stand-in for the AnsenShapeView library's AnsenTextView (not served by Maven Central): a
// plain TextView, without the shape drawing the library adds.
package com.ansen.shape

import android.content.Context
import android.util.AttributeSet
import android.widget.TextView

open class AnsenTextView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    TextView(context, attrs)
