/*
 * Turns a Spinner into a multi-choice picker that keeps a check array parallel to its items.
 * setItems replaces both arrays, setSelection rebuilds the checks from given indices, and a click
 * opens a dialog that edits that same check array in place through onClick. When the dialog is
 * dismissed, the spinner's one-row adapter is rebuilt from the checked items, and the listener, if
 * set, gets the indices first and then the strings. setItems must come before setSelection,
 * because the check array is sized from the current items.
 */
package library;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.List;

/**
 * A Spinner whose click opens a multi-choice dialog over its items. It shows the chosen items
 * joined by ", " and reports the selection to the listener when the dialog closes.
 */
public class MultiSelectionSpinner extends Spinner implements DialogInterface.OnMultiChoiceClickListener {

    public interface OnMultipleItemsSelectedListener {
        void selectedIndices(List<Integer> indices);

        void selectedStrings(List<String> strings);
    }

    /**
     * items and selection always have the same length, because setItems sets both together;
     * selection[i] is the check of items[i].
     */
    String[] items = new String[0];
    boolean[] selection = new boolean[0];
    ArrayAdapter<String> adapter;
    OnMultipleItemsSelectedListener listener;

    public MultiSelectionSpinner(Context context) {
        super(context);
        init(context);
    }

    public MultiSelectionSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /**
     * The adapter only ever holds the one row that showSelection writes, so the closed spinner
     * shows the joined text and not the item list.
     */
    void init(Context context) {
        adapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item);
        super.setAdapter(adapter);
    }

    public void setListener(OnMultipleItemsSelectedListener listener) {
        this.listener = listener;
    }

    public void setItems(List<String> list) {
        items = list.toArray(new String[0]);
        selection = new boolean[items.length];
        showSelection();
    }

    /**
     * Earlier checks are dropped and duplicate indices are harmless. Every index must lie in
     * 0..items.length-1, or the store throws ArrayIndexOutOfBoundsException; before any setItems
     * call, every index throws.
     */
    public void setSelection(int[] selectedIndices) {
        selection = new boolean[items.length];
        for (int index : selectedIndices) {
            selection[index] = true;
        }
        showSelection();
    }

    @Override
    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
        selection[which] = isChecked;
    }

    /**
     * Returns true without calling super, so the Spinner's own dropdown never opens. The dialog
     * starts from the current checks, and the OK button has no handler, so any way of closing it
     * runs the dismiss listener.
     */
    @Override
    public boolean performClick() {
        new AlertDialog.Builder(getContext())
                .setMultiChoiceItems(items, selection, this)
                .setPositiveButton(android.R.string.ok, null)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        showSelection();
                        if (listener != null) {
                            listener.selectedIndices(getSelectedIndices());
                            listener.selectedStrings(getSelectedStrings());
                        }
                    }
                })
                .show();
        return true;
    }

    List<Integer> getSelectedIndices() {
        List<Integer> indices = new ArrayList<>();
        for (int i = 0; i < items.length; i++) {
            if (selection[i]) {
                indices.add(i);
            }
        }
        return indices;
    }

    /**
     * For items A, B, C with selection true, false, true, getSelectedIndices gives [0, 2] and this
     * gives ["A", "C"].
     */
    List<String> getSelectedStrings() {
        List<String> strings = new ArrayList<>();
        for (int i : getSelectedIndices()) {
            strings.add(items[i]);
        }
        return strings;
    }

    /**
     * The adapter is cleared first so it keeps exactly one row; with A and C checked, that row
     * reads "A, C".
     */
    void showSelection() {
        adapter.clear();
        adapter.add(android.text.TextUtils.join(", ", getSelectedStrings()));
    }
}
