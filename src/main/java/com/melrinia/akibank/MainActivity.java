package com.melrinia.akibank;

import android.os.Bundle;

import org.apache.cordova.CordovaActivity;

/**
 * The Cordova app's shell: Cordova reads res/xml/config.xml, loads the plug-ins and opens the
 * launch URL.
 */
public class MainActivity extends CordovaActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loadUrl(launchUrl);
    }
}
