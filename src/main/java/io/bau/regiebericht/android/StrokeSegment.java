package io.bau.regiebericht.android;

import android.graphics.Canvas;
import android.graphics.Paint;

/**
 * Ein gerades Stück eines Unterschrift-Strichs zwischen zwei Punkten, dessen Breite sich vom
 * Anfang zum Ende gleichmäßig ändert
 */
class StrokeSegment {
	private final SignaturePoint start;
	private final SignaturePoint end;
	
	/**
	 * @param view Die Ansicht, auf der das Stück gezeichnet wird
	 * @param start Anfangspunkt
	 * @param end Endpunkt
	 */
	StrokeSegment(SignatureView view, SignaturePoint start, SignaturePoint end) {
		this.start = start;
		this.end = end;
	}
	
	/**
	 * Zeichnet das Stück; die Strichbreite des Paint ist danach wieder wie vorher
	 * @param canvas Ziel
	 * @param paint Stift, dessen Breite hier gesetzt wird
	 * @param startWidth Breite am Anfangspunkt
	 * @param endWidth Breite am Endpunkt
	 */
	void draw(Canvas canvas, Paint paint, float startWidth, float endWidth) {
		float originalWidth = paint.getStrokeWidth();
		float dx = end.x - start.x;
		float dy = end.y - start.y;
		// About one step per pixel of length, so the width changes without visible steps. Round
		// caps join the steps into one stroke.
		int steps = Math.max(1, (int)Math.ceil(Math.sqrt(dx * dx + dy * dy)));
		float lastX = start.x;
		float lastY = start.y;
		for(int i = 1; i <= steps; i++) {
			float t = (float)i / steps;
			float x = start.x + dx * t;
			float y = start.y + dy * t;
			paint.setStrokeWidth(startWidth + (endWidth - startWidth) * t);
			canvas.drawLine(lastX, lastY, x, y, paint);
			lastX = x;
			lastY = y;
		}
		paint.setStrokeWidth(originalWidth);
	}
}
