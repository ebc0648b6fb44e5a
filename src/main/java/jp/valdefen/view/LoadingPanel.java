/*
 * Overlay panel that paints a translucent dark shape with a curved lower edge behind its children,
 * and shows an animated frame image with a message. onFinishInflate must run before the show or
 * dismiss methods, because it finds the image and text children and attaches the frame animation
 * they use. showLoadingPanel and dismissLoadingPanel switch visibility with fade animations and
 * start or stop the frames.
 */
package jp.valdefen.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.AnimationDrawable;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import jp.valdefen.cr2.R;

public class LoadingPanel extends LinearLayout
{
	private static final float RATIO = 0.5f;
	
	private Paint paint;
	
	private ImageView dogProgressImageView;
	private AnimationDrawable dogProgressAnimation;
	private TextView dogProgressMessage;
	
	public LoadingPanel(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		
		// LinearLayout skips onDraw by default, so without this the dark shape would never be
		// painted.
		this.setWillNotDraw(false);
		
		paint = new Paint();
		// Black at alpha 136 of 255, so the content underneath stays partly visible.
		paint.setARGB(136, 0, 0, 0);
		paint.setAntiAlias( true );
		paint.setStyle(Paint.Style.FILL);
	}
	
	@Override
	protected void onFinishInflate() {
		dogProgressImageView     = (ImageView)findViewById(R.id.dogProgressImage);
		dogProgressMessage = (TextView)findViewById(R.id.progressMessage);
		
		dogProgressAnimation     = (AnimationDrawable)getResources().getDrawable(R.anim.loading_panel_anim);
		dogProgressImageView.setBackgroundDrawable(dogProgressAnimation);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		final int height     = getHeight();
		final int width     = getWidth();
		final float midY = height * RATIO;
		
		Path target = new Path();
		target.moveTo( 0, 0 );
		
		target.lineTo( /*x=*/0,  /*y=*/midY );
		// With the control point at three times midY, the curve's lowest point is 2*midY, which is
		// the full height; for example height 200 gives midY 100, control 300, and a bottom at
		// 200.
		target.quadTo( /*middle x=*/width/2, /*middle y=*/midY*3, /*dest x=*/width, /*dest y=*/midY );
		target.lineTo( width, 0 );
		target.lineTo( 0, 0 );
		target.setFillType( Path.FillType.WINDING );
		
		canvas.drawPath(target, paint);
	}
	
	@Override
	public boolean isShown() {
		return ( this.getVisibility() == VISIBLE );
	}
	
	public boolean showLoadingPanel(int messageId) {
		// Returns false without changing anything when already visible, so the message and
		// animation are not reset.
		if (this.getVisibility() == VISIBLE)
			return false;
		
		dogProgressMessage.setText(messageId);
		this.setVisibility(VISIBLE);
		
		final Animation anim = AnimationUtils.loadAnimation(getContext(), R.anim.fadein);
		this.setAnimation(anim);
		// The frame animation is posted to the UI queue and so starts after this method returns.
		this.post(new Runnable() {
			@Override
			public void run() {
				dogProgressAnimation.start();
			}
		});
		
		return true;
	}

	public boolean dismissLoadingPanel() {
		if (this.getVisibility() == GONE)
			return false;
		
		final Animation fadeOutAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.fadeout);
		this.setAnimation(fadeOutAnimation);
		dogProgressAnimation.stop();
		this.setVisibility(GONE);
		
		return true;
	}
}
