// Stand-in for the Yandex Maps class of this name (the app can't be had here): the module only
// checks that it exists.
package ru.yandex.yandexmaps.tabnavigation.api;

public interface TabNavigationController {
}
