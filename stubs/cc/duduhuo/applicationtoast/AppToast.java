// Stand-in for AppToast: short toasts through the application context.
package cc.duduhuo.applicationtoast;

import android.content.Context;
import android.widget.Toast;

public class AppToast {
    private static Context context;

    public static void init(Context ctx) { context = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx; }

    public static void showToast(String text) { Toast.makeText(context, text, Toast.LENGTH_SHORT).show(); }
}
