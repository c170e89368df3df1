/*
 * Downloads a URL into a file in a fixed folder on external storage over a blocking
 * HttpURLConnection, and returns a status string instead of throwing. The static mFilePath is set
 * before the connection opens, so it names the target file even when the download fails. The int
 * constants are result codes that callers such as DownLoadUpFileRequest pass on.
 */
package com.quavovik.minipay.lib.communication.net;

import android.os.Environment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class HttpHelper {
	public static final int RESPONSE_OK = 0;
	public static final int RESPONSE_ERROR = 1;
	public static final int DATE_ERROR = 2;
	public static final int JSON_ERROR = 3;
	public static final int RESPONSE_CACHE = 4;
	private static final String TAG = "--HttpHelper- ";
	public static final String HTTP_RESPONSE_ERROR = "HTTP_RESPONSE_ERROR";

	/**文件路径*/
	public static File mFilePath = null;
	
	/**
	 * Does network I/O on the calling thread, so it must not run on Android's main thread. It
	 * returns "OK" after writing a 200 body, HTTP_RESPONSE_ERROR for any other status, or a string
	 * naming the exception.
	 */
	public static String downUpdateFile (String url,String fileName) {	
		String ret = "";
		try {

			/*檢查路徑是否存在*/
			File path = new File(Environment.getExternalStorageDirectory().toString());
			if(!path.exists()) {
				path.mkdir();
			}
			
			/* 設定資料夾名稱 */
			String mDirectory = "brilliance";
			File dir = new File(path, mDirectory);
			
			if (!dir.exists()) {
				/*如果資料夾不存在，就建立新的資料夾 */
				dir.mkdir();
			}
			File file = new File(dir, fileName);
			// An empty file is created up front; FileOutputStream later truncates it, so an
			// existing file is overwritten rather than appended to.
			if (!file.exists()) {
				file.createNewFile();
			}

			mFilePath = file.getAbsoluteFile();

			
			URL referUrl = new URL(url);

			/* 開啟遠端檔案連結 */
			HttpURLConnection urlconn = (HttpURLConnection)referUrl.openConnection();
			urlconn.setDoInput(true);
			urlconn.connect();

			if(urlconn.getResponseCode() == HttpURLConnection.HTTP_OK){
				/* 遠端檔案的路徑*/
				URL remoteFile = urlconn.getURL();

				/* 取得輸入資料流 */
				InputStream is = urlconn.getInputStream();			
				FileOutputStream fos = new FileOutputStream(file.getAbsoluteFile());		

				/*輸入資料流讀到緩衝區,再寫入檔案*/
				int nRead;
				byte[] buffer = new byte[1024];
				while ((nRead = is.read(buffer)) > 0) {
					/*寫入byte[]到parameter 中指定的檔案*/
					fos.write(buffer, 0, nRead);
				}
				/*清除緩存區的資料流,並淨空buffer */
				fos.flush();
				fos.close();
				is.close();

				ret = "OK";

			}else{
				// The file is left as it was: a newly created file stays empty.
				ret = HTTP_RESPONSE_ERROR;
			}
		} catch (MalformedURLException e) {
			ret = "MalformedURLException";
			e.printStackTrace();
		} catch (FileNotFoundException e) {
			ret = "FileNotFoundException";
			e.printStackTrace();
		} catch (IOException e) {
			// Any other IOException, such as a failed connect, also returns
			// "FileNotFoundException".
			ret = "FileNotFoundException";
			e.printStackTrace();
		}
		return ret;
	}
	


}
