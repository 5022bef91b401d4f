/*
 * Shows a full-screen trial image and turns a touch on it into a store visit. startTrial activates
 * the prompt and starts a one-second timer that tick counts down, and draw shows the image only
 * while the prompt is active. Once the timer has run out, handleTouch passes a type-3 event to
 * onBuyClicked, which plays a sound, opens the store page for decoded entry 1 and exits the game.
 */
package game.jewelxmas;

import android.content.Intent;
import android.graphics.Canvas;
import android.net.Uri;

import game.engine.FrameSprite;
import game.engine.GameView;
import smpxg.jewelxmas_lite.R;

public class TrialPrompt {
	
	private FrameSprite background=null;
	private boolean active=false;
	/**
	 * handleTouch ignores every touch until this reaches zero, so touches in the first second
	 * after startTrial do nothing.
	 */
	private float timer=1.0f;
	
	public TrialPrompt()
	{	
		background=new FrameSprite("bg","img/cardinal/trial.jpg");
	}
	
	public void draw( Canvas c )
	{
		if ( !active )
			return;
		
		background.draw(c);
	}
	
	public void handleTouch( GameView.InputEvent e )
	{
		if ( timer>0.0f )
			return;
		if ( !active )
			return;
		if ( e.type==3 )
		{
			onBuyClicked(e.param1,e.param2);
			active=false;
			return;
		}
	}
	
	public void deactivate()
	{
		active=false;
	}

	public boolean isActive()
	{
		return active;
	}

    public void openStorePage(String marketId)
    {
    	final String toDown = "https://play.google.com/store/apps/details?id="+marketId;
    	try {							
    		Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(toDown));
            GameState.mainActivity.startActivity(intent);
    	} catch (Exception ee)
		{
    		
		}   	
    }    
	
	public void tick( float dT )
	{
		if ( timer >	0.0f )
			timer-=dT;
	}
	
	public void onBuyClicked( int x,int y )
	{		
    	GameState.soundPlayer.play(R.raw.menu_btn);
    	openStorePage(ObfuscatedStrings.decodeString(1));
    	GameState.forceExit();
	}
	
	public void startTrial( int trialNum )
	{	
		active=true;
		timer=1.0f;
	}
}
