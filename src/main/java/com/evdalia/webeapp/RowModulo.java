/*
 * A list row for one module: a button with its name and an image showing whether the connection is
 * local or remote. The same integer tag is put on both children, so click handlers on either one
 * can tell which row was hit. Click, long-click and context-menu listeners attach to the button.
 * setOnClickConnListener attaches to the connection image.
 */
package com.evdalia.webeapp;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

public class RowModulo extends LinearLayout{

    private Button btnMod;
    private ImageView imgConn;
    private boolean localCon;
    private String icoConn;

    public RowModulo(Context context) {
        super(context);
        init(context, null);
    }

    public RowModulo(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public RowModulo(Context context, AttributeSet attrs, int style) {
        super(context, attrs, style);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        inflate(context, R.layout.row_modulo, this);
        // Keeps focus on the row instead of the button or image inside it.
        setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);

        imgConn =  findViewById(R.id.type_con);
        btnMod = findViewById(R.id.btn_webe);

        // Starts as remote, so the clouds icon shows until setLocalCon(true) is called.
        localCon = false;
        setLocalCon(localCon);

    }

    public void setName (String str) {
        btnMod.setText(str);
    }

    public String getName () {
        return btnMod.getText().toString();
    }

    /**
     * The same number goes on both children, so a handler on the button and one on the image
     * resolve to the same row.
     */
    public void set_Tag(int nTag) {
        btnMod.setTag(nTag);
        imgConn.setTag(nTag);
    }

    /**
     * Unboxes the button's tag. Before set_Tag runs the tag is null and the cast throws;
     * get_TagImgConn behaves the same way.
     */
    public int get_Tag() {
        return (int)btnMod.getTag();
    }
    public int get_TagImgConn() {
        return (int)imgConn.getTag();
    }

    public void setLocalCon(boolean locCon) {
        localCon = locCon;
        if (locCon)
            icoConn = "home";
        else
            icoConn = "clouds";

        Context context = imgConn.getContext();
        // The drawable is looked up by name at run time; getIdentifier returns 0 when no drawable
        // of that name exists.
        int id = context.getResources().getIdentifier(icoConn, "drawable", context.getPackageName());
        imgConn.setImageResource(id);


    }

    public boolean isLocalCon() {
        return localCon;
    }

    public void setOnClickListener(OnClickListener clickListener) {
        btnMod.setOnClickListener(clickListener);
    }

    /**
     * Only the connection image gets this listener; taps on the button go to setOnClickListener
     * instead.
     */
    public void setOnClickConnListener(OnClickListener clickListener) {
        imgConn.setOnClickListener(clickListener);
    }

    public void setOnLongClickListener(OnLongClickListener longClickListener){
        btnMod.setOnLongClickListener(longClickListener);
    }

    public void setOnCreateContextMenuListener(OnCreateContextMenuListener onCreateContextMenuListener){
        btnMod.setOnCreateContextMenuListener(onCreateContextMenuListener);
    }
}
