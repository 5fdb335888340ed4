/*
 * Abstract Service base with an empty constructor and no behavior of its own.
 */
package com.velbevik.dao.services;

import android.app.Service;

public abstract class IntentService extends Service
{

    public IntentService()
    {
    	
    }
}
