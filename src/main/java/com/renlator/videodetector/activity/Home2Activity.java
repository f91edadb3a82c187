/*
 * Activity that adds nothing to BaseActivity's creation and sets no content view.
 */
package com.renlator.videodetector.activity;

import android.os.Bundle;

public class Home2Activity extends BaseActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }
}
