/*
 * Dialog that dismisses only while it is showing, and skips show when its context is an Activity
 * that is finishing, where attaching a window would fail.
 */
package app.ui2;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;

public class SafeDialog extends Dialog {
    public SafeDialog(Context context, int theme){
        super(context, theme);
    }

    @Override
    public void dismiss(){
        if(super.isShowing()) super.dismiss();
    }

    @Override
    public void show(){
        if(getContext() instanceof Activity){
            Activity activity = (Activity) getContext();
            if(!activity.isFinishing()) super.show();
        }else super.show();
    }
}
