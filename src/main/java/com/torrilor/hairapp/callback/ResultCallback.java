/*
 * Callback interface that hands one string response to onResult.
 */
package com.torrilor.hairapp.callback;

public interface ResultCallback {
    void onResult(String response);
}
