// Stand-in for the Facebook SDK 3 PickerFragment: a list of graph objects, one picked by a tap.
package com.facebook.widget;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.facebook.FacebookException;
import com.facebook.model.GraphObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Loaded items are kept and their names are shown once onCreateView builds the adapter, so items
 * set earlier still appear. A tap replaces the selection with that one item and notifies the
 * listener, so there is no multi-select as in the SDK.
 */
public abstract class PickerFragment<T extends GraphObject> extends android.support.v4.app.Fragment {
    public interface OnErrorListener {
        void onError(PickerFragment<?> fragment, FacebookException error);
    }

    public interface OnSelectionChangedListener {
        void onSelectionChanged(PickerFragment<?> fragment);
    }

    private OnErrorListener onErrorListener;
    private OnSelectionChangedListener onSelectionChangedListener;
    private final List<T> items = new ArrayList<>();
    private final List<T> selection = new ArrayList<>();
    private ArrayAdapter<String> adapter;

    public void setOnErrorListener(OnErrorListener listener) {
        onErrorListener = listener;
    }

    public void setOnSelectionChangedListener(OnSelectionChangedListener listener) {
        onSelectionChangedListener = listener;
    }

    public List<T> getSelection() {
        return new ArrayList<>(selection);
    }

    public abstract void loadData(boolean forceReload);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ListView list = new ListView(inflater.getContext());
        adapter = new ArrayAdapter<>(inflater.getContext(), android.R.layout.simple_list_item_1, new ArrayList<String>());
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selection.clear();
                selection.add(items.get(position));
                if (onSelectionChangedListener != null) onSelectionChangedListener.onSelectionChanged(PickerFragment.this);
            }
        });
        showItems();
        return list;
    }

    void setItems(List<T> loaded) {
        items.clear();
        items.addAll(loaded);
        showItems();
    }

    void reportError(FacebookException error) {
        if (onErrorListener != null) onErrorListener.onError(this, error);
    }

    private void showItems() {
        if (adapter == null) return;
        adapter.clear();
        for (T item : items) adapter.add(item.getInnerJSONObject().optString("name"));
    }
}
