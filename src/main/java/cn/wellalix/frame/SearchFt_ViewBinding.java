/*
 * Binds SearchFt's search bar and panels. The icon, clear and send views are stored in target
 * fields and also wired to target.onClick, while the edit box, tips list, history view and
 * copy-tips view are only looked up. The three clickable views are also kept privately so unbind
 * can remove their listeners after nulling all seven target fields. A second unbind throws
 * IllegalStateException.
 */
package cn.wellalix.frame;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import cn.wellalix.R;
import cn.wellalix.frame.search.SearchDataVue;
import cn.nr19.u.view.list.i.YListView;

public final class SearchFt_ViewBinding implements Unbinder {
  private SearchFt target;

  private View inputIconView;

  private View inputClearView;

  private View inputSendView;

  /**
   * Only this constructor exists, so callers must pass the root view that holds every listed id.
   */
  public SearchFt_ViewBinding(SearchFt target, View source) {
    this.target = target;

    View view;
    // One lookup serves both the typed field and the click listener; castView throws if the found
    // view is not an ImageView.
    view = Utils.findRequiredView(source, R.id.input_icon, "field 'mInputIcon' and method 'onClick'");
    target.mInputIcon = Utils.castView(view, R.id.input_icon, "field 'mInputIcon'", ImageView.class);
    inputIconView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    target.mInputEdit = Utils.findRequiredViewAsType(source, R.id.input_edit, "field 'mInputEdit'", EditText.class);
    view = Utils.findRequiredView(source, R.id.input_clear, "field 'mInputClear' and method 'onClick'");
    target.mInputClear = Utils.castView(view, R.id.input_clear, "field 'mInputClear'", ImageView.class);
    inputClearView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.input_send, "field 'mSend' and method 'onClick'");
    target.mSend = Utils.castView(view, R.id.input_send, "field 'mSend'", TextView.class);
    inputSendView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    target.mTips = Utils.findRequiredViewAsType(source, R.id.input_tips, "field 'mTips'", YListView.class);
    target.mHistory = Utils.findRequiredViewAsType(source, R.id.search_history, "field 'mHistory'", SearchDataVue.class);
    // mCopyTips is kept as a plain View, so no type check applies to it.
    target.mCopyTips = Utils.findRequiredView(source, R.id.search_copytips, "field 'mCopyTips'");
  }

  @Override
  public void unbind() {
    SearchFt target = this.target;
    // Copying target into a local first lets the fields still be nulled after this.target has been
    // reset.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mInputIcon = null;
    target.mInputEdit = null;
    target.mInputClear = null;
    target.mSend = null;
    target.mTips = null;
    target.mHistory = null;
    target.mCopyTips = null;

    inputIconView.setOnClickListener(null);
    inputIconView = null;
    inputClearView.setOnClickListener(null);
    inputClearView = null;
    inputSendView.setOnClickListener(null);
    inputSendView = null;
  }
}
