/*
 * Holds the views of one Bluetooth device entry layout: inflate builds the row and bind finds its
 * MAC and name text views under the root LinearLayout. The two lookups run in a fixed order, and
 * the first one not found aborts binding with an exception naming that ID.
 */
package com.melmeno.android.http.driver.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.melmeno.android.http.driver.R;

/**
 * A view binding for layout/bluetooth_device_item.xml
 */
public final class BluetoothDeviceItemBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView tvDeviceMac;

  @NonNull
  public final TextView tvDeviceName;

  private BluetoothDeviceItemBinding(@NonNull LinearLayout rootView, @NonNull TextView tvDeviceMac,
      @NonNull TextView tvDeviceName) {
    this.rootView = rootView;
    this.tvDeviceMac = tvDeviceMac;
    this.tvDeviceName = tvDeviceName;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static BluetoothDeviceItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static BluetoothDeviceItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent while not attaching lets the inflater apply the parent's layout params to the
    // row; the root is added to parent only when attachToParent is true, which then requires a
    // non-null parent.
    View root = inflater.inflate(R.layout.bluetooth_device_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static BluetoothDeviceItemBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    // id is updated before each search, so after a break it names the missing view; the MAC view
    // is checked first, so if both are missing the exception names tvDeviceMac.
    missingId: {
      id = R.id.tvDeviceMac;
      TextView tvDeviceMac = ViewBindings.findChildViewById(rootView, id);
      if (tvDeviceMac == null) {
        break missingId;
      }

      id = R.id.tvDeviceName;
      TextView tvDeviceName = ViewBindings.findChildViewById(rootView, id);
      if (tvDeviceName == null) {
        break missingId;
      }

      return new BluetoothDeviceItemBinding((LinearLayout) rootView, tvDeviceMac, tvDeviceName);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
