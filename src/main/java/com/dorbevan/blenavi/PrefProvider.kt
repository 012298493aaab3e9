/*
 * Wraps one private SharedPreferences file, BLEHUD_PREF, with static getter and setter pairs for
 * the device name and MAC, the auto-start flag and several display options. Each call fetches the
 * file again from the Context it is given. A key that was never written reads back as a fixed
 * default. Writes go through apply: the disk write is queued, but a read made right after in the
 * same process already sees the new value. The class keeps no state of its own, and all access
 * goes through the companion object.
 */
package com.dorbevan.blenavi

import android.content.Context
import android.content.SharedPreferences

class PrefProvider {
    private val TAG: String = "PrefProvider"

    companion object {
        /**
         * Name of the preferences file; the public key names below let other classes address the
         * same entries.
         */
        val BLEHUD_PREF: String = "BLEHUD_PREF"
        val BLEHUD_NAME: String = "BLEHUD_NAME"
        val BLEHUD_MAC: String = "BLEHUD_MAC"
        private val KEY_BLEHUD_INSTANT_OIL: String = "blehud_instant_oil"
        private val KEY_BLEHUD_WATER_TEMP = "blehud_water_temp"
        private val KEY_BLEHUD_MINIMALIST_STYLE =
            "blehud_minimalist_style"
        private val KEY_BLEHUD_SPEED: String = "blehud_speed"
        private val KEY_BLEHUD_LIGHT: String = "blehud_light"
        /**
         * Key for the flag that BootCompleteReceiver checks through getAutoStart.
         */
        private val KEY_PROCESS_BOOT_COMPLETE: String = "PROCESS_BOOT_COMPLETE"

        /**
         * Returns true when the key has never been written, so auto-start stays on until
         * setAutoStart(false) is called.
         */
        fun getAutoStart(context: Context): Boolean {
            var sharedPreferences: SharedPreferences =
                context.getSharedPreferences(BLEHUD_PREF, Context.MODE_PRIVATE)
            return sharedPreferences.getBoolean(KEY_PROCESS_BOOT_COMPLETE, true)
        }

        fun setAutoStart(context: Context, state: Boolean) {
            var sharedPreferences: SharedPreferences =
                context.getSharedPreferences(BLEHUD_PREF, Context.MODE_PRIVATE)
            val edit: SharedPreferences.Editor = sharedPreferences.edit()
            edit.putBoolean(KEY_PROCESS_BOOT_COMPLETE, state)
            edit.apply()
        }

        /**
         * A name that was never saved returns the empty default instead of null; getDeviceMac
         * works the same way for the MAC.
         */
        fun getDeviceName(context: Context): String {
            var sharedPreferences: SharedPreferences =
                context.getSharedPreferences(BLEHUD_PREF, Context.MODE_PRIVATE)
            return sharedPreferences.getString(BLEHUD_NAME, "")!!
        }

        fun setDeviceName(context: Context, name: String) {
            var sharedPreferences: SharedPreferences =
                context.getSharedPreferences(BLEHUD_PREF, Context.MODE_PRIVATE)
            val edit: SharedPreferences.Editor = sharedPreferences.edit()
            edit.putString(BLEHUD_NAME, name)
            edit.apply()
        }

        fun getDeviceMac(context: Context): String {
            var sharedPreferences: SharedPreferences =
                context.getSharedPreferences(BLEHUD_PREF, Context.MODE_PRIVATE)
            return sharedPreferences.getString(BLEHUD_MAC, "")!!
        }

        fun setDeviceMac(context: Context, mac: String) {
            var sharedPreferences: SharedPreferences =
                context.getSharedPreferences(BLEHUD_PREF, Context.MODE_PRIVATE)
            val edit: SharedPreferences.Editor = sharedPreferences.edit()
            edit.putString(BLEHUD_MAC, mac)
            edit.apply()
        }

        /**
         * Water temperature and instant oil both default to shown (true), while minimalist style
         * defaults to off (false).
         */
        fun isShowWaterTemp(context: Context): Boolean {
            var sharedPreferences = context.getSharedPreferences(
                BLEHUD_PREF, Context.MODE_PRIVATE
            )
            return sharedPreferences.getBoolean(KEY_BLEHUD_WATER_TEMP, true)
        }

        /**
         * Builds the edit, stores the flag and applies it in one chained call, with the same
         * effect as the step-by-step editor code in setAutoStart.
         */
        fun setWaterTemp(context: Context, b: Boolean) {
            val sharedPreferences = context.getSharedPreferences(
                BLEHUD_PREF, Context.MODE_PRIVATE
            )
            sharedPreferences.edit().putBoolean(KEY_BLEHUD_WATER_TEMP, b).apply()
        }

        fun getMinimalistStyle(context: Context): Boolean {
            var sharedPreferences = context.getSharedPreferences(
                BLEHUD_PREF, Context.MODE_PRIVATE
            )
            return sharedPreferences.getBoolean(KEY_BLEHUD_MINIMALIST_STYLE, false)
        }

        fun setMinimalistStyle(context: Context, b: Boolean) {
            val sharedPreferences = context.getSharedPreferences(
                BLEHUD_PREF, Context.MODE_PRIVATE
            )
            sharedPreferences.edit().putBoolean(KEY_BLEHUD_MINIMALIST_STYLE, b).apply()
        }

        /**
         * A missing key reads as true, so instant oil is shown until setInstantOil(false) stores
         * false.
         */
        fun isShowInstantOil(context: Context): Boolean {
            var sharedPreferences = context.getSharedPreferences(
                BLEHUD_PREF, Context.MODE_PRIVATE
            )
            return sharedPreferences.getBoolean(KEY_BLEHUD_INSTANT_OIL, true)
        }

        fun setInstantOil(context: Context, b: Boolean) {
            val sharedPreferences = context.getSharedPreferences(
                BLEHUD_PREF, Context.MODE_PRIVATE
            )
            sharedPreferences.edit().putBoolean(KEY_BLEHUD_INSTANT_OIL, b).apply()
        }

        /**
         * The speed is stored as a raw int; nothing here limits its range.
         */
        fun setBleHudSpeed(context: Context, speed: Int) {
            val sharedPreferences = context.getSharedPreferences(
                BLEHUD_PREF, Context.MODE_PRIVATE
            )
            sharedPreferences.edit().putInt(KEY_BLEHUD_SPEED, speed).apply()
        }

        /**
         * Returns 0 until setBleHudSpeed stores a value; after that, the stored int comes back
         * exactly as written.
         */
        fun getBleHudSpeed(context: Context): Int {
            var sharedPreferences = context.getSharedPreferences(
                BLEHUD_PREF, Context.MODE_PRIVATE
            )
            return sharedPreferences.getInt(KEY_BLEHUD_SPEED, 0)
        }

        /**
         * Returns 0 until setBleHudLight has been called, in the same way as getBleHudSpeed.
         */
        fun getBleHudLight(context: Context): Int {
            var sharedPreferences = context.getSharedPreferences(
                BLEHUD_PREF, Context.MODE_PRIVATE
            )
            return sharedPreferences.getInt(KEY_BLEHUD_LIGHT, 0)
        }

        fun setBleHudLight(context: Context, light: Int) {
            val sharedPreferences = context.getSharedPreferences(
                BLEHUD_PREF, Context.MODE_PRIVATE
            )
            sharedPreferences.edit().putInt(KEY_BLEHUD_LIGHT, light).apply()
        }

    }
}
