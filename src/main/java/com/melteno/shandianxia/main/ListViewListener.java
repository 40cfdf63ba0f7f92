/*
 * Callback that receives the position of a selected list item.
 */
package com.melteno.shandianxia.main;

interface ListViewListener {

    public void onSelected(int position);
}
