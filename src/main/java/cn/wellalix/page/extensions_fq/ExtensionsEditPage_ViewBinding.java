/*
 * Connects an ExtensionsEditPage to its inflated layout. The constructor fills four page fields
 * with required views and gives three buttons a debouncing click listener that forwards to the
 * page's onClick. unbind undoes this and may run once. The buttons are kept in this binding's own
 * fields because the page holds no reference to them, and unbind needs them to detach the
 * listeners.
 */
package cn.wellalix.page.extensions_fq;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import cn.wellalix.R;
import cn.wellalix.extensions.filelist.ExtensionsFileListView;

public final class ExtensionsEditPage_ViewBinding implements Unbinder {
  private ExtensionsEditPage target;

  private View btnMenu;

  private View btnMore;

  private View btnSave;

  public ExtensionsEditPage_ViewBinding(ExtensionsEditPage target, View source) {
    this.target = target;

    View view;
    // findRequiredViewAsType fails at bind time if the id is missing or the view is not a
    // DrawerLayout. The quoted text names the field in that error.
    target.mDrawerLayout = Utils.findRequiredViewAsType(source, R.id.drawerExtensionsEditing, "field 'mDrawerLayout'", DrawerLayout.class);
    // frameContent and btnMore resolve from com.wwwie.wow.R, not cn.wellalix.R; a missing id makes
    // findRequiredView throw here.
    target.frameContent = Utils.findRequiredViewAsType(source, com.wwwie.wow.R.id.frameContent, "field 'frameContent'", FrameLayout.class);
    target.listFileList = Utils.findRequiredViewAsType(source, R.id.listFileList, "field 'listFileList'", ExtensionsFileListView.class);
    target.ttTitle = Utils.findRequiredViewAsType(source, R.id.ttTitle, "field 'ttTitle'", TextView.class);
    view = Utils.findRequiredView(source, R.id.btnMenu, "method 'onClick'");
    btnMenu = view;
    // A debouncing listener drops a repeat click that lands before the previous one has been
    // handled, so a double tap reaches onClick once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    view = Utils.findRequiredView(source, com.wwwie.wow.R.id.btnMore, "method 'onClick'");
    btnMore = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.btnSave, "method 'onClick'");
    btnSave = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
  }

  @Override
  public void unbind() {
    ExtensionsEditPage target = this.target;
    // this.target is nulled right after this check, so a second unbind always throws here.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mDrawerLayout = null;
    target.frameContent = null;
    target.listFileList = null;
    target.ttTitle = null;

    // All three buttons were found as required views, so none can be null at this point.
    btnMenu.setOnClickListener(null);
    btnMenu = null;
    btnMore.setOnClickListener(null);
    btnMore = null;
    btnSave.setOnClickListener(null);
    btnSave = null;
  }
}
