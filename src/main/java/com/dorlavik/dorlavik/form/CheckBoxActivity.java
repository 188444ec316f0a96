/*
 * Shows one checkbox for each option string passed in the "data" extra, for the form field named
 * by the "field_code" extra, and returns the checked answers to the caller. Each checkbox has its
 * own listener, which adds or removes an AnswerForm in answerFormHashMap, so the map holds one
 * entry for each box that is checked. When the check menu item is pressed, getAnswerCheckBox joins
 * the stored answers with commas. The result goes back through setResult, with "check" set to
 * "empty" or "ada". The home button only goes back.
 */
package com.dorlavik.dorlavik.form;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import com.dorlavik.dorlavik.R;
import com.dorlavik.dorlavik.helper.MSAppCompatActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

public class CheckBoxActivity extends MSAppCompatActivity {
    LinearLayout lineCheckBox;
    String field_code;
    ArrayList<String> stringArrayList;
    /**
     * Keyed by the checkbox tag (field code + "**-" + option text); filled and emptied only by
     * CheckBoxCheckListener.
     */
    HashMap<String,AnswerForm> answerFormHashMap;
    Toolbar toolbar;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_check_box);

        toolbar = findViewById(R.id.main_toolbar);
        setSupportActionBar(toolbar);
        setTitle("");
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_clear);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        answerFormHashMap = new HashMap<>();
        field_code = getIntent().getStringExtra("field_code");
        // The "data" extra must be present, because the loop below calls size() on this list.
        stringArrayList = getIntent().getStringArrayListExtra("data");

        LayoutInflater inflater = LayoutInflater.from(this);
        LinearLayout.LayoutParams checkBoxParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // Margins are given in dp and converted to pixels for the screen density; for example, 7dp
        // at density 2.0 becomes 14px.
        checkBoxParams.setMargins(dpToPx(7),dpToPx(5),dpToPx(12),dpToPx(2));

        lineCheckBox = findViewById(R.id.lineCheckBox);
        // The container tag is the field code followed by "**-". It is returned as the "tag" extra
        // on both result paths.
        lineCheckBox.setTag(field_code+"**-");

        // The minus sign makes the first state match boxes that are not checked. ColorStateList
        // uses the first state that matches, so unchecked boxes get the grey tint and checked
        // boxes get colorPrimary.
        int[][] states = new int[][]{
                new int[]{-android.R.attr.state_checked},
                new int[]{android.R.attr.state_checked}
        };
        int[] colors = new int[]{
                Color.parseColor("#FF949494"),
                getResources().getColor(R.color.colorPrimary),
        };
        ColorStateList colorStateList = new ColorStateList(states,colors);

        for (int i = 0;i < stringArrayList.size();i++){
            AppCompatCheckBox checkBox = (AppCompatCheckBox) inflater.inflate(R.layout.component_popup_checkbox, null);
            checkBox.setSupportButtonTintList(colorStateList);
            // View ids are simply option indexes, starting at 0.
            checkBox.setId(i);
            // The listener uses this tag both as the map key and to recover the field code.
            // Options with identical text share one key, so checking both stores a single entry.
            checkBox.setTag(R.id.tagName,field_code+"**-"+stringArrayList.get(i));
            checkBox.setText(stringArrayList.get(i));

            checkBox.setOnCheckedChangeListener(new CheckBoxCheckListener(checkBox));
            lineCheckBox.addView(checkBox,checkBoxParams);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_icon, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            case android.R.id.home:
                onBackPressed();
                break;
            case R.id.menu_check:
                Intent intent = new Intent();
                String rep = getAnswerCheckBox(answerFormHashMap);
                // An empty string means no box is checked, so only "check" and "tag" are sent.
                // Otherwise the field code and the joined answer are added.
                if (rep.isEmpty()){
                    intent.putExtra("check","empty");
                    intent.putExtra("tag",(String) lineCheckBox.getTag());
                }else {
                    intent.putExtra("check","ada");
                    intent.putExtra("tag",(String) lineCheckBox.getTag());
                    intent.putExtra("field_code",field_code);
                    intent.putExtra("jawaban",rep);
                }

                // RESULT_OK is returned in both cases; the caller tells them apart by the "check"
                // extra.
                setResult(RESULT_OK,intent);
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    private int dpToPx(int dp) {
        Resources r = getResources();
        int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics());
        return px;
    }

    /**
     * The answers follow HashMap iteration order, not screen order, so checking "A" and "B" may
     * give "A,B" or "B,A". Only keys whose part before "**" equals field_code, ignoring case, are
     * joined.
     */
    private String getAnswerCheckBox(HashMap<String, AnswerForm> inputForm) {
        String jawab = "";
        if (inputForm != null) {
            for (Map.Entry<String, AnswerForm> entry : inputForm.entrySet()) {
                // keys have the form "<field_code>**-<option>"
                String scopePattern = Pattern.quote("**");
                String firstPart = entry.getKey();
                AnswerForm pernyaatan = entry.getValue();
                // split takes a regex, and "*" is a quantifier there, so the separator is quoted
                // to match literally.
                String[] parts = firstPart.split(scopePattern);
                String key_code = parts[0];

                if (field_code.equalsIgnoreCase(key_code)) {
                    if (jawab.isEmpty()) {
                        jawab = pernyaatan.getJawaban();
                    } else {
                        jawab += "," + pernyaatan.getJawaban();
                    }
                }
            }
        }
        return jawab;
    }

    class CheckBoxCheckListener implements CheckBox.OnCheckedChangeListener{
        CheckBox checkBox;
        String tag;
        public CheckBoxCheckListener(CheckBox checkBox) {
            this.checkBox = checkBox;
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // The tag is read from the view that fired the event, not from the stored checkBox
            // field.
            tag = (String) buttonView.getTag(R.id.tagName);
            // A checked box stores a fresh AnswerForm with the field code and the box's text; put
            // replaces any entry with the same tag.
            if (buttonView.isChecked()){
                String scopePattern = Pattern.quote("**");
                String[] parts = tag.split(scopePattern);
                String key_code = parts[0];
                AnswerForm answerForm = new AnswerForm();
                answerForm.setField_code(key_code);
                answerForm.setTag(tag);

                answerForm.setJawaban(buttonView.getText().toString());
                answerFormHashMap.put(tag,answerForm);
            }else {
                // Unchecking removes the entry only if one exists, so a repeated uncheck does
                // nothing.
                AnswerForm result = answerFormHashMap.get(tag);
                if (result!=null){
                    answerFormHashMap.remove(tag);
                }
            }
        }
    }

}
