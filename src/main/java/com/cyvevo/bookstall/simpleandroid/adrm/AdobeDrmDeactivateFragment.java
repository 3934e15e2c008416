/*
 * Shows the currently activated login with a deactivate button, and passes the button click to the
 * host activity, which must implement the nested listener interface. The login is stored in the
 * arguments by newInstance, so it survives fragment re-creation. onAttach stores the cast host as
 * mListener, which onClick needs.
 */
package com.cyvevo.bookstall.simpleandroid.adrm;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.cyvevo.bookstall.R;

/**
 * Activities that contain this fragment
 * must implement the
 * {@link AdobeDrmDeactivateFragment.OnAdobeDrmDeactivateFragmentListener} interface to handle
 * events.
 */
public class AdobeDrmDeactivateFragment extends SherlockFragment implements View.OnClickListener {

  private static final String ARG_LOGIN = "arg.login";

  public static AdobeDrmDeactivateFragment newInstance(String login) {
    Bundle args = new Bundle();
    args.putString(ARG_LOGIN, login);

    AdobeDrmDeactivateFragment frag = new AdobeDrmDeactivateFragment();
    frag.setArguments(args);
    return frag;
  }

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
    // The cast throws if the host activity does not implement the listener.
    mListener = (OnAdobeDrmDeactivateFragmentListener) activity;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View v = inflater.inflate(R.layout.sa_adrm_settings_deactivate_fragment, null);
    v.findViewById(R.id.adrm_deactivate_btn).setOnClickListener(this);
    ((TextView) v.findViewById(R.id.adrm_login_title)).setText(getArguments().getString(ARG_LOGIN));
    return v;
  }

  @Override
  public void onClick(View v) {
    int id = v.getId();
    // The deactivate button is the only view that has this fragment as its click listener.
    if (R.id.adrm_deactivate_btn == id) {
      mListener.onAdobeDrmDeactivateClicked();
    }
  }

  private OnAdobeDrmDeactivateFragmentListener mListener;

  interface OnAdobeDrmDeactivateFragmentListener {
    void onAdobeDrmDeactivateClicked();
  }
}
