/*
 * Binds the dialog_set_ip layout, whose root must be a LinearLayout, to three AppCompatEditText
 * fields and one SwitchCompat. inflate loads the layout and passes its root to bind. bind looks
 * the four views up in order and throws a NullPointerException naming the first missing id, so a
 * binding exists only when all four are present.
 */
package com.zallaro.printservice.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.SwitchCompat;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zallaro.printservice.R;

public final class DialogSetIpBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final AppCompatEditText etGateway;

  @NonNull
  public final AppCompatEditText etIp;

  @NonNull
  public final AppCompatEditText etSubnet;

  @NonNull
  public final SwitchCompat swDhcp;

  /**
   * Only stores references; bind has already checked that each one is non-null.
   */
  private DialogSetIpBinding(@NonNull LinearLayout rootView, @NonNull AppCompatEditText etGateway,
      @NonNull AppCompatEditText etIp, @NonNull AppCompatEditText etSubnet,
      @NonNull SwitchCompat swDhcp) {
    this.rootView = rootView;
    this.etGateway = etGateway;
    this.etIp = etIp;
    this.etSubnet = etSubnet;
    this.swDhcp = swDhcp;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogSetIpBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogSetIpBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated without attaching so that root is the layout root bind expects. parent, if given,
    // only supplies LayoutParams.
    View root = inflater.inflate(R.layout.dialog_set_ip, parent, false);
    // parent must be non-null when attachToParent is true.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogSetIpBinding bind(@NonNull View rootView) {
    // Each lookup records its id so a missing view can be reported by name.
    int id;
    missingId: {
      id = R.id.et_gateway;
      AppCompatEditText etGateway = ViewBindings.findChildViewById(rootView, id);
      if (etGateway == null) {
        break missingId;
      }

      id = R.id.et_ip;
      AppCompatEditText etIp = ViewBindings.findChildViewById(rootView, id);
      if (etIp == null) {
        break missingId;
      }

      id = R.id.et_subnet;
      AppCompatEditText etSubnet = ViewBindings.findChildViewById(rootView, id);
      if (etSubnet == null) {
        break missingId;
      }

      id = R.id.sw_dhcp;
      SwitchCompat swDhcp = ViewBindings.findChildViewById(rootView, id);
      if (swDhcp == null) {
        break missingId;
      }

      // Reached only when all four lookups succeed. The cast throws ClassCastException if the root
      // is not a LinearLayout.
      return new DialogSetIpBinding((LinearLayout) rootView, etGateway, etIp, etSubnet, swDhcp);
    }
    // id still holds the lookup that failed, so the message names exactly that view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
