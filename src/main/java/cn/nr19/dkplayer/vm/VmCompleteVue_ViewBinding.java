/*
 * Wires two required buttons in the inflated layout to VmCompleteVue.click, each through a
 * debouncing click listener. The constructor keeps both views so that unbind can later detach
 * their listeners. unbind may run only once, because a second call finds target null and throws.
 */
package cn.nr19.dkplayer.vm;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import cn.wellalix.R;

public final class VmCompleteVue_ViewBinding implements Unbinder {
  private VmCompleteVue target;

  private View btnRePlayView;

  private View btnBackView;

  public VmCompleteVue_ViewBinding(VmCompleteVue target, View source) {
    this.target = target;

    View view;
    view = Utils.findRequiredView(source, R.id.btnRePlay, "method 'click'");
    btnRePlayView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.click(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.btnBack, "method 'click'");
    btnBackView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.click(v);
      }
    });
  }

  @Override
  public void unbind() {
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    target = null;

    btnRePlayView.setOnClickListener(null);
    btnRePlayView = null;
    btnBackView.setOnClickListener(null);
    btnBackView = null;
  }
}
