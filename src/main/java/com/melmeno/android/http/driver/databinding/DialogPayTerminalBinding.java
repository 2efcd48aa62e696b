/*
 * Gives typed access to the views of the dialog_pay_terminal layout. inflate builds the view tree
 * and passes its root to bind. bind finds the close button, the test button and a text view by ID,
 * and keeps them with the LinearLayout root in final fields. Callers either inflate a new tree or
 * bind an existing one, then use getRoot() as the dialog content.
 */
package com.melmeno.android.http.driver.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.melmeno.android.http.driver.R;

public final class DialogPayTerminalBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button btnClose;

  @NonNull
  public final Button btnTest;

  @NonNull
  public final TextView textView2;

  private DialogPayTerminalBinding(@NonNull LinearLayout rootView, @NonNull Button btnClose,
      @NonNull Button btnTest, @NonNull TextView textView2) {
    this.rootView = rootView;
    this.btnClose = btnClose;
    this.btnTest = btnTest;
    this.textView2 = textView2;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogPayTerminalBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogPayTerminalBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false so inflate returns the new root and not the parent. The parent only
    // supplies layout params, and the attaching is done by hand below, so a true attachToParent
    // needs a non-null parent.
    View root = inflater.inflate(R.layout.dialog_pay_terminal, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogPayTerminalBinding bind(@NonNull View rootView) {
    int id;
    // The first lookup that fails breaks out with id still naming that view; for example, a
    // missing btnTest leaves id = R.id.btnTest for the message.
    missingId: {
      id = R.id.btnClose;
      Button btnClose = ViewBindings.findChildViewById(rootView, id);
      if (btnClose == null) {
        break missingId;
      }

      id = R.id.btnTest;
      Button btnTest = ViewBindings.findChildViewById(rootView, id);
      if (btnTest == null) {
        break missingId;
      }

      id = R.id.textView2;
      TextView textView2 = ViewBindings.findChildViewById(rootView, id);
      if (textView2 == null) {
        break missingId;
      }

      return new DialogPayTerminalBinding((LinearLayout) rootView, btnClose, btnTest, textView2);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
