package com.dorlavik.dorlavik;

/** Type of MainActivity's unused menu_list_adapter field. */
public class MenuListAdapter {
}
