/*
 * A five-position star rating widget. It inflates a row layout and wires every child of that row
 * so that a click reads the child's tag as a number, stores it in selectIndex and repaints.
 * setStar first gives the first five children the plain icon, then gives the star icon to children
 * 0 through selectIndex-1, so the rating always shows as a filled run from the left.
 * getSelectIndex exposes the current count.
 */
package com.mm.chat.app.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.mm.chat.app.R;

@SuppressLint("NewApi")
public class StarSlide extends LinearLayout {
    LinearLayout content;
    /**
     * Starts at 5, so a fresh widget shows all five stars before any click.
     */
    private int selectIndex = 5;
    
    public StarSlide(Context context) {
        super(context);
        initView();
    }

    public StarSlide(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public StarSlide(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView();
    }

    private void initView() {
        content = (LinearLayout) LayoutInflater.from(getContext()).inflate(R.layout.public_star_slide, null);
        // Every child gets the same listener; the children differ only by their tag.
        for (int i = 0; i < content.getChildCount(); i++) {
            View childView = content.getChildAt(i);
            childView.setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View view) {
                	// The tag must parse as an integer. A tag of "3" makes children 0 to 2 stars
                	// and leaves 3 and 4 plain.
                	selectIndex = Integer.parseInt(view.getTag().toString());
                	setStar();
                }
            });
		}
        this.addView(content);
        // Paints the initial state from the default selectIndex once the row is attached.
        setStar();
        
    }
    
    private void setStar(){
    	((ImageView)content.getChildAt(0)).setImageDrawable(getResources().getDrawable(R.drawable.icon_guanzhu_orange));
        ((ImageView)content.getChildAt(1)).setImageDrawable(getResources().getDrawable(R.drawable.icon_guanzhu_orange));
    	((ImageView)content.getChildAt(2)).setImageDrawable(getResources().getDrawable(R.drawable.icon_guanzhu_orange));
    	((ImageView)content.getChildAt(3)).setImageDrawable(getResources().getDrawable(R.drawable.icon_guanzhu_orange));
    	((ImageView)content.getChildAt(4)).setImageDrawable(getResources().getDrawable(R.drawable.icon_guanzhu_orange));
    
        // Children up to selectIndex are overwritten with the star icon after all five were reset,
        // so lowering the rating clears the higher stars.
        for (int i = 0; i < selectIndex; i++) {
        	((ImageView)content.getChildAt(i)).setImageDrawable(getResources().getDrawable(R.drawable.icon_star));
		}

    }
    
    public int getSelectIndex(){
    	return this.selectIndex;
    }

}
