/*
 * Binds WindowFt's Vp view and its left and right images to the target's fields, and unbind sets
 * those fields back to null. No listeners are attached, so unbind only clears fields. Because
 * this.target is cleared first, a second unbind throws IllegalStateException.
 */
package cn.wellalix.frame;

import android.view.View;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import cn.wellalix.R;
import cn.wellalix.utils.vp.Vp;

public final class WindowFt_ViewBinding implements Unbinder {
  private WindowFt target;

  public WindowFt_ViewBinding(WindowFt target, View source) {
    this.target = target;

    target.mVp = Utils.findRequiredViewAsType(source, R.id.vp, "field 'mVp'", Vp.class);
    target.mBackImage = Utils.findRequiredViewAsType(source, R.id.leftImage, "field 'mBackImage'", ImageView.class);
    target.mForwardImage = Utils.findRequiredViewAsType(source, R.id.rightImage, "field 'mForwardImage'", ImageView.class);
  }

  @Override
  public void unbind() {
    WindowFt target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mVp = null;
    target.mBackImage = null;
    target.mForwardImage = null;
  }
}
