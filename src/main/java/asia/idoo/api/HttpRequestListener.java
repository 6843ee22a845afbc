/*
 * Callback pair notified before a request and with its result.
 */
package asia.idoo.api;

public interface HttpRequestListener<T> {
	public void onPreExecute();
	 
	public void onPostExecute(T result);
}
