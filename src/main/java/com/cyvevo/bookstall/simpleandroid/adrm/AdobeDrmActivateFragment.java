/*
 * Builds the Adobe DRM activation form: login and password fields, a vendor picker shown as a
 * popup list, and activate and create buttons whose clicks are passed to the host activity through
 * the listener interface. The host must be an AdobeDrmSettingsActivity that implements that
 * interface. onAttach registers the fragment for vendor list updates, and onCreateView reads the
 * vendors known at that moment. The adapter falls back to a single Adobe ID row when no vendors
 * are known. mVendorId is what activation sends, and it stays null until a vendor is picked,
 * restored or pushed.
 */
package com.cyvevo.bookstall.simpleandroid.adrm;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.cyvevo.bookstall.R;
import com.cyvevo.bookstall.simpleandroid.adrm.VendorParser.VendorStruct;

import java.util.List;

/**
 * Activities that contain this fragment
 * must implement the
 * {@link AdobeDrmActivateFragment.OnAdobeDrmActivateFragmentListener} interface to handle
 * events.
 */
public class AdobeDrmActivateFragment extends SherlockFragment implements View.OnClickListener, TextWatcher, VendorsListChange {

  private EditText mLoginEdit;
  private EditText mPasswordEdit;

  private static final String ARG_LAST_LOGIN = "arg.lastLogin";
  private static final String ARG_LAST_VENDOR_ID = "arg.lastVendorId";
  /**
   * Vendor method id from the arguments, matched against each vendor's method by setVendors to
   * restore the earlier choice.
   */
  private String mLastVendorId;
  private Button mOkBtn;

  /**
   * Vendor list captured at view creation; vendorsListChanged compares incoming lists with it by
   * reference, so the same instance is ignored.
   */
  private List<VendorStruct> mVendors;

  /**
   * Method of the chosen vendor, passed as vendorId on activation; may be null.
   */
  private String mVendorId;

  private TextView mVendorTv;

  private ListView mVendorsListView;

  private PopupWindow mPopupWindow;

  private VendorAdapter mVendorAdapter;

  /**
   * Both values go into the arguments bundle so they survive fragment re-creation; either may be
   * null.
   */
  public static AdobeDrmActivateFragment newInstance(String lastLogin, String lastVendorId) {
    Bundle args = new Bundle();
    args.putString(ARG_LAST_LOGIN, lastLogin);
    args.putString(ARG_LAST_VENDOR_ID, lastVendorId);

    AdobeDrmActivateFragment frag = new AdobeDrmActivateFragment();
    frag.setArguments(args);
    return frag;
  }


  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);

    // The cast throws if the host is not an AdobeDrmSettingsActivity; registering lets
    // vendorsListChanged run once vendors load.
    AdobeDrmSettingsActivity adobeDrmSettingsActivity = (AdobeDrmSettingsActivity) activity;
    adobeDrmSettingsActivity.addVendorchangeListener(this);

    mListener = (OnAdobeDrmActivateFragmentListener) activity;
  }


  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View v = inflater.inflate(R.layout.sa_adrm_settings_activate_fragment, null);
    v.findViewById(R.id.adrm_create_btn).setOnClickListener(this);
    mOkBtn = (Button) v.findViewById(R.id.adrm_activate_btn);
    mOkBtn.setOnClickListener(this);

    mLoginEdit = (EditText) v.findViewById(R.id.adrm_login);
    mPasswordEdit = (EditText) v.findViewById(R.id.adrm_password);

    mLoginEdit.addTextChangedListener(this);
    mPasswordEdit.addTextChangedListener(this);

    // setText fires afterTextChanged, which uses mOkBtn, mPasswordEdit and mListener, so those
    // must already be set; this also sets the button state and reports the restored login.
    mLoginEdit.setText(getArguments().getString(ARG_LAST_LOGIN));

    mLastVendorId = getArguments().getString(ARG_LAST_VENDOR_ID);

    // Puts the cursor after the prefilled login.
    mLoginEdit.setSelection(mLoginEdit.getText().length());


    mVendorTv = (TextView) v.findViewById(R.id.adrm_vendor_spinner_tv);

    mVendorAdapter = new VendorAdapter(getActivity());

    // Cleared so a re-created view does not keep a vendor from an earlier list.
    mVendorId = null;

    mVendors = ((AdobeDrmSettingsActivity) getActivity()).getVendors();

    setInAdapter(mVendors);

    mVendorsListView = new ListView(getActivity());
    mVendorsListView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    mVendorsListView.setAdapter(mVendorAdapter);
    mVendorsListView.setDivider(new ColorDrawable(Color.BLACK));
    // One dp of divider, e.g. at 320 dpi 1 * (320 / 160) = 2 px.
    mVendorsListView.setDividerHeight((int) convertDpToPixel(1));
    mVendorsListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

    mPopupWindow = new PopupWindow(getActivity());
    mPopupWindow.setBackgroundDrawable(new ColorDrawable(0xb3000000));
    mPopupWindow.setOutsideTouchable(true);
    mPopupWindow.setFocusable(true);

    mVendorsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        mVendorId = mVendorAdapter.getItem(position).method;
        mVendorTv.setText(mVendorAdapter.getItem(position).name);
        mPopupWindow.dismiss();
      }
    });

    mVendorTv.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        int pos[] = new int[2];
        v.getLocationOnScreen(pos);

        DisplayMetrics dm = Resources.getSystem().getDisplayMetrics();
        // The popup fills the space from the text view's bottom edge to the screen bottom, e.g.
        // screen 1920 px, view top 800, height 100 gives 1020 px.
        int h = dm.heightPixels - (pos[1] + v.getHeight());
        mPopupWindow.setHeight(h);
        mPopupWindow.setWidth(v.getWidth());
        mPopupWindow.showAtLocation(v, Gravity.BOTTOM, 0, 0);
      }
    });

    // The picker stays disabled while there are no vendors, so the fallback row cannot be chosen.
    mVendorTv.setEnabled(mVendors != null && !mVendors.isEmpty());


    mPopupWindow.setContentView(mVendorsListView);

    TextView forgotPasswordTv = (TextView) v.findViewById(R.id.adrm_forgot_password_tv);

    forgotPasswordTv.setText(Html.fromHtml(getString(R.string.adrm_activation_forgot_password, AdobeDrmSettingsActivity.URI_FORGOT_PASSWORD, getString(R.string.adrm_activation_forgot_password_title))));
    forgotPasswordTv.setMovementMethod(LinkMovementMethod.getInstance());

    final InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

    imm.hideSoftInputFromWindow(mLoginEdit.getWindowToken(), 0);

    // Restores the saved vendor when vendors exist, otherwise clears the list selection.
    if (mVendors != null && !mVendors.isEmpty()) {
      setVendors(mVendors);
    } else
      setSelection(-1);

    return v;
  }

  // converts dp to pixel
  public static float convertDpToPixel(float dp) {

    DisplayMetrics dm = Resources.getSystem().getDisplayMetrics();
    // Scales by system density against the 160 dpi baseline and rounds to a whole pixel, returned
    // as a float.
    float px = dp * (dm.densityDpi / 160f);
    return Math.round(px);
  }

  private void setSelection(int pos) {
    // -1 clears the selection when there are no rows.
    if (mVendorAdapter.isEmpty())
      pos = -1;

    mVendorsListView.setSelection(pos);
  }

  /**
   * Resource id 0 is unused because getView inflates its own row layout, recycling convertView and
   * showing only the vendor name.
   */
  private class VendorAdapter extends ArrayAdapter<VendorStruct> {
    VendorAdapter(Context context) {
      super(context, 0);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      TextView tv;
      if (convertView == null) {
        tv = (TextView) getActivity().getLayoutInflater().inflate(R.layout.sa_spinner_drop_down_item_adrm_vendor, parent, false);
      } else
        tv = (TextView) convertView;

      tv.setText(getItem(position).name);
      return tv;
    }
  }

  @Override
  public void onClick(View v) {
    int id = v.getId();
    // vendorId can be null if no vendor was chosen or restored.
    if (R.id.adrm_activate_btn == id) {
      mListener.onAdobeDrmActivateClicked(
        mLoginEdit.getText().toString(),
        mPasswordEdit.getText().toString(),
        mVendorId);
    } else if (R.id.adrm_create_btn == id) {
      mListener.onAdobeDrmCreateClicked();
    }
  }

  private OnAdobeDrmActivateFragmentListener mListener;

  @Override
  public void afterTextChanged(Editable s) {
    String loginStr = mLoginEdit.getText().toString();
    String passwordStr = mPasswordEdit.getText().toString();

    // Activation is allowed only when both login and password are non-empty.
    boolean enable = !TextUtils.isEmpty(loginStr) && !TextUtils.isEmpty(passwordStr);
    mOkBtn.setEnabled(enable);

    // The login is reported on every edit to either field, including the prefill in onCreateView.
    mListener.onAdobeDrmSaveLogin(loginStr);
  }

  @Override
  public void beforeTextChanged(CharSequence s, int start, int count, int after) {

  }

  @Override
  public void onTextChanged(CharSequence s, int start, int before, int count) {

  }

  private void setInAdapter(List<VendorStruct> vendorStructs) {
    // Notification is suspended so the clear and the adds cause a single refresh at the end.
    mVendorAdapter.setNotifyOnChange(false);
    mVendorAdapter.clear();
    if (vendorStructs == null || vendorStructs.isEmpty()) {
      VendorStruct vv = new VendorStruct();
      vv.name = getString(R.string.adrm_adobe_id);
      vv.nodeId = null;
      mVendorAdapter.add(vv);
    } else {
      for (VendorStruct vv : vendorStructs) {
        mVendorAdapter.add(vv);
      }
    }

    mVendorAdapter.notifyDataSetChanged();
  }

  /**
   * Selects the first vendor whose method equals mLastVendorId; with no match, the selection and
   * mVendorId are left as they were.
   */
  private void setVendors(List<VendorStruct> vendorStructs) {
    if(mLastVendorId != null && vendorStructs != null) {
      for (int i = 0; i < vendorStructs.size(); i++) {
        String vendorId = vendorStructs.get(i).method;
        if (mLastVendorId.equals(vendorId)) {
          setSelection(i);
          mVendorId = mLastVendorId;
          break;
        }
      }
    }
  }

  @Override
  public void vendorsListChanged(List<VendorStruct> vendorStructs) {
    // A non-empty new list enables the picker and defaults mVendorId to the first vendor, which
    // setVendors may then replace with the saved one.
    if(mVendors != vendorStructs) {
      if (vendorStructs != null && !vendorStructs.isEmpty()) {
        mVendorTv.setEnabled(true);
        mVendorId = vendorStructs.get(0).method;
      }

      setInAdapter(vendorStructs);

      if(TextUtils.isEmpty(mLastVendorId))
        setSelection(0);
      else
        setVendors(vendorStructs);
    }
  }

  /**
   * Implemented by the host activity; onAttach casts the activity to it.
   */
  interface OnAdobeDrmActivateFragmentListener {
    void onAdobeDrmActivateClicked(String login, String password, String vendorId);
    void onAdobeDrmCreateClicked();
    void onAdobeDrmSaveLogin(String login);
  }
}
