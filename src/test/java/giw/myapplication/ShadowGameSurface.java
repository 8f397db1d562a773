package giw.myapplication;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

import java.util.ArrayList;
import java.util.List;

/**
 * Test host's screen, not part of the game: Robolectric's own SurfaceHolder hands out a null
 * canvas, so this one draws into a 480 x 618 bitmap (the base size, so disp_ps is 1) and keeps
 * the text and bitmaps of the frame drawn last. create, change and destroy tell the registered
 * callbacks what a device tells them.
 */
@Implements(SurfaceView.class)
public class ShadowGameSurface extends ShadowSurfaceView {
	final Bitmap frame = Bitmap.createBitmap(480, 618, Bitmap.Config.ARGB_8888);
	final List<String> texts = new ArrayList<>();
	final List<Bitmap> bitmaps = new ArrayList<>();
	final FakeSurfaceHolder holder = new FakeSurfaceHolder() {
		@Override
		public Canvas lockCanvas() {
			texts.clear();
			bitmaps.clear();
			return new Canvas(frame) {
				@Override
				public void drawBitmap(Bitmap bitmap, Rect src, RectF dst, Paint paint) {
					bitmaps.add(bitmap);
					super.drawBitmap(bitmap, src, dst, paint);
				}

				@Override
				public void drawText(String text, float x, float y, Paint paint) {
					texts.add(text.trim());
					super.drawText(text, x, y, paint);
				}
			};
		}

		@Override
		public void unlockCanvasAndPost(Canvas canvas) {
		}
	};

	@Implementation
	@Override
	protected SurfaceHolder getHolder() {
		return holder;
	}

	void create() {
		for (SurfaceHolder.Callback callback : holder.getCallbacks())
			callback.surfaceCreated(holder);
	}

	void change() {
		holder.emitSurfaceChanged(PixelFormat.RGBA_8888, 480, 618);
	}

	void destroy() {
		for (SurfaceHolder.Callback callback : holder.getCallbacks())
			callback.surfaceDestroyed(holder);
	}
}
