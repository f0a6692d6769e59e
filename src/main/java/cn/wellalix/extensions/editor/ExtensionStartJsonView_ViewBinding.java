/*
 * Binds an ExtensionStartJsonView to its layout in the ButterKnife style. The constructor looks up
 * three list views into the target's fields and wires six buttons so that every click reaches
 * target.onClick. The button views are kept in private fields so unbind can detach their listeners
 * later. unbind may run only once per binding; a second call throws IllegalStateException.
 */
package cn.wellalix.extensions.editor;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import cn.wellalix.R;
import cn.nr19.u.view.list.i.IListView;
import cn.nr19.u.view.list.list_ed.EdListView;

public final class ExtensionStartJsonView_ViewBinding implements Unbinder {
  private ExtensionStartJsonView target;

  private View btnAttrAddView;

  private View btnAttrHideView;

  private View btnVarAddView;

  private View btnVarHideView;

  private View btnEventAddView;

  private View btnEventHideView;

  /**
   * Uses the target itself as the root view, so the target must already contain every bound id.
   */
  public ExtensionStartJsonView_ViewBinding(ExtensionStartJsonView target) {
    this(target, target);
  }

  public ExtensionStartJsonView_ViewBinding(final ExtensionStartJsonView target, View source) {
    this.target = target;

    View view;
    // findRequiredViewAsType throws if the id is missing or the view is not of the given type; the
    // description string names the field in that error.
    target.listAttr = Utils.findRequiredViewAsType(source, R.id.listAttr, "field 'listAttr'", EdListView.class);
    target.listVar = Utils.findRequiredViewAsType(source, R.id.listVar, "field 'listVar'", IListView.class);
    target.listEvent = Utils.findRequiredViewAsType(source, R.id.listEvent, "field 'listEvent'", IListView.class);
    view = Utils.findRequiredView(source, R.id.btnAttrAdd, "method 'onClick'");
    btnAttrAddView = view;
    // DebouncingOnClickListener ignores repeat clicks that arrive before the first one has been
    // handled, so a fast double tap calls onClick once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.btnAttrHide, "method 'onClick'");
    btnAttrHideView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.btnVarAdd, "method 'onClick'");
    btnVarAddView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.btnVarHide, "method 'onClick'");
    btnVarHideView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.btnEventAdd, "method 'onClick'");
    btnEventAddView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.btnEventHide, "method 'onClick'");
    btnEventHideView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
  }

  @Override
  public void unbind() {
    ExtensionStartJsonView target = this.target;
    // Clearing target before anything else makes a repeated unbind fail at once instead of nulling
    // the fields a second time.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.listAttr = null;
    target.listVar = null;
    target.listEvent = null;

    // Each listener is removed before its reference is dropped, so the buttons no longer keep the
    // target reachable through the anonymous listeners.
    btnAttrAddView.setOnClickListener(null);
    btnAttrAddView = null;
    btnAttrHideView.setOnClickListener(null);
    btnAttrHideView = null;
    btnVarAddView.setOnClickListener(null);
    btnVarAddView = null;
    btnVarHideView.setOnClickListener(null);
    btnVarHideView = null;
    btnEventAddView.setOnClickListener(null);
    btnEventAddView = null;
    btnEventHideView.setOnClickListener(null);
    btnEventHideView = null;
  }
}
