/*
 * Positions each child from the RowLayoutItem stored at the same index, with each value given
 * either in pixels or as a percent of the layout's size. Add stores the item and adds the view
 * together, which keeps the two lists in step; a view added any other way has no item and is not
 * laid out. onMeasure accepts the size the parent offers, and onLayout turns each item into child
 * bounds.
 */
package com.brivera.tgps.v2.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

public class RowLayout extends ViewGroup 
{
   public static class RowLayoutItem
   {
      public float Left = 0;
      public float Top = 0;
      public float Bottom = 0;
      public float Right = 0;
      
      /**
       * When a flag is true its value is in pixels; when false it is a percent of the layout's
       * width or height.
       */
      public boolean La;
      public boolean Ta;
      public boolean Ra;
      public boolean Ba;
                  
      public RowLayoutItem(int left, boolean left_abs, int top, boolean top_abs, int right, boolean right_abs, int bottom, boolean bottom_abs)
      {
         Left = left;
         Top = top;
         Right = right;
         Bottom = bottom;
         La = left_abs;
         Ta = top_abs;
         Ra = right_abs;
         Ba = bottom_abs;
      }
   }
   
   //====================
   private ArrayList<RowLayoutItem> percs = new ArrayList<RowLayoutItem>(0);
   
	public void Add(View v, RowLayoutItem rly)
	{
		percs.add(rly);
      this.addView(v);
	}

   //====================
   public RowLayout(Context context, AttributeSet attrs) 
   {
      super(context, attrs);
   }

   
   int totalWidth = 0;
   int totalHeight = 0;
   
   //====================
   @Override 
   protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) 
   {      
      totalWidth = MeasureSpec.getSize(widthMeasureSpec);
      totalHeight = MeasureSpec.getSize(heightMeasureSpec);
      // Takes the offered size as is; children are measured against it so that nested content has
      // a size when laid out.
      measureChildren(widthMeasureSpec, heightMeasureSpec);
      setMeasuredDimension(totalWidth, totalHeight);   
   }
   
   
   //====================
   @Override
   protected void onLayout(boolean changed, int left, int top, int right, int bottom) 
   {
      int count = getChildCount();
      
      int Width = right - left;
      int Height = bottom - top;
      
      for (int i = 0; i < count && i < percs.size(); i++) 
      {
         View child = getChildAt(i);         
         if (child.getVisibility() != View.GONE) 
         {
            float x, y, wi, he;
            
            RowLayoutItem rli = percs.get(i);
            
            y = rli.Top;
            he = rli.Bottom;
            // Top and Bottom both 0 centre a row 30 pixels high; in a 200-pixel layout y = (200 -
            // 30) / 2 = 85.
            if(y == 0 && he == 0) // Centered by default
            { 
               child.getMeasuredHeight();
               int height = 30;
               y = (Height - height) / 2;
               he = height;
            }
            else
            {
               // A negative pixel Top counts up from the bottom, so Top -40 in a 200-pixel layout
               // gives y = 160. A percent Top of 10 gives y = 20 instead.
               if(y < 0)
                  y += Height;
               if(!rli.Ta)
                  y = rli.Top * Height / 100;

               // Bottom is a height, not an edge coordinate.
               he = rli.Bottom;
               if(!rli.Ba)
                  he = rli.Bottom * Height / 100;
            }
            
            x = rli.Left;
            if(x < 0)
               x += Width;
            if(!rli.La)
               x = rli.Left * Width / 100;
            
            wi = rli.Right;
            if(wi == 0)
            {
               wi = child.getMeasuredWidth();
               if(wi == 0)
                  wi = 32;
            }
            // A negative Right stops short of the right edge: with width 300, x 20 and Right -10,
            // wi = 270 and the child ends at 290. The measured width, or 32, is kept only when Ra
            // is true, since otherwise the percent branch recomputes wi from Right.
            if(wi < 0)
               wi = Width + wi - x;
            else
            if(!rli.Ra)
            {
               wi = rli.Right * Width / 100;
               // With Right 50 and a pixel Left, the child ends at the middle: with width 300 and
               // x 20, wi = 150 - 20 = 130.
               if(rli.Right == 50 && rli.La)
                  wi -= x;
            }
            child.layout((int)x, (int)y, (int)(x + wi), (int)(y + he));
         }         

      }
   }   

}
