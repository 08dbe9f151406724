/*
 * Serves files over HTTP from an embedded NanoHTTPD server. HEAD and GET look up the request path
 * in the app's assets first, and fall back to a file under the application cache directory when no
 * asset with a positive length exists. The fallback goes through getCacheFile, which only returns
 * paths inside that directory. HEAD answers with headers only, GET streams the file with a fixed
 * length, and other methods get NanoHTTPD's default handling.
 */
package com.ralmenix.android.Util;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import com.ralmenix.android.roomba.SmartHomeApplication;

import fi.iki.elonen.NanoHTTPD;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class AndroidHttpServer extends NanoHTTPD {
	private static final String TAG = "AndroidHttpServer"; 
	/**
	 * Set by both constructors; serve passes it to the asset helpers.
	 */
	private Context context = null;
	
	public AndroidHttpServer( final Context context, final int port ) {
		super( port );

		this.context = context;
		
		Log.d(TAG, String.valueOf(port) );
	}

	public AndroidHttpServer( final Context context, final String hostname, final int port ) {
		super( hostname, port );

		this.context = context;
		
		Log.d(TAG, hostname + port );
	}

	@Override
	public Response serve( final IHTTPSession session ) {
		final String uri = session.getUri();
		final Method method = session.getMethod();
		Response res = null;
		
		Log.d(TAG, "uri :" + uri );
		
		String strTemp = "/";
		if( !uri.equals( strTemp ) ) {
			strTemp =  strTemp + uri;
		}

		// Example: uri "/map.png" becomes "//map.png", so strFilename is "/map.png". The asset
		// helpers strip that leading slash again, and the cache lookup appends it to CachePath.
		String strFilename = strTemp.substring(1, strTemp.length());	// 去掉'/'

		if ( Method.HEAD.equals( method ) ) {
			res = newFixedLengthResponse( Response.Status.OK, "application/octet-stream", "");
			res.addHeader("Content-Disposition", "attachment; filename=" + strFilename );

			String strLength = "";
			// A missing asset (-1) and an empty one (0) both fall through to the cache. A path
			// outside the cache directory reports "0", as does a missing file inside it, because
			// File.length returns 0.
			if( getFileLenghtFromAssets(context, strFilename) > 0 ){
				strLength = String.valueOf(getFileLenghtFromAssets(context, strFilename));
			}
			else {
				try {
					final File file = getCacheFile( strFilename );
					strLength = String.valueOf(file.length());
				} catch (FileNotFoundException e) {
					strLength = "0";
				}
			}

			res.addHeader("Content-Length", strLength );
		}
		else if( Method.GET.equals( method ) ) {
			InputStream inputStream = null;

            try {
                long fileSize = 0;

                // Streams the asset when its length is positive, otherwise the cache file. A path
                // outside the cache directory and a missing file both raise FileNotFoundException
                // and become a 404 below.
                if( getFileLenghtFromAssets(context, strFilename) > 0 ){

                    inputStream = getFileFromAssets(context, strFilename );
                    fileSize = getFileLenghtFromAssets(context, strFilename );
                }
                else {

                    final File file = getCacheFile( strFilename );
                    fileSize = file.length();
                    inputStream = new FileInputStream( file );
                }

                res = newFixedLengthResponse( Response.Status.OK, "application/octet-stream", inputStream, fileSize );
                res.addHeader("Content-Disposition", "attachment; filename=" + strFilename );
                res.addHeader("Content-Length", String.valueOf(fileSize) );
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                res = newFixedLengthResponse( Response.Status.NOT_FOUND, MIME_PLAINTEXT, "Not Found" );
            }
		}
        else {
			res = super.serve( session );
		}
			
		return res;
	}
	
	/**
	 * Returns the file only if its canonical path is the cache directory itself or lies beneath
	 * it. Any other path, or one that cannot be canonicalized, ends in FileNotFoundException. The
	 * file need not exist.
	 */
	private File getCacheFile(final String fileName) throws FileNotFoundException {
		final File file = new File( SmartHomeApplication.CachePath + fileName );
		try {
			final String basePath = new File( SmartHomeApplication.CachePath ).getCanonicalPath();
			final String filePath = file.getCanonicalPath();
			// The trailing separator keeps a sibling such as "/cache2" from matching the base
			// "/cache" by plain prefix.
			final String prefix = basePath.endsWith( File.separator ) ? basePath : basePath + File.separator;
			if ( filePath.equals( basePath ) || filePath.startsWith( prefix ) ) {
				return file;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		throw new FileNotFoundException( fileName );
	}

	private InputStream getFileFromAssets(final Context context, final String fileName){
		InputStream in = null;
		AssetManager assetManager = context.getAssets();
		try {
			in = assetManager.open(fileName.substring(1));	//去掉文件名前的"/"
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return in;
	}

	/**
	 * Returns -1 when the asset cannot be opened, otherwise available() on a fresh stream, 0
	 * included. serve uses it both as an existence test and as the length.
	 */
	private int getFileLenghtFromAssets(final Context context, final String fileName){
		int length = -1;
		AssetManager assetManager = context.getAssets();
		try {
			InputStream temp = assetManager.open(fileName.substring(1));	//去掉文件名前的"/"
			length = (temp.available() != 0) ? temp.available() : 0;
			temp.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return length;
	}
}
