/*
 * Routes clicks on four required buttons in a HomeLpage layout to the page's single onClick
 * method, using debouncing listeners. No page fields are set. The binding keeps the button views
 * itself so unbind can later detach their listeners, and unbind runs only once.
 */
package cn.wellalix.page.local;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import cn.wellalix.R;

public final class HomeLpage_ViewBinding implements Unbinder {
  private HomeLpage target;

  private View btnInputback;

  private View btnInputSearchIcon;

  private View btnScan;

  private View btnComplete;

  /**
   * Passes the page as both target and root, so the buttons are looked up inside the page's own
   * view tree.
   */
  public HomeLpage_ViewBinding(HomeLpage target) {
    this(target, target);
  }

  /**
   * Each findRequiredView call fails straight away if its id is missing under source.
   */
  public HomeLpage_ViewBinding(HomeLpage target, View source) {
    this.target = target;

    View view;
    view = Utils.findRequiredView(source, R.id.btnInputback, "method 'onClick'");
    btnInputback = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.btnInputSearchIcon, "method 'onClick'");
    btnInputSearchIcon = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.btnScan, "method 'onClick'");
    btnScan = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    // btnComplete resolves from com.wwwie.wow.R; the other buttons use cn.wellalix.R.
    view = Utils.findRequiredView(source, com.wwwie.wow.R.id.btnComplete, "method 'onClick'");
    btnComplete = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
  }

  @Override
  public void unbind() {
    HomeLpage target = this.target;
    // The null check together with the next line makes unbind one-shot: a second call throws
    // IllegalStateException.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Since there are no page fields to clear, unbinding only removes the four listeners and drops
    // the references.
    btnInputback.setOnClickListener(null);
    btnInputback = null;
    btnInputSearchIcon.setOnClickListener(null);
    btnInputSearchIcon = null;
    btnScan.setOnClickListener(null);
    btnScan = null;
    btnComplete.setOnClickListener(null);
    btnComplete = null;
  }
}
