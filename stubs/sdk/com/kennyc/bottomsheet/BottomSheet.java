// Stand-in for kennyc BottomSheet 1.x: a dialog listing a menu's items that reports the clicked item to the listener.
package com.kennyc.bottomsheet;

import android.app.Dialog;
import android.content.Context;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.PopupMenu;

import java.util.ArrayList;
import java.util.List;

public class BottomSheet extends Dialog {
    public static final int DISMISS_EVENT_MANUAL = -1, DISMISS_EVENT_ITEM_SELECTED = -2;
    private int dismissEvent = DISMISS_EVENT_MANUAL;

    BottomSheet(Context context, String title, Menu menu, BottomSheetListener listener) {
        super(context);
        List<MenuItem> items = new ArrayList<>();
        List<CharSequence> titles = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            if (!menu.getItem(i).isVisible()) continue;
            items.add(menu.getItem(i));
            titles.add(menu.getItem(i).getTitle());
        }
        // A plain dialog holding a one-line text list, unlike the library's sheet that slides up
        // from the bottom and can show item icons.
        ListView list = new ListView(context);
        list.setId(android.R.id.list);
        list.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener((parent, view, position, id) -> {
            dismissEvent = DISMISS_EVENT_ITEM_SELECTED;
            if (listener != null) listener.onSheetItemSelected(this, items.get(position));
            dismiss();
        });
        setTitle(title);
        setContentView(list);
        setOnShowListener(d -> { if (listener != null) listener.onSheetShown(this); });
        setOnDismissListener(d -> { if (listener != null) listener.onSheetDismissed(this, dismissEvent); });
    }

    /**
     * Takes only a menu, a title and a listener, where the library's builder also offers grid
     * layout and styling options.
     */
    public static class Builder {
        private final Context context;
        private int menuRes;
        private String title;
        private BottomSheetListener listener;

        public Builder(Context context) { this.context = context; }

        public Builder setSheet(int menuRes) { this.menuRes = menuRes; return this; }
        public Builder setTitle(String title) { this.title = title; return this; }
        public Builder setListener(BottomSheetListener listener) { this.listener = listener; return this; }

        public BottomSheet show() {
            PopupMenu popup = new PopupMenu(context, new View(context));
            popup.inflate(menuRes);
            BottomSheet sheet = new BottomSheet(context, title, popup.getMenu(), listener);
            sheet.show();
            return sheet;
        }
    }
}
