package com.taptap.sdk.db.event.model

import org.json.JSONObject

/**
 * One queued event; properties is the whole object that is sent.
 */
internal class TapEventBean(val type: String, val name: String?, val properties: JSONObject)
