/*
 * Builds User values from JSON objects, where only callsign is required.
 */
package uk.draranex.app.data

import org.json.JSONObject

/** A user account with its approval and block state. */
data class User(
    val callsign: String,
    val name: String,
    val email: String,
    val approved: Boolean,
    val blocked: Boolean,
) {
    companion object {
        /**
         * getString throws JSONException when callsign is absent; missing flags become false and
         * missing texts empty.
         */
        fun from(o: JSONObject) = User(
            callsign = o.getString("callsign"),
            name = o.optString("name", ""),
            email = o.optString("email", ""),
            approved = o.optBoolean("approved"),
            blocked = o.optBoolean("blocked"),
        )
    }
}
