/*
 * Acts as the entry point for the moment dialog, which it opens through TapTapMomentPlatform with
 * a bundle of type, client id and optional JSON data. Both close functions act at once if the
 * dialog is showing; otherwise they register a show callback so the action runs once it appears.
 * The helpers turn an id or PublishMetaData into the JSON that openTapMoment takes, and
 * getNoticeData fetches notice info for the same client id.
 */
package com.taptap.sdk.moment

import android.os.Bundle

import com.taptap.sdk.moment.legacy.entity.NoticeInfo
import com.taptap.sdk.moment.legacy.utils.TapTapMomentPlatform
import com.taptap.sdk.moment.legacy.widget.FilePicker
import com.taptap.sdk.moment.legacy.widget.dialog.Alert
import com.taptap.sdk.moment.legacy.widget.dialog.BottomSheet
import com.taptap.sdk.moment.model.PublishMetaData
import com.taptap.sdk.moment.wrapper.NoticeUtils

import org.json.JSONObject

object Moment {

    /**
     * 打开TapMoment的弹框
     * @param type 弹框类型
     * @param mediaData 弹框数据，json格式数据{“id”：“发布id”}，可为null
     * @param params 其他参数，由json格式组成
     *
     * params 结构为：
     * {
     *  "content":"用户输入的发布文字",
     *  "image_paths":["xx","xx","..."],
     *  "video_paths":["xx","xx","..."]
     * }
     */
    fun openTapMoment(type: Int, mediaData: JSONObject? = null, params: JSONObject? = null) {
        // The "data" and "params" keys are added only when their JSON is non-null, each stored as
        // its string form.
        val bundle = Bundle().apply {
            putString("type", "moment")
            putString("client_id", TapMomentInternal.getClientId())
            putInt("show_type", type)
            mediaData?.let { putString("data", mediaData.toString()) }
            params?.let { putString("params", it.toString()) }
        }
        TapTapMomentPlatform.showMomentDialog(bundle)
    }

    fun closeMomentWithConfirmDialog(
        createAlertDialog: () -> Alert
    ) {
        // The factory runs before the showing check, so the alert is built even when showing it is
        // deferred.
        val alertDialog = createAlertDialog()
        // If the moment dialog isn't showing yet, the alert is shown later from the show callback,
        // using the activity's fragmentManager.
        if (TapTapMomentPlatform.isShowing()) {
            alertDialog.show(TapTapMomentPlatform.getActivity().fragmentManager, Alert.TAG)
        } else {
            TapTapMomentPlatform.setMomentShowCallback {
                alertDialog.show(TapTapMomentPlatform.getActivity().fragmentManager, Alert.TAG)
            }
        }
    }

    fun closeMomentWithConfirmDialog() {
        // When nothing is showing yet, closing waits for the show callback. In both branches the
        // bottom sheet is dismissed before the moment dialog closes.
        if (!TapTapMomentPlatform.isShowing()) {
            TapTapMomentPlatform.setMomentShowCallback {
                BottomSheet.dismissWhenShow()
                TapTapMomentPlatform.closeMomentDialog()
            }
        } else {
            BottomSheet.dismissWhenShow()
            TapTapMomentPlatform.closeMomentDialog()
        }
    }

    /**
     * 封装id为json对象
     */
    fun idToJSONObject(id: String?): JSONObject? {
        // A null id gives null. For example, "abc" gives {"id":"abc"}.
        return id?.let { JSONObject().apply { this.put("id", id) } }
    }

    fun videoMetaDataToJSONObject(publishMetaData: PublishMetaData): JSONObject {
        val data = JSONObject()
        // Both path lists go through FilePicker.getFileValidPathArray. A null or empty result
        // leaves its key out of the JSON.
        val videoPaths = FilePicker.getFileValidPathArray(
            publishMetaData.videoPaths.toTypedArray<String>(),
            TapTapMomentPlatform.getActivity()
        )
        val imagePaths = FilePicker.getFileValidPathArray(
            publishMetaData.imagePaths.toTypedArray<String>(),
            TapTapMomentPlatform.getActivity()
        )
        if (videoPaths != null && videoPaths.length() > 0) {
            data.put("video_paths", videoPaths)
        }
        if (imagePaths != null && imagePaths.length() > 0) {
            data.put("image_paths", imagePaths)
        }
        // The content is always put, even when no media paths were added.
        data.put("content", publishMetaData.content)
        return data
    }

    suspend fun getNoticeData(): Result<NoticeInfo> {
        // Returns the NoticeUtils result as it is, with any failure carried inside the Result.
        return NoticeUtils.getNoticeInfo(TapMomentInternal.getClientId())
    }

}
