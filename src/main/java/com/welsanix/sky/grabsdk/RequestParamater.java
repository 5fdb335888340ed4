/*
 * Holds one string key and value as a Parcelable, so it can be passed in Intents or Bundles; the
 * parcel stores both as a two-element string array.
 */
package com.welsanix.sky.grabsdk;

import android.os.Parcel;
import android.os.Parcelable;

public class RequestParamater implements Parcelable
{

	 String			KEY;
	 String			VALUE;

    public String getKEY() { return KEY; }
    public void setKEY(String KEY) { this.KEY = KEY; }
    
    public String getVALUE() { return VALUE; }
    public void setVALUE(String VALUE) { this.VALUE = VALUE; }
    
    public RequestParamater(String KEY, String VALUE) 
    {
    	this.KEY = KEY;
    	this.VALUE = VALUE;
    }
    
    
    // Parcel writer
   	@Override
   	public void writeToParcel(Parcel out, int flags)	
   	{
   		 out.writeStringArray(new String[] { this.KEY, this.VALUE });
   	}
   	
   	

   	public static final Parcelable.Creator CREATOR	= new Parcelable.Creator() {
   		public RequestParamater createFromParcel(Parcel parcel) {
   			return new RequestParamater(parcel);
   		}

   		public RequestParamater[] newArray(int size) {
   			return new RequestParamater[size];
   		}
   	};

	// Parcel reader
   	public RequestParamater(Parcel parcel)
   	{
   	    // Reads back in the order writeToParcel wrote, KEY then VALUE; readStringArray needs the
   	    // array length to match the two written, so this must change together with writeToParcel.
   	    String[] data = new String [2];
   		parcel.readStringArray(data);
   		this.KEY  = data[0];
   		this.VALUE  = data[1];
   	}

   	
	@Override
	public int describeContents()
	{
		return 0;	// PARCELABLE says we should return "a bitmask indicating the set of special object types marshalled by the Parcelable".
	}
    
}
