package app.hook;

import android.view.View;

/**
 * Callback applied to one view of type T, returning nothing.
 */
public interface ViewAction<T extends View>
{
	void accept(T view);
}
