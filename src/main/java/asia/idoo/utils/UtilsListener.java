/*
 * Single-method callback; the HelperUtils dialogs use it as UtilsListener<Void> and pass null.
 */
package asia.idoo.utils;

public interface UtilsListener<T> {	
	public void onCallback(T callback);   
  
}
