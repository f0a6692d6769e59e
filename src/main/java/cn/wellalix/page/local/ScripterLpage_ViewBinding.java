/*
 * Binds a ScripterLpage to its layout. Five required EditText views go into the page's fields, and
 * the back and save buttons get debouncing listeners that call the page's onClick. unbind clears
 * the five fields and the two listeners and may run only once. The single-argument constructor
 * binds against the page itself.
 */
package cn.wellalix.page.local;

import android.view.View;
import android.widget.EditText;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import cn.wellalix.R;

public final class ScripterLpage_ViewBinding implements Unbinder {
  private ScripterLpage target;

  private View buttonBack;

  private View buttonSave;

  /**
   * Uses the page as its own root view, so every scripter id must exist inside the page's tree.
   */
  public ScripterLpage_ViewBinding(ScripterLpage target) {
    this(target, target);
  }

  public ScripterLpage_ViewBinding(ScripterLpage target, View source) {
    this.target = target;

    View view;
    // If any of the five ids is missing or is not an EditText, binding fails before either button
    // gets a listener.
    target.mTitle = Utils.findRequiredViewAsType(source, R.id.scripter_title, "field 'mTitle'", EditText.class);
    target.mMatch = Utils.findRequiredViewAsType(source, R.id.scripter_match, "field 'mMatch'", EditText.class);
    target.mRequire = Utils.findRequiredViewAsType(source, R.id.scripter_require, "field 'mRequire'", EditText.class);
    target.mResource = Utils.findRequiredViewAsType(source, R.id.scripter_resource, "field 'mResource'", EditText.class);
    target.mCode = Utils.findRequiredViewAsType(source, R.id.scripter_code, "field 'mCode'", EditText.class);
    view = Utils.findRequiredView(source, R.id.buttonBack, "method 'onClick'");
    buttonBack = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.buttonSave, "method 'onClick'");
    buttonSave = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
  }

  @Override
  public void unbind() {
    ScripterLpage target = this.target;
    // After the first unbind, target is null, so calling it again throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mTitle = null;
    target.mMatch = null;
    target.mRequire = null;
    target.mResource = null;
    target.mCode = null;

    buttonBack.setOnClickListener(null);
    buttonBack = null;
    buttonSave.setOnClickListener(null);
    buttonSave = null;
  }
}
