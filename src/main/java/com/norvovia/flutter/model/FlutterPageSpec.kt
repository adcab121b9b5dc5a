package com.norvovia.flutter.model

import android.os.Parcel
import android.os.Parcelable

/**
 * A Flutter page: its route, where it is opened from, and string extras for the page.
 */
data class FlutterPageSpec(
    val route: String,
    val source: String,
    val extras: Map<String, String> = emptyMap()
) : Parcelable {

    /**
     * The id of the cached engine that shows this page in a tab: one per route and shop.
     */
    fun fragmentEngineId(): String = "fragment:$route:${extras["zbId"].orEmpty()}"

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(route)
        dest.writeString(source)
        dest.writeMap(extras)
    }

    override fun describeContents() = 0

    companion object CREATOR : Parcelable.Creator<FlutterPageSpec> {
        override fun createFromParcel(parcel: Parcel): FlutterPageSpec {
            val route = parcel.readString().orEmpty()
            val source = parcel.readString().orEmpty()
            val extras = HashMap<String, String>()
            @Suppress("DEPRECATION")
            parcel.readMap(extras, FlutterPageSpec::class.java.classLoader)
            return FlutterPageSpec(route, source, extras)
        }

        override fun newArray(size: Int) = arrayOfNulls<FlutterPageSpec>(size)
    }
}
