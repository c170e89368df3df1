/*
 * Custom view that draws glowing white-to-black radial-gradient circles, placed and sized from the
 * screen width and height passed to its constructor. One large spot sits left of centre, at
 * 170/720 of the width and 710/1280 of the height. A smaller spot sits near the top right, with a
 * faint circle inside it. The shaders and paints are rebuilt on every onDraw, so nothing carries
 * over between frames.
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

public class DrawIndecatorView extends View {
	Shader mRadialGradient = null;
	Shader mRadialGradientRect = null;
	int scaleX;
	int scaleY;

	public DrawIndecatorView(Context context , int mscaleX , int mscaleY) {
		super(context);  
		
		scaleX = mscaleX;
		scaleY = mscaleY;
	}

	@Override  
    protected void onDraw(Canvas canvas) {  
        super.onDraw(canvas);        
		Paint linePaint = new Paint();      	
		Paint mPatin = new Paint();
		Paint rect = new Paint();
		
		// The centre is at 17.7/19 of the width and 1/22 of the height, with radius width/11. For
		// 720 by 1280 that gives about (670.7, 58.2) and a radius of 65, because the radius uses
		// integer division.
		mRadialGradient = new RadialGradient(17.7f*scaleX/19 , (scaleY)/22f , scaleX/11, new int[] {
				0xFFFFFFFF, 0xFF000000 }, null, Shader.TileMode.MIRROR);		

		// Integer division applies here. For 720 by 1280 the centre comes out at exactly (170,
		// 710), and the radius is 720/7, truncated to 102.
		mRadialGradientRect = new RadialGradient(170*scaleX/720 , 710*scaleY/1280 , scaleX/7, new int[] {
				0xFFFFFFFF, 0xFF000000 }, null, Shader.TileMode.MIRROR);	
		
		mPatin.setShader(mRadialGradient);
		mPatin.setColor(Color.WHITE);

		rect.setColor(Color.WHITE);
		rect.setShader(mRadialGradientRect);
		mPatin.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));  
		rect.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));  
		
		canvas.drawCircle(170*scaleX/720 , 710*scaleY/1280 , scaleX/7, rect);
		canvas.drawCircle(17.7f*scaleX/19 , (scaleY)/22f , scaleX/11, mPatin);		
        linePaint.setColor(Color.WHITE);
		// An alpha of 40 out of 255 keeps the inner circle at the top-right spot faint over the
		// spot drawn just before it.
		linePaint.setAlpha(40);
		// This reuses the gradient centred on the large spot. The small circle, about 820 pixels
		// away at 720 by 1280, therefore shows the mirrored repeats of that gradient rather than
		// one centred on itself.
		linePaint.setShader(mRadialGradientRect);
        linePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));  
        canvas.drawCircle(17.7f*scaleX/19 , (scaleY)/22f , scaleX/21, linePaint);
    }
}
