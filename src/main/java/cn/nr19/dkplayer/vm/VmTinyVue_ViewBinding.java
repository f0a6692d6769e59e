/*
 * Binds VmTinyVue's three buttons to its click method with debouncing listeners, and stores the
 * play button in its btnPlay field as an ImageView. The constructor keeps each view so that unbind
 * can detach its listener. unbind clears btnPlay and the listeners, and throws if it is called a
 * second time.
 */
package cn.nr19.dkplayer.vm;

import android.view.View;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import cn.wellalix.R;

public final class VmTinyVue_ViewBinding implements Unbinder {
  private VmTinyVue target;

  private View btnFullScreenView;

  private View btnPlayView;

  private View btnCloseView;

  public VmTinyVue_ViewBinding(VmTinyVue target, View source) {
    this.target = target;

    View view;
    view = Utils.findRequiredView(source, R.id.btnFullScreen, "method 'click'");
    btnFullScreenView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.click(v);
      }
    });
    // One lookup serves both roles: castView checks that the found view is an ImageView before it
    // is stored, and the same view then gets the listener.
    view = Utils.findRequiredView(source, R.id.btnPlay, "field 'btnPlay' and method 'click'");
    target.btnPlay = Utils.castView(view, R.id.btnPlay, "field 'btnPlay'", ImageView.class);
    btnPlayView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.click(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.btnClose, "method 'click'");
    btnCloseView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.click(v);
      }
    });
  }

  @Override
  public void unbind() {
    // The target is copied before being nulled so that its field can still be cleared.
    VmTinyVue target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.btnPlay = null;

    btnFullScreenView.setOnClickListener(null);
    btnFullScreenView = null;
    btnPlayView.setOnClickListener(null);
    btnPlayView = null;
    btnCloseView.setOnClickListener(null);
    btnCloseView = null;
  }
}
