/*
 * Stand-in for the publisher SDK's result listener (the SDK is a sign-in and billing service that no
 * registry serves): only what MainActivity calls.
 */
package com.sqwan.msdk.api;

import android.os.Bundle;

public interface SQResultListener {

    void onSuccess(Bundle bundle);

    void onFailture(int code, String msg);
}
