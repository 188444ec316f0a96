/*
 * Plain holder for one answer to a form field: its field code, answer text, tag and field type,
 * with no logic beyond getters and setters.
 */
package com.dorlavik.dorlavik.form;

public class AnswerForm {
    /**
     * In CheckBoxActivity, tag is the checkbox key: the field code, then "**-", then the option
     * text.
     */
    String field_code,jawaban,tag;
    FormModel.TypeForm Type_soal;

    public void setField_code(String field_code) {
        this.field_code = field_code;
    }

    public void setJawaban(String jawaban) {
        this.jawaban = jawaban;
    }

    public void setType_soal(FormModel.TypeForm type_soal) {
        Type_soal = type_soal;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public String getField_code() {
        return field_code;
    }

    public String getJawaban() {
        return jawaban;
    }

    public String getTag() {
        return tag;
    }

    public FormModel.TypeForm getType_soal() {
        return Type_soal;
    }
}
