/*
 * Builds a marker bitmap: the icon, a badge background toward its upper right, and the count drawn
 * over the badge in white. renderIcon uses only the icon, count and resources passed to the
 * constructor, and it returns a new bitmap on each call.
 */
package asia.idoo.draw;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import asia.idoo.warningme.R;

import java.io.IOException;
import java.io.InputStream;

public class MarkerIconBitmap {
	private Bitmap bmIcon;
	private int total;

	private Resources resource;

	public MarkerIconBitmap(Bitmap bmIcon, int total, Resources resource) {
		this.bmIcon = bmIcon;
		this.total = total;
		this.resource = resource;
	}

	public Bitmap renderIcon() {
		int w = bmIcon.getWidth();
		int h = bmIcon.getHeight();

		Bitmap.Config config = bmIcon.getConfig();
		// A bitmap with no reported config falls back to ARGB_8888 so both canvases below can
		// still be created.
		if (config == null) {
			config = Bitmap.Config.ARGB_8888;
		}

		// The canvas is 15 px wider and 10 px taller than the icon. The icon is drawn 12 px down,
		// leaving the top strip for the badge.
		Bitmap bmRender = Bitmap.createBitmap(w + 15, h + 10, config);
		Canvas newCanvas = new Canvas(bmRender);
		newCanvas.drawBitmap(bmIcon, 0, 12, null);

		InputStream bgStream = resource.openRawResource(R.drawable.bg_maker_notice);
		Bitmap bmBG = BitmapFactory.decodeStream(bgStream);
		try {
			bgStream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// The badge starts at the icon's horizontal midpoint, at the top edge.
		newCanvas.drawBitmap(bmBG, w / 2, 0, null);

		int x = 0;
		int numNotice = total;
		int numCenter = 5;
		String strNumNotice = Integer.toString(numNotice);
		// The horizontal nudge follows the text width: above 99 shows "99+" at +3, one digit goes
		// at +9, and two digits keep +5. For w=40 and a total of 7, x = 20 + 9 = 29.
		if (numNotice > 99) {
			strNumNotice = "99+";
			numCenter = 3;
		} else if (numNotice < 10) {
			strNumNotice = numNotice + "";
			numCenter = 9;
		}

		x = (w / 2) + numCenter;

		// Text goes on its own bitmap with a baseline of h/2 - 4, then that bitmap is drawn at the
		// origin of the result.
		Bitmap bmText = Bitmap.createBitmap(w + 15, h, config);
		Paint paintText = new Paint();
		paintText.setColor(Color.WHITE);
		paintText.setTextSize(13);

		Canvas canvasTxt = new Canvas(bmText);
		canvasTxt.drawText(strNumNotice, x, h / 2 - 4, paintText);

		newCanvas.drawBitmap(bmText, 0, 0, null);
		return bmRender;
	}
}
