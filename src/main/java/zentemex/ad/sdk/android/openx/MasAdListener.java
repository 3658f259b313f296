package zentemex.ad.sdk.android.openx;

/**
 * 広告の通信結果を受け取るためのリスナー
 * 
 */
public abstract class MasAdListener {

	/**
	 * 広告の取得成功時に呼び出されます。
	 * 
	 */
	public abstract void onReceiveAd();

	/**
	 * 広告の取得失敗時に呼び出されます。
	 * 
	 */
	public abstract void onFailedToReceiveAd();

	/**
	 * 広告の更新成功時に呼び出されます。
	 * 
	 */
	public abstract void onReceiveRefreshedAd();

	/**
	 * 広告の更新失敗時に呼び出されます。
	 * 
	 */
	public abstract void onFailedToReceiveRefreshedAd();

	/**
	 * インターナルブラウザーがオープンした際に呼び出されます。
	 * 
	 */
	public abstract void onInternalBrowserOpen();

	/**
	 * インターナルブラウザーがクローズした際に呼び出されます。
	 * 
	 */
	public abstract void onInternalBrowserClose();
	
	/**
	 * ビデオプレイヤーが再生を開始する時にコールされます。
	 */
	public void onVideoPlayerStart() {
		
	}
	
	/**
	 * ビデオプレイヤーが再生終了する時にコールされます。
	 */
	public void onVideoPlayerEnd() {
		
	}
}
