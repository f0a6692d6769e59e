/*
 * Wires six buttons in an ElemDebugView to its single onClick, so onClick tells them apart by the
 * view it receives. The constructor finds each required view under source, keeps a reference to it
 * and sets a debouncing listener on it. unbind undoes all of this and may run only once. The
 * target stays referenced until unbind runs.
 */
package cn.wellalix.widget.elemDebug;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import cn.wellalix.R;

public final class ElemDebugView_ViewBinding implements Unbinder {
  private ElemDebugView target;

  private View buttonFullScreenView;

  private View buttonSeleteView;

  private View buttonPatentView;

  private View buttonExitView;

  private View buttonAdView;

  private View buttonTypeView;

  public ElemDebugView_ViewBinding(ElemDebugView target, View source) {
    this.target = target;

    View view;
    // findRequiredView fails when the id is absent from the layout, and the description string
    // names this binding in that failure.
    view = Utils.findRequiredView(source, R.id.buttonFullScreen, "method 'onClick'");
    buttonFullScreenView = view;
    // DebouncingOnClickListener drops further clicks until a posted reset runs, so a fast double
    // tap reaches onClick once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.buttonSelete, "method 'onClick'");
    buttonSeleteView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.buttonPatent, "method 'onClick'");
    buttonPatentView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.buttonExit, "method 'onClick'");
    buttonExitView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.buttonAd, "method 'onClick'");
    buttonAdView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.buttonType, "method 'onClick'");
    buttonTypeView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
  }

  @Override
  public void unbind() {
    // A second unbind throws rather than passing silently, because target is already null by then.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    target = null;

    // Each listener is cleared before its reference is dropped, so a button that outlives the
    // binding no longer calls into the released target.
    buttonFullScreenView.setOnClickListener(null);
    buttonFullScreenView = null;
    buttonSeleteView.setOnClickListener(null);
    buttonSeleteView = null;
    buttonPatentView.setOnClickListener(null);
    buttonPatentView = null;
    buttonExitView.setOnClickListener(null);
    buttonExitView = null;
    buttonAdView.setOnClickListener(null);
    buttonAdView = null;
    buttonTypeView.setOnClickListener(null);
    buttonTypeView = null;
  }
}
