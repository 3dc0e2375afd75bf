package ru.welbelix.mapstweaks.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * A three-state toggle. A click moves to the next state (AUTO, ON, OFF, then AUTO again) and tells
 * the listener; setState only shows the state. Each state shows as its word.
 */
public class TripleButton extends Button {

    /**
     * The order is stored by MainActivity's listener through ordinal(): keep AUTO, ON, OFF.
     */
    public enum State {
        AUTO, ON, OFF
    }

    public interface StateListener {
        void onStateChanged(TripleButton button, State state);
    }

    public State state;
    public StateListener stateListener;

    public TripleButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setState(State.AUTO);
    }

    public void setState(State state) {
        this.state = state;
        setText(state.name());
    }

    public void setStateListener(StateListener stateListener) {
        this.stateListener = stateListener;
    }

    @Override
    public boolean performClick() {
        setState(State.values()[(state.ordinal() + 1) % State.values().length]);
        if (stateListener != null) {
            stateListener.onStateChanged(this, state);
        }
        return super.performClick();
    }
}
