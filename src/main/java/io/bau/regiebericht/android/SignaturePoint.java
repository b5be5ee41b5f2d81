package io.bau.regiebericht.android;

/**
 * Ein Punkt eines Unterschrift-Strichs mit dem Zeitpunkt, zu dem er berührt wurde
 */
class SignaturePoint {
	final float x;
	final float y;
	/**
	 * Zeitpunkt in Millisekunden
	 */
	final long time;
	
	/**
	 * @param view Die Ansicht, auf der der Punkt liegt
	 * @param x X-Koordinate in Pixeln
	 * @param y Y-Koordinate in Pixeln
	 * @param time Zeitpunkt in Millisekunden
	 */
	SignaturePoint(SignatureView view, float x, float y, long time) {
		this.x = x;
		this.y = y;
		this.time = time;
	}
	
	/**
	 * Geschwindigkeit vom vorherigen Punkt bis zu diesem
	 * @param previous Vorheriger Punkt des Strichs
	 * @return Pixel pro Millisekunde; 0, wenn keine Zeit vergangen ist
	 */
	float velocityFrom(SignaturePoint previous) {
		long elapsed = time - previous.time;
		// Two events with the same time stamp would divide by zero.
		if(elapsed <= 0)
			return 0.0F;
		float dx = x - previous.x;
		float dy = y - previous.y;
		return (float)Math.sqrt(dx * dx + dy * dy) / elapsed;
	}
}
