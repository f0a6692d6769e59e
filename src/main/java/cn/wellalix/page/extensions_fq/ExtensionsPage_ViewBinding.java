/*
 * Connects an ExtensionsPage to its layout. The constructor sets the list and search-field views
 * on the page and routes clicks on three buttons through debouncing listeners to the page's
 * onClick. unbind nulls the two page fields and detaches the listeners, using the button
 * references stored here. It may be called only once.
 */
package cn.wellalix.page.extensions_fq;

import android.view.View;
import android.widget.EditText;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import cn.nr19.u.view.list.i.IListView;

import com.wwwie.wow.R;

public final class ExtensionsPage_ViewBinding implements Unbinder {
  private ExtensionsPage target;

  private View btnBack;

  private View btnMore;

  private View btnClearRetrieval;

  public ExtensionsPage_ViewBinding(ExtensionsPage target, View source) {
    this.target = target;

    View view;
    // Each view is required, so a layout without this id, or with a view that is not an IListView,
    // fails as soon as the page binds.
    target.listData = Utils.findRequiredViewAsType(source, R.id.listData, "field 'listData'", IListView.class);
    target.editRetrieval = Utils.findRequiredViewAsType(source, R.id.editRetrieval, "field 'editRetrieval'", EditText.class);
    // btnBack and btnClearRetrieval come from cn.wellalix.R; the other ids come from
    // com.wwwie.wow.R.
    view = Utils.findRequiredView(source, cn.wellalix.R.id.btnBack, "method 'onClick'");
    btnBack = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.btnMore, "method 'onClick'");
    btnMore = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    view = Utils.findRequiredView(source, cn.wellalix.R.id.btnClearRetrieval, "method 'onClick'");
    btnClearRetrieval = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
  }

  @Override
  public void unbind() {
    ExtensionsPage target = this.target;
    // Once the target is cleared, any further unbind call throws instead of silently doing
    // nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.listData = null;
    target.editRetrieval = null;

    // Clearing each listener drops the anonymous class's reference to the page held through
    // target.
    btnBack.setOnClickListener(null);
    btnBack = null;
    btnMore.setOnClickListener(null);
    btnMore = null;
    btnClearRetrieval.setOnClickListener(null);
    btnClearRetrieval = null;
  }
}
