/*
 * Stand-in for the publisher SDK's screenshot listener (the SDK is not served): only what MainActivity calls.
 */
package com.sqwan.msdk.api.tool;

import android.graphics.Bitmap;

public interface IScreenshotListener {

    Bitmap createScreenshot();
}
