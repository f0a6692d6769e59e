/*
 * Fills VmDefaultVue's view fields from the inflated layout and routes six buttons to its click
 * method. findRequiredView and findRequiredViewAsType throw when an id is absent or of the wrong
 * type, so a broken layout fails while binding rather than later. The click views are kept in one
 * array so that unbind can walk it. unbind nulls the fields, removes the listeners and may run
 * only once.
 */
package cn.nr19.dkplayer.vm;

import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import cn.wellalix.R;

public final class VmDefaultVue_ViewBinding implements Unbinder {
  private VmDefaultVue target;

  /** The six views that call click, in the order of @OnClick. */
  private View[] clickViews;

  public VmDefaultVue_ViewBinding(VmDefaultVue target, View source) {
    this.target = target;

    target.frameHeadDefaultDisplay = Utils.findRequiredView(source, R.id.frameHeadDefaultDisplay, "field 'frameHeadDefaultDisplay'");
    target.frameHeadFullDisplay = Utils.findRequiredView(source, R.id.frameHeadFullDisplay, "field 'frameHeadFullDisplay'");
    target.ttCurTime = Utils.findRequiredViewAsType(source, R.id.ttCurTime, "field 'ttCurTime'", TextView.class);
    target.ttTotalTime = Utils.findRequiredViewAsType(source, R.id.ttTotalTime, "field 'ttTotalTime'", TextView.class);
    target.seekProgress = Utils.findRequiredViewAsType(source, R.id.seekBar, "field 'seekProgress'", SeekBar.class);
    target.btnPlay = Utils.findRequiredViewAsType(source, R.id.btnPlay, "field 'btnPlay' and method 'click'", ImageView.class);

    // The order here matches clickViews. btnPlay is both a field and a click target, so its view
    // is looked up a second time here to receive the listener.
    int[] ids = {R.id.btnBack, R.id.btnSpeed, R.id.btnNext, R.id.btnPlay, R.id.btnFull, R.id.btnTiny};
    clickViews = new View[ids.length];
    for (int i = 0; i < ids.length; i++) {
      View view = Utils.findRequiredView(source, ids[i], "method 'click'");
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View v) {
          target.click(v);
        }
      });
      clickViews[i] = view;
    }
  }

  @Override
  public void unbind() {
    // The local copy lets the fields still be cleared after this.target is nulled, which is what
    // makes a second unbind throw.
    VmDefaultVue target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.frameHeadDefaultDisplay = null;
    target.frameHeadFullDisplay = null;
    target.ttCurTime = null;
    target.ttTotalTime = null;
    target.seekProgress = null;
    target.btnPlay = null;

    for (View view : clickViews) view.setOnClickListener(null);
    clickViews = null;
  }
}
