/*
 * Base for stream screens tied to one entity: each subclass names its entity type, and a stream
 * refresh callback is answered with a short "Stream Empty" toast.
 */
package com.belsaro.synthesis.activities;

import android.annotation.SuppressLint;
import android.widget.Toast;

import com.belsaro.synthesis.common.Types;
import com.belsaro.synthesis.fragments.StreamFragment;

@SuppressLint("Registered")
public abstract class EntityStreamActivity extends BaseActivity implements StreamFragment.StreamListener
{
    public abstract Types.EntityTypes getEntityType();


    @Override
    public void onStreamRefresh()
    {
        Toast.makeText(this, "Stream Empty", Toast.LENGTH_SHORT).show();
    }
}
