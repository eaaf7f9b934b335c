/*
 * Holds an app-wide network flag that logs every assignment, and checks one runtime permission
 * through EasyPermissions.
 */
package com.zalrivel.edusmart.util

import android.content.Context
import android.util.Log
import kotlin.properties.Delegates
import pub.devrel.easypermissions.EasyPermissions

object PermissionUtil {

    /**
     * Starts false; the observer logs the new value on every assignment, even an unchanged one.
     */
    var isNetworkConnected:Boolean by Delegates.observable(false) { _, _, new ->
        Log.i("Network", new.toString())
    }

    fun isPermissionGranted(context: Context, permission:String):Boolean{
        return EasyPermissions.hasPermissions(context, permission)
    }


}
