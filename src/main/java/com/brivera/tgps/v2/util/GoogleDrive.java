package com.brivera.tgps.v2.util;

import android.app.Activity;
import android.os.Bundle;

import java.io.File;

public class GoogleDrive extends Activity {

	public static String FileToDelete = null;
	public static GoogleDrive act;
	public static boolean alreadyTriedAgain = false, S = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState){
	    super.onCreate(savedInstanceState);

	    Func.NoIt(this);
	    
	    // FileToDelete must be set before this activity starts; its file is deleted on creation.
	    new File(FileToDelete).delete();
	    
	}
	
}
