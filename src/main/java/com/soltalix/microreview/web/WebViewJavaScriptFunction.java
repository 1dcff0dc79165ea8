/*
 * Callback through which web page script reports a called function by name.
 */
package com.soltalix.microreview.web;

/**
 * web js回调
 */
public interface WebViewJavaScriptFunction {
    void onJsFunctionCalled(String functionName);
}
