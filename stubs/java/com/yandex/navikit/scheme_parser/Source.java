// Stand-in for the Yandex Navigator enum of this name (the app can't be had here): where a launch
// comes from.
package com.yandex.navikit.scheme_parser;

public enum Source {
    INTENT, PUSH
}
