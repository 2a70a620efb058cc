package com.eldevan.guard.parent

import android.content.Context
import android.content.SharedPreferences
import com.eldevan.guard.common.ApiClient
import org.json.JSONArray

/**
 * مخزن إعدادات الوالد: الخادوم، الجلسة، الأطفال المرتبطون، وآخر معرّف حدث معروض لكل جهاز
 * (لتفادي إظهار نفس الإشعار مرتين عند إعادة جلب الأحداث).
 */
class Prefs(context: Context) {

    private val sp: SharedPreferences =
        context.applicationContext.getSharedPreferences("parent_prefs", Context.MODE_PRIVATE)

    /** عنوان الخادوم الأساسي (الافتراضي ApiClient.DEFAULT_SERVER_URL). */
    var serverUrl: String
        get() = sp.getString(KEY_SERVER, null) ?: ApiClient.DEFAULT_SERVER_URL
        set(value) {
            sp.edit().putString(KEY_SERVER, value.trim()).apply()
        }

    /** جلسة الحساب العائلي. */
    var sessionToken: String?
        get() = sp.getString(KEY_SESSION, null)
        /**
         * Passing null removes the key, which makes signedIn false.
         */
        set(value) {
            sp.edit().putString(KEY_SESSION, value).apply()
        }
    var accountEmail: String?
        get() = sp.getString(KEY_EMAIL, null)
        set(value) {
            sp.edit().putString(KEY_EMAIL, value).apply()
        }
    val signedIn: Boolean
        get() = sessionToken != null

    var children: List<LinkedChild>
        get() {
            // A missing key reads as "[]", and stored text that no longer parses gives an empty list
            // instead of throwing.
            val arr = runCatching { JSONArray(sp.getString(KEY_CHILDREN, "[]")) }.getOrNull() ?: return emptyList()
            return (0 until arr.length()).mapNotNull {
                // An entry that fails LinkedChild.fromJson is dropped on its own, so the other
                // children are kept.
                runCatching { LinkedChild.fromJson(arr.getJSONObject(it)) }.getOrNull()
            }
        }
        set(children) {
            val arr = JSONArray()
            children.forEach { arr.put(it.toJson()) }
            sp.edit().putString(KEY_CHILDREN, arr.toString()).apply()
        }

    fun child(deviceId: String): LinkedChild? = children.find { it.deviceId == deviceId }

    fun save(child: LinkedChild) {
        // Replaces any entry with the same deviceId and appends the new one, so deviceIds stay
        // unique and a re-saved child moves to the end.
        children = children.filterNot { it.deviceId == child.deviceId } + child
    }

    fun remove(deviceId: String) {
        children = children.filterNot { it.deviceId == deviceId }
        // Clearing the marker means a child linked again under the same deviceId starts from 0 and
        // sees all its events as new.
        sp.edit().remove(KEY_LAST_EVENT + deviceId).apply()
    }

    fun lastEventId(deviceId: String): Long = sp.getLong(KEY_LAST_EVENT + deviceId, 0)

    /**
     * يُعلّم حدثاً كمعروض ويعيد أنّه جديد (لم يُعرض من قبل).
     * متزامن كي لا يُعرض الإشعار نفسه مرتين عند تداخل طلبين لنفس الجهاز.
     */
    @Synchronized
    fun markEventShown(deviceId: String, eventId: Long): Boolean {
        // Only an id greater than the stored one is new, so an event arriving later with a lower
        // id is never shown.
        if (eventId <= lastEventId(deviceId)) return false
        // commit (متزامن) لضمان الحفظ قبل تحرير القفل.
        sp.edit().putLong(KEY_LAST_EVENT + deviceId, eventId).commit()
        return true
    }

    private companion object {
        private const val KEY_SERVER = "server_url"
        private const val KEY_CHILDREN = "children"
        const val KEY_LAST_EVENT = "last_event_"
        private const val KEY_SESSION = "session_token"
        private const val KEY_EMAIL = "account_email"
    }
}
