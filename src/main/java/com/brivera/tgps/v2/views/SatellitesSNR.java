/*
 * Draws one signal-strength bar per satellite of GpsInformation.Current, filled with FGColorOK
 * when the satellite is in the fix and FGColor otherwise, each inside a rounded outline with its
 * PRN. On a portrait display the bars stand side by side and grow upward from the bottom. On a
 * landscape display they are stacked rows that grow leftward from the right edge, each labelled
 * with PRN and SNR.
 */
package com.brivera.tgps.v2.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
import android.graphics.RectF;
import android.view.Display;
import android.view.WindowManager;

import com.brivera.tgps.v2.gps.GpsInformation;
import com.brivera.tgps.v2.gps.SAT_INFORMATION;
import com.brivera.tgps.v2.settings.Settings;

public class SatellitesSNR extends MyView {
	
	public SatellitesSNR(Context context,int ID) {
		super(context,ID);
	}
	@Override
	public void onDraw(Canvas canvas){
		super.onDraw(canvas);
		
		DrawSatellitesSNR(canvas);
	}
	
	public void DrawSatellitesSNR(Canvas c) {
		int wi = c.getWidth();
		
		// Height comes from the resolved layout and width from the canvas, so SetTheLayout must
		// have run before drawing.
		final RectF re = GetRectF(false);
		
		final int he = (int) re.height();
		
		Paint p=new Paint();
		p.setAntiAlias(true);
		
		p.setColor(Settings.FGColor);
		p.setStrokeWidth(1);
				
		p.setStyle(Style.FILL);
				
		boolean IsHorz = false;
		WindowManager wm = (WindowManager)ct.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		// Orientation is judged from the whole display, not from the shape of this view.
		if(display != null) {
			IsHorz = display.getWidth() > display.getHeight();
		}
				
		{
			GpsInformation	gps=GpsInformation.Current;
		    int ns = gps.Sats.size();
		    
		    for(int i = 0; i < ns; i++)
		    {
			    SAT_INFORMATION si = gps.Sats.get(i);
					
			    if(si == null)continue;
					
			    p.setColor(Color.RED);
					    
			    if(!IsHorz)
			    {
			    	// Integer division happens before the cast: wi = 500 and ns = 3 give 166 per
			    	// bar.
			    	float WidthPerSat = (float)(wi / ns);
			    	float sX = i * WidthPerSat;
			    	
			    	// Snr is scaled from 0..255 to 0..100 and capped at 75, so the tallest bar
			    	// reaches 75% of the height; e.g. Snr 255 gives 100, capped to 75.
			    	double SNR = si.Snr * 0.39215686274509803919; // 100 / 255
							    	
			    	if(SNR >= 75) {
						    		SNR = 75;
						    	}
							    	
			    	double sH = he * SNR / 100;
			    	p.setColor(si.InFix ? Settings.FGColorOK : Settings.FGColor);
					    	
			    	p.setStyle(Style.FILL);
			    	p.setStrokeWidth(1);
					    	
			    	final RectF rx = new RectF(sX, (float) (he - sH), sX + WidthPerSat, he);
			    	c.drawRect(rx, p);
			    	
					    p.setStyle(Style.STROKE);
					    p.setStrokeWidth(2);
					    p.setColor(Settings.FGColor);
					    		
					    // Reusing the bar's rect with its top at 0 makes the outline span the full
					    // height, showing the headroom above the bar.
					    rx.top = 0;
					    		
					    c.drawRoundRect(rx, 5, 5, p);
					    		
					    p.setTextAlign(Align.CENTER);
					    p.setTextSize(15);
					    p.setColor(Settings.FGColor);
					    		
					    String a=String.format("%d",si.Prn);
					    c.drawText(a, sX + WidthPerSat / 2, 20, p);
					}
					else
					{
						float HeightPerSat = (float)(he / ns);
						float sY = i * HeightPerSat;
					    		
						// This layout uses Snr unscaled and caps it at 100; e.g. Snr 40 with wi =
						// 300 gives a bar 120 wide ending at the right edge.
						double SNR = si.Snr;
						if(SNR > 100) {
							SNR = 100;
							}
							    	
						double sW	=	(wi * SNR) / 100;
						p.setColor(si.InFix?Settings.FGColorOK:Settings.FGColor);
							    	
						p.setStyle(Style.FILL);
						p.setStrokeWidth(1);
							    	
						RectF rx = new RectF((float) (wi-sW), sY, wi, sY+HeightPerSat);
								    	
						c.drawRect(rx, p);
										    	
						p.setStyle(Style.STROKE);
						p.setStrokeWidth(2);
							    	
						p.setColor(Settings.FGColor);
							    	
						// Stretching the rect to the left edge makes the outline cover the whole
						// row.
						rx.left = 0;
							    	
						c.drawRoundRect(rx, 5, 5, p);
							    	
						p.setStrokeWidth(1);
						p.setTextSize(10);
						p.setTextAlign(Align.LEFT);
							    	
						p.setColor(Settings.FGColor);
													    	
						String a=String.format("%d (Prn) %.2f dB (SnR)",si.Prn,si.Snr);
			
						c.drawText(a, 20, sY + HeightPerSat / 2, p);
					}
			}
		}
	}
}
