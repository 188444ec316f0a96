/*
 * Shows the option strings passed in the "data" extra as one radio group for the form field named
 * by the "field_code" extra, with the "checked" extra (the field's current answer) already chosen,
 * and returns the chosen option to the caller. When the check menu item is pressed, the result goes
 * back through setResult, with "check" set to "empty" or "ada", as CheckBoxActivity does. The home
 * button only goes back.
 */
package com.dorlavik.dorlavik.form;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.dorlavik.dorlavik.R;
import com.dorlavik.dorlavik.helper.MSAppCompatActivity;

import java.util.ArrayList;

public class RadioButtonActivity extends MSAppCompatActivity {
    RadioGroup radioGroup;
    String field_code;
    ArrayList<String> stringArrayList;
    Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_radio_button);

        toolbar = findViewById(R.id.main_toolbar);
        setSupportActionBar(toolbar);
        setTitle("");
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_clear);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        field_code = getIntent().getStringExtra("field_code");
        stringArrayList = getIntent().getStringArrayListExtra("data");
        String checked = getIntent().getStringExtra("checked");

        radioGroup = findViewById(R.id.radioGroup);
        // The group's tag is the field code followed by "**-", the caller's key for the answer.
        radioGroup.setTag(field_code+"**-");

        for (int i = 0;i < stringArrayList.size();i++){
            RadioButton radioButton = new RadioButton(this);
            radioButton.setText(stringArrayList.get(i));
            // The group gives each added button an id and keeps a single one checked.
            radioGroup.addView(radioButton);
            radioButton.setChecked(stringArrayList.get(i).equals(checked));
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
                // With nothing chosen the checked id is -1 and no view is found.
                RadioButton chosen = findViewById(radioGroup.getCheckedRadioButtonId());
                if (chosen == null){
                    intent.putExtra("check","empty");
                    intent.putExtra("tag",(String) radioGroup.getTag());
                }else {
                    intent.putExtra("check","ada");
                    intent.putExtra("tag",(String) radioGroup.getTag());
                    intent.putExtra("field_code",field_code);
                    intent.putExtra("jawaban",chosen.getText().toString());
                }

                setResult(RESULT_OK,intent);
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }
}
