/*
 * Gives subclasses a common view setup: onCreateView inflates the layout id each subclass returns
 * and binds its views with ButterKnife, then onViewCreated calls the initViews and initData hooks
 * in that order, so both hooks can use bound views. The attaching context is kept as activity, and
 * the binding is released in onDestroy.
 */
package com.elvetia.attendance.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.elvetia.lib.util.Logger;

abstract class BaseFragment extends Fragment {

    protected Activity activity;
    protected Unbinder unbinder;

    protected abstract int getLayoutId();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger.debug("onCreateView()");
        int layoutId = getLayoutId();
        // A non-positive id is only logged; inflation still goes ahead with that id.
        if (layoutId <= 0) {
            Logger.error("layout error");
        }
        View rootView = inflater.inflate(layoutId, container, false);
        unbinder = ButterKnife.bind(this, rootView);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Logger.debug("onViewCreated()");
        initViews();
        initData();
    }

    protected void initViews() {
    }

    protected void initData() {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        activity = (Activity) context;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Relies on onCreateView having run, since that is where unbinder is set.
        unbinder.unbind();
    }
}
