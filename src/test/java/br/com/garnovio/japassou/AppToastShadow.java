package br.com.garnovio.japassou;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

/**
 * The host's part for text toasts: for an app that targets SDK 29, as this one does, Android's
 * Toast.makeText gives the toast its text view (the app's toastyShow tints it), while Robolectric's
 * ShadowToast.makeText leaves the toast without a view. This one gives it the view, with the text in
 * android.R.id.message, and keeps ShadowToast's record of the shown toasts.
 */
@Implements(Toast.class)
public class AppToastShadow extends ShadowToast {
    @Implementation
    protected static Toast makeText(Context context, CharSequence text, int duration) {
        Toast toast = new Toast(context);
        toast.setDuration(duration);
        TextView message = new TextView(context);
        message.setId(android.R.id.message);
        message.setText(text);
        LinearLayout layout = new LinearLayout(context);
        layout.addView(message);
        toast.setView(layout);
        toast.setText(text);
        return toast;
    }
}
