/*
 * Lets a Unity game pick a picture from the gallery or capture a photo or video with the camera,
 * then reports the outcome to a named Unity object through ImagePickerDidFinishPicking messages.
 * Callers set the activity starter, listener, picker type and media type, then call
 * ShowImagePicker or StartCamera; GetImagePath afterwards yields the resulting file path. Launches
 * go through ActivityStarter, whose listener callbacks move or copy a camera capture to its final
 * location before messaging Unity. The starter must also be an Activity, because it is cast to
 * Context, ContextWrapper and Activity.
 */
package com.alnolia.framework;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

public class AlnoliaImagePicker {
	/**
	 * Numeric values equal declaration order, so SetPickerType's values()[v] lookup maps 0 to
	 * CameraRoll through 3 to CameraBack. Any other v throws ArrayIndexOutOfBoundsException.
	 */
	public enum ImagePickerType{
		ImagePickerTypeCameraRoll(0),
		ImagePickerTypePhotoLibrary(1),
		ImagePickerTypeCameraFront(2),
		ImagePickerTypeCameraBack(3);

		private int type;
		
		private ImagePickerType(int t){
			type = t;
		}
		
		public int getNumericType(){
			return type;
		}
	}
	
	/**
	 * Here 0 is image and 1 is video, matching the ordinals SetMediaType indexes. This numbering
	 * differs from MEDIA_TYPE_IMAGE and MEDIA_TYPE_VIDEO below.
	 */
	public enum ImagePickerMediaType{
		MediaTypeImage(0),
		MediaTypeVideo(1);
		
		private int media_type;
		
		private ImagePickerMediaType(int t){
			media_type = t;
		}
		
		public int getMediaType(){
			return media_type;
		}
	}
  private ImagePickerMediaType m_media_type;
  private ActivityStarter mActivityStarter = null;
  private static final String m_tag = "AlnoliaImagePicker";
  /**
   * File-type codes taken by getOutputMediaFile; any other value makes it return null.
   */
  private static final int MEDIA_TYPE_IMAGE = 1;
  private static final int MEDIA_TYPE_VIDEO = 2;
  private String m_user_data_path;
  private String m_dir_name;
  /**
   * Absolute path of the final picked or captured file. It is written by getOutputMediaFile and by
   * the gallery callback, and read by GetImagePath and by the camera callback when moving the
   * capture.
   */
  private String m_file_name;
  private String mListener = null;
  private ImagePickerType m_type;
  
  public AlnoliaImagePicker() {
	  super();
  }

  /**
   * Builds <base>/<m_dir_name>/ plus a fixed file name, where the base is m_user_data_path, or the
   * public Pictures directory when that is empty. It records the final path in m_file_name but may
   * return a different capture target. For path "/data/x", dir "avatars" and an image, m_file_name
   * becomes "/data/x/avatars/player_avatar.png", while the returned file is
   * AlnoliaCameraPluginTempImg.jpg in the app's private files directory. m_user_data_path and
   * m_dir_name must already be set, as StartCamera does.
   */
  @TargetApi(9)
private File getOutputMediaFile(int type)
  {
    File mediaFile;
    String path = m_user_data_path;
    
    if (path.equals(""))
    {
    	path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getPath();
    }
    
    File mediaStorageDir = new File(path + File.separator + m_dir_name);
    if (!mediaStorageDir.exists())
    {
      // Returns null when the directory cannot be created, leaving m_file_name as it was from any
      // earlier call.
      if (!mediaStorageDir.mkdirs())
      {
        Log.e(m_tag, "failed to create directory");
        return null;
      }
    }
    // Create a media file name
    if (type == MEDIA_TYPE_IMAGE)
    {
      mediaFile = new File (mediaStorageDir.getPath() + File.separator +
      "player_avatar.png");
    }
    else if (type == MEDIA_TYPE_VIDEO)
    {
      mediaFile = new File(mediaStorageDir.getPath() + File.separator + "VID_" + "AlnoliaCameraPluginTemp" +  ".m4v");
    }
    else
    {
      return null;
    }
    
    File finalOutputFile = mediaFile;
    
    // If the user supplied a custom output path, capture to a private temporary file in internal
    // storage first, which the camera writes through the file provider; it is moved to the final
    // output location once the capture has finished.
    if (!m_user_data_path.equals(""))
    {
      String temp_file_name = null;
      
      try
      {
	    if (type == MEDIA_TYPE_IMAGE)
	      temp_file_name = "AlnoliaCameraPluginTempImg.jpg";
	    else if (type == MEDIA_TYPE_VIDEO)
	      temp_file_name = "AlnoliaCameraPluginTempVideo.m4v";
	    
	    // Opening and closing the stream creates or empties the private file, so getFileStreamPath
	    // points at an existing file before the owner-only permissions are set.
	    FileOutputStream fos = ((Context) this.mActivityStarter).openFileOutput(temp_file_name, Context.MODE_PRIVATE);
	    fos.close();
	    mediaFile = ((Context) this.mActivityStarter).getFileStreamPath(temp_file_name);
	    mediaFile.setReadable(true,true);
	    mediaFile.setExecutable(true,true);
	    mediaFile.setWritable(true,true);
      }
      catch (IOException e)
      {
    	// Any I/O failure here aborts the whole StartCamera call with an unchecked exception
    	// rather than falling back to the final path.
    	throw new RuntimeException(String.format("Failed to create private output file for ACTION_IMAGE_CAPTURE intent handler to write image to.  The output file path (\"%s\") is assumed to be in internal storage, so the intent handler would most likely silently fail to write the image it captures if the current output file path were used.", mediaFile.getAbsolutePath()), e);
      }
      
      Log.i(m_tag, String.format("Capturing image to temporary file \"%s\" and then moving to final output location \"%s\"...",mediaFile,finalOutputFile));
    }
    
    m_file_name = finalOutputFile.getAbsolutePath();
    return mediaFile;
  }
  
  private Uri getOutputMediaFileUri(int type) {
    return Uri.fromFile(getOutputMediaFile(type));
  }
  
  private String getPath(Uri uri) {
    String[] projection = { MediaStore.Images.Media.DATA };
    // Asks the content resolver for the DATA column of the picked item and reads the first row.
    Cursor cursor = ((Activity) this.mActivityStarter).getContentResolver().query(uri, projection, null, null, null);
    String path = null;
    if (cursor != null) {
      int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
      cursor.moveToFirst();
      path = cursor.getString(column_index);
      cursor.close();
    }
    // Fall back to the URI's own path when the content resolver gives none
    return path == null ? uri.getPath() : path;
  }
  
  /**
   * True when either the back or the front camera feature is present; the starter must be a
   * ContextWrapper for the cast.
   */
  public boolean CanUseCamera()
  {
    PackageManager pkm = ((ContextWrapper)mActivityStarter).getPackageManager();
    return( pkm.hasSystemFeature( PackageManager.FEATURE_CAMERA ) || pkm.hasSystemFeature( PackageManager.FEATURE_CAMERA_FRONT) );
  }
  
  public String GetImagePath()
  {
    return m_file_name;
  }
  
  /**
   * Opens a chooser over the image pick intent. On RESULT_OK the resolved file path is stored in
   * m_file_name before Unity gets FinishPickingAlbum, and any other result sends Cancelled. No
   * message is sent while mListener is null.
   */
  public void SelectFromGallery()
  {
    Intent pickPhotoIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
    pickPhotoIntent.setType("image/*");
    
    Intent returnIntent = Intent.createChooser(pickPhotoIntent,"Choose from gallery");
    this.mActivityStarter.startActivityForResult(returnIntent, new OnActivityResultListener() {
		@Override
		public void onActivityResult(int resultCode, Intent data) {
			if (resultCode == Activity.RESULT_OK) {
                // An OK result must carry the picked item's URI in data.
                Uri uri = data.getData();
                
                m_file_name = getPath(uri);
                
                if( mListener != null )
                {
                      UnityPlayer.UnitySendMessage(mListener, "ImagePickerDidFinishPicking", "FinishPickingAlbum");
                }
              }
              else if( mListener != null)
              {
                    UnityPlayer.UnitySendMessage(mListener, "ImagePickerDidFinishPicking", "Cancelled");
              }
		}
	});
  }
  
  public void SetMediaType(int v){
	  this.m_media_type = ImagePickerMediaType.values()[v];
  }
  
  public void SetPickerType(int v){
	  this.m_type = ImagePickerType.values()[v];
  }
  
  /**
   * m_type must be set through SetPickerType first, since switching on a null enum throws
   * NullPointerException. Both gallery types open the same picker, and both camera types share
   * StartCamera, which tells them apart by m_type.
   */
  public void ShowImagePicker(String path, String displayName)
  {
    switch(this.m_type)
    {
      case ImagePickerTypeCameraRoll:
        SelectFromGallery();
        break;
      case ImagePickerTypePhotoLibrary:
        SelectFromGallery();
        break;
      case ImagePickerTypeCameraBack:
      	StartCamera(path, displayName);
        break;
      case ImagePickerTypeCameraFront:
        StartCamera(path, displayName);
        break;
    }
  }
  
  /**
   * Does nothing unless an activity starter was set. path and dir become m_user_data_path and
   * m_dir_name, which decide where getOutputMediaFile puts the capture. An empty path captures
   * straight into the public Pictures folder; any other path captures to a private temp file that
   * the result callback moves to m_file_name.
   */
  @SuppressLint("NewApi")
  public void StartCamera(String path,String dir)
  {
    if (this.mActivityStarter != null)
    {
      System.out.println("AndroidLog: Starting camera");

      m_dir_name = dir;
      m_user_data_path = path;
      Uri uri;
      Intent intent;
      
      if(this.m_media_type == ImagePickerMediaType.MediaTypeVideo)
      {
        System.out.println("AndroidLog: Media type Video");
        uri = getOutputMediaFileUri(MEDIA_TYPE_VIDEO);
        intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
      }
      else
	  {
	    // Any media type other than video, including an unset one, is treated as image and stored
	    // as image.
	    this.SetMediaType(ImagePickerMediaType.MediaTypeImage.getMediaType());
	    System.out.println("AndroidLog: Media type Image");
	    uri = getOutputMediaFileUri(MEDIA_TYPE_IMAGE);
	    intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
	  }
      
      // With an empty base path the camera gets the file URI directly. Otherwise it gets a content
      // URI for the private temp file from the FileProvider whose authority is the package name
      // plus ".fileprovider", which must be declared for the app.
      intent.putExtra(MediaStore.EXTRA_OUTPUT, m_user_data_path.equals("") ? uri : FileProvider.getUriForFile((Context) this.mActivityStarter,
          ((Context) this.mActivityStarter).getPackageName() + ".fileprovider", new File(uri.getPath())));
      
      if( this.m_type == ImagePickerType.ImagePickerTypeCameraFront)
      {
        // Only the CameraFront type adds this facing extra.
        intent.putExtra("android.intent.extras.CAMERA_FACING", Camera.CameraInfo.CAMERA_FACING_FRONT);
      }
      
      // Kept final for the callback, which needs the capture target after StartCamera returns.
      final Uri capturedImageUri = uri;
      Intent returnIntent = Intent.createChooser(intent, "Camera Capture");
      this.mActivityStarter.startActivityForResult(returnIntent, new OnActivityResultListener() {
    	@Override
      	public void onActivityResult(int resultCode, Intent data) {
    		// m_user_data_path, m_file_name, m_type and mListener are read when the result
    		// arrives, so they reflect the latest calls rather than the values at launch.
    		if (resultCode == Activity.RESULT_OK)
    	    {
    	      if (!m_user_data_path.equals("")) {
    	        // Handle any additional steps required to move output file to final output location (if needed)
    	        
    	        URI sourceUri = null;
    	        try {
    	            // The android.net.Uri string is parsed as a java.net.URI because File's URI
    	            // constructor takes only the latter.
    	            sourceUri = new URI(capturedImageUri.toString());
    	        } catch (URISyntaxException e) {
    	            throw new RuntimeException(String.format("Failed to convert android.net.Uri for image capture output file to java.net.URI while moving temporary ImagePicker output file to final output location (URI = \"%s\")", capturedImageUri), e);
    	        }
    	        
    	        File tempFile = new File(sourceUri);
    	        File finalOutputFile = new File(m_file_name);
    	        
    	        Log.d(m_tag, String.format("Moving temporary image capture output file to final output location:  \"%s\" => \"%s\"", tempFile, finalOutputFile));
    	        
    	        boolean moveSuccessful = false;
    	        
    	        try {
    	            // The rename is tried only when source and target differ. Otherwise, or if
    	            // renameTo returns false or throws, moveSuccessful stays false and the copy
    	            // below runs.
    	            if (!tempFile.equals(finalOutputFile)) {
    	                moveSuccessful = tempFile.renameTo(finalOutputFile);
    	            }
    	        } catch (Exception e) {
    	        	// Ignore any exception here -> fallback to copy if move fails
    	        }
    	        
    	        if (!moveSuccessful) {
    	        	// Cannot move temporary file to final output -> do copy instead of move
    	        	try (FileOutputStream out = new FileOutputStream(finalOutputFile);
    	          	     FileInputStream in = new FileInputStream(tempFile)) {
    	          	  // Copies in 1024-byte chunks; the temp file is not deleted afterwards.
    	          	  byte[] buf = new byte[1024];
    	         	  int len;
    	    	      while ((len = in.read(buf, 0, buf.length)) != -1) {
    	    	      	out.write(buf, 0, len);
    	    	      }
    	           }
    		       catch (FileNotFoundException e) {
    		           e.printStackTrace();
    		           // The picture did not reach its final location: answer as for a cancel
    		           onActivityResult(Activity.RESULT_CANCELED, data);
    		           return;
    		       }
    		       catch (IOException e) {
    		           e.printStackTrace();
    		           // Same cancel path as above: the recursive call with RESULT_CANCELED skips
    		           // the move and sends Cancelled to Unity.
    		           onActivityResult(Activity.RESULT_CANCELED, data);
    		           return;
    		       }
    	          }
    	      }
    	      
    	      if (mListener != null)
    	      {
    	        // The front type reports FinishPickingFront; the back type, and any other type,
    	        // report FinishPickingRear.
    	        if (m_type == ImagePickerType.ImagePickerTypeCameraFront) {
    	              UnityPlayer.UnitySendMessage(mListener, "ImagePickerDidFinishPicking", "FinishPickingFront");
    	        }
    	        else {
    	              UnityPlayer.UnitySendMessage(mListener, "ImagePickerDidFinishPicking", "FinishPickingRear");
    	        }
    	      }
    	    }
    	    else if (mListener != null)
    	    {
    	          UnityPlayer.UnitySendMessage(mListener,"ImagePickerDidFinishPicking","Cancelled");
    	    }
    	}
      });
    }
  }
  
  /**
   * The given starter is later cast to Context, ContextWrapper and Activity, so it must be an
   * Activity that implements ActivityStarter.
   */
  public void setActivity(ActivityStarter activity){
    mActivityStarter = activity;
  }
  
  /**
   * Name of the Unity game object that receives ImagePickerDidFinishPicking; null suppresses all
   * messages.
   */
  public void setListener(String v) {
    this.mListener = v;
  }
}
