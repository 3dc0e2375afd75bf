// Stand-in for the Yandex Navigator class of this name (the app can't be had here): it opens a
// launch's URI; the module only changes the source it is given.
package com.yandex.navikit.intent;

import android.app.Activity;

import com.yandex.navikit.scheme_parser.Source;

public class IntentManager {
    public void processUri(Source source, String uri, Activity activity) {
    }
}
