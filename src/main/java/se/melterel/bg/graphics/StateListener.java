/*
 * Declares a single callback method that receives an integer status value.
 */
package se.melterel.bg.graphics;

public interface StateListener {
	public void onStateChanged(int status);
}
