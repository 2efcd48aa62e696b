/*
 * Binds the app update dialog layout, which holds action buttons, three LinearLayout sections, a
 * progress bar and version, error and progress text views. inflate builds the tree from the layout
 * resource and passes its root to bind, which finds all ten children by ID in a fixed order and
 * builds one holder whose fields are final. Any absent child makes bind throw instead of returning
 * a partial object, so every field of a returned holder is non-null.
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

/**
 * A view binding for layout/dialog_app_update.xml
 */
public final class DialogAppUpdateBinding implements ViewBinding {
  /**
   * Root of the dialog tree, returned by getRoot; it must be a LinearLayout for bind's cast to
   * succeed.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button btnCancel;

  @NonNull
  public final Button btnUpdate;

  @NonNull
  public final LinearLayout llError;

  @NonNull
  public final LinearLayout llInfo;

  @NonNull
  public final LinearLayout llProgress;

  @NonNull
  public final ProgressBar progressBar3;

  @NonNull
  public final TextView tvAppVerInstalled;

  @NonNull
  public final TextView tvAppVerNew;

  @NonNull
  public final TextView tvErrorMessage;

  @NonNull
  public final TextView tvProgressMessage;

  /**
   * Private, so the only way to get a holder is through bind, which has already checked every
   * argument for null.
   */
  private DialogAppUpdateBinding(@NonNull LinearLayout rootView, @NonNull Button btnCancel,
      @NonNull Button btnUpdate, @NonNull LinearLayout llError, @NonNull LinearLayout llInfo,
      @NonNull LinearLayout llProgress, @NonNull ProgressBar progressBar3,
      @NonNull TextView tvAppVerInstalled, @NonNull TextView tvAppVerNew,
      @NonNull TextView tvErrorMessage, @NonNull TextView tvProgressMessage) {
    this.rootView = rootView;
    this.btnCancel = btnCancel;
    this.btnUpdate = btnUpdate;
    this.llError = llError;
    this.llInfo = llInfo;
    this.llProgress = llProgress;
    this.progressBar3 = progressBar3;
    this.tvAppVerInstalled = tvAppVerInstalled;
    this.tvAppVerNew = tvAppVerNew;
    this.tvErrorMessage = tvErrorMessage;
    this.tvProgressMessage = tvProgressMessage;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogAppUpdateBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates without a parent, so the root is not attached and no parent layout params apply.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogAppUpdateBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater always gets false for attaching; attaching is done below with addView so the
    // inflated root, not the parent, is bound.
    View root = inflater.inflate(R.layout.dialog_app_update, parent, false);
    // parent must be non-null when attachToParent is true; otherwise addView throws a
    // NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogAppUpdateBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    // Every step writes id before looking up the view, so when a lookup returns null the break
    // leaves id set to that view; the first missing one in this order, starting with btnCancel, is
    // the one reported.
    missingId: {
      id = R.id.btnCancel;
      Button btnCancel = ViewBindings.findChildViewById(rootView, id);
      if (btnCancel == null) {
        break missingId;
      }

      id = R.id.btnUpdate;
      Button btnUpdate = ViewBindings.findChildViewById(rootView, id);
      if (btnUpdate == null) {
        break missingId;
      }

      id = R.id.llError;
      LinearLayout llError = ViewBindings.findChildViewById(rootView, id);
      if (llError == null) {
        break missingId;
      }

      id = R.id.llInfo;
      LinearLayout llInfo = ViewBindings.findChildViewById(rootView, id);
      if (llInfo == null) {
        break missingId;
      }

      id = R.id.llProgress;
      LinearLayout llProgress = ViewBindings.findChildViewById(rootView, id);
      if (llProgress == null) {
        break missingId;
      }

      id = R.id.progressBar3;
      ProgressBar progressBar3 = ViewBindings.findChildViewById(rootView, id);
      if (progressBar3 == null) {
        break missingId;
      }

      id = R.id.tvAppVerInstalled;
      TextView tvAppVerInstalled = ViewBindings.findChildViewById(rootView, id);
      if (tvAppVerInstalled == null) {
        break missingId;
      }

      id = R.id.tvAppVerNew;
      TextView tvAppVerNew = ViewBindings.findChildViewById(rootView, id);
      if (tvAppVerNew == null) {
        break missingId;
      }

      id = R.id.tvErrorMessage;
      TextView tvErrorMessage = ViewBindings.findChildViewById(rootView, id);
      if (tvErrorMessage == null) {
        break missingId;
      }

      id = R.id.tvProgressMessage;
      TextView tvProgressMessage = ViewBindings.findChildViewById(rootView, id);
      if (tvProgressMessage == null) {
        break missingId;
      }

      return new DialogAppUpdateBinding((LinearLayout) rootView, btnCancel, btnUpdate, llError,
          llInfo, llProgress, progressBar3, tvAppVerInstalled, tvAppVerNew, tvErrorMessage,
          tvProgressMessage);
    }
    // getResourceName turns the numeric ID into its package:type/entry name so the error message
    // shows a readable ID.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
