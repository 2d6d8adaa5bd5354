/*
 * Reports whether an image save succeeded and the file it targeted.
 */
package com.taptap.sdk.moment.legacy.utils;

import java.io.File;

/**
 * The end of an image download: whether it succeeded and the file it wrote.
 */
public interface SaveImageCallback {
    void callback(boolean isSuccess, File dest);
}
