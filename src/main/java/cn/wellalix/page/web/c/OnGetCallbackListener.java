/*
 * A callback that receives a WebEvent from a get operation.
 */
package cn.wellalix.page.web.c;

import cn.nr19.mbrowser.view.main.pageview.web.c.WebEvent;

public interface OnGetCallbackListener {
    
    void getCallback(WebEvent Event);
}
