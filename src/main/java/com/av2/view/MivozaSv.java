/*
 * A SurfaceView that registers itself as its holder's callback and forwards the surface-changed
 * and surface-destroyed events to a Listener; surface creation is not forwarded. Until setListener
 * is called, a default listener only logs each event.
 */
package com.av2.view;

import android.content.Context;
import android.graphics.PixelFormat;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.lorvitor.app.Utils;

public class MivozaSv extends SurfaceView implements SurfaceHolder.Callback {

	public MivozaSv(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}
	public MivozaSv(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	public MivozaSv(Context context) {
		super(context);
		init();
	}
	public interface Listener{
		void onSurfaceDestroyed();
		void onSurfaceChanged(SurfaceHolder holder);
	}
	private static final String tag = "MivozaSv";
	private Listener l = new Listener() {
		
		@Override
		public void onSurfaceDestroyed() {
			Utils.log(tag, "onSurfaceDestroyed");
		}
		
		@Override
		public void onSurfaceChanged(SurfaceHolder holder) {
			Utils.log(tag, "onSurfaceChanged");
		}
	};
	public void setListener(Listener l){
		this.l = l;
	}
	void init(){
		getHolder().addCallback(this);
		// RGBX_8888 is a 32-bit format with no alpha channel, and the push-buffer type leaves
		// filling the surface to an external producer.
		getHolder().setFormat(PixelFormat.RGBX_8888);
		getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
	}
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		// Passes only the holder; the new format, width and height are not forwarded.
		l.onSurfaceChanged(holder);
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		l.onSurfaceDestroyed();
	}
}
