/*
 * Draws 30 snow flakes from one sprite sheet. init loads the sheet and gives each flake a random
 * speed between 12 and 52, and update accumulates time. draw puts flake i at x=(197*i)%320 with a
 * sine sway and a y that wraps every 480, so flake 2 sits at x=74. init must run before draw.
 */
package game.jewelxmas;

import android.graphics.Canvas;

import game.engine.FrameSprite;

public class SnowEffect {

	FrameSprite snow=null;
	private float speeds[]=new float[30];
	private float time=0;
	
	public void draw( Canvas c )
	{
		final float s=time;
		float x, y;
		for ( int i=0;i<speeds.length;i++ )
		{	
			x=(197*i)%320;
			y=(int)(i/(float)(speeds.length-1)*480.0f+speeds[i]*s)%480;
			x+=(float)Math.sin((i+s)*6.0);
			snow.setPosition(x, y);
			snow.setFrame(i);
			snow.draw(c);
		}		
	}
	
	public void init()
	{
		snow=new FrameSprite("krdeath" , "img/cardinal/snow.jpg",4,4,false,true);
		snow.setBlendMode(15);
		
		for ( int i=0;i<speeds.length;i++ )
		{
			speeds[i]=(float)Math.random()*40+12;
		}
	}
	
	public void update( float dT )
	{
		time+=dT;
	}	
	
	
	
}
