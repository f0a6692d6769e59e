// Stand-in for SwipeBackLayout's SwipeBackActivity: only the base class the activities extend.
package me.imid.swipebacklayout.lib.app;

import androidx.appcompat.app.AppCompatActivity;

/**
 * This stub adds no swipe-to-close gesture, while the library's activity does.
 */
public class SwipeBackActivity extends AppCompatActivity {
}
