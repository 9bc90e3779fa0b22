/*
 * Binds the activity_main layout to typed fields. inflate loads the layout and hands its root to
 * bind. bind looks up each required child by resource id and passes every found view to the
 * private constructor, so a binding object exists only when all of them are present. Callers
 * either call inflate with a LayoutInflater or call bind on a root inflated elsewhere, and that
 * root must be a ScrollView. The fields are public and final, so other code reads views straight
 * from the binding. If any lookup fails, bind throws a NullPointerException naming the first
 * missing id and returns no partial binding.
 */
package com.zallaro.printservice.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zallaro.printservice.R;

/**
 * Holds one reference per required view of activity_main. Instances come only from bind, directly
 * or through inflate, because the constructor is private and every argument is required.
 */
public final class ActivityMainBinding implements ViewBinding {
  /**
   * The inflated root, returned by getRoot. bind passes the same cast root for both this and
   * rootScroll, so the two fields always hold one ScrollView.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final LinearLayout actionsCard;

  @NonNull
  public final AppCompatButton btnCopyDeviceId;

  @NonNull
  public final AppCompatButton btnZallaroSetupHome;

  @NonNull
  public final ImageButton btnInfo;

  @NonNull
  public final AppCompatButton btnNavDevice;

  @NonNull
  public final AppCompatButton btnNavHistory;

  @NonNull
  public final AppCompatButton btnNavPdf;

  @NonNull
  public final AppCompatButton btnNavPrinter;

  @NonNull
  public final AppCompatButton btnNavTicket;

  @NonNull
  public final AppCompatButton btnPartnerHub;

  @NonNull
  public final AppCompatButton btnPersonalTicketClear;

  @NonNull
  public final AppCompatButton btnPersonalTicketPreviewFullscreen;

  @NonNull
  public final AppCompatButton btnPersonalTicketPrint;

  @NonNull
  public final AppCompatButton btnPersonalTicketResetSizes;

  @NonNull
  public final AppCompatButton btnPrintPdf;

  @NonNull
  public final AppCompatButton btnPrinterSetup;

  @NonNull
  public final AppCompatButton btnSavePrinterNameHome;

  @NonNull
  public final AppCompatButton btnScanWifi;

  @NonNull
  public final AppCompatButton btnVerify;

  @NonNull
  public final LinearLayout deviceCard;

  /**
   * Declared as plain View, so callers get only the base View API from it, and bind accepts
   * whatever view type carries this id without a class check.
   */
  @NonNull
  public final View deviceLinkIcon;

  @NonNull
  public final EditText etPersonalTicketMessage;

  @NonNull
  public final EditText etPersonalTicketSignatureBrand;

  @NonNull
  public final EditText etPersonalTicketSignatureExtra;

  @NonNull
  public final EditText etPrinterNameHome;

  @NonNull
  public final LinearLayout historyCard;

  @NonNull
  public final ImageView ivPersonalTicketPreview;

  @NonNull
  public final LinearLayout llHistoryContainer;

  @NonNull
  public final ImageView logoZallaroHome;

  @NonNull
  public final LinearLayout mainContentContainer;

  @NonNull
  public final LinearLayout personalTicketCard;

  @NonNull
  public final LinearLayout pillStatus;

  @NonNull
  public final LinearLayout printerCard;

  @NonNull
  public final LinearLayout quickNav;

  /**
   * Not looked up by id: bind fills it from the root it was given, so it is the same object that
   * getRoot returns.
   */
  @NonNull
  public final ScrollView rootScroll;

  @NonNull
  public final SeekBar seekPersonalTicketMessageSize;

  @NonNull
  public final SeekBar seekPersonalTicketSignatureSize;

  @NonNull
  public final TextView statusConnection;

  /**
   * Like deviceLinkIcon, typed as plain View, so any view class with this id satisfies bind.
   */
  @NonNull
  public final View statusConnectionIcon;

  @NonNull
  public final TextView statusPrinter;

  @NonNull
  public final TextView tvDeviceId;

  @NonNull
  public final TextView tvDeviceStatus;

  @NonNull
  public final TextView tvNoHistory;

  @NonNull
  public final TextView tvPersonalTicketCounter;

  @NonNull
  public final TextView tvPersonalTicketMessageSize;

  @NonNull
  public final TextView tvPersonalTicketPreviewHint;

  @NonNull
  public final TextView tvPersonalTicketSignature;

  @NonNull
  public final TextView tvPersonalTicketSignatureSize;

  @NonNull
  public final TextView tvPrinterDetails;

  /**
   * Only stores references; all checks happen in bind before this runs, so every argument is
   * non-null here. The parameter order must match the single call in bind exactly, because many
   * parameters share a type and a swapped pair would still compile while wiring the wrong view to
   * a field.
   */
  private ActivityMainBinding(@NonNull ScrollView rootView, @NonNull LinearLayout actionsCard,
      @NonNull AppCompatButton btnCopyDeviceId, @NonNull AppCompatButton btnZallaroSetupHome,
      @NonNull ImageButton btnInfo, @NonNull AppCompatButton btnNavDevice,
      @NonNull AppCompatButton btnNavHistory, @NonNull AppCompatButton btnNavPdf,
      @NonNull AppCompatButton btnNavPrinter, @NonNull AppCompatButton btnNavTicket,
      @NonNull AppCompatButton btnPartnerHub, @NonNull AppCompatButton btnPersonalTicketClear,
      @NonNull AppCompatButton btnPersonalTicketPreviewFullscreen,
      @NonNull AppCompatButton btnPersonalTicketPrint,
      @NonNull AppCompatButton btnPersonalTicketResetSizes, @NonNull AppCompatButton btnPrintPdf,
      @NonNull AppCompatButton btnPrinterSetup, @NonNull AppCompatButton btnSavePrinterNameHome,
      @NonNull AppCompatButton btnScanWifi, @NonNull AppCompatButton btnVerify,
      @NonNull LinearLayout deviceCard, @NonNull View deviceLinkIcon,
      @NonNull EditText etPersonalTicketMessage, @NonNull EditText etPersonalTicketSignatureBrand,
      @NonNull EditText etPersonalTicketSignatureExtra, @NonNull EditText etPrinterNameHome,
      @NonNull LinearLayout historyCard, @NonNull ImageView ivPersonalTicketPreview,
      @NonNull LinearLayout llHistoryContainer, @NonNull ImageView logoZallaroHome,
      @NonNull LinearLayout mainContentContainer, @NonNull LinearLayout personalTicketCard,
      @NonNull LinearLayout pillStatus, @NonNull LinearLayout printerCard,
      @NonNull LinearLayout quickNav, @NonNull ScrollView rootScroll,
      @NonNull SeekBar seekPersonalTicketMessageSize,
      @NonNull SeekBar seekPersonalTicketSignatureSize, @NonNull TextView statusConnection,
      @NonNull View statusConnectionIcon, @NonNull TextView statusPrinter,
      @NonNull TextView tvDeviceId, @NonNull TextView tvDeviceStatus,
      @NonNull TextView tvNoHistory, @NonNull TextView tvPersonalTicketCounter,
      @NonNull TextView tvPersonalTicketMessageSize,
      @NonNull TextView tvPersonalTicketPreviewHint, @NonNull TextView tvPersonalTicketSignature,
      @NonNull TextView tvPersonalTicketSignatureSize, @NonNull TextView tvPrinterDetails) {
    this.rootView = rootView;
    this.actionsCard = actionsCard;
    this.btnCopyDeviceId = btnCopyDeviceId;
    this.btnZallaroSetupHome = btnZallaroSetupHome;
    this.btnInfo = btnInfo;
    this.btnNavDevice = btnNavDevice;
    this.btnNavHistory = btnNavHistory;
    this.btnNavPdf = btnNavPdf;
    this.btnNavPrinter = btnNavPrinter;
    this.btnNavTicket = btnNavTicket;
    this.btnPartnerHub = btnPartnerHub;
    this.btnPersonalTicketClear = btnPersonalTicketClear;
    this.btnPersonalTicketPreviewFullscreen = btnPersonalTicketPreviewFullscreen;
    this.btnPersonalTicketPrint = btnPersonalTicketPrint;
    this.btnPersonalTicketResetSizes = btnPersonalTicketResetSizes;
    this.btnPrintPdf = btnPrintPdf;
    this.btnPrinterSetup = btnPrinterSetup;
    this.btnSavePrinterNameHome = btnSavePrinterNameHome;
    this.btnScanWifi = btnScanWifi;
    this.btnVerify = btnVerify;
    this.deviceCard = deviceCard;
    this.deviceLinkIcon = deviceLinkIcon;
    this.etPersonalTicketMessage = etPersonalTicketMessage;
    this.etPersonalTicketSignatureBrand = etPersonalTicketSignatureBrand;
    this.etPersonalTicketSignatureExtra = etPersonalTicketSignatureExtra;
    this.etPrinterNameHome = etPrinterNameHome;
    this.historyCard = historyCard;
    this.ivPersonalTicketPreview = ivPersonalTicketPreview;
    this.llHistoryContainer = llHistoryContainer;
    this.logoZallaroHome = logoZallaroHome;
    this.mainContentContainer = mainContentContainer;
    this.personalTicketCard = personalTicketCard;
    this.pillStatus = pillStatus;
    this.printerCard = printerCard;
    this.quickNav = quickNav;
    this.rootScroll = rootScroll;
    this.seekPersonalTicketMessageSize = seekPersonalTicketMessageSize;
    this.seekPersonalTicketSignatureSize = seekPersonalTicketSignatureSize;
    this.statusConnection = statusConnection;
    this.statusConnectionIcon = statusConnectionIcon;
    this.statusPrinter = statusPrinter;
    this.tvDeviceId = tvDeviceId;
    this.tvDeviceStatus = tvDeviceStatus;
    this.tvNoHistory = tvNoHistory;
    this.tvPersonalTicketCounter = tvPersonalTicketCounter;
    this.tvPersonalTicketMessageSize = tvPersonalTicketMessageSize;
    this.tvPersonalTicketPreviewHint = tvPersonalTicketPreviewHint;
    this.tvPersonalTicketSignature = tvPersonalTicketSignature;
    this.tvPersonalTicketSignatureSize = tvPersonalTicketSignatureSize;
    this.tvPrinterDetails = tvPrinterDetails;
  }

  /**
   * Meets the ViewBinding contract with the narrower ScrollView return type, so callers can use
   * scroll methods on the result without a cast.
   */
  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  /**
   * Forwards to the three-argument inflate with parent null and attachToParent false, so the root
   * gets no LayoutParams from a parent and is not added to any view group.
   */
  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Inflates activity_main, adds it to parent if asked, then binds it. A missing view still
   * surfaces as the exception from bind, which runs after the root may already have been added to
   * parent.
   */
  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passes parent with false so the inflater can build the root's LayoutParams from parent
    // without attaching it. With true, inflate would return parent instead of the layout root, and
    // bind would search and cast the wrong view.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    // When attachToParent is true, parent must be non-null because addView is called on it. When
    // it is false, parent may be null and is only used for LayoutParams.
    if (attachToParent) {
      parent.addView(root);
    }
    // bind receives the layout root rather than parent, so the ScrollView casts and the id lookups
    // apply to activity_main itself.
    return bind(root);
  }

  /**
   * Works on any root that holds this layout, whether it came from inflate or from elsewhere.
   * Views are looked up in field order. A typed lookup whose view has another class fails with
   * ClassCastException at the assignment, not with the missing-view exception. Example: if
   * btn_nav_pdf and several later ids are all absent, only btn_nav_pdf is reported, because the
   * first null ends the search.
   */
  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // Each lookup records its id so a missing view can be reported by name.
    int id;
    // Labeled block: each break skips the constructor call and lands after the block, with id
    // still holding the id that failed. Completing the block always returns, so the code after it
    // runs only when a view is missing.
    missingId: {
      id = R.id.actions_card;
      // findChildViewById yields null when no view under rootView has this id. The same null check
      // follows every lookup below.
      LinearLayout actionsCard = ViewBindings.findChildViewById(rootView, id);
      if (actionsCard == null) {
        // Later ids are never looked up after this break, so a layout missing several views
        // reports them one per run.
        break missingId;
      }

      id = R.id.btn_copy_device_id;
      AppCompatButton btnCopyDeviceId = ViewBindings.findChildViewById(rootView, id);
      if (btnCopyDeviceId == null) {
        break missingId;
      }

      id = R.id.btn_zallaro_setup_home;
      AppCompatButton btnZallaroSetupHome = ViewBindings.findChildViewById(rootView, id);
      if (btnZallaroSetupHome == null) {
        break missingId;
      }

      id = R.id.btn_info;
      ImageButton btnInfo = ViewBindings.findChildViewById(rootView, id);
      if (btnInfo == null) {
        break missingId;
      }

      id = R.id.btn_nav_device;
      AppCompatButton btnNavDevice = ViewBindings.findChildViewById(rootView, id);
      if (btnNavDevice == null) {
        break missingId;
      }

      id = R.id.btn_nav_history;
      AppCompatButton btnNavHistory = ViewBindings.findChildViewById(rootView, id);
      if (btnNavHistory == null) {
        break missingId;
      }

      id = R.id.btn_nav_pdf;
      AppCompatButton btnNavPdf = ViewBindings.findChildViewById(rootView, id);
      if (btnNavPdf == null) {
        break missingId;
      }

      id = R.id.btn_nav_printer;
      AppCompatButton btnNavPrinter = ViewBindings.findChildViewById(rootView, id);
      if (btnNavPrinter == null) {
        break missingId;
      }

      id = R.id.btn_nav_ticket;
      AppCompatButton btnNavTicket = ViewBindings.findChildViewById(rootView, id);
      if (btnNavTicket == null) {
        break missingId;
      }

      id = R.id.btn_partner_hub;
      AppCompatButton btnPartnerHub = ViewBindings.findChildViewById(rootView, id);
      if (btnPartnerHub == null) {
        break missingId;
      }

      id = R.id.btn_personal_ticket_clear;
      AppCompatButton btnPersonalTicketClear = ViewBindings.findChildViewById(rootView, id);
      if (btnPersonalTicketClear == null) {
        break missingId;
      }

      id = R.id.btn_personal_ticket_preview_fullscreen;
      AppCompatButton btnPersonalTicketPreviewFullscreen = ViewBindings.findChildViewById(rootView, id);
      if (btnPersonalTicketPreviewFullscreen == null) {
        break missingId;
      }

      id = R.id.btn_personal_ticket_print;
      AppCompatButton btnPersonalTicketPrint = ViewBindings.findChildViewById(rootView, id);
      if (btnPersonalTicketPrint == null) {
        break missingId;
      }

      id = R.id.btn_personal_ticket_reset_sizes;
      AppCompatButton btnPersonalTicketResetSizes = ViewBindings.findChildViewById(rootView, id);
      if (btnPersonalTicketResetSizes == null) {
        break missingId;
      }

      id = R.id.btn_print_pdf;
      AppCompatButton btnPrintPdf = ViewBindings.findChildViewById(rootView, id);
      if (btnPrintPdf == null) {
        break missingId;
      }

      id = R.id.btn_printer_setup;
      AppCompatButton btnPrinterSetup = ViewBindings.findChildViewById(rootView, id);
      if (btnPrinterSetup == null) {
        break missingId;
      }

      id = R.id.btn_save_printer_name_home;
      AppCompatButton btnSavePrinterNameHome = ViewBindings.findChildViewById(rootView, id);
      if (btnSavePrinterNameHome == null) {
        break missingId;
      }

      id = R.id.btn_scan_wifi;
      AppCompatButton btnScanWifi = ViewBindings.findChildViewById(rootView, id);
      if (btnScanWifi == null) {
        break missingId;
      }

      id = R.id.btn_verify;
      AppCompatButton btnVerify = ViewBindings.findChildViewById(rootView, id);
      if (btnVerify == null) {
        break missingId;
      }

      id = R.id.device_card;
      LinearLayout deviceCard = ViewBindings.findChildViewById(rootView, id);
      if (deviceCard == null) {
        break missingId;
      }

      id = R.id.device_link_icon;
      View deviceLinkIcon = ViewBindings.findChildViewById(rootView, id);
      if (deviceLinkIcon == null) {
        break missingId;
      }

      id = R.id.et_personal_ticket_message;
      EditText etPersonalTicketMessage = ViewBindings.findChildViewById(rootView, id);
      if (etPersonalTicketMessage == null) {
        break missingId;
      }

      id = R.id.et_personal_ticket_signature_brand;
      EditText etPersonalTicketSignatureBrand = ViewBindings.findChildViewById(rootView, id);
      if (etPersonalTicketSignatureBrand == null) {
        break missingId;
      }

      id = R.id.et_personal_ticket_signature_extra;
      EditText etPersonalTicketSignatureExtra = ViewBindings.findChildViewById(rootView, id);
      if (etPersonalTicketSignatureExtra == null) {
        break missingId;
      }

      id = R.id.et_printer_name_home;
      EditText etPrinterNameHome = ViewBindings.findChildViewById(rootView, id);
      if (etPrinterNameHome == null) {
        break missingId;
      }

      id = R.id.history_card;
      LinearLayout historyCard = ViewBindings.findChildViewById(rootView, id);
      if (historyCard == null) {
        break missingId;
      }

      id = R.id.iv_personal_ticket_preview;
      ImageView ivPersonalTicketPreview = ViewBindings.findChildViewById(rootView, id);
      if (ivPersonalTicketPreview == null) {
        break missingId;
      }

      id = R.id.ll_history_container;
      LinearLayout llHistoryContainer = ViewBindings.findChildViewById(rootView, id);
      if (llHistoryContainer == null) {
        break missingId;
      }

      id = R.id.logo_zallaro_home;
      ImageView logoZallaroHome = ViewBindings.findChildViewById(rootView, id);
      if (logoZallaroHome == null) {
        break missingId;
      }

      id = R.id.main_content_container;
      LinearLayout mainContentContainer = ViewBindings.findChildViewById(rootView, id);
      if (mainContentContainer == null) {
        break missingId;
      }

      id = R.id.personal_ticket_card;
      LinearLayout personalTicketCard = ViewBindings.findChildViewById(rootView, id);
      if (personalTicketCard == null) {
        break missingId;
      }

      id = R.id.pill_status;
      LinearLayout pillStatus = ViewBindings.findChildViewById(rootView, id);
      if (pillStatus == null) {
        break missingId;
      }

      id = R.id.printer_card;
      LinearLayout printerCard = ViewBindings.findChildViewById(rootView, id);
      if (printerCard == null) {
        break missingId;
      }

      id = R.id.quick_nav;
      LinearLayout quickNav = ViewBindings.findChildViewById(rootView, id);
      if (quickNav == null) {
        break missingId;
      }

      // Uses the root itself instead of an id lookup, so this step cannot fail as a missing view.
      // It throws ClassCastException if rootView is not a ScrollView.
      ScrollView rootScroll = (ScrollView) rootView;

      id = R.id.seek_personal_ticket_message_size;
      SeekBar seekPersonalTicketMessageSize = ViewBindings.findChildViewById(rootView, id);
      if (seekPersonalTicketMessageSize == null) {
        break missingId;
      }

      id = R.id.seek_personal_ticket_signature_size;
      SeekBar seekPersonalTicketSignatureSize = ViewBindings.findChildViewById(rootView, id);
      if (seekPersonalTicketSignatureSize == null) {
        break missingId;
      }

      id = R.id.status_connection;
      TextView statusConnection = ViewBindings.findChildViewById(rootView, id);
      if (statusConnection == null) {
        break missingId;
      }

      id = R.id.status_connection_icon;
      View statusConnectionIcon = ViewBindings.findChildViewById(rootView, id);
      if (statusConnectionIcon == null) {
        break missingId;
      }

      id = R.id.status_printer;
      TextView statusPrinter = ViewBindings.findChildViewById(rootView, id);
      if (statusPrinter == null) {
        break missingId;
      }

      id = R.id.tv_device_id;
      TextView tvDeviceId = ViewBindings.findChildViewById(rootView, id);
      if (tvDeviceId == null) {
        break missingId;
      }

      id = R.id.tv_device_status;
      TextView tvDeviceStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvDeviceStatus == null) {
        break missingId;
      }

      id = R.id.tv_no_history;
      TextView tvNoHistory = ViewBindings.findChildViewById(rootView, id);
      if (tvNoHistory == null) {
        break missingId;
      }

      id = R.id.tv_personal_ticket_counter;
      TextView tvPersonalTicketCounter = ViewBindings.findChildViewById(rootView, id);
      if (tvPersonalTicketCounter == null) {
        break missingId;
      }

      id = R.id.tv_personal_ticket_message_size;
      TextView tvPersonalTicketMessageSize = ViewBindings.findChildViewById(rootView, id);
      if (tvPersonalTicketMessageSize == null) {
        break missingId;
      }

      id = R.id.tv_personal_ticket_preview_hint;
      TextView tvPersonalTicketPreviewHint = ViewBindings.findChildViewById(rootView, id);
      if (tvPersonalTicketPreviewHint == null) {
        break missingId;
      }

      id = R.id.tv_personal_ticket_signature;
      TextView tvPersonalTicketSignature = ViewBindings.findChildViewById(rootView, id);
      if (tvPersonalTicketSignature == null) {
        break missingId;
      }

      id = R.id.tv_personal_ticket_signature_size;
      TextView tvPersonalTicketSignatureSize = ViewBindings.findChildViewById(rootView, id);
      if (tvPersonalTicketSignatureSize == null) {
        break missingId;
      }

      id = R.id.tv_printer_details;
      TextView tvPrinterDetails = ViewBindings.findChildViewById(rootView, id);
      if (tvPrinterDetails == null) {
        break missingId;
      }

      // Reached only after all 48 lookups found a view. The root is cast again for the first
      // argument, so rootView and rootScroll receive the same reference.
      return new ActivityMainBinding((ScrollView) rootView, actionsCard, btnCopyDeviceId,
          btnZallaroSetupHome, btnInfo, btnNavDevice, btnNavHistory, btnNavPdf, btnNavPrinter,
          btnNavTicket, btnPartnerHub, btnPersonalTicketClear, btnPersonalTicketPreviewFullscreen,
          btnPersonalTicketPrint, btnPersonalTicketResetSizes, btnPrintPdf, btnPrinterSetup,
          btnSavePrinterNameHome, btnScanWifi, btnVerify, deviceCard, deviceLinkIcon,
          etPersonalTicketMessage, etPersonalTicketSignatureBrand, etPersonalTicketSignatureExtra,
          etPrinterNameHome, historyCard, ivPersonalTicketPreview, llHistoryContainer,
          logoZallaroHome, mainContentContainer, personalTicketCard, pillStatus, printerCard,
          quickNav, rootScroll, seekPersonalTicketMessageSize, seekPersonalTicketSignatureSize,
          statusConnection, statusConnectionIcon, statusPrinter, tvDeviceId, tvDeviceStatus,
          tvNoHistory, tvPersonalTicketCounter, tvPersonalTicketMessageSize,
          tvPersonalTicketPreviewHint, tvPersonalTicketSignature, tvPersonalTicketSignatureSize,
          tvPrinterDetails);
    }
    // Turns the failing id into its full resource name for the message, for example
    // "com.zallaro.printservice:id/btn_verify" for btn_verify.
    String missingId = rootView.getResources().getResourceName(id);
    // The exception carries the full resource name, so the failure points at the exact layout id
    // at bind time rather than at a later null field access.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
