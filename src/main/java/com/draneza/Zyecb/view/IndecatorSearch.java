/*
 * Custom view that draws a single glowing spot near the top right, sized from the screen width and
 * height passed to its constructor. The spot is a white-to-black radial-gradient circle with a
 * faint, smaller flat-white circle at the same centre. The shader is rebuilt on every onDraw.
 */
package com.draneza.Zyecb.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.view.View;

public class IndecatorSearch extends View {
	Shader mRadialGradient = null;
	int scaleX;
	int scaleY;

	public IndecatorSearch(Context context , int mscaleX , int mscaleY) {
		super(context);  
		
		scaleX = mscaleX;
		scaleY = mscaleY;
	}

	@Override  
    protected void onDraw(Canvas canvas) {  
        super.onDraw(canvas);        
		Paint linePaint = new Paint();      	
		Paint mPatin = new Paint();
		// For 720 by 1280 the centre is about (670.7, 58.2), and the radius is 720/11, truncated
		// to 65 by integer division.
		mRadialGradient = new RadialGradient(17.7f*scaleX/19 , (scaleY)/22f , scaleX/11, new int[] {
				0xFFFFFFFF, 0xFF000000 }, null, Shader.TileMode.MIRROR);	

		mPatin.setShader(mRadialGradient);
		mPatin.setColor(Color.WHITE);
		mPatin.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));  
		canvas.drawCircle(17.7f*scaleX/19 , (scaleY)/22f , scaleX/11, mPatin);		
        linePaint.setColor(Color.WHITE);
		// This paint has no shader, so the inner circle is flat white at alpha 40 out of 255, with
		// radius width/21 (34 for a width of 720).
		linePaint.setAlpha(40);
        linePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));  
        canvas.drawCircle(17.7f*scaleX/19 , (scaleY)/22f , scaleX/21, linePaint);
    }  
}
