package platform;

import android.content.Context;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import controllers.OQFormViewController;
import controllers.OQViewController;

public class OQWebBridge {
    Context mContext;

    /** Instantiate the interface and set the context */
    public OQWebBridge(Context c) {
        mContext = c;
    }

    /** Show a toast from the web page */
    @JavascriptInterface
    public void showToast(String toast) {
        Toast.makeText(mContext, toast, Toast.LENGTH_SHORT).show();
    }

    /** Send a string to the view controller */
    @JavascriptInterface
    public void sendString(String str) {
        // Strings are delivered only when the active controller is a form controller; otherwise
        // they are dropped.
        OQViewController vc = OQApp.activeViewController();
        if(vc instanceof OQFormViewController) {
            ((OQFormViewController)vc).processDone(str);
        }
    }

}
