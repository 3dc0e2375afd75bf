// Stand-in for the Yandex Navigator voice button (the app can't be had here).
package ru.yandex.yandexnavi.ui.buttons;

import android.content.Context;
import android.widget.ImageButton;

public class VoiceButton extends ImageButton {
    public VoiceButton(Context context) {
        super(context);
    }
}
