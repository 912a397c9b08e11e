/*
 * A compound view that inflates R.layout.myico and joins a foreground icon, a background image and
 * two text labels into one tappable control. Every constructor goes through init. init fills the
 * child references and tags the icon with this view's resource entry name. For instances built
 * from XML, it also loads text, icon and background from the MyIco styleable attributes. The
 * background is the shared state: idResBack records which drawable is shown, and the colour
 * setters, the green-red cycle and setImgIco all read or overwrite it. Click, long-click and
 * context-menu listeners are forwarded to the icon image, so the view they receive is that
 * ImageView, not this layout.
 */
package com.evdalia.webeapp;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class MyIco extends LinearLayout{

    private TextView info;
    private TextView name;
    private ImageView imgIco;
    private ImageView imgBack;
    private int idResImage;
    private int idResBack;
    /**
     * Drawable ids for the background colours. rotationTraspGreenRed and the set*Trasparent
     * methods compare idResBack against these exact values.
     */
    private int green = R.drawable.green;
    private int red = R.drawable.red;
    private int blu = R.drawable.blu;
    private int orange = R.drawable.orange;
    private int trasparent = android.R.color.transparent;
    /**
     * Set to 1 when init loads a non-transparent background; otherwise it holds the last value
     * passed to a set*Trasparent method. rotationTraspGreenRed leaves it unchanged.
     */
    private int stato;
    public int nFun;

    public MyIco(Context context) {
        super(context);
        init(context, null);
    }

    public MyIco(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public MyIco(Context context, AttributeSet attrs, int style) {
        super(context, attrs, style);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        inflate(context, R.layout.myico, this);
        // Keeps focus on this layout instead of its children, so the control takes focus as a
        // whole.
        setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);

        info = findViewById(R.id.info);
        name = findViewById(R.id.name);
        imgBack = findViewById(R.id.imageBack);
        imgIco = findViewById(R.id.imageBtn);
        // A MyIco made in code has no id, and so no name for its tag.
        if (getId() != NO_ID) {
            String nomeRisS = getResources().getResourceEntryName(getId());
            imgIco.setTag(nomeRisS);
        }

        // Empties the info text at start; see setInfoVisible for what false does.
        setInfoVisible(false);

        if (attrs != null) {
            final TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.MyIco, 0, 0);
            String strInfo;
            String strName;
            // Defaults kept when an attribute read throws: the onoff icon, a transparent
            // background and state 0.
            idResImage = R.drawable.onoff;
            idResBack = trasparent;
            stato = 0;
            strInfo = "";
            strName = "";
            // styleable indices: 0 = back, 1 = ico, 2 = info, 3 = name
            try {
                strInfo = a.getString(2);
                strName = a.getString(3);
                idResImage = a.getResourceId(1, R.drawable.onoff);
                idResBack = a.getResourceId(0, trasparent);
            } catch (Exception e) {
                Log.e("MyIco", "C'è stato un errore durante il caricamento degli attributi");
            } finally {
                // Recycled in finally so the TypedArray is given back even when a read throws.
                a.recycle();
            }

            setInfoText(strInfo);
            setNameText(strName);
            imgIco.setImageResource(idResImage);
            imgBack.setImageResource(idResBack);
            // A background given in XML counts as switched on.
            if (idResBack != trasparent)
                stato = 1;
        }
    }

    public void setInfoText(String str) {
        info.setText(str);
    }

    public void setNameText(String str) {
        name.setText(str);
    }

    /**
     * Swaps the icon and redraws the background from idResBack, so a colour chosen earlier stays
     * in place.
     */
    public void setImgIco(int id) {
        idResImage = id;
        imgIco.setImageResource(id);
        imgBack.setImageResource(idResBack);
    }

    /**
     * true sets the label VISIBLE but restores no text. false only empties the text and leaves the
     * visibility as it is.
     */
    public void setInfoVisible(boolean visib) {
        if (visib)
            info.setVisibility(View.VISIBLE);
        else
            info.setText("");
    }

    public void setNameVisible(boolean visib) {
        if (visib)
            name.setVisibility(View.VISIBLE);
        else
            name.setText("");
    }

    public String getInfoText() {
        return info.getText().toString();
    }

    public String getNameText() {
        return name.getText().toString();
    }

    public int getImgIco() {
        return idResImage;
    }

    /**
     * Any value other than 1 selects transparent, and the value itself is stored in stato. For
     * example, setGreenTrasparent(2) shows transparent with stato 2. The red, blue and orange
     * variants follow the same rule.
     */
    public void setGreenTrasparent(int nuovoStato) {
        if (nuovoStato == 1) {
            imgBack.setImageResource(green);
            idResBack = green;
        } else {
            imgBack.setImageResource(trasparent);
            idResBack = trasparent;
        }
        stato = nuovoStato;
    }

    public void setRedTrasparent(int nuovoStato) {
        if (nuovoStato == 1) {
            imgBack.setImageResource(red);
            idResBack = red;
        } else {
            imgBack.setImageResource(trasparent);
            idResBack = trasparent;
        }
        stato = nuovoStato;
    }

    public void setBlueTrasparent(int nuovoStato) {
        if (nuovoStato == 1) {
            imgBack.setImageResource(blu);
            idResBack = blu;
        } else {
            imgBack.setImageResource(trasparent);
            idResBack = trasparent;
        }
        stato = nuovoStato;
    }

    public void setOrangeTrasparent(int nuovoStato) {
        if (nuovoStato == 1) {
            imgBack.setImageResource(orange);
            idResBack = orange;
        } else {
            imgBack.setImageResource(trasparent);
            idResBack = trasparent;
        }
        stato = nuovoStato;
    }

    /**
     * Cycles transparent, then green, then red, then back to transparent. A blue or orange
     * background falls to transparent, so the next call starts again at green. stato is not
     * touched.
     */
    public void rotationTraspGreenRed() {
        if (idResBack == trasparent) {
            imgBack.setImageResource(green);
            idResBack = green;
        } else if (idResBack == green) {
            imgBack.setImageResource(red);
            idResBack = red;
        } else if (idResBack == red) {
            imgBack.setImageResource(trasparent);
            idResBack = trasparent;
        } else {
            imgBack.setImageResource(trasparent);
            idResBack = trasparent;
        }
    }

    /**
     * Shows green for 200 ms; the UI thread is not held meanwhile, so the green is drawn.
     */
    public void pushGreen() throws InterruptedException {
        imgBack.setImageResource(green);
        postDelayed(new Runnable() {
            public void run() {
                imgBack.setImageResource(trasparent);
            }
        }, 200);
    }

    /**
     * These listeners fire only for touches the icon image receives, and they get the ImageView as
     * their view.
     */
    public void setOnClickListener(OnClickListener clickListener) {
        imgIco.setOnClickListener(clickListener);
    }

    public void setOnLongClickListener(OnLongClickListener longClickListener){
        imgIco.setOnLongClickListener(longClickListener);
    }

    public void setOnCreateContextMenuListener(OnCreateContextMenuListener onCreateContextMenuListener){
        imgIco.setOnCreateContextMenuListener(onCreateContextMenuListener);
    }

}
