/*
 * Lists groups in a vertical RecyclerView whose adapter is given this fragment, and through the
 * base class can show a connection-problem dialog. reloadGroupInfo and the overridden reload hook
 * both just tell the adapter to reload, so the dialog's retry and outside callers take the same
 * path. Both need onCreateView to have run first, since the adapter is created there.
 */
package com.torromex.vksociallibrary.view.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.torromex.vksociallibrary.R;
import com.torromex.vksociallibrary.controller.adapter.GroupsAdapter;

/**
 * Фрагмент, отображающий группы.
 */

public class FragmentGroups extends FragmentWithDialogInternet {

    private static final String LOG_TAG = FragmentGroups.class.getSimpleName();

    //--------views
    private RecyclerView recycler;

    //--------adapters
    private GroupsAdapter adapter;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_groups, container, false);

        //--------recycler
        recycler = view.findViewById(R.id.recycler);
        recycler.setLayoutManager(new LinearLayoutManager(view.getContext()));
        adapter = new GroupsAdapter(this);
        recycler.setAdapter(adapter);

        return view;
    }

    public void reloadGroupInfo() {
        adapter.reload();
    }

    @Override
    public void reload() {
        adapter.reload();
    }
}
