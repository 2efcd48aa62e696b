/*
 * Binds the dialog_task layout, exposing a cancel button, a progress bar and a message text view
 * beside the LinearLayout root. inflate creates the tree, optionally adds it to a parent, and
 * hands the root to bind. bind looks up each child by ID and builds the binding only when all
 * three are found.
 */
package com.melmeno.android.http.driver.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.melmeno.android.http.driver.R;

public final class DialogTaskBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button btnCancel;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final TextView tvMsg;

  private DialogTaskBinding(@NonNull LinearLayout rootView, @NonNull Button btnCancel,
      @NonNull ProgressBar progressBar, @NonNull TextView tvMsg) {
    this.rootView = rootView;
    this.btnCancel = btnCancel;
    this.progressBar = progressBar;
    this.tvMsg = tvMsg;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogTaskBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogTaskBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater gets the parent for layout params but never attaches the view; the explicit
    // addView below does that, which keeps the returned root the inflated view. Calling with
    // attachToParent true and a null parent fails at addView.
    View root = inflater.inflate(R.layout.dialog_task, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogTaskBinding bind(@NonNull View rootView) {
    int id;
    // The three lookups run in a fixed order: btnCancel, progressBar, tvMsg. If several views are
    // absent, the exception reports the earliest one, for example btnCancel.
    missingId: {
      id = R.id.btnCancel;
      Button btnCancel = ViewBindings.findChildViewById(rootView, id);
      if (btnCancel == null) {
        break missingId;
      }

      id = R.id.progressBar;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.tvMsg;
      TextView tvMsg = ViewBindings.findChildViewById(rootView, id);
      if (tvMsg == null) {
        break missingId;
      }

      return new DialogTaskBinding((LinearLayout) rootView, btnCancel, progressBar, tvMsg);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
