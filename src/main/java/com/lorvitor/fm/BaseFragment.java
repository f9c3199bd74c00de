/*
 * Base fragment that tracks whether it is attached to an activity and owns one loading
 * ProgressDialog, built on the first showDialog() and reused after that; subclasses call
 * showDialog() and dismissDialog() around their loading work.
 */
package com.lorvitor.fm;

import android.app.Activity;
import android.app.ProgressDialog;
import android.support.v4.app.Fragment;

import com.mivoza.R;

/**
 * fragment的基类
 */
public class BaseFragment extends Fragment {

    private ProgressDialog mDialog;
    /**
     * Set in onAttach and cleared in onDetach; showDialog() checks it so the dialog is only built
     * and shown while getActivity() has an activity.
     */
    boolean attached;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        attached = true;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        attached = false;
    }

    /**
     * 判断是否显示
     */
    public boolean isShowing() {
        return mDialog == null ? false : mDialog.isShowing();
    }

    /**
     * 显示加载框
     */
    protected void showDialog() {
        if (attached) {
            if(mDialog == null) {
                mDialog = new ProgressDialog(getActivity(),R.style.loading_dialog);
                mDialog.setIndeterminate(true);
                mDialog.setCancelable(true);
                mDialog.setCanceledOnTouchOutside(false);
            }
            mDialog.show();
            // Called after show() so the loading layout replaces the content the dialog installs
            // when it is first shown.
            mDialog.setContentView(R.layout.loadingdialog);
        }
    }

    /**
     * 隐藏
     */
    protected void dismissDialog() {
        if(mDialog != null) {
            mDialog.dismiss();
        }
    }
}
