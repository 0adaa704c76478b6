/*
 * Downloads a URL into a given file on a background thread and reports progress and the outcome
 * through a callback. doInBackground calls getFileFromNetwork, which opens a GET connection and
 * streams the body through writeToFile. writeToFile publishes progress, which onProgressUpdate
 * forwards on the UI thread. onPostExecute treats a null or empty path as failure and otherwise
 * passes the absolute path to onSuccess; cancellation also reports failure. The static isEnable
 * flag is cleared while a download runs and set again when it ends.
 */
package com.daltedex.smartdialer.skinvest;

import android.os.AsyncTask;
import android.text.TextUtils;

import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 下载指定的文件
 * 
 */
public class DownloadFileTask extends AsyncTask<Void, Integer, String> {
	
	private static final int TIME_OUT_MILLIS = 5000;
    public static boolean isEnable = true;
	/**
	 * AsyncTask calls these on the UI thread: onProgress with a percentage, then either onSuccess
	 * with the absolute path or onFailed.
	 */
	public interface DownloadFileTaskCallback {
		public void onSuccess(String filePath);
		public void onFailed();
		public void onProgress(int progress);
	}
	
    private String mUrl;
	private File mTargetFile;
	private DownloadFileTaskCallback mCallback;

	public DownloadFileTask(File targetFile, String url, DownloadFileTaskCallback downloadTaskCallback) {
		mTargetFile = targetFile;
		mUrl = url;
		mCallback = downloadTaskCallback;
	}

    @Override
    protected String doInBackground(Void... params) {
        String filePath = null;
        
        if (mTargetFile != null && !TextUtils.isEmpty(mUrl)) {
            try {
                isEnable = false;
                getFileFromNetwork(mUrl, mTargetFile);

            } catch (Exception e) {
                e.printStackTrace();
                // Any exception during the download returns null, which onPostExecute reports as
                // failure.
                return filePath;
            }

            // Success is judged only by the target file existing afterwards.
            if (mTargetFile.exists()) {
                filePath = mTargetFile.getAbsolutePath();
            }
        }

        return filePath;
    }
    
    @Override
    protected void onCancelled() {
    	super.onCancelled();
    	if (mCallback != null) {
    		mCallback.onFailed();
            isEnable = true;
    	}
    }
    
    @Override
	protected void onProgressUpdate(Integer... progress) {
    	mCallback.onProgress(progress[0]);
	}
    
    @Override
    protected void onPostExecute(String filePath) {
    	super.onPostExecute(filePath);
    	if (mCallback != null) {
            isEnable = true;
    		if (TextUtils.isEmpty(filePath)) {
    			mCallback.onFailed();
    		} else {
    			mCallback.onSuccess(filePath);
    		}
    	}
    }
	
	public void getFileFromNetwork(String path, File targetFile) throws Exception
	{
		URL url = new URL(path);
		
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		conn.setConnectTimeout(TIME_OUT_MILLIS);
		conn.setRequestMethod("GET");
	         
		InputStream is = conn.getInputStream();
		long totalSize = conn.getContentLength();
		// The status is read after getInputStream, and the body is written only for 200.
		if (conn.getResponseCode() == HttpURLConnection.HTTP_OK)
		{
			writeToFile(is, targetFile, totalSize);
		}
	}
	
	public boolean saveFile(byte[] bt, File dst) throws Exception
	{
		FileOutputStream fos = null;
		BufferedOutputStream bos = null;
		
		boolean ret = false;
		try
		{
			fos = new FileOutputStream(dst);
			bos = new BufferedOutputStream(fos);
			bos.write(bt);
			bos.flush();		
			ret = true;
		} catch (Exception e)
		{
			throw e;
		}
		finally
		{
			if (bos != null)
				bos.close();
			if (fos != null)
				fos.close();
		}
		return ret;
	}
	
	public boolean isFileExist(File file)
	{
		// A zero-length file counts as absent.
		return file.exists() && file.length() > 0;
	}
	
	public void writeToFile(InputStream in, File targetFile, long totalSize) throws IOException
	{
		FileOutputStream fos = null;
		BufferedOutputStream bos = null;
		
		byte[] buf = new byte[512];
		int len = 0;
		
		int accumulatedSize = 0; 
		try
		{
			fos = new FileOutputStream(targetFile);
			bos = new BufferedOutputStream(fos);
			
			int progress;
			
			while((len = in.read(buf)) != -1)
			{
				accumulatedSize += len;
				// Percentage of the content length read so far. Example: with totalSize 1000, 200
				// bytes give 20, which is published, while 210 bytes give 21, which is skipped.
				// Updates therefore fire only at multiples of 20.
				progress = (int) (((float) accumulatedSize) / totalSize * 100);
				if ((progress % 20) == 0) {
					publishProgress(progress);
				}
				bos.write(buf, 0, len);
				bos.flush();
			}
		}
		catch(EOFException e)
		{
			throw e;
		}
		catch (FileNotFoundException e)
		{
			e.printStackTrace();
		}
		catch (IOException e)
		{
			e.printStackTrace();
			throw e;
		}
		finally
		{
			// Each stream, including the connection's input stream, is closed on its own, so one
			// failed close does not stop the others.
			if (bos != null)
			{
				try
				{
					bos.close();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
				
			if (fos != null)
			{
				try
				{
					fos.close();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
			
			if (in != null)
			{
				try
				{
					in.close();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}
	}
	
}
