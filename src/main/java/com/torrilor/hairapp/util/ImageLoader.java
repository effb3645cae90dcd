/*
 * Shows person images in ImageViews through a file cache, downloading missing files one at a time.
 * loadImageInto tags the view with the image id, then either shows the cached file with Picasso or
 * queues a request. processQueue takes the head of the shared static queue and runs one AsyncTask
 * that fetches the image with a bearer token and saves it. That task's onPostExecute shows the
 * file if the view's tag still holds the id, clears busy and starts the next request.
 */
package com.torrilor.hairapp.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.widget.ImageView;

import app.debug.DebugHelper;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.squareup.picasso.Transformation;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;

import javax.net.ssl.HttpsURLConnection;

public class ImageLoader {

	/**
	 * While this is set, processQueue starts nothing, which keeps handling strictly one request at
	 * a time.
	 */
	static boolean					busy			= false;
	/**
	 * Pending requests in arrival order. cancelRequests can remove entries only while they wait
	 * here.
	 */
	private static ArrayList< ImageRequest >	downloadQueue	= new ArrayList< ImageLoader.ImageRequest >();

	private static AsyncTask< ImageRequest, Void, ImageRequest > downloadTask = null;
	/**
	 * Application context saved by loadImageInto, so URLs can be built for queued requests without
	 * holding an Activity.
	 */
	private static Context appContext = null;
	/**
	 * DownloadThread
	 */

	private static void processQueue() {

		AppLog.debug( "image", "check, mDownloadList.size() : " + downloadQueue.size() + ", thread : " + downloadTask );

		// processQueue is re-entered from onPostExecute and from the cached branch below, so the
		// queue drains request after request. Cached requests are handled in the same call chain
		// without starting a task.
		if ( busy == false && downloadQueue.size() > 0 ) {

			busy = true;

			AppLog.debug( "image", "in loop, size : " + downloadQueue.size() );
			ImageRequest req = downloadQueue.remove( 0 );
			
			File file = null;
			if(req.useSize){
				file = getSizedImageFile( req.fileId, 200, 200 );
			} else {
				file = getImageFile( req.fileId );
			}

			// The file may already exist because an earlier request for the same id saved it. In
			// that case it is loaded into this request's view, if the view still wants this id,
			// and the next one is taken.
			if ( !file.exists() ) {
				// DOWNLOAD

				downloadTask = new AsyncTask< ImageRequest, Void, ImageRequest >() {

					@Override
					protected ImageRequest doInBackground( ImageRequest... requests ) {

						ImageRequest req = requests[0];
						URL personImageURL = null;

						try {

							// The sized variant fetches the 200 by 200 image and caches it under
							// its own file name, separate from the full-size file.
							if(req.useSize){
								personImageURL = new URL( PersonnelApi.getPersonImageUrl( appContext,req.fileId, 200,200 ) );
							} else {
								personImageURL = new URL( PersonnelApi.getPersonImageUrlById( appContext,req.fileId ) );
							}

							/*
							  READ + append to temporary bytes
							 */

							DebugHelper.log( "----> START : " + personImageURL );

							HttpsURLConnection conn = (HttpsURLConnection) personImageURL.openConnection();
							conn.addRequestProperty( "Authorization", "bearer " + PersonnelApi.createAuthToken() );

							DebugHelper.log( "<---- CONN : " + personImageURL );

							int responseCode = conn.getResponseCode();
							// If the "length" header is missing, availSize stays -1 and can never
							// equal the byte count, so nothing is saved and success stays false. A
							// non-numeric value throws NumberFormatException, which the generic
							// catch handles.
							String contentLength = conn.getHeaderField( "length" );
							AppLog.debug( "image", "responseCode : " + responseCode + ", contentLength: " + contentLength );

							BufferedInputStream in = new BufferedInputStream( conn.getInputStream() );
							int availSize = -1;
							if ( TextUtils.isEmpty( contentLength ) == false ) {
								availSize = Integer.parseInt( contentLength );
							}


							File file = null;
							if(req.useSize){
								file = getSizedImageFile( req.fileId, 200, 200 );
							} else {
								file = getImageFile( req.fileId );
							}
							byte[] allByte = readAll( in );

							int allLen = allByte.length;

							DebugHelper.log( "<---- DOWN : " + personImageURL );
							
							conn.disconnect();

							AppLog.debug( "image", "avail : " + availSize + ", length : " + allLen );

							// The file is written only when the body matches the announced length.
							// A short download leaves no cache file, so a later load requests the
							// image again.
							if ( availSize == allLen ) {
								// FILE
								FileOutputStream fos = new FileOutputStream( file );
								fos.write( allByte );
								fos.flush();
								fos.close();
								
								DebugHelper.log( "----- COMP : " + personImageURL );
								
								req.success = true;
								
							} else {
								// FAIL
								DebugHelper.log( "----- FAIL avail : " + availSize + ", length : " + allLen + " : " + personImageURL );
							}

						} catch ( SocketTimeoutException e ) {
							// Every failure leaves success false, but the request is still
							// returned so onPostExecute frees the queue.
							DebugHelper.log( "----- SocketTimeout FAIL : " + personImageURL + ", Exception : " + e.toString() );
							AppLog.debug( "image", "" + e.toString() );
						} catch ( Exception e ) {
							DebugHelper.log( "----- Other FAIL : " + personImageURL + ", Exception : " + e.toString() );
							AppLog.debug( "image", "" + e.toString() );
						}
						return req;

					}

					@Override
					protected void onPostExecute( ImageRequest result ) {

						// The tag is the Integer set by loadImageInto. If the view was rebound to
						// another id meanwhile, the ids no longer match and this result is not
						// drawn into it.
						int tagId = (Integer) result.view.getTag();
						
						File file = null;
						if(result.useSize){
							file = getSizedImageFile( result.fileId, 200, 200 );
						} else {
							file = getImageFile( result.fileId );
						}
						AppLog.debug( "image", "set.fileId : " + result.fileId + ", tagId : " + tagId + ", file.exists() " + file.exists() + ", isSuccess : " + result.success );

						if ( result.fileId == tagId ) {

							Picasso picasso = Picasso.get();
							RequestCreator creator = picasso.load( file );

							creator.fit();
							creator.centerCrop();

							Transformation transformation = result.transformation;
							if ( transformation != null && creator != null ) {
								creator.transform( transformation );
							}

							if ( file.exists() && result.success ) {
								if ( result.loadedResId > 0 ) {
									creator.placeholder( result.loadedResId );
								}
							} else {
								if ( result.errorResId > 0 ) {
									creator.placeholder( result.errorResId );
								}
							}

							creator.into( result.view );
						}

						// Clearing busy before calling processQueue is what lets the next queued
						// request start; without it the queue would stop.
						downloadTask = null;
						busy = false;
						processQueue();

					};
				};

				downloadTask.executeOnExecutor( AsyncTask.THREAD_POOL_EXECUTOR, req );

			} else {

				// An earlier request already cached this file. It is shown through loadImageInto,
				// which finds the file and loads it directly, but only if the view still carries
				// this id.
				if ( Integer.valueOf( req.fileId ).equals( req.view.getTag() ) ) {
					loadImageInto( req.tag, appContext, req.fileId, req.view, req.transformation, req.loadedResId, req.errorResId, true, req.useSize );
				}
				downloadTask = null;
				busy = false;
				processQueue();
			}

		}
	}

	/**
	 * Reads the stream to its end into a buffer that grows by 81920 bytes whenever the next chunk
	 * won't fit. One read never exceeds 81920 bytes, so one growth always suffices. Reads of 81920
	 * then 1000 bytes grow it to 163840, and 82920 trimmed bytes are returned. An exception ends
	 * reading and returns what was read so far; the stream is closed either way.
	 */
	public static byte[] readAll( InputStream in ) {

		int totalByteSize = 0;
		byte[] temp = new byte[81920];
		int length = 0;

		byte[] totalData = new byte[81920];

		try {
			while ( ( length = in.read( temp ) ) >= 0 ) {

				Thread.sleep( 1 );

				if ( totalByteSize + length > totalData.length ) {

					byte[] ttemp = new byte[totalData.length + temp.length];
					System.arraycopy( totalData, 0, ttemp, 0, totalByteSize );

					AppLog.debug( "image", "length : " + length + ", totalByteSize : " + totalByteSize + ", ttemp.length : " + temp.length );

					totalData = ttemp;
				}
				System.arraycopy( temp, 0, totalData, totalByteSize, length );
				totalByteSize += length;

			}
		} catch ( Exception e ) {
			e.printStackTrace();
		}

		byte[] realTotalByte = new byte[totalByteSize];
		System.arraycopy( totalData, 0, realTotalByte, 0, totalByteSize );

		try {
			in.close();
		} catch ( Exception e ) {
			e.printStackTrace();
		}

		return realTotalByte;
	}

	/**
	 * The cache file is named by the id inside a HairCache folder of DebugHelper's log directory.
	 * A zero-length file is deleted, so a missing or empty file both leave exists() false and lead
	 * to a download.
	 */
	public static File getImageFile( int fileId ) {

		File dir = new File( DebugHelper.getLogDirectory(), "HairCache" );
		dir.mkdirs();

		File file = new File( dir, "" + ( fileId ) );
		if ( file.length() <= 0 ) {
			file.delete();
		}
		return file;
	}
	
	/**
	 * Like getImageFile, but the file is named id_width_height, e.g. 42_200_200.
	 */
	public static File getSizedImageFile( int fileId, int width, int height ) {

		File dir = new File( DebugHelper.getLogDirectory(), "HairCache" );
		dir.mkdirs();

		File file = new File( dir, fileId + "_" + width + "_" + height );
		if ( file.length() <= 0 ) {
			file.delete();
		}
		return file;
	}

	public static Bitmap flipHorizontal( Bitmap source ) {
		// create new matrix for horizontal flip
		Matrix m = new Matrix();
		m.preScale( -1, 1 );
		// recreate the new Bitmap
		Bitmap bitmap = Bitmap.createBitmap( source, 0, 0, source.getWidth(), source.getHeight(), m, false );

		return bitmap;
	}

	public static void loadImage( Object tag, Context context, int imageId, ImageView imgView, Transformation transformation,
			int loadedResId, int errorResId ) {
		
		ImageLoader.loadImageCached( tag, context, imageId, imgView, transformation, loadedResId, errorResId, true );
	}

	public static void loadImageCached( Object tag, Context context, int imageId, ImageView imgView, Transformation transformation,
			int loadedResId, int errorResId, boolean centerCrop ) {
		
		ImageLoader.loadImageInto( tag, context, imageId, imgView, transformation, loadedResId, errorResId, centerCrop, true );
	}
	
	/**
	 * Entry point for every load. It must be called on the main thread, because it can start an
	 * AsyncTask through processQueue.
	 */
	public static void loadImageInto( Object tag, Context context, int imageId, ImageView imgView, Transformation transformation,
			int loadedResId, int errorResId, boolean centerCrop, boolean useSize ) { // useSize = false, load full image, true = 200,200 image

		imgView.setTag( Integer.valueOf( imageId ) );
		appContext = context.getApplicationContext();

		String url = "";
		if(useSize){
			url = PersonnelApi.getPersonImageUrl( appContext, imageId, 200, 200 );
		} else {
			url = PersonnelApi.getPersonImageUrlById( appContext, imageId );
		}
		
		File file = null;
		if(useSize){
			file = getSizedImageFile( imageId, 200, 200 );
		} else {
			file = getImageFile(imageId);
		}

		AppLog.debug( "image", "file : " + file + ", exist : " + file.exists() + ", url : " + url );

		RequestCreator creator = null;

		// Id 0 means no image: the view is cleared, and loadedResId is shown only if it is
		// positive.
		if ( imageId == 0 ) {

			imgView.setImageBitmap( null );
			if ( loadedResId > 0 ) {

				creator = Picasso.get().load( loadedResId );

				if ( transformation != null ) {
					creator.transform( transformation );
				}

				creator.into( imgView );
			}
			return;

		} else if ( file.exists() == false ) {

			// Not cached: the view is cleared and a download is queued, unless an equal request is
			// already waiting. loadedResId is shown meanwhile, and onPostExecute loads the file
			// once it arrives.
			imgView.setImageBitmap( null );

			ImageRequest req = new ImageRequest();
			req.fileId = imageId;
			req.view = imgView;
			req.transformation = transformation;
			req.loadedResId = loadedResId;
			req.errorResId = errorResId;
			req.tag = tag;
			req.useSize = useSize;

			boolean added = false;
			// A duplicate asks for the same file into the same view; tag is not compared.
			for ( int i = 0; i < downloadQueue.size(); i++ ) {
				ImageRequest queued = downloadQueue.get( i );
				if ( queued.fileId == req.fileId && queued.useSize == req.useSize && queued.view == req.view ) {
					added = true;
					break;
				}
			}

			if ( added == false ) {
				downloadQueue.add( req );
				processQueue();
			}

			AppLog.debug( "ADD", "imageUrl : " + url );

			if ( loadedResId > 0 ) {
				creator = Picasso.get().load( loadedResId );
				creator.placeholder( loadedResId );
				creator.fit();
			}

		} else {

			// Cached: Picasso loads the file directly. centerCrop is honoured only here, since the
			// download path always crops.
			creator = Picasso.get().load( file );
			creator.fit();

			if ( centerCrop ) {
				creator.centerCrop();
			}
		}

		if ( transformation != null && creator != null ) {
			creator.transform( transformation );
		}

		if ( errorResId > 0 && creator != null ) {
			creator.error( errorResId );
		}

		if ( creator != null ) {
			creator.into( imgView );
		}

	}

	/**
	 * Removes every waiting request whose tag has the same class as tag, whatever the tag's value.
	 * A download already running is not stopped.
	 */
	public static void cancelRequests( Object tag ) {

		ArrayList<ImageRequest> removes = new ArrayList<ImageLoader.ImageRequest>();

		for ( int i = 0; i < downloadQueue.size(); i++ ) {

			ImageRequest req = downloadQueue.get( i );
			Class tagClass = req.tag.getClass();
			String tagClassName = tagClass.getName();
			String reqClassName = tag.getClass().getName();
			boolean eqyClass = ( tagClassName == reqClassName );

			if ( eqyClass ) {
				removes.add( req );
			}

		}

		downloadQueue.removeAll( removes );

	}

	public static Bitmap copyBitmap( Bitmap src ) {
		Matrix m = new Matrix();
		m.preScale( 1, 1 );
		// recreate the new Bitmap
		Bitmap bitmap = Bitmap.createBitmap( src, 0, 0, src.getWidth(), src.getHeight(), m, false );
		return bitmap;
	}
	
	/**
	 * Looks up a drawable named img_ plus the colour name, lower-cased with hyphens turned into
	 * underscores, so "Dark-Brown" gives img_dark_brown. Nothing changes when no such drawable
	 * exists, because getIdentifier then returns 0.
	 */
	public static void setDrawableByName(ImageView colorThumbletteImg, int colorCode){
		if(colorThumbletteImg == null){
			return;
		}
		Context ctx = colorThumbletteImg.getContext();
		if(ctx == null){
			return;
		}
		
		ColorNameResolver resolver = new ColorNameResolver(ctx);
		String colorName = resolver.getColorName(colorCode).replaceAll("-", "_").toLowerCase();
		String selColorString = "img_" + colorName;
		int resId = ctx.getResources().getIdentifier(selColorString, "drawable", ctx.getPackageName());
		if(resId > 0){
			colorThumbletteImg.setImageResource(resId);
		}
	}

	/**
	 * One queued load. success becomes true only after the file is written, and tag is what
	 * cancelRequests groups by.
	 */
	private static class ImageRequest {
		public Transformation	transformation;
		public int			fileId;
		public int			loadedResId;
		public int			errorResId;
		public Object		tag;
		public ImageView	view;
		public boolean		success	= false;
		public boolean useSize = true;
	}

}
