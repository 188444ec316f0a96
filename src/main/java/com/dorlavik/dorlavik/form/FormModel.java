/*
 * Gson-mapped description of one form field and its nested properties. The getters turn raw JSON
 * strings into values that are ready to use. A missing label, value, placeholder, instruction or
 * default becomes "" and is stored back. The "1" flags become booleans. The field_type string is
 * mapped to a TypeForm constant, and the options list is checked before it is returned.
 */
package com.dorlavik.dorlavik.form;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class FormModel {
    /**
     * There is one constant for each field_type string that getField_type recognises.
     */
    public enum TypeForm{
        TYPE_CHECKBOX,
        TYPE_DATE,
        TYPE_DROPDOWN,
        TYPE_EMAIL,
        TYPE_TEXT,
        TYPE_FILE,
        TYPE_MULTIPLE,
        TYPE_NUMBER,
        TYPE_RADIO,
        TYPE_RATING,
        TYPE_TEXTAREA,
        TYPE_TIME
    }

    @SerializedName("org_id")
    String org_id;
    @SerializedName("form_field_id")
    String form_field_id;
    @SerializedName("form_id")
    String form_id;
    @SerializedName("field_code")
    String field_code;
    @SerializedName("field_type")
    String field_type;
    /**
     * The nested JSON object that holds the field's display and validation settings.
     */
    @SerializedName("field_properties")
    Field_Proper field_properties;
    @SerializedName("label")
    String label;
    @SerializedName("value")
    String value;
    @SerializedName("sort")
    String sort;

    public String getOrg_id() {
        return org_id;
    }

    public String getForm_field_id() {
        return form_field_id;
    }

    public String getForm_id() {
        return form_id;
    }

    public String getSort() {
        return sort;
    }

    /**
     * Storing "" back into the field means later calls also return a non-null value.
     */
    public String getLabel() {
        if (label==null){
            label = "";
        }
        return label;
    }

    public Field_Proper getField_properties() {
        return field_properties;
    }

    public String getField_code() {
        return field_code;
    }

    /**
     * Matching ignores case because of toLowerCase, so "CheckBox" gives TYPE_CHECKBOX. Any
     * unrecognised string leaves result as null. field_type must be present, since toLowerCase is
     * called on it directly.
     */
    public TypeForm getField_type() {
        TypeForm result = null;
        switch (field_type.toLowerCase()){
            case "checkbox":
                result = TypeForm.TYPE_CHECKBOX;
                break;
            case "date":
                result = TypeForm.TYPE_DATE;
                break;
            case "dropdown":
                result = TypeForm.TYPE_DROPDOWN;
                break;
            case "email":
                result = TypeForm.TYPE_EMAIL;
                break;
            case "file":
                result = TypeForm.TYPE_FILE;
                break;
            case "multiple":
                result = TypeForm.TYPE_MULTIPLE;
                break;
            case "number":
                result = TypeForm.TYPE_NUMBER;
                break;
            case "radio":
                result = TypeForm.TYPE_RADIO;
                break;
            case "rating":
                result = TypeForm.TYPE_RATING;
                break;
            case "text":
                result = TypeForm.TYPE_TEXT;
                break;
            case "textarea":
                result = TypeForm.TYPE_TEXTAREA;
                break;
            case "time":
                result = TypeForm.TYPE_TIME;
                break;
        }
        return result;
    }

    public String getValue() {
        if (value==null){
            value = "";
        }
        return value;
    }

    public static class Field_Proper{
        @SerializedName("label")
        String label;
        @SerializedName("instruction")
        String instruction;
        @SerializedName("length")
        String length;
        @SerializedName("placeholder")
        String placeholder;
        @SerializedName("required")
        String required;
        @SerializedName("readonly")
        String readonly;
        @SerializedName("disabled")
        String disabled;
        @SerializedName("visible")
        String visible;
        /**
         * "default" is a Java keyword, so the JSON key is mapped to a field with a different name.
         */
        @SerializedName("default")
        String strdefault;
        @SerializedName("options")
        List<String> options;
        @SerializedName("fileType")
        String fileType;
        @SerializedName("mimeType")
        List<String> mimeType;

        public String getDisabled() {
            return disabled;
        }

        public String getInstruction() {
            if (instruction==null){
                instruction= "";
            }
            return instruction;
        }

        /**
         * A null or empty fileType is replaced with "all" and stored, so every later call returns
         * "all".
         */
        public String getFileType() {
            if (fileType==null || fileType.isEmpty()){
                fileType = "all";
            }
            return fileType;
        }

        public List<String> getMimeType() {
            return mimeType;
        }

        public String getLabel() {
            return label;
        }

        public String getLength() {
            return length;
        }

        public String getPlaceholder() {
            if (placeholder==null){
                placeholder = "";
            }
            return placeholder;
        }

        /**
         * True only for "1" in any case; null, "0" or "true" all give false.
         */
        public boolean getReadonly() {
            return readonly != null && readonly.equalsIgnoreCase("1");
        }

        public boolean getRequired() {
            return required != null && required.equalsIgnoreCase("1");
        }

        public String getStrdefault() {
            if (strdefault == null){
                strdefault = "";
            }
            return strdefault;
        }

        public boolean getVisible() {
            return visible != null && visible.equalsIgnoreCase("1");
        }

        /**
         * Gson turns a null list into the text "null", which JSONArray rejects, so the catch
         * returns an empty list. For an empty array, index 0 is out of range, and org.json's
         * isNull reports that as null.
         */
        public List<String> getOptions() {
            String jsonOptions = new Gson().toJson(options);
            try {
                JSONArray jsonArray = new JSONArray(jsonOptions);

                // missing, empty or null-first options yield an empty list
                if (jsonArray.isNull(0)){
                    return new ArrayList<>();
                }else {
                    // Returns the stored list itself, so changes made by a caller affect this
                    // object.
                    return options;
                }
            } catch (JSONException e) {
                e.printStackTrace();
                return new ArrayList<>();
            }

        }
    }

    /**
     * Gson-mapped description of an uploaded file: its URL, its stored name and its original name.
     */
    public static class File_Name{
        @SerializedName("file_url")
        String file_url;
        @SerializedName("file_name")
        String file_name;
        @SerializedName("file_original_name")
        String file_original_name;

        public String getFile_url() {
            return file_url;
        }

        public String getFile_name() {
            return file_name;
        }

        public String getFile_original_name() {
            return file_original_name;
        }
    }
}
